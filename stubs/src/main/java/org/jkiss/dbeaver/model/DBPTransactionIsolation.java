// Stand-in for the host application's API.
package org.jkiss.dbeaver.model;

public interface DBPTransactionIsolation {
}
