/*
 * Helpers that pick the organization for a connection and map Flux column type names to data
 * kinds.
 */
package com.renritor.ee.influxdb2;

import org.jkiss.dbeaver.model.DBPDataKind;
import org.jkiss.dbeaver.model.connection.DBPConnectionConfiguration;
import org.jkiss.utils.CommonUtils;

public class Influx2Utils {

    public static String getOrganization(DBPConnectionConfiguration configuration) {
        // The server name field takes priority; the org provider property is read only when it is
        // empty.
        String organization = configuration.getServerName();
        return CommonUtils.isEmpty(organization) ? configuration.getProviderProperty(Influx2Constants.PROP_ORG) : organization;
    }

    /**
     * Any type name not listed, including unknown ones, maps to STRING; a null name throws
     * NullPointerException from the switch.
     */
    public static DBPDataKind getDataType(String type) {
        switch (type) {
            case "bool":
                return DBPDataKind.BOOLEAN;
            case "bytes":
                return DBPDataKind.BINARY;
            case "time", "dateTime:RFC3339":
                return DBPDataKind.DATETIME;
            case "float", "int", "double", "long", "uint":
                return DBPDataKind.NUMERIC;
            case "null":
                return DBPDataKind.UNKNOWN;
            default:
                return DBPDataKind.STRING;
        }
    }


}
