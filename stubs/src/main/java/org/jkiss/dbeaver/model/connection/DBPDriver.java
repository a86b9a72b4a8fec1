// Stand-in for the host application's API: the host's driver descriptor.
package org.jkiss.dbeaver.model.connection;

public interface DBPDriver {
}
