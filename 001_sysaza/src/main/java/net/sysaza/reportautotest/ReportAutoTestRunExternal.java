/*
 * Runs a whole report auto test in one call against a report context supplied by the caller. It
 * generates the report synchronously, compares it with the golden report, and then uploads the
 * final status. Automation and general errors go to the shared top-level handlers.
 */
package net.sysaza.reportautotest;

import net.sysaza.automation.NwSysAutomationException;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

public class ReportAutoTestRunExternal extends ReportAutoTestRun
{
	private final NwContext reportRunCtx;
	
	public ReportAutoTestRunExternal(NwContext nwCtx, ReportAutoTestExecution testExecution, NwContext reportRunCtx)
	{
		super(nwCtx, testExecution);
		
		this.reportRunCtx = reportRunCtx;
	}

	@Override
	public boolean run()
	{
		try
		{
			try
			{
				try
				{			
					stats.startJobTimer();
					
					// Step 1: Generate the report
					testExecution.incrementStep();
					updateResult(ReportAutoTestStatus.GENERATING);
					
					stats.startTestTimer(); // not include preparing report execution steps				
					runReportSync(reportRunCtx);
					
					// Step 2: Compare against the golden report
					updateResult(ReportAutoTestStatus.RUNNING_TESTS);				
					setupComparison(reportRunCtx);				
					stats.stopTestTimer();
				}
				finally
				{
					// The job timer stops even when generation or comparison throws.
					// uploadFinalResult is reached only when both succeed.
					stats.stopJobTimer();
				}
				
				uploadFinalResult();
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

		// Returns true on every path, including after handled errors.
		return true;
	}
}
