/*
 * Describes the Flux query language to the host SQL editor. The constructor registers from and
 * buckets as functions, import and option as keywords, and all four as statement completions. The
 * overrides give the dialect id and name, turn off aliases and subqueries, and hand query
 * generation to FluxDialectQueryGenerator. The shared INSTANCE is built eagerly when the class
 * loads.
 */
package com.renritor.ee.influxdb2.model;

import com.renritor.ee.influxdb2.FluxDialectQueryGenerator;
import com.renritor.model.NoSQLDialect;

import java.util.List;

import org.jkiss.dbeaver.model.DBPIdentifierCase;
import org.jkiss.dbeaver.model.DBPKeywordType;
import org.jkiss.dbeaver.model.sql.SQLQueryGenerator;
import org.jkiss.dbeaver.model.struct.DBSTypedObject;

public class Influx2SQLDialect extends NoSQLDialect {

    public static final Influx2SQLDialect INSTANCE = new Influx2SQLDialect();

    public Influx2SQLDialect() {
        addFunctions( List.of(
            "from",
            "buckets"
        ));
        addKeywords( List.of(
            "import",
            "option"
        ), DBPKeywordType.OTHER);

        addCompletionStatementKeywords(new String[] {
            "from",
            "buckets",
            "import",
            "option"
        });
    }

    @Override
    public String[] getQueryKeywords() {
        // Returns an empty array rather than null, so this method adds no keywords beyond those
        // registered in the constructor.
        return new String[0];
    }

    @Override
    public String getDialectId() {
        return "flux";
    }

    @Override
    public String getDialectName() {
        return "Flux";
    }

    @Override
    public SQLQueryGenerator getQueryGenerator() {
        return FluxDialectQueryGenerator.INSTANCE;
    }

    @Override
    public DBPIdentifierCase storesUnquotedCase() {
        // Unquoted identifiers keep the case they are written in, so names are not folded to upper
        // or lower case.
        return DBPIdentifierCase.MIXED;
    }

    @Override
    public boolean validIdentifierStart(char c) {
        // Adds underscore to the parent's allowed first characters, so a name like _measurement
        // can start an identifier.
        return super.validIdentifierStart(c) || c == '_';
    }

    @Override
    public boolean supportsAliasInSelect() {
        return false;
    }

    @Override
    public boolean supportsAliasInUpdate() {
        return false;
    }

    @Override
    public boolean supportsSubqueries() {
        return false;
    }

    @Override
    public String escapeScriptValue(DBSTypedObject attribute, Object value, String strValue) {
        // Only String values are escaped and wrapped in double quotes as a Flux string literal,
        // e.g. abc becomes "abc". Any other value is returned as its string form unchanged.
        if (value instanceof String) {
            return FluxDialectQueryGenerator.getStringValue(strValue);
        }
        return strValue;
    }
}
