// Stand-in for the host application's API.
package org.jkiss.dbeaver.model.exec;

import java.util.List;

public interface DBCResultSetMetaData {

    List<? extends DBCAttributeMetaData> getAttributes();
}
