package net.sysaza.reportautotest;

public enum ReportAutoTestStatus
{
	PASSED,
	FAILED,
	INCOMPLETE,
	GENERATING,
	RUNNING_TESTS,
	CLEANUP,
	FAILED_SYS_ERRORS,
	TERMINATED
	;

	/**
	 * Returns true if this test execution result is considered to be passed
	 * @return
	 */
	public boolean passed()
	{
		return this == PASSED;
	}
	
	/**
	 * Returns true if this test execution result is considered to be failed
	 * @return
	 */
	public boolean failed()
	{
		return this == FAILED;
	}

	/**
	 * Returns true if this test execution result is considered to be complete (i.e. PASSED or FAILED)
	 * @return
	 */
	public boolean complete()
	{
		// Only PASSED and FAILED count as complete; FAILED_SYS_ERRORS and TERMINATED do not.
		return passed() || failed();
	}
}
