/*
 * Presents one Flux table as a result set read forward. Column metadata comes from the table's
 * columns, each mapped to a data kind. Rows are the table's records, read in order by nextRow, and
 * rowCount serves both as the next index and as the count reported on close. Opening registers the
 * result set with query logging and starts a progress block that close ends, so each result set
 * must be closed once.
 */
package com.renritor.ee.influxdb2.exec;

import com.renritor.ee.influxdb2.Influx2Utils;
import com.influxdb.query.FluxColumn;
import com.influxdb.query.FluxRecord;
import com.influxdb.query.FluxTable;

import java.util.ArrayList;
import java.util.List;

import org.jkiss.code.NotNull;
import org.jkiss.code.Nullable;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.exec.DBCAttributeMetaData;
import org.jkiss.dbeaver.model.exec.DBCException;
import org.jkiss.dbeaver.model.exec.DBCResultSetMetaData;
import org.jkiss.dbeaver.model.impl.AbstractResultSet;
import org.jkiss.dbeaver.model.impl.local.LocalResultSetMeta;
import org.jkiss.dbeaver.model.qm.QMUtils;
import org.jkiss.dbeaver.model.runtime.DBRBlockingObject;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.utils.CommonUtils;

/**
 * InfluxDB result set
 */
public class Influx2ResultSet extends AbstractResultSet<Influx2Session, Influx2BaseStatement> implements DBRBlockingObject {
    private FluxTable series;
    private DBCResultSetMetaData metaData;
    private FluxRecord curRow;
    /**
     * Index of the next record to return and, after fetching, the number of rows handed out.
     */
    private int rowCount = 0;

    public Influx2ResultSet(@NotNull Influx2BaseStatement statement, @NotNull FluxTable series) {
        super(statement.getSession(), statement);
        this.series = series;

        if (getSession().isLoggingEnabled()) {
            QMUtils.getDefaultHandler().handleResultSetOpen(this);
        }

        this.getSession().getProgressMonitor().startBlock(this, "Fetch result");
    }

    public String getTableName() {
        // Takes the measurement of the first record, so the table must have at least one record.
        return series.getRecords().get(0).getMeasurement();
    }

    public FluxTable getTable() {
        return series;
    }

    @Override
    public Influx2Session getSession() {
        return this.statement.getSession();
    }

    @Override
    public Influx2BaseStatement getSourceStatement() {
        return statement;
    }

    private void checkRowFetched() throws DBCException {
        if (curRow == null) {
            throw new DBCException("Row not fetched");
        }
    }

    @Override
    public Object getAttributeValue(int index) throws DBCException {
        checkRowFetched();

        // Reads the value at that position in the current record, so nextRow must have returned
        // true first.
        return curRow.getValueByIndex(index);
    }

    @Override
    public Object getAttributeValue(String name) throws DBCException {
        checkRowFetched();
        return null;
    }

    public FluxRecord getCurRow() {
        return curRow;
    }

    @Override
    public boolean nextRow() throws DBCException {
        if (series == null) {
            return false;
        }
        final List<FluxRecord> values = series.getRecords();
        // Example: with three records, successive calls return rows 0, 1 and 2, then false once
        // rowCount reaches 3.
        if (!CommonUtils.isEmpty(values) && values.size() > rowCount) {
            curRow = values.get(rowCount);
            rowCount++;
            return true;
        }
        return false;
    }

    @Override
    public boolean moveTo(int position) throws DBCException {
        // Only repositions the next index; curRow keeps the previous row until nextRow runs.
        rowCount = position;
        return true;
    }

    @Override
    public DBCResultSetMetaData getMeta() throws DBCException {
        // Built once and cached; each column gets its position in the list as its index and its
        // label as its name.
        if (metaData == null) {
            final List<DBCAttributeMetaData> attrs = new ArrayList<>();
            if (series != null) {
                for (FluxColumn col : series.getColumns()) {
                    attrs.add(new Influx2ResultSetMetaColumn(this, attrs.size(), col.getLabel(), Influx2Utils.getDataType(col.getDataType())));
                }
            }
            metaData = new LocalResultSetMeta(attrs);
        }
        return metaData;
    }

    @Nullable
    @Override
    public String getResultSetName() throws DBCException {
        if (series == null) {
            return null;
        }
        StringBuilder name = new StringBuilder();

        // The name is the first record's measurement, or an empty string when the table has no
        // records.
        if (!CommonUtils.isEmpty(series.getRecords())) {
            name.append(series.getRecords().get(0).getMeasurement());
        }

        return name.toString();
    }

    @Override
    public Object getFeature(String name) {
        // Marks the results as a time series for consumers that ask for this feature.
        if ("timeseries".equals(name)) {
            return true;
        }
        return super.getFeature(name);
    }

    @Override
    public void close()
    {
        this.getSession().getProgressMonitor().endBlock();
        if (this.getSession().isLoggingEnabled()) {
            QMUtils.getDefaultHandler().handleResultSetClose(this, rowCount);
        }
    }

    @Override
    public void cancelBlock(DBRProgressMonitor monitor, Thread blockThread) throws DBException {
    }
}
