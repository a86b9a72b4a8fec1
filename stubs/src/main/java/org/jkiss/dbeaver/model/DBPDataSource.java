// Stand-in for the host application's API.
package org.jkiss.dbeaver.model;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.exec.DBCExecutionContext;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.sql.SQLDialect;

/**
 * Declares fewer methods than DBeaver's DBPDataSource, which also has getInfo.
 */
public interface DBPDataSource {

    DBPDataSourceContainer getContainer();

    SQLDialect getSQLDialect();

    Object getDataSourceFeature(String featureId);

    void initialize(DBRProgressMonitor monitor) throws DBException;

    DBCExecutionContext getDefaultContext(DBRProgressMonitor monitor, boolean meta);

    DBCExecutionContext openIsolatedContext(DBRProgressMonitor monitor, String purpose, DBCExecutionContext initFrom) throws DBException;

    <T> T getAdapter(Class<T> adapter);
}
