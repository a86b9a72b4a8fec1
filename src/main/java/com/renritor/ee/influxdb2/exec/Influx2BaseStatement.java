/*
 * Base for statements that run a query through the session's InfluxDB client and keep the returned
 * Flux tables. The select subclass calls beforeExecute, stores the tables with setQueryResult, and
 * calls afterExecute in a finally block. That last call closes the progress block opened in
 * beforeExecute and reports the recorded error to query logging. Result sets are then opened one
 * table at a time: openResultSet wraps the table at curResultsIndex, and nextResults moves that
 * index forward.
 */
package com.renritor.ee.influxdb2.exec;

import com.renritor.ee.influxdb2.model.Influx2Database;
import com.influxdb.query.FluxTable;

import java.util.List;

import org.jkiss.code.NotNull;
import org.jkiss.code.Nullable;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.exec.DBCException;
import org.jkiss.dbeaver.model.exec.DBCExecutionSource;
import org.jkiss.dbeaver.model.exec.DBCFeatureNotSupportedException;
import org.jkiss.dbeaver.model.impl.AbstractStatement;
import org.jkiss.dbeaver.model.qm.QMUtils;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;

public abstract class Influx2BaseStatement extends AbstractStatement<Influx2Session>
{
    protected final Influx2Database database;
    protected final String query;
    protected DBCExecutionSource source;
    /**
     * Tables from the last execution, indexed by curResultsIndex; the select subclass leaves this
     * null when the query produced no rows.
     */
    protected List<FluxTable> queryResult;
    private String tableName;
    protected int curResultsIndex;
    protected int curSeriesIndex;
    /**
     * Error from the last execution; beforeExecute clears it and afterExecute passes it to the
     * logging handler.
     */
    protected Throwable executeError;
    protected int offset, limit;

    protected Influx2BaseStatement(@NotNull Influx2Session session, Influx2Database database, String query)
    {
        super(session);
        this.database = database;
        this.query = query;

        if (getSession().isLoggingEnabled()) {
            QMUtils.getDefaultHandler().handleStatementOpen(this);
        }
    }

    public Influx2Database getCurrentDatabase()
    {
        // An explicit database takes precedence. Statements prepared by the session pass null, so
        // they fall back to the context's default catalog.
        return database != null ? database : getSession().getExecutionContext().getDefaultCatalog();
    }

    @Override
    public String getQueryString()
    {
        return query;
    }

    @Override
    public DBCExecutionSource getStatementSource() {
        return source;
    }

    @Override
    public void setStatementSource(DBCExecutionSource source) {
        this.source = source;
    }

    @Override
    public Influx2ResultSet openResultSet() throws DBCException
    {
        // Requires an execution that returned rows, because queryResult is null otherwise.
        return new Influx2ResultSet(this, queryResult.get(curResultsIndex));
    }

    @Override
    public long getUpdateRowCount()
    {
        return -1;
    }

    @Override
    public boolean nextResults() throws DBCException
    {
        // Advances only while another table follows. With three tables and index 0, the test 2 > 0
        // passes and the index becomes 1; at index 2 the test fails and false is returned.
        if (queryResult.size() - 1 > curResultsIndex) {
            FluxTable table = queryResult.get(curResultsIndex);
            if (table != null) {
                ++curResultsIndex;
                return true;
            }
        }
        return false;
    }

    @Override
    public void setLimit(long offset, long limit) throws DBCException
    {
        // Both values are narrowed to int and only stored, for getOffset and getLimit to read
        // back.
        this.offset = (int) offset;
        this.limit = (int) limit;
    }

    @Nullable
    @Override
    public Throwable[] getStatementWarnings() throws DBCException
    {
        return null;
    }

    @Override
    public void setStatementTimeout(int timeout) throws DBCException {
    }

    @Override
    public void setResultsFetchSize(int fetchSize) throws DBCException {
    }

    @Override
    public void cancelBlock(DBRProgressMonitor monitor, Thread blockThread) throws DBException
    {
        // Interrupting the blocked thread is the only cancellation offered; with no thread, the
        // call reports that cancelling is unsupported.
        if (blockThread != null) {
            // Just interrupt fetch thread
            blockThread.interrupt();
        } else {
            throw new DBCFeatureNotSupportedException();
        }
    }

    public int getOffset()
    {
        return offset;
    }

    public int getLimit()
    {
        return limit;
    }

    protected DBCException handleExecuteError(Throwable ex)
    {
        // Recorded first so that afterExecute can report the failure while the caller throws the
        // returned exception.
        executeError = ex;
        //TODO: do smth with ex. Convert to appropriate one
        if (ex instanceof DBCException) {
            // Platform exceptions pass through unchanged; anything else is wrapped with the
            // execution context attached.
            return (DBCException) ex;
        } else {
            return new DBCException(ex, getSession().getExecutionContext());
        }
    }

    protected void beforeExecute()
    {
        executeError = null;

        if (getSession().isLoggingEnabled()) {
            QMUtils.getDefaultHandler().handleStatementExecuteBegin(this);
        }

        // Pairs with the endBlock in afterExecute, so the two must stay balanced on every path.
        startBlock();
    }

    protected void afterExecute()
    {
        endBlock();

        if (getSession().isLoggingEnabled()) {
            QMUtils.getDefaultHandler().handleStatementExecuteEnd(this, getUpdateRowCount(), executeError);
        }
    }

    protected void startBlock()
    {
        this.getSession().getProgressMonitor().startBlock(this, this.getClass().getSimpleName());
    }

    protected void endBlock() {
        this.getSession().getProgressMonitor().endBlock();
    }

    protected void setTableName(String tableName) {
        this.tableName = tableName;
    }

    protected void setQueryResult(List<FluxTable> queryResult) {
        this.queryResult = queryResult;
    }



}
