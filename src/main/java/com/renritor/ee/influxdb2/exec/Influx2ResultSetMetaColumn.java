/*
 * Result-set column whose owner can be read back as the InfluxDB result set, letting callers reach
 * its current record and Flux table.
 */
package com.renritor.ee.influxdb2.exec;

import org.jkiss.dbeaver.model.DBPDataKind;
import org.jkiss.dbeaver.model.impl.local.LocalResultSetColumn;

public class Influx2ResultSetMetaColumn extends LocalResultSetColumn {
    public Influx2ResultSetMetaColumn(Influx2ResultSet resultSet, int index, String label, DBPDataKind dataKind) {
        super(resultSet, index, label, dataKind);
    }

    public Influx2ResultSet getResultSet() {


        return (Influx2ResultSet) resultSet;
    }

}
