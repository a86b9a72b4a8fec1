// Stand-in for the host application's API: what started an execution in the host's UI.
package org.jkiss.dbeaver.model.exec;

public interface DBCExecutionSource {
}
