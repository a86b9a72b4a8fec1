// Stand-in for the host application's API: the operators of the host's data filters.
package org.jkiss.dbeaver.model.exec;

/**
 * The host has more operators than these, such as LIKE.
 */
public enum DBCLogicalOperator {
    EQUALS("="),
    NOT_EQUALS("<>"),
    GREATER(">"),
    GREATER_EQUALS(">="),
    LESS("<"),
    LESS_EQUALS("<="),
    IN("IN"),
    IS_NOT_NULL("IS NOT NULL");

    private final String expression;

    DBCLogicalOperator(String expression) {
        this.expression = expression;
    }

    public String getExpression() {
        return expression;
    }
}
