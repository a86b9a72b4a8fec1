// Stand-in for the host application's API: the value handler for date-time values.
package org.jkiss.dbeaver.model.impl.data;

import java.text.ParseException;

import org.jkiss.dbeaver.model.data.DBDFormatSettings;
import org.jkiss.dbeaver.model.exec.DBCException;
import org.jkiss.dbeaver.model.exec.DBCSession;
import org.jkiss.dbeaver.model.impl.data.formatters.DateTimeDataFormatter;
import org.jkiss.dbeaver.model.struct.DBSTypedObject;

public abstract class DateTimeCustomValueHandler extends DefaultValueHandler {

    protected final DBDFormatSettings formatSettings;

    protected DateTimeCustomValueHandler(DBDFormatSettings formatSettings) {
        this.formatSettings = formatSettings;
    }

    protected abstract String getFormatterId(DBSTypedObject column);

    protected DateTimeDataFormatter getFormatter(DBSTypedObject column) {
        return formatSettings.getFormatter(getFormatterId(column));
    }

    /**
     * Text is parsed with the column's formatter; any other value is kept as it is.
     */
    @Override
    public Object getValueFromObject(DBCSession session, DBSTypedObject type, Object object, boolean copy, boolean validateValue) throws DBCException {
        if (object instanceof String text) {
            try {
                return getFormatter(type).getDateFormat().parse(text);
            } catch (ParseException e) {
                throw new DBCException("Can't parse date-time value '" + text + "'", e, session == null ? null : session.getExecutionContext());
            }
        }
        return object;
    }
}
