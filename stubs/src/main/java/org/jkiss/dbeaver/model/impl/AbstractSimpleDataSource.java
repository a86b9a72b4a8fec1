// Stand-in for the host application's API: a data source with one main execution context.
package org.jkiss.dbeaver.model.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.DBPDataSource;
import org.jkiss.dbeaver.model.DBPDataSourceContainer;
import org.jkiss.dbeaver.model.exec.DBCExecutionContext;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.struct.DBSObject;

public abstract class AbstractSimpleDataSource<EXEC_CONTEXT extends DBCExecutionContext> implements DBPDataSource, DBSObject {

    private final DBPDataSourceContainer container;
    protected EXEC_CONTEXT executionContext;
    private final List<DBCExecutionContext> allContexts = new ArrayList<>();

    protected AbstractSimpleDataSource(DBPDataSourceContainer container) {
        this.container = container;
    }

    @Override
    public DBPDataSourceContainer getContainer() {
        return container;
    }

    @Override
    public EXEC_CONTEXT getDefaultContext(DBRProgressMonitor monitor, boolean meta) {
        return executionContext;
    }

    public List<DBCExecutionContext> getAllContexts() {
        return new ArrayList<>(allContexts);
    }

    public void addExecutionContext(DBCExecutionContext context) {
        allContexts.add(context);
    }

    public void removeExecutionContext(DBCExecutionContext context) {
        allContexts.remove(context);
    }

    @Override
    public Object getDataSourceFeature(String featureId) {
        return null;
    }

    @Override
    public String getName() {
        return container.getName();
    }

    @Override
    public String getDescription() {
        return null;
    }

    @Override
    public DBSObject getParentObject() {
        return container;
    }

    @Override
    public DBPDataSource getDataSource() {
        return this;
    }

    @Override
    public boolean isPersisted() {
        return true;
    }

    public abstract Collection<? extends DBSObject> getChildren(DBRProgressMonitor monitor) throws DBException;

    public abstract DBSObject getChild(DBRProgressMonitor monitor, String childName) throws DBException;

    public abstract Class<? extends DBSObject> getPrimaryChildType(DBRProgressMonitor monitor) throws DBException;

    public abstract void cacheStructure(DBRProgressMonitor monitor, int scope) throws DBException;
}
