// Stand-in for the host application's API: a column value that the chart can restrict its points to.
package com.renritor.model.timeseries;

public class TSProjection {

    private final String name;
    private final String value;

    public TSProjection(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
