/*
 * Runs one application test as a serial batch job, taking the test type and test data from the job
 * parameters. The results object is attached to the job context, filled in the finally block
 * whether the test passes or fails, and read back by both notification methods.
 */
package net.sysaza.automation.batch;

import net.sysaza.automation.ApplicationTestingProcessor;
import net.sysaza.batch.BatchJobContext;
import net.sysaza.batch.BatchJobStatus;
import net.sysaza.batch.SerialBatchJob;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

public class AutomationBatchJob extends SerialBatchJob {

	AutomationBatchJob(@NonNull BatchJobContext jobContext) {
		super(jobContext);
	}

	@Override
	public void execute(@NonNull NwContext nwUserContext) throws NwException {

		BatchJobContext jobContext = this.getJobContext();
		AutomationBatchJobResults results = new AutomationBatchJobResults();
		jobContext.setJobResults(results);
		AutomationBatchJobParameter params = jobContext.getParameters();
		ApplicationTestingProcessor atp = null;
		
		AutomationBatchServiceImpl service = new AutomationBatchServiceImpl();
		service.setJob(this);
		service.setService(nwUserContext);
		
		try {

			// If this constructor throws, atp stays null and the finally block stores a
			// placeholder document instead of processor results.
			atp = new ApplicationTestingProcessor(nwUserContext, params.getType(),params.getTestData(), -1);
			atp.processTest();	
			
			jobContext.setStatus(BatchJobStatus.SUCCESS);
			
		}catch(NwException ex) {
			
			jobContext.setStatus(BatchJobStatus.FAILED);
			jobContext.addError(new AutomationBatchError("Test: " + params.getSummary(nwUserContext) + ", Error Details: " + ex.getMessage()));	
			
			// The finally block still runs after this return, so a failed test whose processor was
			// built keeps its results and summary.
			return;
			
		}finally {
			
			if(atp != null) {
				results.setResults(atp.getResults());
				jobContext.setSummary(results.getSummary());
			} else {
				
				Document emptyResults = new Document().append("TestResults", "No Results");
				results.setResults(emptyResults);
			}
			
			jobContext.setJobResults(results);
		}
	}

	@Override
	public @NonNull String getNotificationMessage(NwContext nwContext){		
		AutomationBatchJobResults jobResults = (AutomationBatchJobResults) this.getJobContext().getJobResults();
		// Returns an empty string when no results are attached; otherwise returns the Name entry
		// of the results document.
		return jobResults == null ? "" : jobResults.getName();
	}
	
	@Override
	public @NonNull String getNotificationDetails(@NonNull NwContext nwContext) {
		AutomationBatchJobResults jobResults = (AutomationBatchJobResults) this.getJobContext().getJobResults();
		return jobResults == null ? "" : jobResults.getSummary();
	}
}
