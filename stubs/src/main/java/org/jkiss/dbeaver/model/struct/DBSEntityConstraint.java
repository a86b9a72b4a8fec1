// Stand-in for the host application's API: a key of an entity.
package org.jkiss.dbeaver.model.struct;

public interface DBSEntityConstraint extends DBSObject {
}
