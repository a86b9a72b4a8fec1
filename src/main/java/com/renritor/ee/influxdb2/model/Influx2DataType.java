/*
 * Maps InfluxDB value types onto DBeaver types. Each enum constant fixes a name, a numeric ID and
 * a data kind, and each instance wraps one constant and returns its values. The data source builds
 * one instance per constant and looks them up by name or ID.
 */
package com.renritor.ee.influxdb2.model;

import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.DBPDataKind;
import org.jkiss.dbeaver.model.impl.struct.AbstractDataType;

public class Influx2DataType extends AbstractDataType<Influx2DataSource> {

    private static final Log log = Log.getLog(Influx2DataType.class);
    private final TypeName typeName;

    /**
     * The IDs run 1 to 7, with 100 for unknown. The names are lowercase and are matched
     * case-sensitively by the data source's lookups, so they must stay unique.
     */
    public enum TypeName {
        FLOAT("float", 1, DBPDataKind.NUMERIC),
        LONG("long", 2, DBPDataKind.NUMERIC),
        INTEGER("integer", 3, DBPDataKind.NUMERIC),
        DOUBLE("double", 4, DBPDataKind.NUMERIC),
        STRING("string", 5, DBPDataKind.STRING),
        BOOLEAN("boolean", 6, DBPDataKind.BOOLEAN),
        TIMESTAMP("timestamp", 7, DBPDataKind.DATETIME),
        UNKNOWN("unknown", 100, DBPDataKind.OBJECT);

        private final String typeName;
        private final int typeId;
        private final DBPDataKind dataKind;
        TypeName (String typeName, int typeId, DBPDataKind dataKind) {
            this.typeName = typeName;
            this.typeId = typeId;
            this.dataKind = dataKind;
        }

        public String getTypeName() {
            return typeName;
        }

        public int getTypeId() {
            return typeId;
        }

        public DBPDataKind getDataKind() {
            return dataKind;
        }
    }

    public Influx2DataType(Influx2DataSource dataSource, TypeName typeName) {
        super(dataSource);
        this.typeName = typeName;
    }

    @Override
    public String getTypeName() {
        // Reads the enum's private field directly, which is allowed because the enum is nested in
        // this class.
        return typeName.typeName;
    }

    @Override
    public int getTypeID() {
        return typeName.typeId;
    }

    @Override
    public DBPDataKind getDataKind() {
        return typeName.dataKind;
    }
}
