// Stand-in for the host application's API: one hit of an object search.
package org.jkiss.dbeaver.model.struct;

public interface DBSObjectReference {

    String getName();

    DBSObject getContainer();

    DBSObjectType getObjectType();
}
