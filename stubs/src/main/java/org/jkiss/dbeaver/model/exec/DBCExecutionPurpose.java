// Stand-in for the host application's API.
package org.jkiss.dbeaver.model.exec;

/**
 * The host has more execution purposes than these two.
 */
public enum DBCExecutionPurpose {
    USER,
    META
}
