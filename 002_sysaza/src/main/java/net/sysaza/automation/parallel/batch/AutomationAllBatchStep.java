/*
 * Runs one test suite as a step of the parallel job. execute first counts the suite as run on the
 * job record and marks its result Running, then runs ApplicationTestingProcessor on the suite
 * document. On NwException it marks the step FAILED and sets the suite's status to Failed to Run
 * and its failure category to FailedToRun. It then attaches an error naming the suite.
 */
package net.sysaza.automation.parallel.batch;

import net.sysaza.automation.ActiveTestResults;
import net.sysaza.automation.ApplicationTestingProcessor;
import net.sysaza.automation.TestResults;
import net.sysaza.automation.batch.AutomationBatchError;
import net.sysaza.batch.AbstractBatchStep;
import net.sysaza.batch.BatchJobStatus;
import net.sysaza.batch.BatchStepContext;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

public class AutomationAllBatchStep extends AbstractBatchStep {
    private final AutomationAllBatchStepParameter params;
    private final BatchStepContext batchStep;

    AutomationAllBatchStep(@NonNull BatchStepContext stepContext) {
        super(stepContext);
        this.batchStep = stepContext;
        this.params = stepContext.getParameters();
    }

    @Override
    public void execute(@NonNull NwContext nwUserContext) throws NwException {

        ActiveTestResults activeTestResults = new ActiveTestResults(nwUserContext);
        // These two updates sit before the try, so an NwException from them propagates without the
        // Failed to Run marks or a step error.
        activeTestResults.updateTotalTestSuitesRunCount(params.getJobNumber());

        new TestResults(nwUserContext)
                .updateTestSuiteField(
                        params.getJobNumber(),
                        params.getTestData().getString("NWATTestSuiteName"),
                        "NWATTestResultStatus",
                        "Running");
        try {
            ApplicationTestingProcessor atp = new ApplicationTestingProcessor(nwUserContext, params.getType(),
                    params.getTestData(), params.getJobNumber());

            atp.processTest();
            batchStep.setStatus(BatchJobStatus.SUCCESS);

        } catch (NwException ex) {
            batchStep.setStatus(BatchJobStatus.FAILED);

            // Each update finds the suite by job number and NWATTestSuiteName, both taken from the
            // step parameters built in AutomationAllBatchJob.initialize.
            TestResults results = new TestResults(nwUserContext);
            results.updateTestSuiteField(
                    params.getJobNumber(),
                    params.getTestData().getString("NWATTestSuiteName"),
                    "NWATTestResultStatus",
                    "Failed to Run");

            results.updateTestSuiteField(
                    params.getJobNumber(),
                    params.getTestData().getString("NWATTestSuiteName"),
                    "NWATTestFailureCategory",
                    "FailedToRun");

            Document testDoc = params.getTestData();
            batchStep.setError(new AutomationBatchError("Job: " + params.getSummary()
                    + ", Test Failed: " + testDoc.getString("NWATTestSuiteName")
                    + ", Error Details: " + ex.getMessage()));
        }
    }
}
