// Stand-in for the host application's API.
package org.jkiss.dbeaver.model.exec;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.DBPDataSourceContainer;

public class DBExecUtils {

    public interface ContextInitializer {
        void initializeContext(DBCExecutionContext context) throws DBException;
    }

    // The stand-in host runs no other work that waits for a context to open.
    public static void startContextInitiation(DBPDataSourceContainer container) {
    }

    public static void finishContextInitiation(DBPDataSourceContainer container) {
    }

    public static void tryOpenContext(DBCExecutionContext context, ContextInitializer initializer) throws DBException {
        initializer.initializeContext(context);
    }
}
