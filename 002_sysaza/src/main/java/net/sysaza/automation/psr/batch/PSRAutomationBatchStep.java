/*
 * Executes one PSR suite. It stamps the stack run and stack instance names into the suite's test
 * data and runs the suite through ApplicationTestingProcessor. It then marks the step SUCCESS, or
 * FAILED with an error naming the job, the suite and the localized failure message.
 */
package net.sysaza.automation.psr.batch;

import net.sysaza.automation.ApplicationTestingProcessor;
import net.sysaza.automation.batch.AutomationBatchError;
import net.sysaza.batch.AbstractBatchStep;
import net.sysaza.batch.BatchJobStatus;
import net.sysaza.batch.BatchStepContext;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

public class PSRAutomationBatchStep extends AbstractBatchStep {

	private final PSRAutomationBatchStepParameter params;
	private final BatchStepContext batchStep;
	
	PSRAutomationBatchStep(@NonNull BatchStepContext stepContext) {
        super(stepContext);
        batchStep = stepContext;
        params = stepContext.getParameters();
    }

	@Override
	public void execute(@NonNull NwContext nwUserContext) throws NwException {

		// Starts empty so the catch block can read PSRTDTestSuite even if the failure comes before
		// the parameter's test data is assigned.
		Document testData = new Document();

		try {
			Document psrStackInfo = params.getPsrStackInfo();

			testData = params.getTestData();

			// These puts change the document held by the step parameter itself, since getTestData
			// returns its field.
			testData.put("PSRTRName", psrStackInfo.getString("psrStackRunName"));

			testData.put("PSRTDName", psrStackInfo.getString("psrStackInstanceName"));

			ApplicationTestingProcessor atp = new ApplicationTestingProcessor(nwUserContext, params.getType(), testData,
					0);
			atp.processTest();

			batchStep.setStatus(BatchJobStatus.SUCCESS);

		} catch (NwException ex) {
			batchStep.setStatus(BatchJobStatus.FAILED);
			batchStep.setError(
					new AutomationBatchError(
							"Job: " + params.getSummary() + ", Test Failed: "
									+ testData.getString("PSRTDTestSuite") + ", Error Details: "
									+ ex.getTranslatedMessage(nwUserContext.getLocale())));
		}

	}

}
