// Stand-in for the host application's API.
package org.jkiss.dbeaver.model.struct;

public interface DBSObjectType {

    String getTypeName();
}
