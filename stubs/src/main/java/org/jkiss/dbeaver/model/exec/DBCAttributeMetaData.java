// Stand-in for the host application's API: one column of a result set.
package org.jkiss.dbeaver.model.exec;

import org.jkiss.dbeaver.model.struct.DBSTypedObject;

public interface DBCAttributeMetaData extends DBSTypedObject {

    String getLabel();
}
