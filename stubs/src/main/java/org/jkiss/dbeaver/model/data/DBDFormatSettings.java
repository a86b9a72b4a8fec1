// Stand-in for the host application's API: the host's display format preferences.
package org.jkiss.dbeaver.model.data;

import java.time.ZoneId;

import org.jkiss.dbeaver.model.impl.data.formatters.DateTimeDataFormatter;

public class DBDFormatSettings {

    private final boolean useNativeDateTimeFormat;
    private final ZoneId zone;

    /**
     * A null zone leaves the formatters in the JVM's default time zone.
     */
    public DBDFormatSettings(boolean useNativeDateTimeFormat, ZoneId zone) {
        this.useNativeDateTimeFormat = useNativeDateTimeFormat;
        this.zone = zone;
    }

    public boolean isUseNativeDateTimeFormat() {
        return useNativeDateTimeFormat;
    }

    /**
     * The stand-in host has the timestamp formatter only.
     */
    public DateTimeDataFormatter getFormatter(String formatterId) {
        if (!"timestamp".equals(formatterId)) {
            throw new IllegalArgumentException("Unknown formatter '" + formatterId + "'");
        }
        return new DateTimeDataFormatter("yyyy-MM-dd HH:mm:ss.SSS", zone);
    }
}
