// Stand-in for the host application's API: the conditions and ordering that the data editor applies.
package org.jkiss.dbeaver.model.data;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class DBDDataFilter {

    private final List<DBDAttributeConstraint> constraints;
    private boolean anyConstraint;
    private boolean useDisjunctiveNormalForm;
    private String where;

    public DBDDataFilter(List<DBDAttributeConstraint> constraints) {
        this.constraints = new ArrayList<>(constraints);
    }

    public List<DBDAttributeConstraint> getConstraints() {
        return constraints;
    }

    public boolean hasConditions() {
        return (where != null && !where.isEmpty()) || constraints.stream().anyMatch(c -> c.getOperator() != null);
    }

    public boolean hasOrdering() {
        return constraints.stream().anyMatch(c -> c.getOrderPosition() > 0);
    }

    public List<DBDAttributeConstraint> getOrderConstraints() {
        return constraints.stream().filter(c -> c.getOrderPosition() > 0)
            .sorted(Comparator.comparingInt(DBDAttributeConstraint::getOrderPosition)).toList();
    }

    public boolean isAnyConstraint() {
        return anyConstraint;
    }

    public void setAnyConstraint(boolean anyConstraint) {
        this.anyConstraint = anyConstraint;
    }

    public boolean isUseDisjunctiveNormalForm() {
        return useDisjunctiveNormalForm;
    }

    public void setUseDisjunctiveNormalForm(boolean useDisjunctiveNormalForm) {
        this.useDisjunctiveNormalForm = useDisjunctiveNormalForm;
    }

    public String getWhere() {
        return where;
    }

    public void setWhere(String where) {
        this.where = where;
    }
}
