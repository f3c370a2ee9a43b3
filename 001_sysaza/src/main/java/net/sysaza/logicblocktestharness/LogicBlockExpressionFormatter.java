package net.sysaza.logicblocktestharness;

import net.sysaza.automation.TestResultTableFormatter;
import net.sysaza.logicblocktestharness.dataitem.DataItem;
import net.sysaza.logicblocktestharness.dataitem.DataItemType;
import net.sysaza.logicblocktestharness.dataitem.DataItemTypeHandler;
import net.sysaza.utilities.NwServerLogger;

import org.bson.Document;

/**
 * Processes a validation expression returned from a LBTH run into a formatted sentence and
 * a table displaying the details of the expected and actual values.
 */
public class LogicBlockExpressionFormatter {
    private static final String RAW_VALUE = "rawValue";
    private static final String DATA_TYPE = "dataType";
    private static final String NAME = "value";
    /**
     * An actual source with this value is shown in the table as "Message List".
     */
    private static final String MESSAGE_LIST = "_nwInternal$Messages";
    private static final String NULL = "null";
    private static final String SUMMARY = "<strong>Expression %d:</strong> %s";

    /**
     * Builds a LogicBlockExpressionFormatter from a processed expression, to convert the expected and actual
     * documents to a formatted summary and table.
     *
     * @param processedExpression a processed expression from a test run result, which contains
     *                              the "Expected" and "Actual" documents
     * @param messageExpression whether the underlying action performed within the logic block was a message check
     * @return a LogicBlockExpressionFormatter object with generated html in the form of a summary and table
     */
    public static LogicBlockExpressionFormatter buildFromProcessedLogicExpression(
            Document processedExpression, boolean messageExpression) {
        // The operator lookup runs outside buildHtml's try block, so an unknown operator name
        // throws out of this builder. The index must be present, because setExpressionNumber takes
        // an int.
        LogicBlockExpressionFormatter formatter = new LogicBlockExpressionFormatter();
        formatter.setExpressionNumber(processedExpression.getInteger(LogicBlockTestConstants.ASSERT_PLE_NUMBER));
        formatter.setIsMessage(messageExpression);
        formatter.setExpected(processedExpression.get(LogicBlockTestConstants.ASSERT_EXPECTED, Document.class));
        formatter.setActual(processedExpression.get(LogicBlockTestConstants.ASSERT_ACTUAL, Document.class));
        formatter.setConditionalOperator(LogicBlockConditionalOperator.getOperator(processedExpression
                .getString(LogicBlockTestConstants.ASSERT_ACTION_STRING)));
        // Every field is set before buildHtml runs, because it reads all of them.
        formatter.buildHtml();
        return formatter;
    }

    int expressionNumber = 0;
    boolean isMessage = false;
    LogicBlockConditionalOperator conditionalOperator;
    Document expected;
    Document actual;
    String formattedTable = "";
    String formattedSummary = "";

    public void setExpressionNumber(int number) {
        expressionNumber = number;
    }

    public void setIsMessage(boolean isMessageExpression) {
        isMessage = isMessageExpression;
    }

    public void setExpected(Document expected) {
        this.expected = expected;
    }

    public void setActual(Document actual) {
        this.actual = actual;
    }

    public void setConditionalOperator(LogicBlockConditionalOperator operator) {
        conditionalOperator = operator;
    }

    /**
     * Builds the table and summary showing the processed conditional expression details. Sets the formatted
     * values within the object.
     */
    public void buildHtml() {
        // These start empty and null because operators without a right-hand side never fill them.
        // The table then shows an empty expected name and value.
        String expectedName = "";
        DataItem expectedDataItem = null;
        String actualName;
        DataItem actualDataItem;
        String expectedSummaryValue;

        try {
            // Build data items from the expected and actual documents, and convert to readable string for summary
            DataItemType actualType = DataItemType.getType(actual.getString(DATA_TYPE));
            actualName = actual.get(NAME, "");
            actualDataItem = DataItemTypeHandler.getDataItemFromType(actualName, actualType, actual.get(RAW_VALUE));

            // The expected document is read only when the operator has a right-hand side.
            if (conditionalOperator.hasRhs()) {
                DataItemType expectedType = DataItemType.getType(expected.getString(DATA_TYPE));
                expectedName = expected.get(NAME, "");
                expectedDataItem = DataItemTypeHandler.getDataItemFromType(
                        expectedName, expectedType, expected.get(RAW_VALUE));
                expectedSummaryValue = expectedDataItem.getDisplayValue();
            } else {
                // With no right-hand side, the actual name becomes the subject. For example,
                // isempty on "Qty" gives "Expected Qty to be empty."
                expectedSummaryValue = actualName;
            }
        } catch (ClassCastException | IllegalArgumentException ex) {
            NwServerLogger.warning(() -> "LBTH: Error building data item from expected/actual document.", ex);

            // On this path formattedTable stays empty, and only the fallback summary is set.
            formattedSummary = "Expression could not be formatted.";
            return;
        }

        // Build summary
        String summarySentence = "Expected ";
        // With a right-hand side the sentence reads "Expected <expected> <statement> <actual>."
        // For example, "Expected 5 to be greater than 3."
        summarySentence += expectedSummaryValue;
        summarySentence += " ";
        summarySentence += conditionalOperator.getStatement();

        if (conditionalOperator.hasRhs()) {
            summarySentence += " ";
            summarySentence += actualDataItem.getDisplayValue();
        }
        summarySentence += ".";

        formattedSummary = String.format(SUMMARY, expressionNumber, summarySentence);

        // Build table
        String actualOrMatch = isMessage ? "Closest Match" : "Actual";
        TestResultTableFormatter tableFormatter = new TestResultTableFormatter();
        tableFormatter.addColumn("Expression " + expressionNumber);
        tableFormatter.addColumn("Expected");
        tableFormatter.addColumn(actualOrMatch);

        // Add rows
        tableFormatter.addRow("Name", expectedName, actualName);

        // Highlight differences in the values to make easier to view
        String actualValue = actualDataItem.getValue() != null ? actualDataItem.getValue().toString() : NULL;
        String expectedValue = "";
        if (expectedDataItem != null) {
            expectedValue = expectedDataItem.getValue() != null ? expectedDataItem.getValue().toString() : NULL;
        }

        // An empty actual value with no right-hand side equals the empty expected value, so the
        // next branch would highlight nothing. The "___" placeholder makes the failed isnotempty
        // check visible in both columns.
        if (conditionalOperator == LogicBlockConditionalOperator.isnotempty &&
                actualValue.isEmpty() && expectedValue.isEmpty()) {
            // Special case for is not empty, add highlight to show both do not meet this expectation
            actualValue = TestResultTableFormatter.highlight("___");
            expectedValue = TestResultTableFormatter.highlight("___");
        } else if (!actualValue.equals(expectedValue)) {
            actualValue = TestResultTableFormatter.highlight(actualValue);
            expectedValue = TestResultTableFormatter.highlight(expectedValue);
        }
        tableFormatter.addRow("Value", expectedValue, actualValue);

        // Expected source is grabbed from the "valueType" field, sometimes entered for the
        // case of a message list check or expected on a GetValue node, falling back to "docSourceName".
        // It is "Empty" if the operator has no right-hand side (Empty, Is Current, Is First etc.)
        // Without a right-hand side the expected document may be missing, so it is not read.
        String expectedSource = "Empty";
        if (conditionalOperator.hasRhs() && expected != null) {
            expectedSource = expected.get("valueType",
                    expected.get("docSourceName", ""));
        }
        String actualSource = actual.get("docSourceName",
                actual.get("valueType", ""));

        if (MESSAGE_LIST.equals(actualSource)) {
            actualSource = "Message List";
        }
        tableFormatter.addRow("Source", expectedSource, actualSource);

        formattedTable = tableFormatter.build();
    }

    public String getFormattedSummary() {
        return formattedSummary;
    }

    public String getFormattedTable() {
        return formattedTable;
    }
}
