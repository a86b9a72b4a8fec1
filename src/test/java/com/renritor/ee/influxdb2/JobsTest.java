/*
 * Runs the plug-in's main jobs against the seeded server through the shared data source: opening
 * contexts, and browsing buckets, measurements, fields, tags, policies and users. It also reads
 * filtered data with paging and counts, runs raw Flux with filters appended, feeds rows to the
 * time-series provider, searches objects, and reads connection info and dialect rules. Every test
 * of the class uses the same data source, so the one that switches the default database switches
 * it back before returning.
 */
package com.renritor.ee.influxdb2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renritor.ee.influxdb2.exec.Influx2ExecutionContext;
import com.renritor.ee.influxdb2.model.Influx2Database;
import com.renritor.ee.influxdb2.model.Influx2Measurement;
import com.renritor.ee.influxdb2.model.Influx2MeasurementField;
import com.renritor.ee.influxdb2.model.Influx2RetentionPolicy;
import com.renritor.ee.influxdb2.model.Influx2SQLDialect;
import com.renritor.model.timeseries.TSDataProvider;
import com.renritor.model.timeseries.TSMeasurement;
import com.renritor.model.timeseries.TSProjection;
import com.renritor.stubs.host.ExampleHost;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.DBPDataKind;
import org.jkiss.dbeaver.model.DBPDataSourceInfo;
import org.jkiss.dbeaver.model.DBPKeywordType;
import org.jkiss.dbeaver.model.data.DBDDataFilter;
import org.jkiss.dbeaver.model.exec.DBCLogicalOperator;
import org.jkiss.dbeaver.model.exec.DBCResultSet;
import org.jkiss.dbeaver.model.exec.DBCSession;
import org.jkiss.dbeaver.model.exec.DBCStatement;
import org.jkiss.dbeaver.model.exec.DBCStatementType;
import org.jkiss.dbeaver.model.struct.DBSObjectReference;
import org.jkiss.dbeaver.model.struct.DBSStructureAssistant;
import org.junit.jupiter.api.Test;

/**
 * One test for each job of the plug-in, on the seed.
 */
class JobsTest extends ServerTestBase {

    @Test
    void connect() throws DBException {
        // Databases come back sorted by name, with the system bucket included.
        assertEquals(List.of("_internal", "telegraf", "weather"), names(dataSource.getDatabases()));
        Influx2ExecutionContext main = dataSource.getDefaultContext(MONITOR, true);
        // An isolated context starts on the same default database as the context it is opened
        // from. It is listed after the main context until it is closed.
        Influx2ExecutionContext isolated = dataSource.openIsolatedContext(MONITOR, "editor", main);
        assertEquals("telegraf", isolated.getDefaultDatabase());
        assertEquals(List.of(main, isolated), dataSource.getAllContexts());
        // Pings the server through the new context; a stopped server makes this throw, as the
        // HTTPS case in RulesAndErrorsTest shows.
        isolated.checkContextAlive(MONITOR);
        isolated.close();
        assertEquals(List.of(main), dataSource.getAllContexts());
    }

    @Test
    void browse() throws DBException {
        Influx2ExecutionContext context = dataSource.getDefaultContext(MONITOR, false);
        Influx2Database telegraf = context.getDefaultCatalog();
        assertEquals("telegraf", telegraf.getName());
        assertTrue(dataSource.getChild(MONITOR, "_internal").isSystem());
        assertFalse(telegraf.isSystem());
        List<Influx2Measurement> measurements = telegraf.getMeasurements(MONITOR);
        assertEquals(List.of("cpu", "mem"), names(measurements));
        Influx2Measurement cpu = measurements.get(0);
        // Fields keep ordinal positions starting at zero in name order, and each reports its Flux
        // type name.
        assertEquals(List.of("usage_idle 0 float", "usage_system 1 float", "usage_user 2 float"), cpu.getFields(MONITOR).stream()
            .map(f -> f.getName() + " " + f.getOrdinalPosition() + " " + f.getTypeName()).toList());
        // Tags include the Flux columns _field, _measurement, _start and _stop next to the real
        // tags, all sorted by name. Index 5 is therefore region, whose distinct values also come
        // back sorted.
        assertEquals(List.of("_field", "_measurement", "_start", "_stop", "host", "region"), names(cpu.getTags(MONITOR)));
        assertEquals(List.of("eu-central", "us-west"), cpu.getTags(MONITOR).stream().toList().get(5).getTagValues(MONITOR));
        assertEquals(List.of("time_key"), names(cpu.getConstraints(MONITOR)));
        // The Java literal puts a backslash and a double quote inside the name, so the lookup must
        // match names that carry those characters unchanged. Index 4 of its tags has the single
        // value influx01.
        Influx2Measurement queryLog = dataSource.getChild(MONITOR, "_internal").getChild(MONITOR, "query\\\"log");
        assertEquals(List.of("duration_ms"), names(queryLog.getFields(MONITOR)));
        assertEquals(List.of("influx01"), queryLog.getTags(MONITOR).stream().toList().get(4).getTagValues(MONITOR));
        Influx2RetentionPolicy policy = dataSource.getChild(MONITOR, "weather").getRetentionPolicies(MONITOR).get(0);
        // Duration and shard group duration are read back as plain numbers.
        assertEquals("expire 2592000 86400", policy.getName() + " " + policy.getDuration() + " " + policy.getShardGroupDuration());
        assertEquals(List.of("admin active", "analyst active", "former inactive"),
            dataSource.getUsers(MONITOR).stream().map(u -> u.getName() + " " + u.getStatus()).toList());

        // Refreshing drops the cached measurement list, so the next call returns a new list with
        // the same names.
        telegraf.refreshObject(MONITOR);
        assertNotSame(measurements, telegraf.getMeasurements(MONITOR));
        assertEquals(names(measurements), names(telegraf.getMeasurements(MONITOR)));
        Influx2Database weather = dataSource.getChild(MONITOR, "weather");
        context.setDefaultCatalog(MONITOR, weather, null);
        assertEquals(weather, context.getDefaultCatalog());
        // Restores telegraf, because the data source and its default context are shared by the
        // other tests of the class.
        context.setDefaultCatalog(MONITOR, telegraf, null);
    }

    @Test
    void readData() throws DBException {
        Influx2Measurement cpu = dataSource.getDefaultContext(MONITOR, false).getDefaultCatalog().getChild(MONITOR, "cpu");
        // Keeps host server01 with _value at least 15, sorted by _field ascending and then by
        // _value descending.
        DBDDataFilter filter = new DBDDataFilter(List.of(
            condition("host", DBCLogicalOperator.EQUALS, "server01", false),
            condition("_value", DBCLogicalOperator.GREATER_EQUALS, 15.0, false),
            order("_field", 1, false), order("_value", 2, true)));
        // firstRow 0 with maxRows -1 reads every matching row; six are expected, matching
        // countData below.
        ExampleHost.RowCollector rows = read(cpu, filter, 0, -1);
        assertEquals(List.of(88.5, 84.4, 80.8, 71.75, 22.75, 15.0), column(rows, "_value"));
        // firstRow 2 and maxRows 2 skip the first two sorted rows and return the next two, 80.8
        // and 71.75.
        assertEquals(List.of(80.8, 71.75), column(read(cpu, filter, 2, 2), "_value"));
        assertEquals(Set.of("server01"), Set.copyOf(column(rows, "host")));
        try (DBCSession session = session(dataSource.getDefaultContext(MONITOR, false))) {
            assertEquals(6, cpu.countData(null, session, filter, 0));
            // A field is itself a data container: reading it gives only that field's values, here
            // the used field of mem.
            Influx2MeasurementField used = cpu.getDataSource().getChild(MONITOR, "telegraf").getChild(MONITOR, "mem").getAttribute(MONITOR, "used");
            DBDDataFilter usedFilter = new DBDDataFilter(List.of(condition("region", DBCLogicalOperator.IS_NOT_NULL, null, false), order("_value", 1, false)));
            // IS_NOT_NULL on region keeps the rows that have the tag. Sorted ascending and capped
            // at two rows, the read returns the two smallest values, while countData still counts
            // all six.
            assertEquals(List.of(4096L, 5120L), column(read(used, usedFilter, 0, 2), "_value"));
            assertEquals(6, used.countData(null, session, usedFilter, 0));
            DBDDataFilter notTwoHosts = new DBDDataFilter(List.of(condition("host", DBCLogicalOperator.EQUALS, new Object[] {"server01", "server02"}, true)));
            // A reversed EQUALS with an array excludes both hosts, which leaves nine cpu rows.
            assertEquals(9, cpu.countData(null, session, notTwoHosts, 0));
            // A null filter counts every row of the measurement whose name holds a backslash and a
            // quote.
            assertEquals(1, dataSource.getChild(MONITOR, "_internal").getChild(MONITOR, "query\\\"log").countData(null, session, null, 0));
        }
    }

    @Test
    void runFlux() throws DBException {
        // Raw Flux selecting the mem rows of server03 in telegraf; the generated filter and sort
        // are appended to this text.
        String flux = "from(bucket: \"telegraf\") |> range(start: 0) |> filter(fn: (r) => r._measurement == \"mem\" and r.host == \"server03\")";
        DBDDataFilter filter = new DBDDataFilter(List.of(condition("_value", DBCLogicalOperator.LESS, 14000L, false), order("_time", 1, true)));
        // The dialect's generator, reached through the data source, adds a predicate keeping
        // _value below 14000 and a descending sort on _time.
        String filtered = dataSource.getSQLDialect().getQueryGenerator().getQueryWithAppliedFilters(MONITOR, dataSource, flux, filter);
        try (DBCSession session = session(dataSource.getDefaultContext(MONITOR, false));
             DBCStatement statement = session.prepareStatement(DBCStatementType.QUERY, filtered, false, false, false)) {
            // true means the statement produced results to open.
            assertTrue(statement.executeStatement());
            StringBuilder results = new StringBuilder();
            // Each Flux table is a separate result set, walked with nextResults until it returns
            // false. Each table here holds one _field.
            do {
                ExampleHost.RowCollector rows;
                try (DBCResultSet resultSet = statement.openResultSet()) {
                    rows = fetch(session, resultSet);
                    // The columns labelled _time, _value and host must map to the datetime,
                    // numeric and string kinds, in column order.
                    assertEquals(List.of(DBPDataKind.DATETIME, DBPDataKind.NUMERIC, DBPDataKind.STRING), resultSet.getMeta().getAttributes()
                        .stream().filter(a -> Set.of("_time", "_value", "host").contains(a.getLabel())).map(a -> a.getDataKind()).toList());
                }
                results.append(column(rows, "_field").get(0)).append(column(rows, "_time")).append(column(rows, "_value"));
            } while (statement.nextResults());
            // Expected: free first, then used, with times descending inside each table and only
            // values under 14000 left.
            assertEquals("free[2024-01-01T00:10:00Z]"
                + "[13312]used[2024-01-01T00:10:00Z, 2024-01-01T00:00:00Z][3072, 2048]", results.toString());
        }
    }

    @Test
    void timeSeriesChart() throws DBException {
        Influx2Measurement cpu = dataSource.getDefaultContext(MONITOR, false).getDefaultCatalog().getChild(MONITOR, "cpu");
        ExampleHost.RowCollector rows = read(cpu, new DBDDataFilter(List.of(condition("host", DBCLogicalOperator.NOT_EQUALS, "server03", false))), 0, -1);
        // The provider for a measurement names the series after it and treats each field as one
        // measurement of the chart.
        TSDataProvider provider = dataSource.getTSDataProvider(cpu);
        provider.initData(rows.bindings(), rows.data());
        assertEquals("cpu", provider.getSeriesName());
        assertEquals(Set.of("usage_idle", "usage_system", "usage_user"), provider.getMeasurements().stream().map(TSMeasurement::getName).collect(Collectors.toSet()));
        // Projections are tag name and value pairs collected from the rows.
        assertEquals(Set.of("host=server01", "host=server02", "host=server03", "region=us-west", "region=eu-central"),
            provider.getProjections(rows.data()).stream().map(p -> p.getName() + "=" + p.getValue()).collect(Collectors.toSet()));
        List<String> points = provider.getPoints(new TSMeasurement("usage_user"), new TSProjection("region", "eu-central"), rows.data()).stream()
            .map(p -> p.getTime().toInstant() + " " + p.getValue()).toList();
        // Points for usage_user with region eu-central; they are sorted here so the provider's own
        // order does not affect the check.
        assertEquals(List.of("2024-01-01T00:00:00Z 31.0", "2024-01-01T00:10:00Z 28.25", "2024-01-01T00:20:00Z 40.5", "2024-01-01T00:30:00Z 35.0"),
            points.stream().sorted().toList());
        // With no projection, every usage_user point of the rows read counts, which gives eight.
        assertEquals(8, provider.getPoints(new TSMeasurement("usage_user"), null, rows.data()).size());

        Influx2Measurement status = dataSource.getChild(MONITOR, "weather").getChild(MONITOR, "station_status");
        ExampleHost.RowCollector statusRows = read(status, null, 0, -1);
        TSDataProvider text = dataSource.getTSDataProvider(status);
        text.initData(statusRows.bindings(), statusRows.data());
        // A field with text values gives no chart points.
        assertEquals(List.of(), text.getPoints(new TSMeasurement("state"), null, statusRows.data()));
    }

    @Test
    @SuppressWarnings("unchecked")
    void objectSearch() throws DBException {
        DBSStructureAssistant<Influx2ExecutionContext> assistant = dataSource.getAdapter(DBSStructureAssistant.class);
        // %M% is a mask with wildcards on both sides; only mem of telegraf is expected to match.
        DBSStructureAssistant.ObjectsSearchParams params = new DBSStructureAssistant.ObjectsSearchParams("%M%");
        List<DBSObjectReference> found = assistant.findObjectsByMask(MONITOR, dataSource.getDefaultContext(MONITOR, true), params);
        assertEquals(List.of("telegraf.mem"), found.stream().map(r -> r.getContainer().getName() + "." + r.getName()).toList());
        // Each reference carries the measurement object type constant.
        assertEquals(Influx2Constants.TYPE_MEASUREMENT, found.get(0).getObjectType());
    }

    @Test
    void connectionInfoAndDialect() {
        DBPDataSourceInfo info = dataSource.getInfo();
        assertEquals("InfluxDB 2.7.11", info.getDatabaseProductName() + " " + info.getDatabaseProductVersion());
        assertEquals("The Java InfluxDB 2.x Client 7.2.0 7.2.0", info.getDriverName() + " " + info.getDriverVersion() + " " + info.getDatabaseVersion());
        // The data source reports its data as read-only and turns data import off.
        assertTrue(info.isReadOnlyData());
        assertEquals(false, dataSource.getDataSourceFeature("datasource.data-import"));
        assertEquals("Database Measurements null", info.getCatalogTerm() + " " + dataSource.getObjectTypeTerm(null, "measurement", true)
            + " " + dataSource.getObjectTypeTerm(null, "tag", false));
        // Type name resolution is case sensitive: float is numeric, while Float falls back to
        // object.
        assertEquals(DBPDataKind.NUMERIC, dataSource.resolveDataKind("float", 0));
        assertEquals(DBPDataKind.OBJECT, dataSource.resolveDataKind("Float", 1));
        // Local types can be fetched by number or by name. An unknown name still yields a type
        // named unknown, and the default name for numeric data is string.
        assertEquals("boolean unknown string", dataSource.getLocalDataType(6).getTypeName() + " " + dataSource.getLocalDataType("unknown").getTypeName()
            + " " + dataSource.getDefaultDataTypeName(DBPDataKind.NUMERIC));

        Influx2SQLDialect dialect = (Influx2SQLDialect) dataSource.getSQLDialect();
        // The dialect reports only the from and buckets functions.
        assertEquals("flux Flux [from, buckets]", dialect.getDialectId() + " " + dialect.getDialectName() + " " + dialect.getFunctions());
        assertEquals(DBPKeywordType.OTHER, dialect.getKeywordType("import"));
        // Text is put inside double quotes and keeps its single quote as it is, while a number is
        // written as given.
        assertEquals("\"it's\" 5", dialect.escapeScriptValue(null, "it's", "it's") + " " + dialect.escapeScriptValue(null, 5, "5"));
        // Identifiers may start with an underscore but not with a digit.
        assertTrue(dialect.validIdentifierStart('_'));
        assertFalse(dialect.validIdentifierStart('1'));
    }
}
