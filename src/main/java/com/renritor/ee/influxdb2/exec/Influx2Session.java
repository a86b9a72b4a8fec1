/*
 * Session bound to one execution context, through which statements reach the context's InfluxDB
 * client. Every statement it prepares is a select statement over the trimmed query text with no
 * explicit database, so execution falls back to the context's default database. The statement type
 * and the scrollable, updatable and generated-key flags are ignored.
 */
package com.renritor.ee.influxdb2.exec;

import com.renritor.ee.influxdb2.model.Influx2DataSource;
import com.influxdb.client.InfluxDBClient;

import org.jkiss.code.NotNull;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.exec.DBCException;
import org.jkiss.dbeaver.model.exec.DBCExecutionPurpose;
import org.jkiss.dbeaver.model.exec.DBCFeatureNotSupportedException;
import org.jkiss.dbeaver.model.exec.DBCStatement;
import org.jkiss.dbeaver.model.exec.DBCStatementType;
import org.jkiss.dbeaver.model.impl.AbstractSession;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;

public class Influx2Session extends AbstractSession
{
    private static final Log log = Log.getLog(Influx2Session.class);
    private final Influx2ExecutionContext executionContext;

    public Influx2Session(@NotNull DBRProgressMonitor monitor, DBCExecutionPurpose purpose, String taskTitle, @NotNull Influx2ExecutionContext executionContext)
    {
        super(monitor, purpose, taskTitle);
        this.executionContext = executionContext;
    }

    @NotNull
    @Override
    public Influx2ExecutionContext getExecutionContext()
    {
        return executionContext;
    }

    @NotNull
    @Override
    public Influx2DataSource getDataSource()
    {
        // The context's data source is typed as the InfluxDB data source, so this cast holds.
        return (Influx2DataSource) executionContext.getDataSource();
    }

    @NotNull
    @Override
    public DBCStatement prepareStatement(@NotNull DBCStatementType type, @NotNull String query, boolean scrollable, boolean updatable, boolean returnGeneratedKeys) throws DBCException
    {
        query = query.trim();
        return new Influx2SelectStatement(this, null, query);
    }

    @Override
    public void cancelBlock(DBRProgressMonitor monitor, Thread blockThread) throws DBException {
        // Unlike statements, the session itself offers no cancellation.
        throw new DBCFeatureNotSupportedException();
    }

    @Override
    public void close()
    {
        super.close();
    }

    public InfluxDBClient getClient() {
        // Returns whatever the context holds, which is null until the context's connect has
        // succeeded.
        return executionContext.getClient();
    }
}
