// Stand-in for the host application's API.
package org.jkiss.dbeaver.model.impl.struct;

import org.jkiss.dbeaver.model.DBIcon;
import org.jkiss.dbeaver.model.struct.DBSEntity;

public class RelationalObjectType extends AbstractObjectType {

    /**
     * Only the table type exists in this stub, unlike the host's class, which defines many more.
     */
    public static final RelationalObjectType TYPE_TABLE = new RelationalObjectType("Table", "Table", DBIcon.TREE_TABLE, DBSEntity.class);

    private RelationalObjectType(String typeName, String description, DBIcon image, Class<DBSEntity> objectClass) {
        super(typeName, description, image, objectClass);
    }
}
