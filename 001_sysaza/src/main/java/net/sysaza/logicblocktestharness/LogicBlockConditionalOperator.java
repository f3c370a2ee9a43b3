/*
 * Enumerates the comparison operators a logic block test expression can use. Each carries a short
 * condition label, a verb phrase that LogicBlockExpressionFormatter places after the expected
 * value in its "Expected ... ." sentence, and a flag saying whether the operator compares against
 * a second value.
 */
package net.sysaza.logicblocktestharness;

/**
 * Retrieves the LogicBlockConditionalOperator enum if possible, and also contains the String
 * values for all operators
 */
public enum LogicBlockConditionalOperator {
    eq("equal", "to equal", true),
    ne("not equal", "to not equal", true),

    isempty("empty", "to be empty", false),
    isnotempty("is not empty", "to not be empty", false),

    gt("greater than", "to be greater than", true),
    lt("less than", "to be less than", true),
    ge("greater than or equal to", "to be greater than or equal to", true),
    le("less than or equal to", "to be less than or equal to", true),

    iscurrent("is current", "to be the current row", false),
    isfirst("is first", "to be the first row", false),
    islast("is last", "to be the last row", false),

    istrue("is true", "to be true", false),
    isfalse("is false", "to be false", false),

    in("contains", "to be part of", true),
    ni("does not contain", "to not be part of", true);

    private final String condition;
    private final String statement;
    private final boolean hasRhs;

    private LogicBlockConditionalOperator(String condition, String statement, boolean hasRhs) {
        this.condition = condition;
        this.statement = statement;
        this.hasRhs = hasRhs;
    }

    /**
     * Lower-cases the input because every constant is declared in lower case, so "EQ" and "Eq"
     * both resolve to eq. An unknown name makes valueOf throw IllegalArgumentException, and a null
     * name throws NullPointerException.
     */
    public static LogicBlockConditionalOperator getOperator(String op) {
        return LogicBlockConditionalOperator.valueOf(op.toLowerCase());
    }

    public String getCondition() {
        return condition;
    }

    public String getStatement() {
        return statement;
    }

    public boolean hasRhs() {
        return hasRhs;
    }
}
