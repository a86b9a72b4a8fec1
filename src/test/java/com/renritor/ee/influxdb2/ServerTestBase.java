/*
 * Before each test class, starts the server on the seed folder at a free port and connects a data
 * source to bucket telegraf; after the class, closes every context of that source and then stops
 * the server. The static helpers build configurations, sessions, filter constraints and row
 * collectors. They also read data from any container through the main context of the shared
 * source, so subclasses need no setup of their own.
 */
package com.renritor.ee.influxdb2;

import com.renritor.ee.influxdb2.model.Influx2DataSource;
import com.renritor.stubs.host.ExampleHost;
import com.renritor.stubs.server.Influx2StubServer;

import java.nio.file.Path;
import java.time.ZoneOffset;
import java.util.Collection;
import java.util.List;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.connection.DBPConnectionConfiguration;
import org.jkiss.dbeaver.model.data.DBDAttributeConstraint;
import org.jkiss.dbeaver.model.data.DBDDataFilter;
import org.jkiss.dbeaver.model.data.DBDFormatSettings;
import org.jkiss.dbeaver.model.exec.DBCException;
import org.jkiss.dbeaver.model.exec.DBCExecutionContext;
import org.jkiss.dbeaver.model.exec.DBCExecutionPurpose;
import org.jkiss.dbeaver.model.exec.DBCLogicalOperator;
import org.jkiss.dbeaver.model.exec.DBCResultSet;
import org.jkiss.dbeaver.model.exec.DBCSession;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.runtime.VoidProgressMonitor;
import org.jkiss.dbeaver.model.struct.DBSDataContainer;
import org.jkiss.dbeaver.model.struct.DBSObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;

/**
 * Starts the stand-in server on the seed in stubs/ and opens the plug-in's data source on bucket
 * telegraf with the seed's token, as the example host does.
 */
abstract class ServerTestBase {

    static final String TOKEN = "renritor-stand-in-token";
    /**
     * A monitor without progress reporting, passed to every call that takes one.
     */
    static final DBRProgressMonitor MONITOR = new VoidProgressMonitor();
    /**
     * Set in start; configuration reads its port, so configuration cannot be used before start has
     * run.
     */
    static Influx2StubServer server;
    static Influx2DataSource dataSource;

    @BeforeAll
    static void start() throws Exception {
        // Port 0 lets the server pick a free port; the two nulls give no keystore, so it serves
        // plain HTTP.
        server = Influx2StubServer.start(Path.of("stubs/seed"), 0, null, null);
        dataSource = ExampleHost.connect(configuration("telegraf"));
    }

    @AfterAll
    static void stop() {
        // The contexts close before the server stops.
        dataSource.getAllContexts().forEach(DBCExecutionContext::close);
        server.stop();
    }

    static DBPConnectionConfiguration configuration(String bucket) {
        // Organization and token are fixed; a null bucket leaves the connection without an active
        // database.
        return ExampleHost.configuration("127.0.0.1", server.getPort(), "renritor", bucket, TOKEN, null, null);
    }

    static DBCSession session(DBCExecutionContext context) {
        // Opens the session with USER purpose and the label test; callers close it.
        return context.openSession(MONITOR, DBCExecutionPurpose.USER, "test");
    }

    /**
     * Reads through the main context of the shared source, whichever source owns the container.
     * firstRow skips rows, callers pass maxRows -1 to read all rows, and the last two arguments
     * are passed as zero.
     */
    static ExampleHost.RowCollector read(DBSDataContainer container, DBDDataFilter filter, long firstRow, long maxRows) throws DBException {
        ExampleHost.RowCollector rows = rows(dataSource);
        try (DBCSession session = session(dataSource.getDefaultContext(MONITOR, false))) {
            // The row collector is the receiver, filled during readData; the session closes before
            // the rows are returned.
            container.readData(null, session, rows, filter, firstRow, maxRows, 0, 0);
        }
        return rows;
    }

    static ExampleHost.RowCollector fetch(DBCSession session, DBCResultSet resultSet) throws DBCException {
        // Uses the session's own data source, so rows from a separately connected source are
        // handled by that source.
        ExampleHost.RowCollector rows = rows((Influx2DataSource) session.getDataSource());
        rows.fetch(session, resultSet);
        return rows;
    }

    private static ExampleHost.RowCollector rows(Influx2DataSource source) {
        // Non-native format settings in UTC, so time values do not depend on the machine's time
        // zone.
        return new ExampleHost.RowCollector(source, new DBDFormatSettings(false, ZoneOffset.UTC));
    }

    /**
     * The cells of one column, by label.
     */
    static List<Object> column(ExampleHost.RowCollector rows, String label) {
        // A missing label gives index -1, and reading row[-1] then throws
        // ArrayIndexOutOfBoundsException.
        int index = rows.labels().indexOf(label);
        return List.of(rows.data()).stream().map(row -> row[index]).toList();
    }

    static List<String> names(Collection<? extends DBSObject> objects) {
        return objects.stream().map(DBSObject::getName).toList();
    }

    /**
     * Builds a filter condition; reverse negates the operator, as the filter tests show.
     */
    static DBDAttributeConstraint condition(String column, DBCLogicalOperator operator, Object value, boolean reverse) {
        DBDAttributeConstraint constraint = new DBDAttributeConstraint(column);
        constraint.setOperator(operator);
        constraint.setValue(value);
        constraint.setReverseOperator(reverse);
        return constraint;
    }

    /**
     * Builds an ordering entry only: callers count positions from 1, and with no operator set it
     * adds no condition.
     */
    static DBDAttributeConstraint order(String column, int position, boolean descending) {
        DBDAttributeConstraint constraint = new DBDAttributeConstraint(column);
        constraint.setOrderPosition(position);
        constraint.setOrderDescending(descending);
        return constraint;
    }
}
