/*
 * System library method that submits a test batch job described by an input document. It reads the
 * job type from TestBatchJobType, asks that type's factory for its parameter class and maps the
 * whole input document onto it. It then builds a context with an optional zone override and
 * submits it, either normally or to a named PSR stack instance's cloud database. It returns the
 * context as a document, with the job id under nwId.
 */
package net.sysaza.test.batch;

import java.util.Collection;
import java.util.EnumSet;

import net.sysaza.batch.BatchJobContext;
import net.sysaza.batch.BatchJobType;
import net.sysaza.batch.BatchJobUtils;
import net.sysaza.batch.BatchRuntime;
import net.sysaza.dataaccess.logicblocks.SystemLibraryMethod;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.psr.PSRStackInstance;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

public class LogicBlockTestBatchJob implements SystemLibraryMethod {

    static final String KEY_PREFIX = "TestBatchJob";

    @Override
    public Collection<MethodType> getTypes() {
        return EnumSet.of(SystemLibraryMethod.MethodType.SUBMIT_TEST_BATCH_JOB);
    }

    @Override
    public Document execute(SystemLibraryMethod.MethodType type, NwContext nwCtx, Document inDoc) throws NwException {
        // valueOf throws IllegalArgumentException for an unknown name and NullPointerException
        // when the key is absent.
        BatchJobType jobType = BatchJobType.valueOf(inDoc.getString("TestBatchJobType"));
        // The cast requires the factory's parameter class to extend TestJobParameters; any other
        // job type fails here with ClassCastException.
        TestJobParameters jobParameters = (TestJobParameters) NwDataUtils.documentToObject(BatchJobUtils.getJobFactory(jobType).getParametersClass(), inDoc);

        BatchJobContext.Builder jobContextBuilder = new BatchJobContext.Builder(nwCtx, jobType, jobParameters);
        String zoneOverride = jobParameters.getZoneOverride();
        // A blank or null override leaves the builder's zone untouched.
        if (StringUtils.isNotBlank(zoneOverride)) {
            jobContextBuilder.setZone(zoneOverride);
        }
        BatchJobContext jobContext = jobContextBuilder.build();

        final String jobId;
        final String psrStackInstanceName = jobParameters.getPsrStackInstanceName();
        // When a stack instance name is given, that instance is loaded by name and the job is
        // submitted to its cloud database instead of through the plain submit.
        if (StringUtils.isNotBlank(psrStackInstanceName)) {
            PSRStackInstance stackInstance = PSRStackInstance.loadByName(nwCtx, psrStackInstanceName);
            jobId = BatchRuntime.getServices().getOperator().submit(jobContext, stackInstance.getCloudDatabase());
        } else {
            jobId = BatchRuntime.getServices().getOperator().submit(jobContext);
        }

        return NwDataUtils.objectToDocument(jobContext).append("nwId", jobId);
    }
}
