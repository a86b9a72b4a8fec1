// Stand-in for the host application's API: the remembered default catalog and schema of a context.
package org.jkiss.dbeaver.model.exec;

public class DBCCachedContextDefaults {

    public DBCCachedContextDefaults(String catalogName, String schemaName) {
    }
}
