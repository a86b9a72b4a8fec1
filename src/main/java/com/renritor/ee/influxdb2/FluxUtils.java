package com.renritor.ee.influxdb2;

public class FluxUtils {

    public static void appendLimitInfo(StringBuilder query, long limit) {
        // With limit 100 this appends a new line and then |> limit(n:100) to the query.
        query.append("\n|> limit(n:").append(limit).append(")");
    }
}
