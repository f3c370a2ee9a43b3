/*
 * Checks the summary sentence and the highlighted table that the formatter builds from a processed
 * logic expression document. The cases are a comparison, an operator with no right-hand side,
 * equal values, a value that cannot be formatted and an unknown operator.
 */
package net.sysaza.logicblocktestharness;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.sysaza.automation.TestResultTableFormatter;

import org.bson.Document;
import org.junit.jupiter.api.Test;

class LogicBlockExpressionFormatterTest {

    /**
     * Builds one side of an expression, with its data type, the display name under value and the
     * raw data under rawValue.
     */
    static Document item(String type, String name, Object value) {
        return new Document("dataType", type).append("value", name).append("rawValue", value);
    }

    static LogicBlockExpressionFormatter format(String operator, Document expected, Document actual) {
        // Index 2 becomes the "Expression 2" label in each summary, and every test passes false as
        // the flag.
        return LogicBlockExpressionFormatter.buildFromProcessedLogicExpression(new Document("index", 2)
            .append("Expression", operator).append("Expected", expected).append("Actual  ", actual), false);
    }

    @Test
    void comparisonNamesBothSidesAndHighlightsTheDifference() {
        LogicBlockExpressionFormatter formatter = format("GT", item("number", "Limit", 5), item("number", "Qty", 3));
        // The summary shows raw values rather than names, so Limit 5 and Qty 3 read as "Expected 5
        // to be greater than 3".
        assertEquals("<strong>Expression 2:</strong> Expected 5 to be greater than 3.", formatter.getFormattedSummary());
        assertTrue(formatter.getFormattedTable().contains(TestResultTableFormatter.highlight("5")));
        assertTrue(formatter.getFormattedTable().contains(TestResultTableFormatter.highlight("3")));
    }

    @Test
    void operatorWithoutRightHandSideNeedsNoExpectedDocument() {
        // A null Expected is accepted for isnotempty. Here the summary names Memo, and the table
        // shows its empty value as ___ labelled Empty.
        LogicBlockExpressionFormatter formatter = format("isnotempty", null, item("text", "Memo", ""));
        assertEquals("<strong>Expression 2:</strong> Expected Memo to not be empty.", formatter.getFormattedSummary());
        assertTrue(formatter.getFormattedTable().contains(TestResultTableFormatter.highlight("___")));
        assertTrue(formatter.getFormattedTable().contains("Empty"));
    }

    @Test
    void equalValuesAreNotHighlighted() {
        LogicBlockExpressionFormatter formatter = format("eq", item("text", "A", "x"), item("text", "B", "x"));
        assertFalse(formatter.getFormattedTable().contains(TestResultTableFormatter.highlight("x")));
    }

    @Test
    void unformattableValuesAndUnknownOperators() {
        // A boolean raw value on a number item gives the fallback summary instead of an exception,
        // while "equal" is not a known operator and fails when the formatter is built.
        assertEquals("Expression could not be formatted.", format("eq", item("number", "A", 1), item("number", "B", true)).getFormattedSummary());
        assertThrows(IllegalArgumentException.class, () -> format("equal", item("text", "A", "x"), item("text", "B", "x")));
    }
}
