// Stand-in for the host application's API: a progress monitor that shows nothing.
package org.jkiss.dbeaver.model.runtime;

public class VoidProgressMonitor implements DBRProgressMonitor {

    @Override
    public void subTask(String name) {
    }

    @Override
    public boolean isForceCacheUsage() {
        return false;
    }

    @Override
    public void startBlock(DBRBlockingObject object, String taskName) {
    }

    @Override
    public void endBlock() {
    }
}
