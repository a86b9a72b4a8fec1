/*
 * Checks the value handlers that the provider hands out per column. Date-time columns get their
 * own handler, while the string column gets the shared default instance, and both offer the same
 * operators without IN. The date-time handler turns an Instant or ISO text into a value and sends
 * other text to the host formatter. Under native formatting it keeps the text unchanged, and it
 * does not support binding values to statements.
 */
package com.renritor.ee.influxdb2.data;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.renritor.ee.influxdb2.data.handlers.Influx2DefaultValueHandler;
import com.renritor.ee.influxdb2.data.handlers.Influx2ValueHandlerProvider;

import java.time.Instant;
import java.time.ZoneOffset;
import java.util.Date;

import org.jkiss.dbeaver.model.DBPDataKind;
import org.jkiss.dbeaver.model.data.DBDFormatSettings;
import org.jkiss.dbeaver.model.data.DBDValueHandler;
import org.jkiss.dbeaver.model.exec.DBCException;
import org.jkiss.dbeaver.model.exec.DBCFeatureNotSupportedException;
import org.jkiss.dbeaver.model.exec.DBCLogicalOperator;
import org.jkiss.dbeaver.model.impl.local.LocalResultSetColumn;
import org.junit.jupiter.api.Test;

class ValueHandlerTest {

    /**
     * Columns built without a source; their data kind is what the provider uses to pick the
     * handler.
     */
    private static final LocalResultSetColumn TIME = new LocalResultSetColumn(null, 4, "_time", DBPDataKind.DATETIME);
    private static final LocalResultSetColumn HOST = new LocalResultSetColumn(null, 8, "host", DBPDataKind.STRING);
    /**
     * Every comparison plus IS_NOT_NULL, in this order, with IN absent; assertArrayEquals compares
     * the arrays element by element, so the order matters.
     */
    private static final DBCLogicalOperator[] WITHOUT_IN = {DBCLogicalOperator.EQUALS, DBCLogicalOperator.NOT_EQUALS,
        DBCLogicalOperator.GREATER, DBCLogicalOperator.GREATER_EQUALS, DBCLogicalOperator.LESS, DBCLogicalOperator.LESS_EQUALS, DBCLogicalOperator.IS_NOT_NULL};

    private static DBDValueHandler handler(LocalResultSetColumn column, boolean nativeFormat) {
        // Uses a new provider on each call, with UTC settings; nativeFormat chooses between native
        // and formatted values.
        return new Influx2ValueHandlerProvider().getValueHandler(null, new DBDFormatSettings(nativeFormat, ZoneOffset.UTC), column);
    }

    @Test
    void providerGivesHandlersWithoutIn() {
        DBDValueHandler dateTime = handler(TIME, false);
        assertEquals(Influx2DateTimeHandler.class, dateTime.getClass());
        assertSame(Influx2DefaultValueHandler.INSTANCE, handler(HOST, false));
        assertArrayEquals(WITHOUT_IN, dateTime.getSupportedOperators(TIME));
        assertArrayEquals(WITHOUT_IN, Influx2DefaultValueHandler.INSTANCE.getSupportedOperators(HOST));
    }

    @Test
    void dateTimeValues() throws DBCException {
        DBDValueHandler handler = handler(TIME, false);
        Instant instant = Instant.parse("2024-01-01T10:00:00Z");
        // An Instant is returned as the same object.
        assertSame(instant, handler.getValueFromObject(null, TIME, instant, false, false));
        assertEquals(instant, handler.getValueFromObject(null, TIME, "2024-01-01T10:00:00Z", false, false));
        // Text that is not an ISO instant goes to the host's formatter, in the formatter's zone.
        assertEquals(Date.from(instant), handler.getValueFromObject(null, TIME, "2024-01-01 10:00:00.000", false, false));
        // With native format, the ISO text is returned unchanged as a string.
        assertEquals("2024-01-01T10:00:00Z", handler(TIME, true).getValueFromObject(null, TIME, "2024-01-01T10:00:00Z", false, false));
        // Binding any value to a statement is not supported.
        assertThrows(DBCFeatureNotSupportedException.class, () -> handler.bindValueObject(null, null, TIME, 0, instant));
    }
}
