/*
 * Reports metadata about an InfluxDB 2 connection. The product name is fixed, and the server
 * version is read on each call from the main context's client. Database version, driver name and
 * driver version come from the OSGi driver bundle. Capability flags are constants, with data
 * marked read-only and metadata not.
 */
package com.renritor.ee.influxdb2.model;

import com.renritor.ee.influxdb2.exec.Influx2ExecutionContext;

import java.util.Collection;

import org.eclipse.core.runtime.Platform;
import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.DBPTransactionIsolation;
import org.jkiss.dbeaver.model.DBUtils;
import org.jkiss.dbeaver.model.impl.AbstractDataSourceInfo;
import org.osgi.framework.Bundle;
import org.osgi.framework.Version;

public class Influx2DataSourceInfo extends AbstractDataSourceInfo {

    private static final Log log = Log.getLog(Influx2DataSourceInfo.class);
    public static final String DRIVER_BUNDLE_NAME = "org.jkiss.bundle.influxdb";
    private final Influx2DataSource dataSource;

    public Influx2DataSourceInfo(Influx2DataSource dataSource) {
        this.dataSource = dataSource;
    }

    @Override
    public boolean isReadOnlyData() {
        return true;
    }

    @Override
    public boolean isReadOnlyMetaData() {
        return false;
    }

    @Override
    public String getDatabaseProductName() {
        return "InfluxDB";
    }

    @Override
    public String getDatabaseProductVersion() {
        // Asks the server on every call instead of caching; this requires the data source's meta
        // default context to be an Influx2ExecutionContext.
        return ((Influx2ExecutionContext) DBUtils.getDefaultContext(dataSource, true)).getClient().version();
    }

    private Bundle getDriverBundle() {
        // The bundle is looked up by symbolic name on every call. If it is missing, the
        // IllegalStateException propagates out of all three bundle-based getters.
        final Bundle bundle = Platform.getBundle(DRIVER_BUNDLE_NAME);
        if (bundle == null) {
            throw new IllegalStateException("Influx driver bundle '" + DRIVER_BUNDLE_NAME + "' not found");
        }
        return bundle;
    }

    @Override
    public Version getDatabaseVersion() {
        // This is the driver bundle's version, not the server's; the server version comes from
        // getDatabaseProductVersion.
        return getDriverBundle().getVersion();
    }

    @Override
    public String getDriverName() {
        // Reads the manifest's Bundle-Name header, which is null when the header is absent.
        return getDriverBundle().getHeaders().get("Bundle-Name");
    }

    @Override
    public String getDriverVersion() {
        return getDriverBundle().getVersion().toString();
    }

    @Override
    public String getSchemaTerm() {
        return null;
    }

    @Override
    public String getProcedureTerm() {
        return null;
    }

    @Override
    public String getCatalogTerm() {
        // Buckets are modelled as catalogs, so they are labelled with the same term that
        // getObjectTypeTerm uses for databases.
        return "Database";
    }

    @Override
    public boolean supportsIndexes() {
        return true;
    }

    @Override
    public Collection<DBPTransactionIsolation> getSupportedTransactionsIsolation() {
        return null;
    }

    @Override
    public boolean supportsResultSetLimit() {
        return true;
    }

    @Override
    public boolean supportsResultSetScroll() {
        return true;
    }

    @Override
    public boolean supportsMultipleResults() {
        return true;
    }
}
