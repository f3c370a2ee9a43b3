package net.sysaza.reportautotest;

import net.sysaza.automation.NwSysAutomationException;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

public class ReportAutoTestRunContained extends ReportAutoTestRun
{
	public ReportAutoTestRunContained(NwContext nwCtx, ReportAutoTestExecution test)
	{
		super(nwCtx, test);
	}

	/**
	 * Runs one ReportAutoTestExecution
	 * @return Boolean: Whether the run call should be scheduled when complete for reasons such as retries
	 */
	@Override
	public boolean run()
	{
		try
		{
			try
			{
				// Step 0 only starts the report and returns. A later call to run(), when the step
				// is no longer 0, does the comparison.
				if (testExecution.getStep() == 0)
				{
					stats.startJobTimer();

					// Step 1: Generate the report
					testExecution.incrementStep();
					updateResult(ReportAutoTestStatus.GENERATING);
					stats.startTestTimer(); // not include preparing report execution steps
					runReport();
				}
				else
				{
					try
					{
						updateResult(ReportAutoTestStatus.RUNNING_TESTS);
						completeTest();
						stats.stopTestTimer();
						
						updateResult(ReportAutoTestStatus.CLEANUP);
					}
					finally
					{
						// Whether successful or not the cleanup must happen
						cleanup();						
						stats.stopJobTimer();
					}

					uploadFinalResult();
				}
			}
			catch (NwSysAutomationException autoEx)
			{
				handleTopLevelAutomationException(autoEx);
			}
		}
		catch (NwException nwEx)
		{
			handleTopLevelNwException(nwEx);
		}

		// Always true, including after errors have been handled.
		return true;
	}
}
