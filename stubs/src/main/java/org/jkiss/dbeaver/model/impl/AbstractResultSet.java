// Stand-in for the host application's API.
package org.jkiss.dbeaver.model.impl;

import org.jkiss.dbeaver.model.exec.DBCResultSet;
import org.jkiss.dbeaver.model.exec.DBCSession;
import org.jkiss.dbeaver.model.exec.DBCStatement;

public abstract class AbstractResultSet<SESSION extends DBCSession, STATEMENT extends DBCStatement> implements DBCResultSet {

    protected final STATEMENT statement;

    protected AbstractResultSet(SESSION session, STATEMENT statement) {
        this.statement = statement;
    }

    @Override
    public Object getFeature(String name) {
        return null;
    }
}
