// Stand-in for the host application's API: a table-like object.
package org.jkiss.dbeaver.model.struct;

import java.util.Collection;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.struct.rdb.DBSTableForeignKey;

public interface DBSEntity extends DBSObject {

    DBSEntityType getEntityType();

    Collection<? extends DBSEntityAttribute> getAttributes(DBRProgressMonitor monitor) throws DBException;

    DBSEntityAttribute getAttribute(DBRProgressMonitor monitor, String attributeName) throws DBException;

    Collection<? extends DBSEntityConstraint> getConstraints(DBRProgressMonitor monitor) throws DBException;

    Collection<? extends DBSTableForeignKey> getAssociations(DBRProgressMonitor monitor) throws DBException;

    Collection<? extends DBSTableForeignKey> getReferences(DBRProgressMonitor monitor) throws DBException;
}
