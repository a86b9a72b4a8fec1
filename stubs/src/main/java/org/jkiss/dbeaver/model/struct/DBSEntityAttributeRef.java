// Stand-in for the host application's API.
package org.jkiss.dbeaver.model.struct;

public interface DBSEntityAttributeRef {

    DBSEntityAttribute getAttribute();
}
