// Stand-in for the host application's API: a data type that a data source offers.
package org.jkiss.dbeaver.model.impl.struct;

import org.jkiss.dbeaver.model.DBPDataSource;
import org.jkiss.dbeaver.model.struct.DBSTypedObject;

public abstract class AbstractDataType<DATASOURCE extends DBPDataSource> implements DBSTypedObject {

    protected AbstractDataType(DATASOURCE dataSource) {
    }

    public abstract String getTypeName();

    public abstract int getTypeID();

    public String getFullTypeName() {
        return getTypeName();
    }
}
