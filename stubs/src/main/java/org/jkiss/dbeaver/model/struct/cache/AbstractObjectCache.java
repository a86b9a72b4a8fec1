// Stand-in for the host application's API: a list of child objects, loaded once and kept.
package org.jkiss.dbeaver.model.struct.cache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.struct.DBSObject;

public abstract class AbstractObjectCache<OWNER, OBJECT extends DBSObject> {

    private List<OBJECT> objects = new ArrayList<>();
    private boolean fullyCached;

    public abstract Collection<OBJECT> getAllObjects(DBRProgressMonitor monitor, OWNER owner) throws DBException;

    public abstract OBJECT getObject(DBRProgressMonitor monitor, OWNER owner, String name) throws DBException;

    public List<OBJECT> getCachedObjects() {
        return objects;
    }

    public boolean isFullyCached() {
        return fullyCached;
    }

    public void setCache(List<OBJECT> objects) {
        this.objects = objects;
        this.fullyCached = true;
    }

    public void clearCache() {
        this.objects = new ArrayList<>();
        this.fullyCached = false;
    }
}
