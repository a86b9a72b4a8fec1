// Example host: does the host application's part, and no more, to start the plug-in and run one of its jobs against an InfluxDB 2 server.
package com.renritor.stubs.host;

import com.renritor.ee.influxdb2.AuthModelInflux2Token;
import com.renritor.ee.influxdb2.AuthModelInflux2TokenCredentials;
import com.renritor.ee.influxdb2.Influx2Constants;
import com.renritor.ee.influxdb2.Influx2DataSourceProvider;
import com.renritor.ee.influxdb2.data.handlers.Influx2ValueHandlerProvider;
import com.renritor.ee.influxdb2.exec.Influx2ExecutionContext;
import com.renritor.ee.influxdb2.exec.Influx2Session;
import com.renritor.ee.influxdb2.model.Influx2DataSource;
import com.renritor.ee.influxdb2.model.Influx2DataType;
import com.renritor.ee.influxdb2.model.Influx2Database;
import com.renritor.ee.influxdb2.model.Influx2Measurement;
import com.renritor.ee.influxdb2.model.Influx2MeasurementField;
import com.renritor.ee.influxdb2.model.Influx2MeasurementTag;
import com.renritor.ee.influxdb2.model.Influx2RetentionPolicy;
import com.renritor.ee.influxdb2.model.Influx2SQLDialect;
import com.renritor.ee.influxdb2.model.Influx2User;
import com.renritor.model.timeseries.TSDataProvider;
import com.renritor.model.timeseries.TSMeasurement;
import com.renritor.model.timeseries.TSProjection;

import java.time.Instant;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.DBPDataSourceContainer;
import org.jkiss.dbeaver.model.DBPDataSourceInfo;
import org.jkiss.dbeaver.model.connection.DBPConnectionConfiguration;
import org.jkiss.dbeaver.model.data.DBDAttributeBinding;
import org.jkiss.dbeaver.model.data.DBDAttributeConstraint;
import org.jkiss.dbeaver.model.data.DBDDataFilter;
import org.jkiss.dbeaver.model.data.DBDDataReceiver;
import org.jkiss.dbeaver.model.data.DBDFormatSettings;
import org.jkiss.dbeaver.model.data.DBDValueHandler;
import org.jkiss.dbeaver.model.exec.DBCAttributeMetaData;
import org.jkiss.dbeaver.model.exec.DBCException;
import org.jkiss.dbeaver.model.exec.DBCExecutionContext;
import org.jkiss.dbeaver.model.exec.DBCExecutionPurpose;
import org.jkiss.dbeaver.model.exec.DBCLogicalOperator;
import org.jkiss.dbeaver.model.exec.DBCResultSet;
import org.jkiss.dbeaver.model.exec.DBCSession;
import org.jkiss.dbeaver.model.exec.DBCStatement;
import org.jkiss.dbeaver.model.exec.DBCStatementType;
import org.jkiss.dbeaver.model.exec.DBCStatistics;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.runtime.VoidProgressMonitor;
import org.jkiss.dbeaver.model.struct.DBSDataContainer;
import org.jkiss.dbeaver.model.struct.DBSEntityAttributeRef;
import org.jkiss.dbeaver.model.struct.DBSEntityConstraint;
import org.jkiss.dbeaver.model.struct.DBSEntityReferrer;
import org.jkiss.dbeaver.model.struct.DBSObject;
import org.jkiss.dbeaver.model.struct.DBSObjectReference;
import org.jkiss.dbeaver.model.struct.DBSStructureAssistant;

/**
 * Usage: {@code ExampleHost [name=value ...] <info|browse|read|count|query|chart|search>}.
 * Connection: host, port, org, bucket, token (or user and password), ssl, trust-self-signed,
 * connect-timeout, read-timeout, write-timeout, consistency. Then: use (switch the default
 * database), native (raw date-time values), measurement, field, filter (repeatable, e.g.
 * {@code _value>=5}, {@code region=null}, {@code host=a|b} for an array, {@code !host=a} reversed),
 * any, where, order (e.g. {@code host,-_value} for descending), limit, flux, mask, case, in.
 */
public class ExampleHost {

    private static final Pattern FILTER = Pattern.compile("(!?)(\\w+)(<>|>=|<=|=|>|<)(.*)");
    private static final Map<String, DBCLogicalOperator> OPERATORS = new HashMap<>();

    static {
        for (DBCLogicalOperator operator : DBCLogicalOperator.values()) {
            OPERATORS.put(operator.getExpression(), operator);
        }
    }

    private final DBRProgressMonitor monitor = new VoidProgressMonitor();
    private final Map<String, String> options = new HashMap<>();
    private final List<String> filters = new ArrayList<>();
    private Influx2DataSource dataSource;

    public static void main(String[] args) {
        ExampleHost host = new ExampleHost();
        String command = null;
        for (String arg : args) {
            int split = arg.indexOf('=');
            if (split < 0) {
                command = arg;
            } else if (arg.startsWith("filter=")) {
                host.filters.add(arg.substring(split + 1));
            } else {
                host.options.put(arg.substring(0, split), arg.substring(split + 1));
            }
        }
        try {
            host.run(command);
        } catch (Exception e) {
            StringBuilder message = new StringBuilder("Error: ").append(e.getMessage());
            for (Throwable cause = e.getCause(); cause != null; cause = cause.getCause()) {
                message.append("\n  caused by: ").append(cause.getMessage());
            }
            System.err.println(message);
            System.exit(1);
        }
    }

    /**
     * Opens the data source the way the host does: URL from the provider, then open and initialize.
     */
    public static Influx2DataSource connect(DBPConnectionConfiguration configuration) throws DBException {
        Influx2DataSourceProvider provider = new Influx2DataSourceProvider();
        configuration.setUrl(provider.getConnectionURL(null, configuration));
        HostContainer container = new HostContainer(configuration);
        container.dataSource = provider.openDataSource(new VoidProgressMonitor(), container);
        container.dataSource.initialize(new VoidProgressMonitor());
        return container.dataSource;
    }

    /**
     * Token credentials come from the plug-in's token auth model; the token itself is an auth
     * property.
     */
    public static DBPConnectionConfiguration configuration(String host, int port, String org, String bucket, String token, String user, String password) {
        DBPConnectionConfiguration configuration = new DBPConnectionConfiguration();
        configuration.setHostName(host);
        configuration.setHostPort(String.valueOf(port));
        configuration.setServerName(org);
        configuration.setDatabaseName(bucket);
        if (token != null) {
            AuthModelInflux2TokenCredentials credentials = new AuthModelInflux2Token().createCredentials();
            user = credentials.getUserName();
            password = credentials.getUserPassword();
            configuration.setAuthProperty(Influx2Constants.PROP_INFLUX_TOKEN, token);
        }
        configuration.setUserName(user);
        configuration.setUserPassword(password);
        return configuration;
    }

    private void run(String command) throws DBException {
        DBPConnectionConfiguration configuration = configuration(option("host", "127.0.0.1"), Integer.parseInt(option("port", "8086")),
            options.get("org"), options.get("bucket"), options.get("token"), options.get("user"), options.get("password"));
        setProperty(configuration, "ssl", Influx2Constants.PROP_USE_SSL);
        setProperty(configuration, "trust-self-signed", Influx2Constants.PROP_TRUST_SELF_SIGNED);
        setProperty(configuration, "connect-timeout", Influx2Constants.PROP_CONNECT_TIMEOUT);
        setProperty(configuration, "read-timeout", Influx2Constants.PROP_READ_TIMEOUT);
        setProperty(configuration, "write-timeout", Influx2Constants.PROP_WRITE_TIMEOUT);
        setProperty(configuration, "consistency", Influx2Constants.PROP_DEFAULT_CL);
        dataSource = connect(configuration);
        try {
            Influx2ExecutionContext context = dataSource.getDefaultContext(monitor, false);
            if (options.containsKey("use")) {
                context.setDefaultCatalog(monitor, database(options.get("use")), null);
            }
            switch (String.valueOf(command)) {
                case "info" -> info();
                case "browse" -> browse(context);
                case "read", "chart" -> read(command.equals("chart"));
                case "count" -> System.out.println("rows: " + container().countData(null, session(context), filter(), 0));
                case "query" -> query(context);
                case "search" -> search(context);
                default -> throw new DBException("Unknown command '" + command + "': use info, browse, read, count, query, chart or search");
            }
        } finally {
            for (DBCExecutionContext context : dataSource.getAllContexts()) {
                context.close();
            }
        }
    }

    private void info() {
        DBPDataSourceInfo info = dataSource.getInfo();
        System.out.println("product: " + info.getDatabaseProductName() + " " + info.getDatabaseProductVersion());
        System.out.println("driver: " + info.getDriverName() + " " + info.getDriverVersion() + " (bundle version " + info.getDatabaseVersion() + ")");
        System.out.println("read-only data: " + info.isReadOnlyData() + ", read-only metadata: " + info.isReadOnlyMetaData()
            + ", data import: " + dataSource.getDataSourceFeature("datasource.data-import"));
        System.out.println("terms: catalog " + info.getCatalogTerm() + ", schema " + info.getSchemaTerm() + ", objects "
            + dataSource.getObjectTypeTerm(null, "database", true) + " and " + dataSource.getObjectTypeTerm(null, "measurement", true));
        for (Influx2DataType type : dataSource.getLocalDataTypes()) {
            System.out.println("type " + type.getTypeName() + " #" + type.getTypeID() + ": " + type.getDataKind());
        }
        System.out.println("default type: " + dataSource.getDefaultDataTypeName(null));
        Influx2SQLDialect dialect = (Influx2SQLDialect) dataSource.getSQLDialect();
        System.out.println("dialect: " + dialect.getDialectId() + " (" + dialect.getDialectName() + "), functions " + dialect.getFunctions()
            + ", completion " + dialect.getCompletionStatementKeywords());
    }

    private void browse(Influx2ExecutionContext context) throws DBException {
        for (Influx2Database database : dataSource.getDatabases()) {
            System.out.println("database " + database.getName() + (database.isSystem() ? " (system)" : "")
                + (database == context.getDefaultCatalog() ? " (default)" : ""));
            for (Influx2RetentionPolicy policy : database.getRetentionPolicies(monitor)) {
                System.out.println("  retention " + policy.getName() + ": " + policy.getDuration() + " s, shard group " + policy.getShardGroupDuration() + " s");
            }
            for (Influx2Measurement measurement : database.getMeasurements(monitor)) {
                System.out.println("  measurement " + measurement.getName());
                for (Influx2MeasurementField field : measurement.getFields(monitor)) {
                    System.out.println("    field " + field.getName() + " #" + field.getOrdinalPosition() + ": " + field.getTypeName());
                }
                for (Influx2MeasurementTag tag : measurement.getTags(monitor)) {
                    System.out.println("    tag " + tag.getName() + " = " + tag.getTagValues(monitor));
                }
                for (DBSEntityConstraint key : measurement.getConstraints(monitor)) {
                    List<String> columns = new ArrayList<>();
                    for (DBSEntityAttributeRef ref : ((DBSEntityReferrer) key).getAttributeReferences(monitor)) {
                        columns.add(ref.getAttribute().getName());
                    }
                    System.out.println("    key " + key.getName() + " " + columns);
                }
            }
        }
        for (Influx2User user : dataSource.getUsers(monitor)) {
            System.out.println("user " + user.getName() + " (" + user.getId() + ", " + user.getStatus() + ")");
        }
    }

    private void read(boolean chart) throws DBException {
        DBSDataContainer container = container();
        RowCollector rows = rows();
        try (DBCSession session = session(dataSource.getDefaultContext(monitor, false))) {
            DBCStatistics statistics = container.readData(null, session, rows, filter(), 0, Long.parseLong(option("limit", "-1")), 0, 0);
            System.out.println(statistics.getQueryText());
            if (!chart) {
                rows.print(statistics);
                return;
            }
        }
        TSDataProvider provider = dataSource.getTSDataProvider(container);
        provider.initData(rows.bindings(), rows.data());
        List<TSProjection> projections = provider.getProjections(rows.data());
        System.out.println("series " + provider.getSeriesName());
        for (TSMeasurement measurement : provider.getMeasurements()) {
            System.out.println("measurement " + measurement.getName() + ": " + provider.getPoints(measurement, null, rows.data()).size() + " points");
            for (TSProjection projection : projections == null ? List.<TSProjection>of() : projections) {
                provider.getPoints(measurement, projection, rows.data()).forEach(point -> System.out.println(
                    "  " + projection.getName() + "=" + projection.getValue() + " " + point.getTime().toInstant() + " " + point.getValue()));
            }
        }
    }

    private void query(Influx2ExecutionContext mainContext) throws DBException {
        DBDDataFilter filter = filter();
        String flux = option("flux", "");
        if (filter.hasConditions() || filter.hasOrdering()) {
            flux = dataSource.getSQLDialect().getQueryGenerator().getQueryWithAppliedFilters(monitor, dataSource, flux, filter);
        }
        Influx2ExecutionContext context = dataSource.openIsolatedContext(monitor, "Query editor", mainContext);
        try (DBCSession session = session(context); DBCStatement statement = session.prepareStatement(DBCStatementType.QUERY, flux, false, false, false)) {
            System.out.println(statement.getQueryString());
            if (!statement.executeStatement()) {
                System.out.println("no results");
                return;
            }
            do {
                RowCollector rows = rows();
                try (DBCResultSet resultSet = statement.openResultSet()) {
                    System.out.println("result " + resultSet.getResultSetName());
                    rows.print(rows.fetch(session, resultSet));
                }
            } while (statement.nextResults());
        }
    }

    @SuppressWarnings("unchecked")
    private void search(Influx2ExecutionContext context) throws DBException {
        DBSStructureAssistant<Influx2ExecutionContext> assistant = dataSource.getAdapter(DBSStructureAssistant.class);
        DBSStructureAssistant.ObjectsSearchParams params = new DBSStructureAssistant.ObjectsSearchParams(option("mask", "%"));
        params.setCaseSensitive(Boolean.parseBoolean(options.get("case")));
        if (options.containsKey("in")) {
            params.setParentObject(database(options.get("in")));
        }
        for (DBSObjectReference reference : assistant.findObjectsByMask(monitor, context, params)) {
            System.out.println(reference.getObjectType().getTypeName() + " " + reference.getContainer().getName() + "." + reference.getName());
        }
    }

    private Influx2Database database(String name) throws DBException {
        Influx2Database database = dataSource.getChild(monitor, name);
        if (database == null) {
            throw new DBException("Database '" + name + "' not found");
        }
        return database;
    }

    /**
     * The measurement, or one field of it, in the given database or the default one.
     */
    private DBSDataContainer container() throws DBException {
        Influx2Database database = options.containsKey("in") ? database(options.get("in")) : dataSource.getDefaultContext(monitor, false).getDefaultCatalog();
        if (database == null) {
            throw new DBException("No database: give bucket= or in=");
        }
        Influx2Measurement measurement = database.getChild(monitor, option("measurement", ""));
        if (measurement == null) {
            throw new DBException("Measurement '" + options.get("measurement") + "' not found in database '" + database.getName() + "'");
        }
        if (!options.containsKey("field")) {
            return measurement;
        }
        Influx2MeasurementField field = measurement.getAttribute(monitor, options.get("field"));
        if (field == null) {
            throw new DBException("Field '" + options.get("field") + "' not found in measurement '" + measurement.getName() + "'");
        }
        return field;
    }

    private RowCollector rows() {
        return new RowCollector(dataSource, new DBDFormatSettings(Boolean.parseBoolean(options.get("native")), ZoneOffset.UTC));
    }

    private Influx2Session session(DBCExecutionContext context) {
        return (Influx2Session) context.openSession(monitor, DBCExecutionPurpose.USER, "Example host");
    }

    private DBDDataFilter filter() throws DBException {
        List<DBDAttributeConstraint> constraints = new ArrayList<>();
        for (String text : filters) {
            Matcher matcher = FILTER.matcher(text);
            if (!matcher.matches()) {
                throw new DBException("Bad filter '" + text + "': use <column><operator><value>");
            }
            DBDAttributeConstraint constraint = new DBDAttributeConstraint(matcher.group(2));
            constraint.setOperator(OPERATORS.get(matcher.group(3)));
            constraint.setReverseOperator(!matcher.group(1).isEmpty());
            String[] values = matcher.group(4).split("\\|");
            Object[] parsed = new Object[values.length];
            for (int i = 0; i < values.length; i++) {
                parsed[i] = value(values[i]);
            }
            constraint.setValue(parsed.length == 1 ? parsed[0] : parsed);
            constraints.add(constraint);
        }
        if (options.containsKey("order")) {
            for (String column : options.get("order").split(",")) {
                String name = column.startsWith("-") ? column.substring(1) : column;
                DBDAttributeConstraint constraint = constraints.stream().filter(c -> c.getAttributeName().equals(name)).findFirst().orElse(null);
                if (constraint == null) {
                    constraint = new DBDAttributeConstraint(name);
                    constraints.add(constraint);
                }
                constraint.setOrderPosition(constraints.stream().mapToInt(DBDAttributeConstraint::getOrderPosition).max().orElse(0) + 1);
                constraint.setOrderDescending(column.startsWith("-"));
            }
        }
        DBDDataFilter filter = new DBDDataFilter(constraints);
        filter.setAnyConstraint(Boolean.parseBoolean(options.get("any")));
        filter.setWhere(options.get("where"));
        return filter;
    }

    /**
     * Filter values as the host's editors give them: null, whole and decimal numbers, booleans,
     * RFC 3339 instants, else text.
     */
    private static Object value(String text) {
        if (text.equals("null")) {
            return null;
        } else if (text.equals("true") || text.equals("false")) {
            return Boolean.valueOf(text);
        } else if (text.matches("-?\\d+")) {
            return Long.valueOf(text);
        } else if (text.matches("-?\\d+\\.\\d*")) {
            return Double.valueOf(text);
        } else if (text.matches("\\d{4}-\\d\\d-\\d\\dT.*")) {
            return Instant.parse(text);
        }
        return text;
    }

    private String option(String name, String defaultValue) {
        return options.getOrDefault(name, defaultValue);
    }

    private void setProperty(DBPConnectionConfiguration configuration, String option, String property) {
        if (options.containsKey(option)) {
            configuration.setProviderProperty(property, options.get(option));
        }
    }

    /**
     * The host's saved connection.
     */
    public static class HostContainer implements DBPDataSourceContainer {

        private final DBPConnectionConfiguration configuration;
        private Influx2DataSource dataSource;

        public HostContainer(DBPConnectionConfiguration configuration) {
            this.configuration = configuration;
        }

        @Override
        public DBPConnectionConfiguration getActualConnectionConfiguration() {
            return configuration;
        }

        @Override
        public String getName() {
            return configuration.getUrl();
        }

        @Override
        public String getDescription() {
            return null;
        }

        @Override
        public DBSObject getParentObject() {
            return null;
        }

        @Override
        public Influx2DataSource getDataSource() {
            return dataSource;
        }

        @Override
        public boolean isPersisted() {
            return true;
        }
    }

    /**
     * The host's data editor: takes the rows, each value fetched through the handler that the
     * plug-in gives for its column.
     */
    public static class RowCollector implements DBDDataReceiver {

        private final Influx2DataSource dataSource;
        private final DBDFormatSettings formatSettings;
        private final List<DBCAttributeMetaData> attributes = new ArrayList<>();
        private final List<DBDValueHandler> handlers = new ArrayList<>();
        private final List<Object[]> rows = new ArrayList<>();

        public RowCollector(Influx2DataSource dataSource, DBDFormatSettings formatSettings) {
            this.dataSource = dataSource;
            this.formatSettings = formatSettings;
        }

        @Override
        public void fetchStart(DBCSession session, DBCResultSet resultSet, long offset, long maxRows) throws DBCException {
            Influx2ValueHandlerProvider provider = new Influx2ValueHandlerProvider();
            for (DBCAttributeMetaData attribute : resultSet.getMeta().getAttributes()) {
                attributes.add(attribute);
                handlers.add(provider.getValueHandler(dataSource, formatSettings, attribute));
            }
        }

        @Override
        public void fetchRow(DBCSession session, DBCResultSet resultSet) throws DBCException {
            Object[] row = new Object[attributes.size()];
            for (int i = 0; i < row.length; i++) {
                row[i] = handlers.get(i).fetchValueObject(session, resultSet, attributes.get(i), i);
            }
            rows.add(row);
        }

        @Override
        public void fetchEnd(DBCSession session, DBCResultSet resultSet) {
        }

        /**
         * Fetches all rows of a result set, as the host's query editor does.
         */
        public DBCStatistics fetch(DBCSession session, DBCResultSet resultSet) throws DBCException {
            DBCStatistics statistics = new DBCStatistics();
            DBDDataReceiver.startFetchWorkflow(this, session, resultSet, 0, -1);
            DBDDataReceiver.fetchRowsWithStatistics(this, session, resultSet, statistics);
            return statistics;
        }

        public List<String> labels() {
            return attributes.stream().map(DBCAttributeMetaData::getLabel).toList();
        }

        public DBDAttributeBinding[] bindings() {
            return attributes.stream().map(DBDAttributeBinding::new).toArray(DBDAttributeBinding[]::new);
        }

        public Object[][] data() {
            return rows.toArray(new Object[0][]);
        }

        public void print(DBCStatistics statistics) {
            System.out.println(String.join("\t", labels()));
            for (Object[] row : rows) {
                List<String> cells = new ArrayList<>();
                for (Object value : row) {
                    cells.add(String.valueOf(value));
                }
                System.out.println(String.join("\t", cells));
            }
            System.out.println("(" + statistics.getRowsFetched() + " rows)");
        }
    }
}
