// Stand-in for the host application's API.
package org.jkiss.dbeaver.model;

public enum DBPIdentifierCase {
    /**
     * The host's enum also has UPPER and LOWER.
     */
    MIXED
}
