package com.renritor.ee.influxdb2.data;

import java.time.Instant;
import java.time.ZoneId;

import org.jkiss.code.NotNull;
import org.jkiss.dbeaver.model.data.DBDFormatSettings;
import org.jkiss.dbeaver.model.exec.DBCException;
import org.jkiss.dbeaver.model.exec.DBCFeatureNotSupportedException;
import org.jkiss.dbeaver.model.exec.DBCLogicalOperator;
import org.jkiss.dbeaver.model.exec.DBCResultSet;
import org.jkiss.dbeaver.model.exec.DBCSession;
import org.jkiss.dbeaver.model.exec.DBCStatement;
import org.jkiss.dbeaver.model.impl.data.DateTimeCustomValueHandler;
import org.jkiss.dbeaver.model.impl.data.formatters.DateTimeDataFormatter;
import org.jkiss.dbeaver.model.struct.DBSTypedObject;
import org.jkiss.utils.ArrayUtils;

/**
 * Value handler for timestamp columns in Influx results. Fetched cells go through
 * getValueFromObject, which keeps Instant values, parses ISO-8601 text into an Instant, and hands
 * anything else to the standard date-time handling. Binding values into statements is rejected,
 * and the IN operator is withheld from filters.
 */
public class Influx2DateTimeHandler extends DateTimeCustomValueHandler {
    public Influx2DateTimeHandler(DBDFormatSettings preferences) {
        super(preferences);
    }

    @Override
    public Object fetchValueObject(@NotNull DBCSession session, @NotNull DBCResultSet resultSet, @NotNull DBSTypedObject type, int index) throws DBCException {
        // Reads the raw cell and runs it through the same conversion used for values from any
        // other source.
        return getValueFromObject(session, type, resultSet.getAttributeValue(index), false, false);
    }

    @Override
    public Object getValueFromObject(@NotNull DBCSession session, @NotNull DBSTypedObject type, Object object, boolean copy, boolean validateValue) throws DBCException {
        // With native formatting on, the cell is returned untouched, so text stays text.
        if (formatSettings.isUseNativeDateTimeFormat()) {
            return object;
        }
        DateTimeDataFormatter formatter = (DateTimeDataFormatter) getFormatter(type);
        ZoneId zoneId = formatter.getZone();
        if (zoneId == null) {
            zoneId = formatter.getDateFormat().getTimeZone().toZoneId();
        }
        try {
            // An Instant is already the target form, and text is parsed as an ISO-8601 instant.
            if (object instanceof Instant) {
                return object;
            } else if (object instanceof String) {
                return Instant.parse((String) object);
            }
        } catch (Exception ignored) {
        }

        return super.getValueFromObject(session, type, object, copy, validateValue);
    }

    @Override
    public void bindValueObject(@NotNull DBCSession session, @NotNull DBCStatement statement, @NotNull DBSTypedObject type, int index, Object value) throws DBCException {
        // Parameters cannot be bound for this type, so every bind attempt fails.
        throw new DBCFeatureNotSupportedException();
    }

    @Override
    protected String getFormatterId(DBSTypedObject column) {
        // All timestamp cells share the one formatter profile, whatever the column.
        return "timestamp";
    }

    @Override
    public DBCLogicalOperator[] getSupportedOperators(DBSTypedObject attribute) {
        DBCLogicalOperator[] supportedOperators = super.getSupportedOperators(attribute);
        // IN is taken out of the inherited operator list, leaving the others for filters on time
        // columns.
        supportedOperators = ArrayUtils.remove(DBCLogicalOperator.class, supportedOperators, DBCLogicalOperator.IN);
        return supportedOperators;
    }

}
