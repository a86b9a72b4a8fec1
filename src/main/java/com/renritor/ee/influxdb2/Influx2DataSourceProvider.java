/*
 * Data source provider for the InfluxDB 2 connector. It names Influx2DataSource as its data source
 * class, builds the HTTP base URL from host, port and the SSL provider property, and opens a new
 * Influx2DataSource for each container it is given.
 */
package com.renritor.ee.influxdb2;

import com.renritor.ee.influxdb2.model.Influx2DataSource;

import org.jkiss.code.NotNull;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.DBPDataSourceContainer;
import org.jkiss.dbeaver.model.connection.DBPConnectionConfiguration;
import org.jkiss.dbeaver.model.connection.DBPDriver;
import org.jkiss.dbeaver.model.impl.AbstractDataSourceProvider;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.utils.CommonUtils;

public class Influx2DataSourceProvider extends AbstractDataSourceProvider<Influx2DataSource> {

    public Influx2DataSourceProvider() {
        super(Influx2DataSource.class);
    }

    @Override
    public long getFeatures() {
        return 2L;
    }

    @Override
    public String getConnectionURL(DBPDriver driver, DBPConnectionConfiguration connectionInfo) {
        // A missing or unparsable property counts as false, so the scheme defaults to http.
        final boolean useSSL = CommonUtils.getBoolean(connectionInfo.getProviderProperty(Influx2Constants.PROP_USE_SSL), false);
        StringBuilder url = new StringBuilder();
        if (useSSL) {
            url.append("https");
        } else {
            url.append("http");
        }
        url.append("://").append(connectionInfo.getHostName()).append(":").append(connectionInfo.getHostPort()).append("/");

        return url.toString();
    }

    @Override
    public Influx2DataSource openDataSource(@NotNull DBRProgressMonitor monitor, @NotNull DBPDataSourceContainer container) throws DBException {
        return new Influx2DataSource(monitor, container);
    }

}
