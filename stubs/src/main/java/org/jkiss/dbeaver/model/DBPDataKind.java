// Stand-in for the host application's API.
package org.jkiss.dbeaver.model;

public enum DBPDataKind {
    BOOLEAN,
    NUMERIC,
    STRING,
    DATETIME,
    BINARY,
    OBJECT,
    UNKNOWN
}
