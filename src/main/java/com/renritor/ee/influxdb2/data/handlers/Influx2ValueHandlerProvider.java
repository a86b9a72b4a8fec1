/*
 * Chooses how column values are handled. Datetime columns get a fresh date-time handler built from
 * the current format settings, and every other data kind shares the single default handler
 * instance.
 */
package com.renritor.ee.influxdb2.data.handlers;

import com.renritor.ee.influxdb2.data.Influx2DateTimeHandler;

import org.jkiss.dbeaver.model.DBPDataKind;
import org.jkiss.dbeaver.model.DBPDataSource;
import org.jkiss.dbeaver.model.data.DBDFormatSettings;
import org.jkiss.dbeaver.model.data.DBDValueHandler;
import org.jkiss.dbeaver.model.data.DBDValueHandlerProvider;
import org.jkiss.dbeaver.model.struct.DBSTypedObject;

public class Influx2ValueHandlerProvider implements DBDValueHandlerProvider {

    @Override
    public DBDValueHandler getValueHandler(DBPDataSource dataSource, DBDFormatSettings preferences, DBSTypedObject typedObject) {
        // A new handler is built on each call so that it carries the preferences passed in.
        if (typedObject.getDataKind().equals(DBPDataKind.DATETIME)) {
            return new Influx2DateTimeHandler(preferences);
        }
        return Influx2DefaultValueHandler.INSTANCE;
    }

}
