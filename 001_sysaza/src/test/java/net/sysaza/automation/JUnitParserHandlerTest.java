/*
 * Feeds inline JUnit XML through a SAX parser into the handler and checks the results it collects.
 */
package net.sysaza.automation;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import org.junit.jupiter.api.Test;

/**
 * The reading of the test agent's JUnit XML: one result a test case, its flow from the suite,
 * errors with their failure category, skipped tests, and the ignored "after all" hook.
 */
class JUnitParserHandlerTest {

    @Test
    void eachTestCaseBecomesAResultWithItsCategory() throws Exception {
        // Each case covers one rule: a code inside the message, a message in the expectation form,
        // a message with no code, a skipped case, and a hook case that must not become a result.
        String xml = """
            <testsuites>
              <testsuite name="Test Generated Suite 01_Enter">
                <testcase name="Open" time="1.5"/>
                <testcase name="Save" time="0.25"><error message="Save failed due to Error: Step 2: unknown action type x. Error code: 12. more">trace</error></testcase>
                <testcase name="Check" time="0"><error message="Expected 'a' to be 'b' actual expected a b">trace</error></testcase>
              </testsuite>
              <testsuite name="Test Generated Suite 02_Verify">
                <testcase name="Total" time="0"><error message="no code here"/></testcase>
                <testcase name="Later" time="0"><skipped/></testcase>
                <testcase name="&quot;after all&quot; hook" time="0"><error message="Error code: 99."/></testcase>
              </testsuite>
            </testsuites>
            """;
        JUnitParserHandler handler = new JUnitParserHandler();
        SAXParserFactory.newInstance().newSAXParser().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), handler);
        List<AutomationTestDefinition> results = handler.getTestResults();

        // The flow name is the suite name after its generated prefix, e.g. "Test Generated Suite
        // 01_Enter" gives "01_Enter"; the "after all" hook case is left out.
        assertEquals(List.of("01_Enter Open", "01_Enter Save", "01_Enter Check", "02_Verify Total", "02_Verify Later"),
            results.stream().map(r -> r.getTestFlowName() + " " + r.getTestActionName()).toList());
        assertEquals(List.of(Passed.PASSED, Passed.FAILED, Passed.FAILED, Passed.FAILED, Passed.SKIPPED),
            results.stream().map(AutomationTestDefinition::getStatus).toList());
        // Passed and skipped cases get -1, and Save takes 12 from "Error code: 12.". Check and
        // Total get 38 and 64 even though their messages carry no code.
        assertEquals(List.of("-1", "12", "38", "64", "-1"), results.stream().map(AutomationTestDefinition::getFailureCategory).toList());
        assertEquals(1.5, results.get(0).getRuntime());
        // The log numbers the error and keeps only the text before the "actual expected" part.
        assertEquals("1) Expected 'a' to be 'b' ", results.get(2).getLog());
    }

    @Test
    void codeAtTheEndOfTheMessageAndTheNextTestsOwnLog() throws Exception {
        String xml = """
            <testsuite name="Test Generated Suite 03_End">
              <testcase name="Save" time="0"><error message="Save failed. Error code: 7"/></testcase>
              <testcase name="Later" time="0">
                <skipped/>
              </testcase>
            </testsuite>
            """;
        JUnitParserHandler handler = new JUnitParserHandler();
        SAXParserFactory.newInstance().newSAXParser().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), handler);
        List<AutomationTestDefinition> results = handler.getTestResults();

        // The code is read even when it ends the message with no trailing period.
        assertEquals("7", results.get(0).getFailureCategory());
        // A skipped case after a failure gets an empty log, not the previous case's text.
        assertEquals("", results.get(1).getLog());
    }
}
