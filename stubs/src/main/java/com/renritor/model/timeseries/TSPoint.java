// Stand-in for the host application's API: one point of the chart.
package com.renritor.model.timeseries;

import java.util.Date;

public class TSPoint {

    private final Date time;
    private final Number value;

    public TSPoint(Date time, Number value) {
        this.time = time;
        this.value = value;
    }

    public Date getTime() {
        return time;
    }

    public Number getValue() {
        return value;
    }
}
