// Stand-in for the host application's API: a kind of object shown in the host's navigator.
package org.jkiss.dbeaver.model.impl.struct;

import org.jkiss.dbeaver.model.DBIcon;
import org.jkiss.dbeaver.model.struct.DBSObject;
import org.jkiss.dbeaver.model.struct.DBSObjectType;

public class AbstractObjectType implements DBSObjectType {

    private final String typeName;

    public AbstractObjectType(String typeName, String description, DBIcon image, Class<? extends DBSObject> objectClass) {
        this.typeName = typeName;
    }

    @Override
    public String getTypeName() {
        return typeName;
    }
}
