/*
 * Owns one InfluxDB client connection and the name of the current default bucket for a data
 * source. connect builds an HTTP client from the connection's timeout, TLS and consistency
 * properties. It then creates the InfluxDB client with the URL, bucket, organization and either a
 * token or a user name and password, checks health, and only then registers the context with the
 * data source. Sessions opened here reach the client through getClient, and close releases the
 * client before unregistering. The default database is kept by name and resolved to a database
 * object on each getDefaultCatalog call.
 */
package com.renritor.ee.influxdb2.exec;

import com.renritor.ee.influxdb2.Influx2Constants;
import com.renritor.ee.influxdb2.Influx2Utils;
import com.renritor.ee.influxdb2.model.Influx2DataSource;
import com.renritor.ee.influxdb2.model.Influx2Database;
import com.influxdb.client.InfluxDBClient;
import com.influxdb.client.InfluxDBClientFactory;
import com.influxdb.client.InfluxDBClientOptions;
import com.influxdb.client.domain.HealthCheck;
import com.influxdb.client.domain.WriteConsistency;

import java.security.SecureRandom;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;

import okhttp3.OkHttpClient;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.DBUtils;
import org.jkiss.dbeaver.model.connection.DBPConnectionConfiguration;
import org.jkiss.dbeaver.model.exec.DBCCachedContextDefaults;
import org.jkiss.dbeaver.model.exec.DBCException;
import org.jkiss.dbeaver.model.exec.DBCExecutionContextDefaults;
import org.jkiss.dbeaver.model.exec.DBCExecutionPurpose;
import org.jkiss.dbeaver.model.exec.DBCInvalidatePhase;
import org.jkiss.dbeaver.model.exec.DBExecUtils;
import org.jkiss.dbeaver.model.impl.AbstractExecutionContext;
import org.jkiss.dbeaver.model.impl.app.CertificateGenHelper;
import org.jkiss.dbeaver.model.impl.app.NullHostnameVerifier;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.struct.rdb.DBSSchema;
import org.jkiss.utils.CommonUtils;

public class Influx2ExecutionContext extends AbstractExecutionContext<Influx2DataSource, Influx2DataSource> implements DBCExecutionContextDefaults<Influx2Database, DBSSchema>
{
    private static final Log log = Log.getLog(Influx2ExecutionContext.class);
    /**
     * Created in connect and null until then, so getClient, checkContextAlive and close depend on
     * connect having succeeded.
     */
    private InfluxDBClient influxDB;
    /**
     * Name of the default bucket; setDefaultCatalog replaces it, and getDefaultCatalog looks it up
     * by name.
     */
    private String defaultDatabase;
    /**
     * Write consistency parsed from the connection properties; it stays null when the property is
     * empty or is not a WriteConsistency constant name.
     */
    private WriteConsistency currentConsistencyLevel;

    public Influx2ExecutionContext(Influx2DataSource dataSource, String purpose, String databaseName) {
        super(dataSource, purpose);
        this.defaultDatabase = databaseName;
    }

    public WriteConsistency getCurrentConsistencyLevel() {
        return currentConsistencyLevel;
    }

    public InfluxDBClient getClient() {
        return influxDB;
    }

    public void connect(DBRProgressMonitor monitor) throws DBCException {
        // Marks the container as initializing; the finally block ends this on both success and
        // failure.
        DBExecUtils.startContextInitiation(dataSource.getContainer());
        try {
            monitor.subTask("Open influx session");

            final DBPConnectionConfiguration configuration = this.dataSource.getContainer().getActualConnectionConfiguration();

            // Each timeout falls back to its default constant when the property is missing, and
            // all three are in milliseconds.
            final OkHttpClient.Builder okHttpClientBuilder = new OkHttpClient().newBuilder()
                .connectTimeout(CommonUtils.toInt(configuration.getProviderProperty(Influx2Constants.PROP_CONNECT_TIMEOUT), Influx2Constants.DEFAULT_CONNECT_TIMEOUT), TimeUnit.MILLISECONDS)
                .readTimeout(CommonUtils.toInt(configuration.getProviderProperty(Influx2Constants.PROP_READ_TIMEOUT), Influx2Constants.DEFAULT_READ_TIMEOUT), TimeUnit.MILLISECONDS)
                .writeTimeout(CommonUtils.toInt(configuration.getProviderProperty(Influx2Constants.PROP_WRITE_TIMEOUT), Influx2Constants.DEFAULT_WRITE_TIMEOUT), TimeUnit.MILLISECONDS);
            // With trust-self-signed enabled, TLS uses an SSL context built on the platform's
            // non-validating trust managers, together with the platform's null hostname verifier.
            if (CommonUtils.toBoolean(configuration.getProviderProperty(Influx2Constants.PROP_TRUST_SELF_SIGNED))) {
                SSLContext sslContext = SSLContext.getInstance("SSL");
                sslContext.init(null, CertificateGenHelper.NON_VALIDATING_TRUST_MANAGERS, new SecureRandom());
                okHttpClientBuilder.sslSocketFactory(sslContext.getSocketFactory(), CertificateGenHelper.NON_VALIDATING_TRUST_MANAGERS[0]);
                okHttpClientBuilder.hostnameVerifier(NullHostnameVerifier.INSTANCE);
            }
            String defCL = configuration.getProviderProperty(Influx2Constants.PROP_DEFAULT_CL);
            if (!CommonUtils.isEmpty(defCL)) {
                try {
                    // valueOf needs the exact enum constant name, so an unknown value is only
                    // logged and connect continues.
                    currentConsistencyLevel = WriteConsistency.valueOf(defCL);
                } catch (IllegalArgumentException e) {
                    log.debug("Bad default consistency level: " + defCL);
                }
            }

            InfluxDBClientOptions.Builder optionsBuilder = InfluxDBClientOptions.builder().url(configuration.getUrl());
            optionsBuilder.okHttpClient(okHttpClientBuilder);
            // The connection's database name becomes the client's default bucket.
            optionsBuilder.bucket(configuration.getDatabaseName());
            optionsBuilder.org(Influx2Utils.getOrganization(configuration));
            // A non-empty token takes precedence; otherwise the user name and password are sent,
            // and getUserPassword must then be non-null.
            if (!CommonUtils.isEmpty(configuration.getAuthProperty(Influx2Constants.PROP_INFLUX_TOKEN))) {
                optionsBuilder.authenticateToken(configuration.getAuthProperty(Influx2Constants.PROP_INFLUX_TOKEN).toCharArray());
            } else {
                optionsBuilder.authenticate(configuration.getUserName(), configuration.getUserPassword().toCharArray());
            }
            // Passes the parsed level, which may be null.
            optionsBuilder.consistency(currentConsistencyLevel);
            influxDB = InfluxDBClientFactory.create(optionsBuilder.build());

            // Contacts the server once before bootstrap and registration.
            influxDB.health();

            super.initContextBootstrap(monitor, true);

            // Reached only after every earlier step succeeded; any exception skips registration
            // and is rethrown as DBCException.
            this.dataSource.addExecutionContext(this);

        } catch (Exception ex) {// TODO InfluxDBException
            throw new DBCException(ex, this);
        } finally {
            DBExecUtils.finishContextInitiation(dataSource.getContainer());
        }
    }

    @Override
    public Influx2Session openSession(DBRProgressMonitor monitor, DBCExecutionPurpose purpose, String taskTitle)
    {
        return new Influx2Session(monitor, purpose, taskTitle, this);
    }

    @Override
    public void checkContextAlive(DBRProgressMonitor monitor) throws DBException {
        try {
            // The client reports an unreachable server in the health result, not by throwing.
            HealthCheck health = influxDB.health();
            // Any status other than PASS becomes an error carrying the server's message. The catch
            // below then catches that error and wraps it again with a fixed message.
            if (health.getStatus() != HealthCheck.StatusEnum.PASS) {
                throw new DBException(health.getMessage());
            }
        } catch (Exception e) {
            throw new DBException("Error pinging Influx", e);
        }
    }

    @Override
    public boolean isConnected() {
        return true;
    }

    @Override
    public void invalidateContext(DBRProgressMonitor monitor, DBCInvalidatePhase phase) {

    }

    @Override
    public void close()
    {
        // The client is closed outside the lock, while removal from the data source and the base
        // close run together under this object's monitor.
        influxDB.close();
        synchronized (this) {
            dataSource.removeExecutionContext(this);
            super.closeContext();
        }
    }

    public void setCurrentConsistencyLevel(WriteConsistency currentConsistencyLevel) {
        this.currentConsistencyLevel = currentConsistencyLevel;
    }

    public String getDefaultDatabase() {
        return defaultDatabase;
    }

    /**
     * Database might be represented by catalog. But not necessarily.
     */
    @Override
    public DBCExecutionContextDefaults getContextDefaults() {
        return this;
    }

    @Override
    public Influx2Database getDefaultCatalog() {
        // Resolves the default name against the data source's current list, returning null when
        // the list is missing, the name is null or no database matches.
        final List<Influx2Database> databases = this.getDataSource().getDatabases();
        if (databases == null) {
            return null;
        }
        for (Influx2Database db : databases) {
            if (defaultDatabase != null && CommonUtils.equalObjects(db.getName(), defaultDatabase)) {
                return db;
            }
        }
        return null;
    }

    @Override
    public DBSSchema getDefaultSchema() {
        //noinspection ConstantConditions
        return null;
    }

    @Override
    public boolean supportsCatalogChange() {
        return true;
    }

    @Override
    public boolean supportsSchemaChange() {
        return false;
    }

    @Override
    public void setDefaultCatalog(DBRProgressMonitor monitor, Influx2Database catalog, DBSSchema schema) throws DBCException {
          Influx2Database oldSelectedDB = getDefaultCatalog();
        // Compares objects, not names, so selecting the instance that is already the default sends
        // no notifications.
        if (oldSelectedDB == catalog) {
            return;
        }
        this.defaultDatabase = catalog.getName();
        // Send notifications
        if (oldSelectedDB != null) {
            // The old database is deselected before the new one is selected, and only when a
            // previous default existed.
            DBUtils.fireObjectSelect(oldSelectedDB, false, this);
        }
        DBUtils.fireObjectSelect(catalog, true, this);
    }



    @Override
    public void setDefaultSchema(DBRProgressMonitor monitor, DBSSchema schema) throws DBCException {

    }

    @Override
    public boolean refreshDefaults(DBRProgressMonitor monitor, boolean useBootstrapSettings) throws DBException {
        return true;
    }

    @Override
    public DBCCachedContextDefaults getCachedDefault() {
        // Caches only the database name; the schema part is always null.
        return new DBCCachedContextDefaults(defaultDatabase, null);
    }

}
