// Stand-in for the host application's API: a date-time display format.
package org.jkiss.dbeaver.model.impl.data.formatters;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.ZoneId;
import java.util.TimeZone;

public class DateTimeDataFormatter {

    private final DateFormat dateFormat;
    private final ZoneId zone;

    public DateTimeDataFormatter(String pattern, ZoneId zone) {
        this.dateFormat = new SimpleDateFormat(pattern);
        this.zone = zone;
        if (zone != null) {
            dateFormat.setTimeZone(TimeZone.getTimeZone(zone));
        }
    }

    /**
     * Null when the formatter uses the JVM's default time zone.
     */
    public ZoneId getZone() {
        return zone;
    }

    public DateFormat getDateFormat() {
        return dateFormat;
    }
}
