// Stand-in for the host application's API.
package org.jkiss.dbeaver.model.impl;

import org.jkiss.dbeaver.model.exec.DBCSession;
import org.jkiss.dbeaver.model.exec.DBCStatement;
import org.jkiss.dbeaver.model.runtime.DBRBlockingObject;

public abstract class AbstractStatement<SESSION extends DBCSession> implements DBCStatement, DBRBlockingObject {

    private final SESSION session;

    protected AbstractStatement(SESSION session) {
        this.session = session;
    }

    @Override
    public SESSION getSession() {
        return session;
    }

    @Override
    public void close() {
    }
}
