/*
 * Covers the rules beneath the jobs: the connection URL, the organization and the mapping of type
 * names, and logins by password and over TLS with a self-signed keystore. It also covers failures
 * for a wrong token, a missing default bucket and a chart over the wrong measurement, time-series
 * input from a field or from query rows without a schema, and the mask rules of the object search.
 * Most cases use the shared data source, while some connect their own through ExampleHost or to a
 * second server. The query helper reads only the first table of a Flux result, so the Flux
 * constants end with group() to merge rows into one table.
 */
package com.renritor.ee.influxdb2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.influxdb.client.domain.WriteConsistency;
import com.influxdb.exceptions.UnauthorizedException;
import com.renritor.ee.influxdb2.exec.Influx2ExecutionContext;
import com.renritor.ee.influxdb2.model.Influx2DataSource;
import com.renritor.ee.influxdb2.model.Influx2MeasurementField;
import com.renritor.model.timeseries.TSDataProvider;
import com.renritor.model.timeseries.TSMeasurement;
import com.renritor.model.timeseries.TSProjection;
import com.renritor.stubs.host.ExampleHost;
import com.renritor.stubs.server.Influx2StubServer;

import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.DBPDataKind;
import org.jkiss.dbeaver.model.connection.DBPConnectionConfiguration;
import org.jkiss.dbeaver.model.data.DBDAttributeBinding;
import org.jkiss.dbeaver.model.exec.DBCException;
import org.jkiss.dbeaver.model.exec.DBCExecutionContext;
import org.jkiss.dbeaver.model.exec.DBCResultSet;
import org.jkiss.dbeaver.model.exec.DBCSession;
import org.jkiss.dbeaver.model.exec.DBCStatement;
import org.jkiss.dbeaver.model.exec.DBCStatementType;
import org.jkiss.dbeaver.model.struct.DBSDataContainer;
import org.jkiss.dbeaver.model.struct.DBSObjectReference;
import org.jkiss.dbeaver.model.struct.DBSStructureAssistant;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The rules and error paths that the jobs rest on.
 */
class RulesAndErrorsTest extends ServerTestBase {

    /**
     * The celsius rows of temperature across all stations, merged by group() into one table so
     * that query reads all of them.
     */
    private static final String CELSIUS = "from(bucket: \"weather\") |> range(start: 0)"
        + " |> filter(fn: (r) => r._measurement == \"temperature\" and r._field == \"celsius\") |> group()";
    /**
     * The text-valued station_status rows, merged into one table the same way.
     */
    private static final String STATUS = "from(bucket: \"weather\") |> range(start: 0) |> filter(fn: (r) => r._measurement == \"station_status\")"
        + " |> group()";

    /**
     * The rows of the first table that a Flux text gives, read through a session of the data
     * source's main context.
     */
    private static ExampleHost.RowCollector query(Influx2DataSource source, String flux) throws DBException {
        // Runs on the main context of the given source; executing needs an active database, as the
        // case without a bucket shows.
        try (DBCSession session = session(source.getDefaultContext(MONITOR, false));
             DBCStatement statement = session.prepareStatement(DBCStatementType.QUERY, flux, false, false, false)) {
            assertTrue(statement.executeStatement());
            try (DBCResultSet resultSet = statement.openResultSet()) {
                return fetch(session, resultSet);
            }
        }
    }

    @Test
    void connectionUrlOrganizationAndTypeNames() {
        DBPConnectionConfiguration configuration = ExampleHost.configuration("db.example", 8086, "", null, TOKEN, null, null);
        Influx2DataSourceProvider provider = new Influx2DataSourceProvider();
        // Without PROP_USE_SSL the URL uses http; host and port come from the configuration,
        // followed by a trailing slash.
        assertEquals("http://db.example:8086/", provider.getConnectionURL(null, configuration));
        configuration.setProviderProperty(Influx2Constants.PROP_USE_SSL, "true");
        assertEquals("https://db.example:8086/", provider.getConnectionURL(null, configuration));

        configuration.setProviderProperty(Influx2Constants.PROP_ORG, "fallback");
        // With no server name, the PROP_ORG property supplies the organization; once a server name
        // is set, it takes precedence over the property.
        assertEquals("fallback", Influx2Utils.getOrganization(configuration));
        configuration.setServerName("renritor");
        assertEquals("renritor", Influx2Utils.getOrganization(configuration));

        // Flux type names map to data kinds: bool, bytes, the RFC3339 time type and uint are
        // recognized, null maps to unknown, and duration falls back to string.
        assertEquals(List.of(DBPDataKind.BOOLEAN, DBPDataKind.BINARY, DBPDataKind.DATETIME, DBPDataKind.NUMERIC, DBPDataKind.UNKNOWN, DBPDataKind.STRING),
            List.of("bool", "bytes", "dateTime:RFC3339", "uint", "null", "duration").stream().map(Influx2Utils::getDataType).toList());
    }

    @Test
    void userPasswordAndHttpsWithSelfSignedCertificate(@TempDir Path folder) throws Exception {
        // Connects with a user name and password instead of a token and still sees all three
        // buckets.
        DBPConnectionConfiguration password = ExampleHost.configuration("127.0.0.1", server.getPort(), "renritor", "weather", null, "analyst", "analyst-secret");
        assertEquals(3, ExampleHost.connect(password).getDatabases().size());

        Path keystore = folder.resolve("server.p12");
        // Generates an RSA key pair with a self-signed certificate into a PKCS12 keystore using
        // the JDK's keytool. inheritIO shows its output, and exit code 0 must be seen before the
        // server reads the file.
        Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair",
            "-keyalg", "RSA", "-alias", "influx", "-keystore", keystore.toString(), "-storetype", "PKCS12", "-storepass", "secret",
            "-dname", "CN=localhost", "-validity", "2").inheritIO().start();
        assertEquals(0, keytool.waitFor());
        // A second server on the same seed, on any free port, serving HTTPS with that keystore.
        Influx2StubServer https = Influx2StubServer.start(Path.of("stubs/seed"), 0, keystore, "secret");
        try {
            DBPConnectionConfiguration configuration = ExampleHost.configuration("127.0.0.1", https.getPort(), "", "weather", TOKEN, null, null);
            configuration.setProviderProperty(Influx2Constants.PROP_ORG, "renritor");
            configuration.setProviderProperty(Influx2Constants.PROP_USE_SSL, "true");
            // PROP_TRUST_SELF_SIGNED lets the client accept the self-signed certificate, and
            // PROP_DEFAULT_CL sets the write consistency that is read back below.
            configuration.setProviderProperty(Influx2Constants.PROP_TRUST_SELF_SIGNED, "true");
            configuration.setProviderProperty(Influx2Constants.PROP_DEFAULT_CL, "ALL");
            Influx2DataSource secure = ExampleHost.connect(configuration);
            Influx2ExecutionContext context = secure.getDefaultContext(MONITOR, false);
            assertEquals(WriteConsistency.ALL, context.getCurrentConsistencyLevel());
            assertEquals(List.of("rain", "station_status", "temperature"), names(context.getDefaultCatalog().getMeasurements(MONITOR)));
            https.stop();
            // With the server stopped, the ping behind checkContextAlive fails with this message.
            assertEquals("Error pinging Influx", assertThrows(DBException.class, () -> context.checkContextAlive(MONITOR)).getMessage());
            // The contexts are closed here because this data source is not the shared one that
            // ServerTestBase closes after the class.
            secure.getAllContexts().forEach(DBCExecutionContext::close);
        } finally {
            // Stops the server on any earlier failure; on the normal path, stop runs here a second
            // time.
            https.stop();
        }
    }

    @Test
    void wrongTokenNoActiveDatabaseAndUnknownMeasurement() throws DBException {
        // A wrong token fails at connect time, and the client's UnauthorizedException is kept as
        // the cause.
        DBException refused = assertThrows(DBException.class, () -> ExampleHost.connect(
            ExampleHost.configuration("127.0.0.1", server.getPort(), "renritor", "telegraf", "wrong", null, null)));
        assertInstanceOf(UnauthorizedException.class, refused.getCause());
        assertTrue(refused.getCause().getMessage().contains("unauthorized access"));

        Influx2DataSource noBucket = ExampleHost.connect(configuration(null));
        // With no bucket in the configuration there is no active database, so even buckets(),
        // which names no bucket, is refused.
        DBCException noDatabase = assertThrows(DBCException.class, () -> query(noBucket, "buckets()"));
        assertEquals("Can't execute query - no active database", noDatabase.getMessage());

        // Rows of telegraf's cpu, run while weather is the active database, charted for weather's temperature.
        Influx2DataSource weather = ExampleHost.connect(configuration("weather"));
        ExampleHost.RowCollector rows = query(weather, "from(bucket: \"telegraf\") |> range(start: 0) |> filter(fn: (r) => r._measurement == \"cpu\")");
        // The provider is built for the temperature measurement of weather but is given cpu rows
        // from telegraf, and initData rejects them, naming cpu in the message.
        TSDataProvider provider = weather.getTSDataProvider(weather.getChild(MONITOR, "weather").getChild(MONITOR, "temperature"));
        assertEquals("Measurement 'cpu' not found", assertThrows(DBException.class, () -> provider.initData(rows.bindings(), rows.data())).getMessage());
    }

    @Test
    void timeSeriesOfAFieldAndOfDataWithoutSchema() throws DBException {
        Influx2MeasurementField celsius = dataSource.getChild(MONITOR, "weather").getChild(MONITOR, "temperature").getAttribute(MONITOR, "celsius");
        // With a field as the container, its rows chart as one measurement named after the field,
        // with nine points.
        ExampleHost.RowCollector fieldRows = read(celsius, null, 0, -1);
        TSDataProvider field = dataSource.getTSDataProvider(celsius);
        field.initData(fieldRows.bindings(), fieldRows.data());
        assertEquals(List.of("celsius"), field.getMeasurements().stream().map(TSMeasurement::getName).toList());
        assertEquals(9, field.getPoints(new TSMeasurement("celsius"), null, fieldRows.data()).size());

        ExampleHost.RowCollector rows = query(dataSource, CELSIUS);

        // A proxy that answers every call with the text editor acts as a container with no schema
        // whose name is editor.
        DBSDataContainer editor = (DBSDataContainer) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {DBSDataContainer.class}, (p, m, a) -> "editor");
        TSDataProvider data = dataSource.getTSDataProvider(editor);
        data.initData(rows.bindings(), rows.data());
        assertEquals("editor", data.getSeriesName());
        // Without a schema, the projections come from the row columns: result and table count
        // along with the tags location and sensor.
        assertEquals(Set.of("result", "table", "location", "sensor"),
            data.getProjections(rows.data()).stream().map(TSProjection::getName).collect(Collectors.toSet()));
        // Two celsius values belong to location oslo in the seeded rows.
        assertEquals(List.of(-6.5, -7.25), data.getPoints(new TSMeasurement("celsius"), new TSProjection("location", "oslo"), rows.data())
            .stream().map(p -> p.getValue()).toList());

        ExampleHost.RowCollector statusRows = query(dataSource, STATUS);
        TSDataProvider text = dataSource.getTSDataProvider(editor);
        text.initData(statusRows.bindings(), statusRows.data());
        // The rows hold only text values, so no measurement can be charted.
        assertEquals(List.of(), text.getMeasurements());

        TSDataProvider empty = dataSource.getTSDataProvider(editor);
        // With empty bindings and rows, the projections are null rather than empty, and points are
        // an empty list even when rows are passed later.
        empty.initData(new DBDAttributeBinding[0], new Object[0][]);
        assertNull(empty.getProjections(rows.data()));
        assertEquals(List.of(), empty.getPoints(new TSMeasurement("celsius"), null, rows.data()));
    }

    @Test
    @SuppressWarnings("unchecked")
    void searchMasks() throws DBException {
        DBSStructureAssistant<Influx2ExecutionContext> assistant = dataSource.getAdapter(DBSStructureAssistant.class);
        List<String> found = new ArrayList<>();
        // The masks are an exact name, a prefix without a wildcard, the exact name in another
        // case, a wildcard prefix in another case and an infix wildcard.
        for (String mask : List.of("cpu", "cp", "CPU", "C%", "%t%")) {
            DBSStructureAssistant.ObjectsSearchParams params = new DBSStructureAssistant.ObjectsSearchParams(mask);
            // Only the CPU mask searches without case sensitivity.
            params.setCaseSensitive(!mask.equals("CPU"));
            // Masks containing t search only inside weather; the others pass no parent.
            params.setParentObject(mask.contains("t") ? dataSource.getChild(MONITOR, "weather") : null);
            List<DBSObjectReference> references = assistant.findObjectsByMask(MONITOR, dataSource.getDefaultContext(MONITOR, true), params);
            found.add(mask + references.stream().map(DBSObjectReference::getName).toList());
        }
        // Without a wildcard a mask needs an exact match, so cp finds nothing. C% finds nothing
        // because that search is case sensitive. %t% finds two of the three measurements in
        // weather.
        assertEquals(List.of("cpu[cpu]", "cp[]", "CPU[cpu]", "C%[]", "%t%[station_status, temperature]"), found);
    }
}
