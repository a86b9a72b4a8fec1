package com.renritor.ee.influxdb2;

public class FluxUtils {

    public static void appendLimitInfo(StringBuilder query, long offset, long limit) {
        // With offset 200 and limit 100 this appends a new line and then
        // |> limit(n:100, offset:200) to the query.
        query.append("\n|> limit(n:").append(limit).append(", offset:").append(offset).append(")");
    }
}
