// Stand-in for the host application's API: the stand-in host never invalidates a context.
package org.jkiss.dbeaver.model.exec;

public enum DBCInvalidatePhase {
}
