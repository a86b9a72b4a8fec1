// Stand-in for the host application's API: icons are not drawn here.
package org.jkiss.dbeaver.model;

public class DBIcon {

    public static final DBIcon TREE_TABLE = new DBIcon();
}
