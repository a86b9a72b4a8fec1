// Stand-in for the host application's API: a result column as the host binds it.
package org.jkiss.dbeaver.model.data;

import org.jkiss.dbeaver.model.exec.DBCAttributeMetaData;

public class DBDAttributeBinding {

    private final DBCAttributeMetaData metaAttribute;

    public DBDAttributeBinding(DBCAttributeMetaData metaAttribute) {
        this.metaAttribute = metaAttribute;
    }

    public DBCAttributeMetaData getMetaAttribute() {
        return metaAttribute;
    }
}
