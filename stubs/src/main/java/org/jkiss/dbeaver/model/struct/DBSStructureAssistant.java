// Stand-in for the host application's API: the object search a data source offers.
package org.jkiss.dbeaver.model.struct;

import java.util.List;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.exec.DBCExecutionContext;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;

public interface DBSStructureAssistant<CONTEXT extends DBCExecutionContext> {

    DBSObjectType[] getSupportedObjectTypes();

    DBSObjectType[] getSearchObjectTypes();

    DBSObjectType[] getHyperlinkObjectTypes();

    DBSObjectType[] getAutoCompleteObjectTypes();

    List<DBSObjectReference> findObjectsByMask(DBRProgressMonitor monitor, CONTEXT executionContext, ObjectsSearchParams params) throws DBException;

    class ObjectsSearchParams {

        private final String mask;
        private DBSObject parentObject;
        private boolean caseSensitive;

        /**
         * Takes only a mask here; the host's constructor also takes the object types to search
         * for.
         */
        public ObjectsSearchParams(String mask) {
            this.mask = mask;
        }

        public String getMask() {
            return mask;
        }

        public DBSObject getParentObject() {
            return parentObject;
        }

        public void setParentObject(DBSObject parentObject) {
            this.parentObject = parentObject;
        }

        public boolean isCaseSensitive() {
            return caseSensitive;
        }

        public void setCaseSensitive(boolean caseSensitive) {
            this.caseSensitive = caseSensitive;
        }
    }
}
