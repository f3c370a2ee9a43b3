/*
 * Stores TypeScript fragments, written as text blocks with String.format placeholders, that are
 * spliced into a generated e2e spec file to make a suite run as a load, performance, combined or
 * normal PSR test. The timing fragments declare the variables that later fragments read:
 * startTime, duration, endTime and stopRunning for load runs, performanceTime and startTime for
 * performance runs, and all of these plus performanceStartTime for combined runs. Every fragment
 * opens with a line break, because each text block starts with an empty line, so fragments can be
 * concatenated without merging lines. The \s escape keeps a trailing space that text-block
 * processing would otherwise strip.
 */
package net.sysaza.automation;

/**
 * This class has the code that is added to a GeneratedTest.e2e-spec.ts file
 * when a test suite is marked as a PSR test.
 * 
 * The code below contains strings that support code that is added to the top
 * and to the bottom of the testData variable.
 */
public class ApplicationTestingPSRSpecFile {
	/**
	 * Names for the four PSR modes; each value is its constant's name in lower camel case.
	 */
	public static final String PSR_COMBO_TEST = "psrComboTest";
	public static final String PSR_PERFORMANCE_TEST = "psrPerformanceTest";
	public static final String PSR_LOAD_TEST = "psrLoadTest";
	public static final String PSR_NORMAL_TEST = "psrNormalTest";

	static final String PSR_LOAD_TIMING = """

			 let duration = %s;
			 let endTime = 0;
			 let stopRunning = false;
			 const startTime = new Date().getTime();""";

	/**
	 * Calls psrDescribe 250 times with i from 0 to 249, registering one describe block per pass
	 * that is labelled with its run number. Once the afterEach below sets stopRunning, later it
	 * bodies return at once, so 250 is an upper bound and duration decides how many passes do real
	 * work.
	 */
	static final String PSR_LOAD_LOOP = """

			 };
			 let i = 0;\s
			 while (i < 250) {\s
			   psrDescribe(`running psr Describe ${i}`);
			   i++;\s
			 }""";

	static final String PSR_LOAD_DESCRIBE = """

			 const psrDescribe = (runNumber: string): void => {\s
			  describe(`Test Generated Suite %s - ${runNumber}`, () => {
			  SpecSetup.psrSpecSetup();""";

	/**
	 * Both times come from Date.getTime, so the elapsed time is in milliseconds; with duration
	 * 60000, a pass ending 61000 ms after start sets stopRunning.
	 */
	static final String PSR_LOAD_AFTER_EACH = """

			 afterEach(async () => {
			  let timeElapsed = endTime - startTime;
			  if (timeElapsed > duration) {
			    stopRunning = true;\s
			  } else {\s
			     console.log('The time elapsed ', timeElapsed);
			  }
			 });""";
	static final String PSR_LOAD_IT = """

			 it('%s', async () => {
			\s
			  let loginPage = new LoginPage();
			 if (stopRunning) {
			   return;\s
			 } else {\s""";

	/**
	 * Takes five %s arguments in order: the URL, the two switchUser arguments, the lifecycle, and
	 * the name used in the failure message. endTime is set both on success and in the catch, so
	 * the afterEach check sees a fresh time even when a call fails.
	 */
	static final String PSR_LOAD_MAIN_BODY = """

			   loginPage.setDebugOn(false);
			   loginPage.setUrl('%s');\s
			   try {
			     await loginPage.switchUser('%s', '%s'); \s
			     CTX.setLifecycle('%s');
			     await LifecyclePO.setLifecycle(CTX.context.lifecycle);\s
			     try {\s
			       await ApiPO.callTest(testData);\s
			       endTime = new Date().getTime();\s
			     } catch (err) {
			       endTime = new Date().getTime();\s
			       fail(new Error('%s failed due to ' + err));\s
			     }\s
			   } catch (err) {\s
			     fail(new Error('Test failed with ' + err));\s
			   }\s
			  }\s""";

	/**
	 * Same body and argument order as PSR_LOAD_MAIN_BODY, preceded by ]; to close the bracket that
	 * is still open in the text it is appended to.
	 */
	static final String CALL_PSR_LOAD_TEST = """

			 ];\s

			   loginPage.setDebugOn(false);
			   loginPage.setUrl('%s');\s
			   try {
			     await loginPage.switchUser('%s', '%s'); \s
			     CTX.setLifecycle('%s');
			     await LifecyclePO.setLifecycle(CTX.context.lifecycle);\s
			     try {\s
			       await ApiPO.callTest(testData);\s
			       endTime = new Date().getTime();\s
			     } catch (err) {
			       endTime = new Date().getTime();\s
			       fail(new Error('%s failed due to ' + err));\s
			     }\s
			   } catch (err) {\s
			     fail(new Error('Test failed with ' + err));\s
			   }\s
			  }\s""";

	static final String PSR_PERFORMANCE_TIMING = """

			 let performanceTime = %s;
			 const startTime = new Date().getTime();""";

	/**
	 * %1$s reuses the first argument, so formatting with one suite name such as Orders puts Orders
	 * in both the failure message and the success message.
	 */
	static final String PSR_PERFORMANCE_AFTER_ALL = """

			 afterAll(async () => {\s
			  let endTime = new Date().getTime();\s
			  let timeElapsed = endTime - startTime;\s
			  if (timeElapsed > performanceTime) {\s
			    fail('The Test Suite %s did not finish in the required time of ' + performanceTime + ' ms ' + 'Test finished in ' + timeElapsed + ' ms ');
			  } else {\s
			    console.log('The Test Suite %1$s finished in the required time!');
			  }
			 });""";

	static final String PSR_PERFORMANCE_MAIN_BODY = """

			   loginPage.setDebugOn(false);
			   loginPage.setUrl('%s');\s
			   try {
			     await loginPage.switchUser('%s', '%s'); \s
			     CTX.setLifecycle('%s');
			     await LifecyclePO.setLifecycle(CTX.context.lifecycle);\s
			     try {\s
			       await ApiPO.callTest(testData);\s
			     } catch (err) {
			       fail(new Error('%s failed due to ' + err));\s
			     }\s
			   } catch (err) {\s
			     fail(new Error('Test failed with ' + err));\s
			   }\s""";

	static final String CALL_PSR_PERFORMANCE_TEST = """

			 ];\s

			   loginPage.setDebugOn(false);
			   loginPage.setUrl('%s');\s
			   try {
			     await loginPage.switchUser('%s', '%s'); \s
			     CTX.setLifecycle('%s');
			     await LifecyclePO.setLifecycle(CTX.context.lifecycle);\s
			     try {\s
			       await ApiPO.callTest(testData);\s
			     } catch (err) {
			       fail(new Error('%s failed due to ' + err));\s
			     }\s
			   } catch (err) {\s
			     fail(new Error('Test failed with ' + err));\s
			   }\s""";

	static final String PSR_DESCRIBE_NORMAL = """

			describe('Test Generated Suite %s ', () => {

			  SpecSetup.psrSpecSetup();""";

	static final String CALL_TEST_PSR_NORMAL = """

			 ];
			   loginPage.setDebugOn(false);
			   loginPage.setUrl('%s');
			  try {
			   await loginPage.switchUser('%s', '%s'); \s
			   CTX.setLifecycle('%s');
			   await LifecyclePO.setLifecycle(CTX.context.lifecycle);\s
			   try {\s
			    await ApiPO.callTest(testData);\s
			   } catch (err) {
			     fail(new Error('%s failed due to ' + err));\s
			   }\s
			  } catch (err) {\s
			     fail(new Error('Test failed due to ' + err));\s
			  }""";

	/**
	 * Measures from performanceStartTime, which PSR_COMBO_BEFORE_ALL sets when the suite starts,
	 * rather than from startTime, which is set when the spec loads.
	 */
	static final String PSR_COMBO_AFTER_ALL = """

			 afterAll(async () => {\s
			  let endTime = new Date().getTime();\s
			  let timeElapsed = endTime - performanceStartTime;\s
			  if (timeElapsed > performanceTime) {\s
			    fail('The Test Suite %s did not finish in the required time of ' + performanceTime + ' ms ' + 'Test finished in ' + timeElapsed + ' ms ');
			  } else {\s
			    console.log('The Test Suite %1$s finished in the required time!');
			  }
			 });""";

	static final String PSR_COMBO_BEFORE_ALL = """

			 beforeAll(async () => {\s
			  performanceStartTime = new Date().getTime();
			 });""";

	/**
	 * Takes two %s arguments in order: duration first, then performanceTime.
	 */
	static final String PSR_COMBO_TIMING = """

			 let duration = %s;
			 let endTime = 0;
			 let performanceTime = %s;
			 let stopRunning = false;
			 const startTime = new Date().getTime();
			 let performanceStartTime;""";

	private ApplicationTestingPSRSpecFile() {
	}

}
