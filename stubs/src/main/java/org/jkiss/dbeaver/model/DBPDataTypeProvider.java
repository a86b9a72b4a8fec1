// Stand-in for the host application's API.
package org.jkiss.dbeaver.model;

import java.util.List;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.impl.struct.AbstractDataType;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;

public interface DBPDataTypeProvider {

    DBPDataKind resolveDataKind(String typeName, int typeID);

    AbstractDataType<?> resolveDataType(DBRProgressMonitor monitor, String typeFullName) throws DBException;

    List<? extends AbstractDataType<?>> getLocalDataTypes();

    AbstractDataType<?> getLocalDataType(String typeName);

    AbstractDataType<?> getLocalDataType(int typeID);

    String getDefaultDataTypeName(DBPDataKind dataKind);
}
