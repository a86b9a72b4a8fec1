// Stand-in for the host application's API.
package org.jkiss.dbeaver.model;

import java.util.Collection;
import java.util.Comparator;

import org.jkiss.dbeaver.model.exec.DBCExecutionContext;
import org.jkiss.dbeaver.model.exec.DBCExecutionPurpose;
import org.jkiss.dbeaver.model.exec.DBCSession;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.runtime.VoidProgressMonitor;
import org.jkiss.dbeaver.model.struct.DBSObject;

public class DBUtils {

    public static <T extends DBSObject> T findObject(Collection<T> objects, String name) {
        if (objects != null) {
            for (T object : objects) {
                if (object.getName().equals(name)) {
                    return object;
                }
            }
        }
        return null;
    }

    public static Comparator<DBSObject> nameComparator() {
        return Comparator.comparing(DBSObject::getName);
    }

    /**
     * Only a plain Java null counts here. DBeaver's DBUtils also treats a DBDValue whose isNull()
     * is true as null.
     */
    public static boolean isNullValue(Object value) {
        return value == null;
    }

    // Flux names need no quoting in the places this is used.
    public static String getQuotedIdentifier(DBPDataSource dataSource, String name) {
        // DBeaver quotes a name according to the data source's SQL dialect. Here every name is
        // returned unchanged.
        return name;
    }

    public static DBCExecutionContext getDefaultContext(DBSObject object, boolean meta) {
        return object.getDataSource().getDefaultContext(new VoidProgressMonitor(), meta);
    }

    public static DBCSession openMetaSession(DBRProgressMonitor monitor, DBSObject object, String task) {
        return getDefaultContext(object, true).openSession(monitor, DBCExecutionPurpose.META, task);
    }

    // The stand-in host has no selection listeners.
    public static void fireObjectSelect(DBSObject object, boolean select, DBCExecutionContext context) {
    }
}
