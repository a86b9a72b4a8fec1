// Stand-in for the host application's API: one column's condition and ordering in a data filter.
package org.jkiss.dbeaver.model.data;

import org.jkiss.dbeaver.model.exec.DBCLogicalOperator;

public class DBDAttributeConstraint {

    private final String attributeName;
    private DBCLogicalOperator operator;
    private Object value;
    private boolean reverseOperator;
    private int orderPosition;
    private boolean orderDescending;

    public DBDAttributeConstraint(String attributeName) {
        this.attributeName = attributeName;
    }

    public String getAttributeName() {
        return attributeName;
    }

    public DBCLogicalOperator getOperator() {
        return operator;
    }

    public void setOperator(DBCLogicalOperator operator) {
        this.operator = operator;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public boolean isReverseOperator() {
        return reverseOperator;
    }

    public void setReverseOperator(boolean reverseOperator) {
        this.reverseOperator = reverseOperator;
    }

    /**
     * Zero means the column takes no part in the ordering.
     */
    public int getOrderPosition() {
        return orderPosition;
    }

    public void setOrderPosition(int orderPosition) {
        this.orderPosition = orderPosition;
    }

    public boolean isOrderDescending() {
        return orderDescending;
    }

    public void setOrderDescending(boolean orderDescending) {
        this.orderDescending = orderDescending;
    }
}
