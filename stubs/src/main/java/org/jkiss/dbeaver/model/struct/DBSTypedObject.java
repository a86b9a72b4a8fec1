// Stand-in for the host application's API: anything with a data kind, such as a column.
package org.jkiss.dbeaver.model.struct;

import org.jkiss.dbeaver.model.DBPDataKind;

public interface DBSTypedObject {

    DBPDataKind getDataKind();
}
