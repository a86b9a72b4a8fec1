// Stand-in for the host application's API.
package org.jkiss.dbeaver.model.struct;

import org.jkiss.dbeaver.model.impl.struct.AbstractDataType;

public interface DBSTypedObjectEx extends DBSTypedObject {

    AbstractDataType<?> getDataType();
}
