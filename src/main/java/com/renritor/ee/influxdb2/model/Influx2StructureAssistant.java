/*
 * Lets the host's search and autocomplete find InfluxDB measurements by a name mask.
 * findObjectsByMask opens a metadata session on the search parent, or on the data source when
 * there is no parent. It picks the database from the parent or from the execution context's
 * default catalog and passes it to findCollections. findCollections turns the mask into a regular
 * expression and adds a reference for each matching measurement. Only the table object type is
 * offered, and the search, hyperlink and autocomplete lists all reuse it.
 */
package com.renritor.ee.influxdb2.model;

import com.renritor.ee.influxdb2.Influx2Constants;
import com.renritor.ee.influxdb2.exec.Influx2ExecutionContext;
import com.renritor.ee.influxdb2.exec.Influx2Session;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.DBUtils;
import org.jkiss.dbeaver.model.impl.struct.DirectObjectReference;
import org.jkiss.dbeaver.model.impl.struct.RelationalObjectType;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.struct.DBSObject;
import org.jkiss.dbeaver.model.struct.DBSObjectReference;
import org.jkiss.dbeaver.model.struct.DBSObjectType;
import org.jkiss.dbeaver.model.struct.DBSStructureAssistant;

public class Influx2StructureAssistant implements DBSStructureAssistant<Influx2ExecutionContext> {

    private final Influx2DataSource dataSource;

    public Influx2StructureAssistant(Influx2DataSource dataSource) {
        this.dataSource = dataSource;
    }

    @Override
    public DBSObjectType[] getSupportedObjectTypes() {
        return new DBSObjectType[] {
            RelationalObjectType.TYPE_TABLE
        };
    }

    @Override
    public DBSObjectType[] getSearchObjectTypes() {
        return getSupportedObjectTypes();
    }

    @Override
    public DBSObjectType[] getHyperlinkObjectTypes() {
        return getSupportedObjectTypes();
    }

    @Override
    public DBSObjectType[] getAutoCompleteObjectTypes() {
        return getSupportedObjectTypes();
    }

    @Override
    public List<DBSObjectReference> findObjectsByMask(
        DBRProgressMonitor monitor,
        Influx2ExecutionContext executionContext,
        ObjectsSearchParams params)
        throws DBException
    {
        List<DBSObjectReference> references = new ArrayList<>();
        DBSObject parentObject = params.getParentObject();

        // The session is closed by try-with-resources once the measurements are read. The cast
        // assumes the data source opens Influx2Session instances.
        try (Influx2Session session = (Influx2Session) DBUtils.openMetaSession(
                monitor,
                parentObject != null ? parentObject : dataSource,
                "Find Influx objects"))
        {
            // A parent that is not a database, or no parent at all, falls back to the default
            // catalog. If that is also null, the returned list stays empty.
            final Influx2Database database = parentObject instanceof Influx2Database ?
                (Influx2Database) parentObject : executionContext.getDefaultCatalog();
            if (database != null) {
                findCollections(session, database, params, references);
            }
        }

        return references;
    }

    private void findCollections(Influx2Session session, Influx2Database database, ObjectsSearchParams params, List<DBSObjectReference> objects) throws DBException {
        String colNameMask = params.getMask();
        String likePattern;
        // Only '%' is turned into a wildcard. For example, "cpu%" becomes "cpu.*" and matches
        // "cpu_load"; the rest of the mask is quoted. A mask without '%' is quoted, so it matches
        // only that literal name.
        if (colNameMask.contains("%")) {
            // Closing the quote with \E before .* and reopening it with \Q keeps the text around
            // each '%' literal; for "a%b" the result is \Qa\E.*\Qb\E.
            likePattern = Pattern.quote(colNameMask).replace("%", "\\E.*\\Q");
        } else {
            likePattern = Pattern.quote(colNameMask);
        }
        // matches() must cover the whole name, so this is not a substring search. Case sensitivity
        // comes from the search params.
        Pattern pattern = Pattern.compile(likePattern, (params.isCaseSensitive() ? 0 : Pattern.CASE_INSENSITIVE) | Pattern.MULTILINE);
        for (Influx2Measurement table : database.getMeasurements(session.getProgressMonitor())) {
            if (pattern.matcher(table.getName()).matches()) {
                objects.add(new DirectObjectReference(database, Influx2Constants.TYPE_MEASUREMENT, table));
            }
        }
    }

}
