// Stand-in for the host application's API: writes a data filter into a dialect's query text.
package org.jkiss.dbeaver.model.sql;

import java.util.List;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.DBPDataSource;
import org.jkiss.dbeaver.model.data.DBDAttributeConstraint;
import org.jkiss.dbeaver.model.data.DBDDataFilter;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;

public interface SQLQueryGenerator {

    void appendQueryConditions(DBPDataSource dataSource, StringBuilder query, String tableAlias, DBDDataFilter dataFilter) throws DBException;

    void appendQueryOrder(DBPDataSource dataSource, StringBuilder query, String tableAlias, DBDDataFilter dataFilter);

    String getQueryWithAppliedFilters(DBRProgressMonitor monitor, DBPDataSource dataSource, String sourceQueryText, DBDDataFilter dataFilter) throws DBException;

    void appendConditionString(DBDDataFilter filter, List<DBDAttributeConstraint> constraints, DBPDataSource dataSource, String tableAlias, StringBuilder query, boolean useAlias, boolean prependWhere) throws DBException;

    /**
     * Writes the filter's constraints that carry an operator.
     */
    default void appendConditionString(DBDDataFilter filter, DBPDataSource dataSource, String tableAlias, StringBuilder query, boolean useAlias) throws DBException {
        List<DBDAttributeConstraint> constraints = filter.getConstraints().stream().filter(c -> c.getOperator() != null).toList();
        appendConditionString(filter, constraints, dataSource, tableAlias, query, useAlias, false);
    }
}
