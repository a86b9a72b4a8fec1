/*
 * Models one field of an InfluxDB 2 measurement as a table column that can be read and counted on
 * its own. Type details are delegated to the Influx2DataType that the measurement's field cache
 * assigned when the field was discovered. readData and countData share appendQuery, which narrows
 * the Flux pipeline to this field's points and merges all series with group(). readData then adds
 * ordering and a row window and streams the rows through a select statement, while countData
 * appends count() and reads one value back.
 */
package com.renritor.ee.influxdb2.model;

import com.renritor.ee.influxdb2.FluxDialectQueryGenerator;
import com.renritor.ee.influxdb2.FluxUtils;
import com.renritor.ee.influxdb2.exec.Influx2ResultSet;
import com.renritor.ee.influxdb2.exec.Influx2SelectStatement;
import com.renritor.ee.influxdb2.exec.Influx2Session;
import com.influxdb.client.InfluxDBClient;
import com.influxdb.query.FluxTable;

import java.util.List;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.DBPDataKind;
import org.jkiss.dbeaver.model.DBPDataSource;
import org.jkiss.dbeaver.model.data.DBDDataFilter;
import org.jkiss.dbeaver.model.data.DBDDataReceiver;
import org.jkiss.dbeaver.model.exec.DBCException;
import org.jkiss.dbeaver.model.exec.DBCExecutionSource;
import org.jkiss.dbeaver.model.exec.DBCSession;
import org.jkiss.dbeaver.model.exec.DBCStatistics;
import org.jkiss.dbeaver.model.impl.DBObjectNameCaseTransformer;
import org.jkiss.dbeaver.model.meta.Property;
import org.jkiss.dbeaver.model.sql.SQLUtils;
import org.jkiss.dbeaver.model.struct.DBSDataContainer;
import org.jkiss.dbeaver.model.struct.DBSTypedObjectEx;
import org.jkiss.dbeaver.model.struct.rdb.DBSTableColumn;
import org.jkiss.utils.CommonUtils;

/**
 * Measurement field
 */
public class Influx2MeasurementField implements DBSTableColumn, DBSTypedObjectEx, DBSDataContainer {
    private static final Log log = Log.getLog(Influx2MeasurementField.class);

    /**
     * Owning measurement; it supplies the bucket name, the measurement name and the supported
     * feature list.
     */
    private final Influx2Measurement table;
    private final String name;
    /**
     * Index assigned in schema query order, before the measurement sorts its fields by name.
     */
    private final int position;
    private final Influx2DataType dataType;

    public Influx2MeasurementField(Influx2Measurement table, int position, String name, Influx2DataType dataType) {
        this.table = table;
        this.position = position;
        this.name = name;
        this.dataType = dataType;
    }

    @Override
    public DBPDataSource getDataSource() {
        return table.getDataSource();
    }

    /**
     * Reports the same capability keys as the owning measurement.
     */
    @Override
    public String[] getSupportedFeatures() {
        return getParentObject().getSupportedFeatures();
    }

    /**
     * Only a failure while building the conditions is wrapped here. Statement and fetch errors
     * propagate as the declared DBException, unlike the measurement's version, which wraps
     * everything.
     */
    @Override
    public DBCStatistics readData(DBCExecutionSource source, DBCSession session, DBDDataReceiver dataReceiver, DBDDataFilter dataFilter, long firstRow, long maxRows, long flags, int fetchSize)
        throws DBException {
        Influx2Session influxSession = (Influx2Session) session;
        DBCStatistics statistics = new DBCStatistics();
        StringBuilder query = new StringBuilder();
        try {
            appendQuery(dataFilter, query);
        } catch (DBException e) {
            throw new DBCException("Can't generate query conditions", e, session.getExecutionContext());
        }
        // Ordering follows group(), so it sorts the merged rows of every series of this field.
        SQLUtils.appendQueryOrder(getDataSource(), query, null, dataFilter);
        // The row window comes last, so it cuts the merged and sorted rows. -1 means unbounded.
        if (maxRows != -1) {
            FluxUtils.appendLimitInfo(query, firstRow, maxRows);
        }

        try (Influx2SelectStatement statement = new Influx2SelectStatement(influxSession, getParentObject().getDatabase(), query.toString())) {
            statement.setStatementSource(source);
            // The row window is also passed to the statement, though the Flux text already applies
            // it when maxRows is not -1.
            statement.setLimit(firstRow, maxRows);
            statistics.setQueryText(statement.getQueryString());
            statistics.addStatementsCount();

            // A result set is opened only when one is reported; otherwise the statistics carry
            // only the query text and count.
            if (statement.executeStatement()) {
                try (Influx2ResultSet resultSet = statement.openResultSet()) {
                    DBDDataReceiver.startFetchWorkflow(dataReceiver, influxSession, resultSet, firstRow, maxRows);
                    DBDDataReceiver.fetchRowsWithStatistics(dataReceiver, session, resultSet, statistics);
                }
            }
        }
        return statistics;
    }

    /**
     * Builds the shared part of the query and ends with group(), so the caller appends ordering
     * and a limit, or count(), after it.
     */
    private void appendQuery(DBDDataFilter dataFilter, StringBuilder query) throws DBException {
        // The bucket name is the name of the measurement's parent database.
        query.append("from(bucket: ").append(FluxDialectQueryGenerator.getStringValue(getParentObject().getParentObject().getName())).append(")");
        query.append("\n|> range(start: 0)");
        query.append("\n|> filter(fn: (r) => r._measurement == ").append(FluxDialectQueryGenerator.getStringValue(getParentObject().getName())).append(")");
        // This second filter keeps only points whose _field equals this field's name, on top of
        // the measurement filter.
        query.append("\n|> filter(fn: (r) => r._field == ").append(FluxDialectQueryGenerator.getStringValue(getName())).append(")");
        SQLUtils.appendQueryConditions(getDataSource(), query, null, dataFilter);
        query.append("\n|> group()");
    }

    @Override
    public long countData(DBCExecutionSource source, DBCSession session, DBDDataFilter dataFilter, long flags) throws DBCException {
        try {
            StringBuilder query = new StringBuilder();
            appendQuery(dataFilter, query);
            // After group() there is one table, so count() yields a single count record for this
            // field.
            query.append("\n|> count()");

            Influx2Session influxSession = (Influx2Session) session;
            InfluxDBClient influxDB = influxSession.getClient();

            List<FluxTable> countResult = influxDB.getQueryApi().query(query.toString());
            if (CommonUtils.isEmpty(countResult)) {
                // An empty result is reported as -1, and an unconvertible count value also yields
                // -1.
                return -1;
            } else {
                // Reads only the first record of the first table as the count.
                return CommonUtils.toLong(countResult.get(0).getRecords().get(0).getValue(), -1);
            }
        } catch (Throwable e) {
            throw new DBCException(e, session.getExecutionContext());
        }
    }

    /**
     * The name is the field key exactly as the schema query returned it.
     */
    @Override
    @Property(viewable = true, editable = true, valueTransformer = DBObjectNameCaseTransformer.class, order = 1)
    public String getName() {
        return name;
    }

    @Override
    public boolean isPersisted() {
        return true;
    }

    @Override
    @Property(viewable = true, editable = true, order = 2)
    public int getOrdinalPosition() {
        return position;
    }

    @Override
    public int getTypeID() {
        return dataType.getTypeID();
    }

    @Override
    public DBPDataKind getDataKind() {
        return dataType.getDataKind();
    }

    @Override
    @Property(viewable = true, editable = true, order = 3)
    public String getTypeName() {
        return dataType.getTypeName();
    }

    @Override
    public String getFullTypeName() {
        return dataType.getFullTypeName();
    }

    @Override
    public boolean isRequired() {
        return false;
    }

    @Override
    public boolean isAutoGenerated() {
        return false;
    }

    @Override
    public Influx2Measurement getParentObject() {
        return table;
    }

    @Override
    public String getDefaultValue() {
        return null;
    }

    @Override
    public String getDescription() {
        return null;
    }

    /**
     * Scale, precision, max length and type modifiers are all reported as 0, because the field
     * carries no such metadata.
     */
    @Override
    public Integer getScale() {
        return 0;
    }

    @Override
    public Integer getPrecision() {
        return 0;
    }

    @Override
    public long getMaxLength() {
        return 0;
    }

    @Override
    public long getTypeModifiers() {
        return 0;
    }

    @Override
    public String toString() {
        return name;
    }

    /**
     * Returns the type chosen during field discovery, which may be the FLOAT or UNKNOWN fallback.
     */
    @Override
    public Influx2DataType getDataType() {
        return dataType;
    }
}
