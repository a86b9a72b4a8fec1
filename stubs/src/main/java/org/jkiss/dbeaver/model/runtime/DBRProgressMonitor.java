// Stand-in for the host application's API.
package org.jkiss.dbeaver.model.runtime;

public interface DBRProgressMonitor {

    void subTask(String name);

    boolean isForceCacheUsage();

    void startBlock(DBRBlockingObject object, String taskName);

    void endBlock();
}
