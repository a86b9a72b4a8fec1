// Stand-in for the host application's API: one value series of the chart.
package com.renritor.model.timeseries;

public class TSMeasurement {

    private final String name;

    public TSMeasurement(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
