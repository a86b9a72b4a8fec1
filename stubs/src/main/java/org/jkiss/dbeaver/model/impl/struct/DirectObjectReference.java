// Stand-in for the host application's API: a search hit that holds the found object itself.
package org.jkiss.dbeaver.model.impl.struct;

import org.jkiss.dbeaver.model.struct.DBSObject;
import org.jkiss.dbeaver.model.struct.DBSObjectReference;
import org.jkiss.dbeaver.model.struct.DBSObjectType;

public class DirectObjectReference implements DBSObjectReference {

    private final DBSObject container;
    private final DBSObjectType type;
    private final DBSObject object;

    public DirectObjectReference(DBSObject container, DBSObjectType type, DBSObject object) {
        this.container = container;
        this.type = type;
        this.object = object;
    }

    @Override
    public String getName() {
        return object.getName();
    }

    @Override
    public DBSObject getContainer() {
        return container;
    }

    @Override
    public DBSObjectType getObjectType() {
        return type;
    }
}
