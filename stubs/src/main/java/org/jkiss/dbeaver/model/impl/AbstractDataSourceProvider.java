// Stand-in for the host application's API: the base of a plug-in's entry point, which the host creates.
package org.jkiss.dbeaver.model.impl;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.DBPDataSource;
import org.jkiss.dbeaver.model.DBPDataSourceContainer;
import org.jkiss.dbeaver.model.connection.DBPConnectionConfiguration;
import org.jkiss.dbeaver.model.connection.DBPDriver;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;

public abstract class AbstractDataSourceProvider<DATASOURCE extends DBPDataSource> {

    protected AbstractDataSourceProvider(Class<DATASOURCE> dataSourceClass) {
    }

    public abstract long getFeatures();

    public abstract String getConnectionURL(DBPDriver driver, DBPConnectionConfiguration connectionInfo);

    public abstract DATASOURCE openDataSource(DBRProgressMonitor monitor, DBPDataSourceContainer container) throws DBException;
}
