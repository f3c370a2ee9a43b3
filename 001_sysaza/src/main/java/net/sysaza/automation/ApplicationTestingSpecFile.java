/*
 * Text templates for assembling a generated JavaScript test spec: a fixed import header, a
 * `describe` opener, an `it` opener, and `try/catch` bodies that switch user, set a lifecycle and
 * call the test or run a report test. Each `%s` template is filled with `String.format`.
 * `DESCRIBE` and `IT` leave their blocks open, so the text appended afterwards must close them.
 * The private constructor keeps the class from being instantiated.
 */
package net.sysaza.automation;

public class ApplicationTestingSpecFile {

    private ApplicationTestingSpecFile() {
    }

    static final String COMMA_NEWLINE = ",\n";

    static final String IMPORTS = """
            import { LoginPage } from './login.po';
            import { ApiPO } from './api.po';
            import { TestData } from './testmodels';
            import { ReportTestMessenger } from './app-test-messenger/report-test-messenger';
            import { CTX } from './action-functions/context/context.po';
            import { LifecyclePO } from './action-functions/utility/lifecycle.po';
            import { SpecSetup } from './spec-setup';
            """;

    static final String DESCRIBE = """

            // This Spec File is running in: %s

            describe('Test Generated Suite %s ', () => {
              SpecSetup.generatedSpecSetup();
            """;

    /**
     * The `\s` escape keeps the trailing space after the opening brace, which a text block would
     * otherwise strip.
     */
    static final String IT = """

              it('%s', async () => { \s

               let loginPage = new LoginPage();
            """;

    /**
     * Takes four arguments in order: the two `switchUser` arguments, the lifecycle name, and the
     * label used in the inner failure message. The outer catch covers failures in switching user
     * or setting the lifecycle.
     */
    static final String CALL_TEST_MAIN_BODY = "\n  try {\n   await loginPage.switchUser('%s', '%s');  \n   CTX.setLifecycle('%s');\n   await LifecyclePO.setLifecycle(CTX.context.lifecycle); \n   try { \n    await ApiPO.callTest(testData); \n   } catch (err) {\n     fail(new Error('%s failed due to ' + err)); \n   } \n  } catch (err) { \n     fail(new Error('Test failed due to ' + err)); \n  }";

    /**
     * Same four arguments as `CALL_TEST_MAIN_BODY`, but it first emits `]`, which closes an array
     * literal the preceding generated text must have opened, and then turns debug off before the
     * `try`.
     */
    static final String RUN_AGAINST_APPS_NEXTWORLD = "\n    ];\n    loginPage.setDebugOn(false);\n  try {\n   await loginPage.switchUser('%s', '%s');  \n   CTX.setLifecycle('%s');\n   await LifecyclePO.setLifecycle(CTX.context.lifecycle); \n   try { \n    await ApiPO.callTest(testData); \n   } catch (err) {\n     fail(new Error('%s failed due to ' + err)); \n   } \n  } catch (err) { \n     fail(new Error('Test failed due to ' + err)); \n  }";

    /**
     * Like the previous template without the debug call; it also starts with `]`, so it only fits
     * after an open array literal.
     */
    static final String CALL_TEST = "\n    ];\n  try {\n   await loginPage.switchUser('%s', '%s');  \n   CTX.setLifecycle('%s');\n   await LifecyclePO.setLifecycle(CTX.context.lifecycle); \n   try { \n    await ApiPO.callTest(testData); \n   } catch (err) {\n     fail(new Error('%s failed due to ' + err)); \n   } \n  } catch (err) { \n     fail(new Error('Test failed due to ' + err)); \n  }";

    /**
     * Two arguments: the value passed to `runReportTest`, then the label for the failure message.
     */
    static final String RUN_REPORT_TEST = "\n try {\n  await ReportTestMessenger.runReportTest('%s');\n  } catch(err) { \n     fail(new Error('%s failed due to ' + err));\n  }";


}
