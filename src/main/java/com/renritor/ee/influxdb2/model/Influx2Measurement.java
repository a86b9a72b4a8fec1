/*
 * Presents an InfluxDB 2 measurement, held inside a bucket that is modelled by its parent
 * database, as a table-like entity whose columns are its fields, with its tags listed separately.
 * Fields and tags are loaded lazily by Flux schema queries into two caches, and refreshObject
 * empties both caches. readData and countData build the same Flux pipeline: bucket, full time
 * range, measurement filter, the user's filter conditions, and then group() to merge all series.
 * readData adds ordering and a row window and runs the query through a select statement, while
 * countData appends count() and calls the client's query API directly. The only constraint is a
 * time key, created on first request, and the write operations throw
 * DBCFeatureNotSupportedException.
 */
package com.renritor.ee.influxdb2.model;

import com.renritor.ee.influxdb2.FluxDialectQueryGenerator;
import com.renritor.ee.influxdb2.FluxUtils;
import com.renritor.ee.influxdb2.Influx2Constants;
import com.renritor.ee.influxdb2.exec.Influx2ResultSet;
import com.renritor.ee.influxdb2.exec.Influx2SelectStatement;
import com.renritor.ee.influxdb2.exec.Influx2Session;
import com.influxdb.client.InfluxDBClient;
import com.influxdb.query.FluxRecord;
import com.influxdb.query.FluxTable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.DBPDataSource;
import org.jkiss.dbeaver.model.DBPRefreshableObject;
import org.jkiss.dbeaver.model.DBUtils;
import org.jkiss.dbeaver.model.data.DBDDataFilter;
import org.jkiss.dbeaver.model.data.DBDDataReceiver;
import org.jkiss.dbeaver.model.exec.DBCException;
import org.jkiss.dbeaver.model.exec.DBCExecutionSource;
import org.jkiss.dbeaver.model.exec.DBCFeatureNotSupportedException;
import org.jkiss.dbeaver.model.exec.DBCSession;
import org.jkiss.dbeaver.model.exec.DBCStatistics;
import org.jkiss.dbeaver.model.meta.Association;
import org.jkiss.dbeaver.model.meta.Property;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.sql.SQLUtils;
import org.jkiss.dbeaver.model.struct.DBSAttributeBase;
import org.jkiss.dbeaver.model.struct.DBSDataContainer;
import org.jkiss.dbeaver.model.struct.DBSDataManipulator;
import org.jkiss.dbeaver.model.struct.DBSEntity;
import org.jkiss.dbeaver.model.struct.DBSEntityAttribute;
import org.jkiss.dbeaver.model.struct.DBSEntityAttributeRef;
import org.jkiss.dbeaver.model.struct.DBSEntityConstraint;
import org.jkiss.dbeaver.model.struct.DBSEntityConstraintType;
import org.jkiss.dbeaver.model.struct.DBSEntityReferrer;
import org.jkiss.dbeaver.model.struct.DBSEntityType;
import org.jkiss.dbeaver.model.struct.DBSObject;
import org.jkiss.dbeaver.model.struct.cache.AbstractObjectCache;
import org.jkiss.dbeaver.model.struct.rdb.DBSTableForeignKey;
import org.jkiss.utils.CommonUtils;

/**
 * Measurement
 */
public class Influx2Measurement implements DBSEntity, DBSDataContainer, DBSDataManipulator, DBPRefreshableObject
{
    /**
     * Used only to report a field whose type name has no matching local data type.
     */
    private static final Log log = Log.getLog(Influx2Measurement.class);

    /**
     * Parent database; its name is used as the bucket name in every Flux query this class builds.
     */
    private final Influx2Database database;
    private final String name;

    /**
     * Both caches start empty and are filled on the first getFields/getTags call; refreshObject
     * clears them.
     */
    private final FieldCache fieldCache = new FieldCache();
    private final TagCache tagCache = new TagCache();
    /**
     * Created on the first getConstraints call and reused afterwards; it holds no field data
     * itself, so it stays valid across cache refreshes.
     */
    private transient MeasurementKey measurementKey;

    protected Influx2Measurement(Influx2Database database, String name) {
        this.database = database;
        this.name = name;
    }

    @Override
    @Property(viewable = true, order = 1)
    public String getName()
    {
        return name;
    }

    @Property(viewable = true, order = 2)
    public Influx2Database getDatabase() {
        return database;
    }

    @Override
    public String getDescription() {
        return null;
    }

    @Override
    public Influx2Database getParentObject() {
        return database;
    }

    @Override
    public Influx2DataSource getDataSource() {
        return database.getDataSource();
    }

    @Override
    public DBSEntityType getEntityType() {
        return DBSEntityType.TABLE;
    }

    /**
     * Only fields are reported as attributes, so tags never appear among the entity's columns.
     */
    @Override
    @Association
    public List<Influx2MeasurementField> getAttributes(DBRProgressMonitor monitor) throws DBException {
        return getFields(monitor);
    }

    @Association
    public List<Influx2MeasurementField> getFields(DBRProgressMonitor monitor) throws DBException {
        return fieldCache.getAllObjects(monitor, this);
    }

    @Association
    public Collection<Influx2MeasurementTag> getTags(DBRProgressMonitor monitor) throws DBException {
        return tagCache.getAllObjects(monitor, this);
    }

    /**
     * The lookup goes through getAllObjects, so on an empty cache it first runs the field schema
     * query and then matches by name.
     */
    @Override
    public Influx2MeasurementField getAttribute(DBRProgressMonitor monitor, String attributeName) throws DBException {
        return fieldCache.getObject(monitor, this, attributeName);
    }

    /**
     * Always returns exactly one constraint, the same MeasurementKey instance on every call.
     */
    @Override
    public Collection<? extends DBSEntityConstraint> getConstraints(DBRProgressMonitor monitor) throws DBException {
        if (measurementKey == null) {
            measurementKey = new MeasurementKey();
        }

        return Collections.singletonList(measurementKey);
    }

    @Override
    public Collection<? extends DBSTableForeignKey> getAssociations(DBRProgressMonitor monitor) throws DBException {
        return null;
    }

    @Override
    public Collection<? extends DBSTableForeignKey> getReferences(DBRProgressMonitor monitor) throws DBException {
        return null;
    }

    @Override
    public boolean isPersisted() {
        return true;
    }

    /**
     * These are the capability keys the entity reports to callers.
     */
    @Override
    public String[] getSupportedFeatures()
    {
        return new String[] {
            "data.count",
            "data.filter",
            "data.insert",
            "data.update",
            "data.delete"
        };
    }

    /**
     * Builds the Flux query in fixed order: source, range, measurement filter, user conditions,
     * group, order, limit. The rows are then streamed into the receiver, and any failure is
     * wrapped as a DBCException tied to the session's context.
     */
    @Override
    public DBCStatistics readData(DBCExecutionSource source, DBCSession session, DBDDataReceiver dataReceiver, DBDDataFilter dataFilter, long firstRow, long maxRows, long flags, int fetchSize) throws DBCException {
        try {
            Influx2Session influxSession = (Influx2Session) session;
            DBCStatistics statistics = new DBCStatistics();
            StringBuilder query = new StringBuilder();
            {
                // The bucket and measurement names are turned into string literals by
                // getStringValue, not pasted in raw.
                query.append("from(bucket: ").append(FluxDialectQueryGenerator.getStringValue(getParentObject().getName())).append(")");
                // A start of 0 takes every point from the Unix epoch onward, so no time bound is
                // applied by default.
                query.append("\n|> range(start: 0)");
                query.append("\n|> filter(fn: (r) => r._measurement == ").append(FluxDialectQueryGenerator.getStringValue(getName())).append(")");
                // User filter conditions are placed after the measurement filter and before
                // grouping, so they act on the raw series rows.
                SQLUtils.appendQueryConditions(getDataSource(), query, null, dataFilter);
                // group() with no columns merges all series into one table, so the ordering and
                // row window that follow act on all rows together rather than per series.
                query.append("\n|> group()");
                SQLUtils.appendQueryOrder(getDataSource(), query, null, dataFilter);
                // The row window comes last, so it cuts the merged and sorted rows. A maxRows of
                // -1 means no bound. In that case no limit is added to the query text.
                if (maxRows != -1) {
                    FluxUtils.appendLimitInfo(query, firstRow, maxRows);
                }
            }
            // The statement and its result set are closed by try-with-resources even when fetching
            // fails.
            try (Influx2SelectStatement statement = new Influx2SelectStatement(influxSession, getDatabase(), query.toString())) {
                statement.setStatementSource(source);
                // The row window is also passed to the statement, though the Flux text already
                // applies it.
                statement.setLimit(firstRow, maxRows);
                statistics.setQueryText(statement.getQueryString());
                statistics.addStatementsCount();

                // A result set is opened only when executeStatement reports one. Otherwise the
                // returned statistics carry only the query text and the statement count.
                if (statement.executeStatement()) {
                    try (Influx2ResultSet resultSet = statement.openResultSet()) {
                        DBDDataReceiver.startFetchWorkflow(dataReceiver, influxSession, resultSet, firstRow, maxRows);
                        DBDDataReceiver.fetchRowsWithStatistics(dataReceiver, session, resultSet, statistics);
                    }
                }
            }
            return statistics;
        } catch (Throwable e) {
            throw new DBCException(e, session.getExecutionContext());
        }
    }

    /**
     * Counts rows with the same pipeline as readData but without ordering or a row window, and
     * then adds count().
     */
    @Override
    public long countData(DBCExecutionSource source, DBCSession session, DBDDataFilter dataFilter, long flags) throws DBCException {
        try {
            StringBuilder query = new StringBuilder();
            {
                query.append("from(bucket: ").append(FluxDialectQueryGenerator.getStringValue(getParentObject().getName())).append(")");
                query.append("\n|> range(start: 0)");
                query.append("\n|> filter(fn: (r) => r._measurement == ").append(FluxDialectQueryGenerator.getStringValue(getName())).append(")");
                SQLUtils.appendQueryConditions(getDataSource(), query, null, dataFilter);
                query.append("\n|> group()");
                query.append("\n|> count()");
            }

            // The count runs through the session's client query API directly, not through a select
            // statement.
            Influx2Session influxSession = (Influx2Session) session;
            InfluxDBClient influxDB = influxSession.getClient();

            List<FluxTable> countResult = influxDB.getQueryApi().query(query.toString());
            // An empty result, with no tables, is reported as -1 instead of 0.
            if (CommonUtils.isEmpty(countResult)) {
                return -1;
            } else {
                // Reads the value of the first record in the first table. For a count record
                // holding 42 this returns 42, and a value that cannot be converted gives -1.
                return CommonUtils.toLong(countResult.get(0).getRecords().get(0).getValue(), -1);
            }
        } catch (Throwable e) {
            throw new DBCException(e, session.getExecutionContext());
        }
    }

    /**
     * Insert, update, delete and truncate all throw DBCFeatureNotSupportedException, so this
     * entity offers no write path.
     */
    @Override
    public ExecuteBatch insertData(DBCSession session, DBSAttributeBase[] attributes, DBDDataReceiver keysReceiver, DBCExecutionSource source, Map<String, Object> options) throws DBCException {
        throw new DBCFeatureNotSupportedException();
    }

    @Override
    public ExecuteBatch updateData(DBCSession session, DBSAttributeBase[] updateAttributes, DBSAttributeBase[] keyAttributes, DBDDataReceiver keysReceiver, DBCExecutionSource source) throws DBCException {
        throw new DBCFeatureNotSupportedException();
    }

    @Override
    public ExecuteBatch deleteData(DBCSession session, DBSAttributeBase[] keyAttributes, DBCExecutionSource source) throws DBCException {
        throw new DBCFeatureNotSupportedException();
    }

    @Override
    public DBCStatistics truncateData(DBCSession session, DBCExecutionSource source) throws DBCException {
        throw new DBCFeatureNotSupportedException();
    }

    /**
     * Quotes an attribute name according to the data source's identifier rules.
     */
    private String getAttributeName(DBSAttributeBase attribute) {
        return DBUtils.getQuotedIdentifier(getDataSource(), attribute.getName());
    }

    /**
     * Clearing both caches makes the next getFields or getTags call query the server again; the
     * measurement object itself is kept and returned.
     */
    @Override
    public DBSObject refreshObject(DBRProgressMonitor monitor) throws DBException {
        fieldCache.clearCache();
        tagCache.clearCache();
        return this;
    }

    /**
     * Loads field names and types for this measurement with the Flux schema.measurementFieldKeys
     * function, starting from time 0.
     */
    class FieldCache extends AbstractObjectCache<Influx2Measurement, Influx2MeasurementField>
    {
        @Override
        public List<Influx2MeasurementField> getAllObjects(DBRProgressMonitor monitor, Influx2Measurement measurement) throws DBException {
            // With forced cache usage, the cached list is returned even when it was never loaded,
            // which may be empty.
            if (isFullyCached() || monitor.isForceCacheUsage()) {
                return getCachedObjects();
            }

            Influx2DataSource dataSource = measurement.getDataSource();
            List<Influx2MeasurementField> fields = new ArrayList<>();

            // The query uses the data source's default context client, not a caller-supplied
            // session.
            InfluxDBClient influxDB = getDataSource().getDefaultContext(monitor, true).getClient();
            List<FluxTable> tables = influxDB.getQueryApi().query(
                "import \"influxdata/influxdb/schema\" " +
                    "schema.measurementFieldKeys(bucket: " +
                    FluxDialectQueryGenerator.getStringValue(getDatabase().getName()) + "," +
                    "measurement: " +
                    FluxDialectQueryGenerator.getStringValue(getName()) + ", start: 0)");
            for (FluxTable table : tables) {
                for (FluxRecord record : CommonUtils.safeList(table.getRecords())) {
                    // The record's value is taken as the field name, and its _field column is
                    // taken as the type name.
                    final Object fieldName = record.getValue();
                    final Object fieldType = record.getField();
                    Influx2DataType dataType;
                    // A record without a _field value is treated as FLOAT.
                    if (fieldType == null) {
                        dataType = dataSource.getLocalDataType(Influx2DataType.TypeName.FLOAT.getTypeName());
                    } else {
                        dataType = dataSource.getLocalDataType(CommonUtils.toString(fieldType));
                        // An unknown type name is logged and mapped to the UNKNOWN type, so the
                        // field is still listed.
                        if (dataType == null) {
                            // Fall back to the unknown type
                            log.error("Can't find data type '" + fieldType + "' for field '" + fieldName + "'");
                            dataType = dataSource.getLocalDataType(Influx2DataType.TypeName.UNKNOWN.getTypeName());
                        }
                    }
                    // The position is the index in query order before sorting. Fields returned as
                    // "b" then "a" get positions 0 and 1, so after sorting "a" (1) comes before
                    // "b" (0).
                    Influx2MeasurementField field = new Influx2MeasurementField(measurement, fields.size(), CommonUtils.toString(fieldName), dataType);
                    fields.add(field);
                }
            }
            // The list is sorted by name before caching, so callers see fields alphabetically.
            fields.sort(DBUtils.nameComparator());
            setCache(fields);
            return getCachedObjects();
        }

        /**
         * Name lookup loads the full list first when the cache is empty.
         */
        @Override
        public Influx2MeasurementField getObject(DBRProgressMonitor monitor, Influx2Measurement measurement, String name) throws DBException {
            return DBUtils.findObject(getAllObjects(monitor, measurement), name);
        }
    }

    /**
     * Loads tag keys with schema.measurementTagKeys; unlike FieldCache it does not check forced
     * cache usage, so it may still query the server.
     */
    class TagCache extends AbstractObjectCache<Influx2Measurement, Influx2MeasurementTag>
    {
        @Override
        public Collection<Influx2MeasurementTag> getAllObjects(DBRProgressMonitor monitor, Influx2Measurement measurement) throws DBException {
            if (isFullyCached()) {
                return getCachedObjects();
            }

            List<Influx2MeasurementTag> tags = new ArrayList<>();

            InfluxDBClient influxDB = getDataSource().getDefaultContext(monitor, true).getClient();
            List<FluxTable> tables = influxDB.getQueryApi().query(
                "import \"influxdata/influxdb/schema\" " +
                    "schema.measurementTagKeys(bucket: " + FluxDialectQueryGenerator.getStringValue(getDatabase().getName()) + ", " +
                    "measurement: " + FluxDialectQueryGenerator.getStringValue(getName()) + ", start: 0)");
            for (FluxTable table : tables) {
                for (FluxRecord record : CommonUtils.safeList(table.getRecords())) {
                    // Each record's value becomes the tag name. The position follows query order,
                    // and the names are then sorted in the same way as fields.
                    Influx2MeasurementTag tag = new Influx2MeasurementTag(measurement, tags.size(), CommonUtils.toString(record.getValue()));
                    tags.add(tag);
                }
            }
            tags.sort(DBUtils.nameComparator());
            setCache(tags);
            return getCachedObjects();
        }

        @Override
        public Influx2MeasurementTag getObject(DBRProgressMonitor monitor, Influx2Measurement measurement, String name) throws DBException {
            return DBUtils.findObject(getAllObjects(monitor, measurement), name);
        }
    }

    /**
     * Constraint type reported for the measurement's time key.
     */
    public static final DBSEntityConstraintType TIME_KEY = new DBSEntityConstraintType("time", "TIME KEY", "Time Key", false, true, false, false);

    /**
     * Time key constraint whose only column reference is the measurement's time field, resolved
     * lazily through the field cache.
     */
    public class MeasurementKey implements DBSEntityConstraint, DBSEntityReferrer {

        @Property(viewable = true, editable = true, order = 1)
        public String getName() {
            // The name is a fixed string and is not taken from any field.
            return "time_key";
        }

        @Property(viewable = true, editable = true, order = 2)
        public DBSEntityConstraintType getConstraintType() {
            return TIME_KEY;
        }

        @Override
        public Influx2Measurement getParentObject() {
            return Influx2Measurement.this;
        }

        @Override
        public String getDescription() {
            return null;
        }

        @Override
        public DBPDataSource getDataSource() {
            return Influx2Measurement.this.getDataSource();
        }

        @Override
        public boolean isPersisted() {
            return true;
        }

        @Override
        public List<FieldColumn> getAttributeReferences(DBRProgressMonitor monitor) throws DBException {
            // The time field is looked up through fieldCache, so this call may trigger the field
            // schema query. If no field has the time name, the key has no columns.
            Influx2MeasurementField timeField = fieldCache.getObject(monitor, Influx2Measurement.this, Influx2Constants.FIELD_NAME_TIME);
            return timeField == null ? Collections.emptyList() : Collections.singletonList(new FieldColumn(timeField));

        }

        /**
         * Wraps one measurement field as the column reference of the time key; its name and
         * attribute come from that field.
         */
        public class FieldColumn implements DBSObject, DBSEntityAttributeRef {

            private final Influx2MeasurementField timeField;

            public FieldColumn(Influx2MeasurementField timeField) {
                this.timeField = timeField;
            }

            @Override
            public DBSEntityAttribute getAttribute() {
                return timeField;
            }

            @Override
            public DBSObject getParentObject() {
                // The parent is the enclosing key, not the measurement.
                return MeasurementKey.this;
            }

            @Override
            public DBPDataSource getDataSource() {
                return MeasurementKey.this.getDataSource();
            }

            @Property(viewable = true, editable = true, order = 1)
            public String getName() {
                return timeField.getName();
            }

            @Override
            public boolean isPersisted() {
                return true;
            }

            @Override
            public String getDescription() {
                return null;
            }
        }
    }

}
