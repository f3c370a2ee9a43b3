/*
 * Holds the report test execution that a report test job runs; it is set from a BSON Document and
 * read back by the job and for the summary.
 */
package net.sysaza.reportautotest.batch;

import net.sysaza.batch.SerialBatchJobParameters;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.reportautotest.ReportAutoTestExecution;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.exceptions.sys.NwSysDataUtilsException;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

@NwDataEnabled
public class ReportAutoTestParameters implements SerialBatchJobParameters {

    @NwDataField(key = "testExecution")
    private ReportAutoTestExecution testExecution;

    @Override
    public @NonNull String getSummary(NwContext nwCtx) {
        return testExecution.getTestName();
    }

    public void setTestExecution(Document testExecution) throws NwSysDataUtilsException {
        // If fromDocument throws, the assignment never happens and any previous execution stays in
        // place.
        this.testExecution = ReportAutoTestExecution.fromDocument(testExecution);
    }

    public ReportAutoTestExecution getTestExecution() {
        return this.testExecution;
    }

}
