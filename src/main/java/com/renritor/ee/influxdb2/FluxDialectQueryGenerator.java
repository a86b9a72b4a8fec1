/*
 * Turns a data filter's conditions and ordering into Flux pipeline stages that are appended to an
 * existing query text. getWrappedFilterQuery copies the source query and adds a "|> filter(fn: (r)
 * => ...)" stage built from the constraints and any free-text where clause. It then adds one "|>
 * sort(...)" stage for each run of order columns that share a direction. Each constraint becomes a
 * predicate on the row variable r through getConstraintCondition and addCondition, and
 * getStringValue renders values as Flux literals. The class keeps no mutable state, and callers
 * use the shared INSTANCE.
 */
package com.renritor.ee.influxdb2;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.DBPDataSource;
import org.jkiss.dbeaver.model.DBUtils;
import org.jkiss.dbeaver.model.data.DBDAttributeConstraint;
import org.jkiss.dbeaver.model.data.DBDDataFilter;
import org.jkiss.dbeaver.model.exec.DBCLogicalOperator;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.sql.SQLQueryGenerator;
import org.jkiss.utils.CommonUtils;

public class FluxDialectQueryGenerator implements SQLQueryGenerator {
    private static final Log log = Log.getLog(FluxDialectQueryGenerator.class);
    /**
     * Single shared instance; the private constructor makes this the only way to obtain one.
     */
    public static FluxDialectQueryGenerator INSTANCE = new FluxDialectQueryGenerator();

    private FluxDialectQueryGenerator() {
    }
    
    @Override
    public void appendQueryConditions(DBPDataSource dataSource, StringBuilder query, String alias, DBDDataFilter dataFilter) throws DBException {
        if (dataFilter != null && dataFilter.hasConditions()) {
            // The predicate is wrapped in a filter stage whose function binds each row to r, which
            // is why every condition refers to r.<attribute>.
            query.append("\n|> filter(fn: (r) => ");
            appendConditionString(dataFilter, dataSource, alias, query, true);
            query.append(")");
        }
    }
    
    @Override
    public void appendQueryOrder(DBPDataSource dataSrc, StringBuilder query, String alias, DBDDataFilter filter) {
        if (filter != null && filter.hasOrdering()) {
            appendOrderString(filter, dataSrc, alias, false, query);
        }
    }

    @Override
    public String getQueryWithAppliedFilters(DBRProgressMonitor monitor, DBPDataSource dataSource, String sourceQueryText,
            DBDDataFilter dataFilter) throws DBException {
        return getWrappedFilterQuery(dataSource, sourceQueryText, dataFilter);
    }
    
    /**
     * dataFilter is dereferenced directly, so it must not be null here. The filter stage is
     * appended before any sort stages, and the source text is kept unchanged ahead of both.
     */
    public String getWrappedFilterQuery(DBPDataSource dataSource, String sourceQueryText, DBDDataFilter dataFilter) throws DBException {
        StringBuilder newQuery = new StringBuilder(sourceQueryText.length() + 100);
        newQuery.append(sourceQueryText);
        if (dataFilter.hasConditions()) {
            appendQueryConditions(dataSource, newQuery, null, dataFilter);
        }
        if (dataFilter.hasOrdering()) {
            appendQueryOrder(dataSource, newQuery, null, dataFilter);
        }

        return newQuery.toString();
    }
    
    @Override
    public void appendConditionString(DBDDataFilter filter, List<DBDAttributeConstraint> constraints, DBPDataSource dataSource, String tableAlias, StringBuilder query, boolean useAlias, boolean prependWhere)
            throws DBException {
        // Disjunctive normal form is rejected only for two or more constraints, since a single
        // constraint reads the same in either form.
        if (filter.isUseDisjunctiveNormalForm() && constraints.size() > 1) {
            throw new DBException("Generation of a condition in a disjunctive normal form is not supported yet");
        }
        
        // The any-constraint flag picks one joiner for all constraints and for the free-text where
        // clause.
        final String logicOperator = filter.isAnyConstraint() ? " or " : " and ";
        for (int i = 0; i < constraints.size(); i++) {
            final DBDAttributeConstraint constraint = constraints.get(i);
            if (i > 0) {
                query.append(logicOperator);
            }

            // Parentheses are added only when there are several constraints, e.g. two give "(r.a
            // == 1) and (r.b > 2)", while a single one stays bare.
            if (constraints.size() > 1) {
                query.append('(');
            }
            query.append(getConstraintCondition(dataSource, constraint, tableAlias, useAlias));
            if (constraints.size() > 1) {
                query.append(')');
            }
        }

        // The free-text where clause is copied verbatim; after constraints it is parenthesized and
        // joined with the same operator, e.g. "(r.a == 1) and (x)", otherwise it stands alone.
        if (!CommonUtils.isEmpty(filter.getWhere())) {
            if (constraints.size() > 0) {
                query.append(logicOperator).append('(').append(filter.getWhere()).append(')');
            } else {
                query.append(filter.getWhere());
            }
        }
    }

    public void appendOrderString(DBDDataFilter filter, DBPDataSource dataSource, String tableAlias, boolean prepend, StringBuilder query) {
        // Group consecutive order columns with the same direction; each group becomes one sort() call
        Stack<List<String>> ordering = new Stack<>();
        List<String> currentDirection = null;
        String lastAttr = null;
        boolean desc = false;
        for (DBDAttributeConstraint co : filter.getOrderConstraints()) {
            // lastAttr is null only for the first column, so that column always opens a group;
            // after that a new group starts whenever the direction flips.
            if (lastAttr == null || co.isOrderDescending() != desc) {
                if (currentDirection != null) {
                    ordering.add(currentDirection);
                }
                currentDirection = new ArrayList<>();
                desc = co.isOrderDescending();
            }
            lastAttr = co.getAttributeName();
            currentDirection.add(lastAttr);
        }
        if (currentDirection != null) {
            ordering.add(currentDirection);
        }

        // Groups come off the stack in reverse, so the last group's sort is emitted first and the
        // first group's sort last. After the loop, desc still holds the last group's direction,
        // and neighbouring groups always alternate, so flipping desc after each stage keeps it in
        // step. Example: a asc, b asc, c desc gives sort(columns: ["c"], desc: true) and then
        // sort(columns: ["a", "b"]).
        while (!ordering.empty()) {
            query.append("\n|> sort(columns: [");
            List<String> list = ordering.pop();
            for (int i = 0; i < list.size(); i++) {
                if (i != 0) {
                    query.append(", ");
                }
                // Column names go through getStringValue, so they are emitted as quoted, escaped
                // Flux strings.
                query.append(getStringValue(list.get(i)));
            }
            query.append("]");
            if (desc) {
                query.append(", desc: true");
            }
            query.append(")");
            desc = !desc;
        }
    }

    /**
     * Returns null when the constraint has no operator; otherwise the text may start with a space
     * in the negated and existence forms.
     */
    public String getConstraintCondition(DBPDataSource dataSource, DBDAttributeConstraint constraint, String alias, boolean useAlias) {
        if (constraint.getOperator() != null) {
            DBCLogicalOperator operator = constraint.getOperator();
            StringBuilder conString = new StringBuilder();
            final Object value = constraint.getValue();
            // A null value becomes an existence test: a plain constraint gives "not exists r.x",
            // and a reversed one gives "exists r.x"; the is-not-null operator turns both round.
            if (DBUtils.isNullValue(value)) {
                if (constraint.isReverseOperator() == (operator == DBCLogicalOperator.IS_NOT_NULL)) {
                    conString.append(" not");
                }
                conString.append(" exists");
                conString.append(" r.").append(constraint.getAttributeName());

            } else {
                if (constraint.isReverseOperator()) {
                    conString.append(" not (");
                }
                // Array values become one comparison per element joined by " or ", e.g. [1, 2]
                // gives "r.x == 1 or r.x == 2"; a reversed one negates the whole chain.
                if (value instanceof Object[]) {
                    Object[] array = (Object[]) value;
                    for (int i = 0; i < array.length; i++) {
                        if (i > 0) {
                            conString.append(" or ");
                        }
                        addCondition(constraint, operator, conString, array[i]);
                    }
                } else {
                    addCondition(constraint, operator, conString, value);
                }
                if (constraint.isReverseOperator()) {
                    conString.append(")");
                }
            }
            return conString.toString();
        }
        return null;
    }

    private void addCondition(DBDAttributeConstraint constraint, DBCLogicalOperator operator, StringBuilder conString, Object value) {
        conString.append("r.").append(constraint.getAttributeName()).append(" ");
        String expression = operator.getExpression();
        // "=" becomes Flux equality "==", and any "<>" becomes "!="; every other operator
        // expression is emitted unchanged.
        expression = expression.equals("=") ? "==" : expression;
        expression = expression.replace("<>", "!=");
        conString.append(expression).append(" ");
        
        conString.append(getStringValue(value));
    }
    
    public static String getStringValue(Object value) {
        String strValue = "";
        // A Double is handed to float() as a string, e.g. 1.5 gives float(v: "1.5"); an Instant is
        // written unquoted through its ISO-8601 toString inside time().
        if (value instanceof Double) {
            strValue = "float(v: \"" + value + "\")";
        } else if (value instanceof Instant) {
            strValue = "time(v: " + value + ")";
        } else if (value instanceof CharSequence) {
            // Backslashes are doubled before quotes are escaped, so the backslashes added for
            // quotes are not doubled again; e.g. a"b becomes "a\"b".
            strValue = "\"" + value.toString().replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
        } else {
            // Any other type, such as integers or booleans, is written through
            // CommonUtils.toString without quoting.
            strValue = CommonUtils.toString(value);
        }
        return strValue;
    }
}
