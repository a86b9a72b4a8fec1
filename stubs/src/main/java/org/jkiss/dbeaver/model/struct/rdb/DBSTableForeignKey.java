// Stand-in for the host application's API.
package org.jkiss.dbeaver.model.struct.rdb;

import org.jkiss.dbeaver.model.struct.DBSEntityConstraint;

public interface DBSTableForeignKey extends DBSEntityConstraint {
}
