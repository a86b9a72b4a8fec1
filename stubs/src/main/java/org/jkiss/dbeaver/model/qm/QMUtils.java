// Stand-in for the host application's API: the host's query manager; its events go nowhere here.
package org.jkiss.dbeaver.model.qm;

import org.jkiss.dbeaver.model.exec.DBCResultSet;
import org.jkiss.dbeaver.model.exec.DBCStatement;

public class QMUtils {

    private static final QMUtils DEFAULT_HANDLER = new QMUtils();

    private QMUtils() {
    }

    public static QMUtils getDefaultHandler() {
        return DEFAULT_HANDLER;
    }

    public void handleStatementOpen(DBCStatement statement) {
    }

    public void handleStatementExecuteBegin(DBCStatement statement) {
    }

    public void handleStatementExecuteEnd(DBCStatement statement, long rows, Throwable error) {
    }

    public void handleResultSetOpen(DBCResultSet resultSet) {
    }

    public void handleResultSetClose(DBCResultSet resultSet, long rowCount) {
    }
}
