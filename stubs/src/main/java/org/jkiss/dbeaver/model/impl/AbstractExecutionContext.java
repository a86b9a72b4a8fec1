// Stand-in for the host application's API.
package org.jkiss.dbeaver.model.impl;

import org.jkiss.dbeaver.model.DBPDataSource;
import org.jkiss.dbeaver.model.exec.DBCExecutionContext;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;

public abstract class AbstractExecutionContext<DATASOURCE extends DBPDataSource, OWNER> implements DBCExecutionContext {

    protected final DATASOURCE dataSource;

    protected AbstractExecutionContext(DATASOURCE dataSource, String purpose) {
        this.dataSource = dataSource;
    }

    @Override
    public DATASOURCE getDataSource() {
        return dataSource;
    }

    // The stand-in host has no bootstrap settings (auto-commit, isolation, init queries) to apply.
    protected void initContextBootstrap(DBRProgressMonitor monitor, boolean autoCommit) {
    }

    protected void closeContext() {
    }
}
