// Stand-in for the host application's API.
package org.jkiss.dbeaver.model.struct;

public interface DBSEntityAttribute extends DBSAttributeBase, DBSObject {

    String getDefaultValue();
}
