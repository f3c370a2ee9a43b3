/*
 * Parameters of a single logic block test job: the test definition document, stored under the
 * TestDefinition key, from which the harness also derives the job summary.
 */
package net.sysaza.logicblocktestharness.batch;

import net.sysaza.batch.SerialBatchJobParameters;
import net.sysaza.logicblocktestharness.LogicBlockTestHarness;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

@NwDataEnabled
public class LogicBlockTestSerialJobParameters implements SerialBatchJobParameters {

    @NwDataField(key = "TestDefinition")
    private Document testDefinition;

    /**
     * The summary is computed from the test definition on each call rather than stored.
     */
    @Override
    public @NonNull String getSummary(NwContext nwCtx) {
        return LogicBlockTestHarness.getSummary(testDefinition);
    }

    public void setTestDefinition(Document testDefinition) {
        this.testDefinition = testDefinition;
    }

    public Document getTestDefinition() {
        return testDefinition;
    }
}
