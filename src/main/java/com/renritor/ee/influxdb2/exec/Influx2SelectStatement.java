/*
 * Runs a Flux query through the session's client and stores the returned tables for result sets to
 * read. Execution is wrapped by beforeExecute and afterExecute, and any failure is recorded and
 * rethrown as a DBCException.
 */
package com.renritor.ee.influxdb2.exec;

import com.renritor.ee.influxdb2.model.Influx2Database;
import com.influxdb.client.InfluxDBClient;
import com.influxdb.query.FluxTable;

import java.util.List;
import java.util.regex.Pattern;

import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.exec.DBCException;
import org.jkiss.utils.CommonUtils;

public class Influx2SelectStatement extends Influx2BaseStatement
{
    private static final Log log = Log.getLog(Influx2SelectStatement.class);
    private static final Pattern TZ_PATTERN = Pattern.compile("tz\\('.*?'\\)\\s*$", Pattern.CASE_INSENSITIVE);
    /**
     * Table name from the four-argument constructor; null when the three-argument one is used.
     */
    private String tableName;

    public Influx2SelectStatement(Influx2Session session, Influx2Database database, String query)
    {
        super(session, database, query);
    }

    public Influx2SelectStatement(Influx2Session session, Influx2Database database, String query, String tableName)
    {
        super(session, database, query);
        this.tableName = tableName;
    }

    @Override
    public boolean executeStatement() throws DBCException
    {
        String queryString = getQueryString();
        beforeExecute();
        try {
            Influx2Database curDatabase = getCurrentDatabase();
            // A database must resolve, either the given one or the context's default, before the
            // query is sent.
            if (curDatabase == null) {
                throw new DBCException("Can't execute query - no active database");
            }
            final InfluxDBClient influxDB = getSession().getClient();
            List<FluxTable> influxQueryResult = influxDB.getQueryApi().query(queryString);
            // A false return with a null result means there is no result set to open; for example,
            // a query matching no series gives an empty list here.
            if (influxQueryResult.size() == 0 ){
                setQueryResult(null);
                setTableName(tableName);
                return false;
            } else {
                FluxTable result = influxQueryResult.get(0);
                // The decision rests on the first table alone: an empty first table yields false
                // and a null result.
                if (CommonUtils.isEmpty(result.getRecords())) {
                    setQueryResult(null);
                    setTableName(tableName);
                    return false;
                } else {
                    setQueryResult(influxQueryResult);
                    setTableName(tableName);
                    return true;
                }
            }
        } catch (Throwable e) {
            throw handleExecuteError(e);
        } finally {
            afterExecute();
        }
    }


}
