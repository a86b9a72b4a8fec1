/*
 * Value handler used for every non-datetime column; it keeps the platform's default behaviour but
 * removes the IN operator from the filter operators offered for an attribute.
 */
package com.renritor.ee.influxdb2.data.handlers;

import org.jkiss.dbeaver.model.exec.DBCLogicalOperator;
import org.jkiss.dbeaver.model.impl.data.DefaultValueHandler;
import org.jkiss.dbeaver.model.struct.DBSTypedObject;
import org.jkiss.utils.ArrayUtils;

public class Influx2DefaultValueHandler extends DefaultValueHandler
{
    /**
     * Shared instance that the value handler provider returns for all non-datetime columns.
     */
    public static final Influx2DefaultValueHandler INSTANCE = new Influx2DefaultValueHandler();

    public Influx2DefaultValueHandler() {
    }

    @Override
    public DBCLogicalOperator[] getSupportedOperators(DBSTypedObject attribute)
    {
        DBCLogicalOperator[] supportedOperators = super.getSupportedOperators(attribute);

        supportedOperators = ArrayUtils.remove(DBCLogicalOperator.class, supportedOperators, DBCLogicalOperator.IN);

        return supportedOperators;
    }
}
