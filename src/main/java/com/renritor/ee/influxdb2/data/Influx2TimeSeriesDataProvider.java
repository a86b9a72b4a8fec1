package com.renritor.ee.influxdb2.data;

import com.renritor.ee.influxdb2.Influx2Constants;
import com.renritor.ee.influxdb2.exec.Influx2ResultSet;
import com.renritor.ee.influxdb2.exec.Influx2ResultSetMetaColumn;
import com.renritor.ee.influxdb2.model.Influx2Database;
import com.renritor.ee.influxdb2.model.Influx2Measurement;
import com.renritor.ee.influxdb2.model.Influx2MeasurementField;
import com.renritor.ee.influxdb2.model.Influx2MeasurementTag;
import com.renritor.model.timeseries.TSDataProvider;
import com.renritor.model.timeseries.TSMeasurement;
import com.renritor.model.timeseries.TSPoint;
import com.renritor.model.timeseries.TSProjection;
import com.influxdb.query.FluxColumn;
import com.influxdb.query.FluxRecord;
import com.influxdb.query.FluxTable;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jkiss.code.NotNull;
import org.jkiss.code.Nullable;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.DBPDataKind;
import org.jkiss.dbeaver.model.DBUtils;
import org.jkiss.dbeaver.model.data.DBDAttributeBinding;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.runtime.VoidProgressMonitor;
import org.jkiss.dbeaver.model.struct.DBSDataContainer;
import org.jkiss.utils.CommonUtils;

/**
 * Feeds a time-series chart from an Influx result. initData must run first: from the first
 * attribute it reaches the Influx result set, its database and Flux table, then collects numeric
 * field names as measurements and tag values as projections, from schema when the container is a
 * measurement or field and from the fetched records otherwise. getMeasurements and getProjections
 * read those collections; getPoints then scans row data for one field and optional tag value.
 * Before initData sets the table, getProjections returns null and getPoints returns an empty list.
 */
public class Influx2TimeSeriesDataProvider implements TSDataProvider {

    private static final Log log = Log.getLog(Influx2TimeSeriesDataProvider.class);

    private final DBSDataContainer dataContainer;
    /**
     * Set only by initData; the later readers treat null as no data.
     */
    private FluxTable table;
    private final Set<String> fieldNames = new HashSet<>();
    /**
     * Tag name to its distinct values; insertion order fixes the order of projections.
     */
    private final Map<String, Set<String>> tagValues = new LinkedHashMap<>();
    private final SimpleDateFormat formatter = new SimpleDateFormat(Influx2Constants.DEFAULT_TIME_FORMAT);
    private String seriesName;

    public Influx2TimeSeriesDataProvider(DBSDataContainer dataContainer) {
        this.dataContainer = dataContainer;
    }

    @Override
    public void initData(DBDAttributeBinding[] metaData, Object[][] data) throws DBException {
        // Empty metadata leaves every collection empty and the table null.
        if (metaData.length == 0) {
            return;
        }
        // Assumes the bindings come from this driver's result set, whose meta columns point back
        // to it.
        Influx2ResultSet resultSet = ((Influx2ResultSetMetaColumn) metaData[0].getMetaAttribute()).getResultSet();
        Influx2Database database = resultSet.getSourceStatement().getCurrentDatabase();
        this.table = resultSet.getTable();

        // Metadata reads here run without progress reporting or cancellation.
        DBRProgressMonitor monitor = new VoidProgressMonitor();
        List<Influx2Measurement> measurements = database.getMeasurements(monitor);

        if (dataContainer instanceof Influx2Measurement || dataContainer instanceof Influx2MeasurementField) {
            seriesName = dataContainer.getName();
            String tableName = resultSet.getTableName();
            // With no table name the series name is set but no fields or tags are gathered, so no
            // measurements result.
            if (CommonUtils.isEmpty(tableName)) {
                return;
            }
            Influx2Measurement object = DBUtils.findObject(measurements, tableName);
            if (object == null) {
                // A table name missing from the database's measurement list fails the whole
                // initialization.
                throw new DBException("Measurement '" + tableName + "' not found");
            }
            if (readFields(monitor, object)) {
                // Measurement has no fields: take them from the fetched data
                readTagsAndFieldsFromData();
                return;
            }

            readTagValues(monitor, object);
        } else {
            readTagsAndFieldsFromData();
        }
    }

    /**
     * Fills fieldNames from schema and returns true only when the measurement reports no fields at
     * all. A numeric field as container contributes just itself. Otherwise, for fields a (float)
     * and b (string), fieldNames becomes {a} and the result is false, so tag values are still
     * read.
     */
    private boolean readFields(DBRProgressMonitor monitor, Influx2Measurement object) throws DBException {
        if (dataContainer instanceof Influx2MeasurementField && ((Influx2MeasurementField) dataContainer).getDataKind() == DBPDataKind.NUMERIC) {
            fieldNames.add(seriesName);
        } else {
            List<Influx2MeasurementField> fields = object.getFields(monitor);
            if (fields.isEmpty()) {
                return true;
            }
            for (Influx2MeasurementField field : fields) {
                if (field.getDataKind() == DBPDataKind.NUMERIC) {
                    fieldNames.add(field.getName());
                }
            }
        }
        return false;
    }

    private void readTagValues(DBRProgressMonitor monitor, Influx2Measurement object) throws DBException {
        for (Influx2MeasurementTag tag : object.getTags(monitor)) {
            // Names starting with an underscore are skipped here and in readTagsAndFieldsFromData.
            if (tag.getName().startsWith("_")) {
                continue;
            }
            // Copying into a set drops duplicate values.
            Set<String> values = new HashSet<>(tag.getTagValues(monitor));
            tagValues.put(tag.getName(), values);
        }
    }

    private void readTagsAndFieldsFromData() {
        seriesName = dataContainer.getName();

        // Every column not starting with an underscore is treated as a tag and starts with an
        // empty value set.
        for (FluxColumn column : table.getColumns()) {
            if (column.getLabel().startsWith("_")) {
                continue;
            }
            tagValues.put(column.getLabel(), new HashSet<>());
        }
        for (FluxRecord record : table.getRecords()) {
            // Like readFields, only fields with numeric values are kept.
            if (record.getValue() instanceof Number) {
                fieldNames.add(record.getField());
            }
            for (Map.Entry<String, Set<String>> tag : tagValues.entrySet()) {
                // Each record adds its text form of every tag's cell, so each set ends with that
                // tag's distinct values.
                tagValues.get(tag.getKey()).add(CommonUtils.toString(record.getValueByKey(tag.getKey())));
            }
        }
    }

    @Override
    public String getSeriesName() {
        return seriesName;
    }

    @Override
    @NotNull
    public List<TSMeasurement> getMeasurements() {
        // The set guards against duplicate names; order follows fieldNames, a hash set, so it is
        // not defined.
        Set<TSMeasurement> measurements = new LinkedHashSet<>();
        if (!CommonUtils.isEmpty(fieldNames)) {
            for (String fieldName : fieldNames) {
                measurements.add(new TSMeasurement(fieldName));
            }
        }
        return new ArrayList<>(measurements);
    }

    @Override
    @Nullable
    public List<TSProjection> getProjections(Object[][] data) {
        if (this.table == null) {
            return null;
        }
        List<TSProjection> projections = new ArrayList<>();
        // One projection per tag and value pair: tags host {a, b} and region {x} give three
        // projections.
        for (String tagName : tagValues.keySet()) {
            Set<String> values = tagValues.get(tagName);
            if (!CommonUtils.isEmpty(values)) {
                for (String value : values) {
                    projections.add(new TSProjection(tagName, value));
                }
            }
        }
        return projections;
    }

    @NotNull
    @Override
    public List<TSPoint> getPoints(TSMeasurement measurement, TSProjection projection, Object[][] rowData) throws DBException {
        List<TSPoint> result = new ArrayList<>();
        if (table == null || table.getRecords() == null) {
            return result;
        }
        int timeColumnIndex = -1;
        int measureColumnIndex = -1;
        int projectIndex = -1;
        int fieldColumnIndex = -1;
        // Each column index is later used to read rowData, so rows must follow the Flux column
        // order.
        for (FluxColumn column : table.getColumns()) {
            if (column.getLabel().equals(Influx2Constants.FIELD_NAME_TIME)) {
                timeColumnIndex = column.getIndex();
            }
            if (column.getLabel().equals("_value")) {
                measureColumnIndex = column.getIndex();
            }
            // If the projection names no column, projectIndex stays -1 and all rows of the field
            // are kept.
            if (projection != null && column.getLabel().equals(projection.getName())) {
                projectIndex = column.getIndex();
            }
            if (column.getLabel().equals("_field")) {
                fieldColumnIndex = column.getIndex();
            }

        }
        // All three of _time, _value and _field are required; a missing one fails the call.
        if (timeColumnIndex < 0 || measureColumnIndex < 0 || fieldColumnIndex < 0) {
            throw new DBException("Time and/or measure column not present in result set");
        }
        for (Object[] row : rowData) {
            String fieldName = (String) row[fieldColumnIndex];
            // Only rows of the requested field contribute.
            if (!measurement.getName().equals(fieldName)) {
                continue;
            }
            Object timeValue = row[timeColumnIndex];
            if (timeValue == null) {
                continue;
            }
            if (!(timeValue instanceof Instant) && !(timeValue instanceof Date) && !(timeValue instanceof LocalDateTime)) {
                try {
                    // Text time cells are parsed with DEFAULT_TIME_FORMAT; unparsable ones are
                    // logged and the row skipped.
                    timeValue = formatter.parse(CommonUtils.toString(timeValue));
                } catch (ParseException e) {
                    log.debug("Error parsing Influx date", e);
                    continue;
                }
            }
            // Only a Number or null _value cell gives a point. The schema types every field as
            // float, so rows of a text or boolean field reach here and are skipped.
            if (row[measureColumnIndex] != null && !(row[measureColumnIndex] instanceof Number)) {
                continue;
            }
            // A null _value cell still yields a point, with a null value.
            Number measureValue = (Number) row[measureColumnIndex];
            if (projectIndex < 0) {
                // Only Date and Instant times make a point; a LocalDateTime time passes the check
                // above but adds nothing.
                if (timeValue instanceof Date) {
                    result.add(new TSPoint((Date) timeValue, measureValue));
                } else if (timeValue instanceof Instant from) {
                    result.add(new TSPoint(Date.from(from), measureValue));
                }
            } else {
                Object projectionValue = row[projectIndex];
                // The raw cell is compared with the projection's text value, so host=a keeps only
                // rows whose host cell equals "a".
                if (CommonUtils.equalObjects(projectionValue, projection.getValue())) {
                    if (timeValue instanceof Date) {
                        result.add(new TSPoint((Date) timeValue, measureValue));
                    } else if (timeValue instanceof Instant from) {
                        result.add(new TSPoint(Date.from(from), measureValue));
                    }

                }
            }
        }

        // Points come out in row order.
        return result;
    }
}
