package net.sysaza.automation;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Turns a JUnit XML report into one AutomationTestDefinition per testcase. The flow name comes
 * from the enclosing testsuite.
 */
public class JUnitParserHandler extends DefaultHandler {

	private List<AutomationTestDefinition> tests = new ArrayList<>();
	private AutomationTestDefinition test = null;
	private boolean log = false;
	private int failureNumber = 0;
	private String currentFlowName = "";
	private static final String SUITE_PREFIX = "Test Generated Suite ";

	public List<AutomationTestDefinition> getTestResults() {
		return tests;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		if (qName.equalsIgnoreCase("testsuite")) {
			String flow = attributes.getValue("name");

			// Everything up to and including the prefix is dropped, e.g. "X Test Generated Suite
			// Login" becomes "Login".
			if(flow.contains(SUITE_PREFIX)) {
				int flowIndex = flow.indexOf(SUITE_PREFIX);
				flow = flow.substring(flowIndex + SUITE_PREFIX.length());
			}

			/* Used since we can't get the current tag name from an external method */
			currentFlowName = flow;
		}

		// The "after all" hook creates no test, so its error and skipped children are ignored
		// while test is null.
		if (qName.equalsIgnoreCase("testcase") &&
			!"\"after all\" hook".equalsIgnoreCase(attributes.getValue("name"))) {

			test = new AutomationTestDefinition();

			test.setTestFlowName(currentFlowName);
			test.setTestActionName(attributes.getValue("name"));
			// The time attribute must be present and numeric, or parsing throws.
			test.setRuntime(Double.parseDouble(attributes.getValue("time")));
			test.setStatus(Passed.PASSED);

			/* If no failure this step will sort to end, when creating DB records look to see if one was introduced */
			test.setFailureCategory(ApplicationTestingKeys.FAILURE_CATEGORY_NO_ERROR);

			// Failure numbering in the log restarts for each testcase.
			failureNumber = 1;
			log = false;
		}

		if (qName.equalsIgnoreCase("error") && test != null) {
			int errorCodeIndex = attributes.getValue("message").indexOf("Error code");
			int codeEndIndex = attributes.getValue("message").indexOf('.', errorCodeIndex);

			if(errorCodeIndex != -1)
				/* +12 skips past "Error code: " to the code itself, which ends at the next '.' or the end of the message */
				test.setFailureCategory(attributes.getValue("message").substring(
						errorCodeIndex + 12, codeEndIndex != -1 ? codeEndIndex : attributes.getValue("message").length()));
			else
				test.setFailureCategory(ApplicationTestingKeys.FAILURE_UNCATEGORIZED);

			// characters() fills the log only while it is still empty, and only from one text
			// chunk.
			log = true;

			String testLog = test.getLog() + failureNumber + ") " + attributes.getValue("message") + " \n";

			boolean isValidation = (testLog.indexOf("actual expected") != -1);

			/* If this is a validation the expected outcome and actual are in the error message. Which is unneeded. */
			if(isValidation) {
				testLog = testLog.substring(0, testLog.indexOf("actual expected"));
				test.setFailureCategory(ApplicationTestingKeys.FAILURE_VALIDATION);
			}

			test.setLog(testLog);

			failureNumber++;

			test.setStatus(Passed.FAILED);
		}

		if (qName.equalsIgnoreCase("skipped") && test != null) {
			test.setStatus(Passed.SKIPPED);
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		// A test is recorded only when its closing tag is reached.
		if (qName.equalsIgnoreCase("testcase") && test != null) {
			tests.add(test);
			test = null;
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		if (log && test != null && test.getLog().isEmpty()) {
			test.setLog(new String(ch, start, length));
			log = false;
		}
	}

}
