// Stand-in for the host application's API: the query language of a data source.
package org.jkiss.dbeaver.model.sql;

import org.jkiss.dbeaver.model.DBPIdentifierCase;
import org.jkiss.dbeaver.model.struct.DBSTypedObject;

public interface SQLDialect {

    String getDialectId();

    String getDialectName();

    String[] getQueryKeywords();

    SQLQueryGenerator getQueryGenerator();

    DBPIdentifierCase storesUnquotedCase();

    boolean validIdentifierStart(char c);

    boolean supportsAliasInSelect();

    boolean supportsAliasInUpdate();

    boolean supportsSubqueries();

    String escapeScriptValue(DBSTypedObject attribute, Object value, String strValue);
}
