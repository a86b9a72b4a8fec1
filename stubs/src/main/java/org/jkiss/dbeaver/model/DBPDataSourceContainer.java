// Stand-in for the host application's API: the host's saved connection, which opens the data source.
package org.jkiss.dbeaver.model;

import org.jkiss.dbeaver.model.connection.DBPConnectionConfiguration;
import org.jkiss.dbeaver.model.struct.DBSObject;

public interface DBPDataSourceContainer extends DBSObject {

    DBPConnectionConfiguration getActualConnectionConfiguration();
}
