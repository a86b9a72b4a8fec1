// Stand-in for the host application's API: the kind of a key.
package org.jkiss.dbeaver.model.struct;

public class DBSEntityConstraintType {

    /**
     * This stub drops every argument, unlike the host's class, which keeps them.
     */
    public DBSEntityConstraintType(String id, String name, String localizedName, boolean association, boolean unique, boolean custom, boolean logical) {
    }
}
