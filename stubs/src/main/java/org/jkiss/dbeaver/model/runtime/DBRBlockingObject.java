// Stand-in for the host application's API: work that the host's progress monitor can cancel.
package org.jkiss.dbeaver.model.runtime;

import org.jkiss.dbeaver.DBException;

public interface DBRBlockingObject {

    void cancelBlock(DBRProgressMonitor monitor, Thread blockThread) throws DBException;
}
