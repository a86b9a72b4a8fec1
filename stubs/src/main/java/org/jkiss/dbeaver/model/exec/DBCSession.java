// Stand-in for the host application's API.
package org.jkiss.dbeaver.model.exec;

import org.jkiss.dbeaver.model.DBPDataSource;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;

public interface DBCSession extends AutoCloseable {

    DBCExecutionContext getExecutionContext();

    DBPDataSource getDataSource();

    DBRProgressMonitor getProgressMonitor();

    boolean isLoggingEnabled();

    DBCStatement prepareStatement(DBCStatementType type, String query, boolean scrollable, boolean updatable, boolean returnGeneratedKeys) throws DBCException;

    @Override
    void close();
}
