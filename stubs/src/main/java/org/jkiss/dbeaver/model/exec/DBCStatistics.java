// Stand-in for the host application's API: what one read reports to the host.
package org.jkiss.dbeaver.model.exec;

public class DBCStatistics {

    private String queryText;
    private long rowsFetched;

    public String getQueryText() {
        return queryText;
    }

    public void setQueryText(String queryText) {
        this.queryText = queryText;
    }

    // The stand-in host shows no statement counts.
    public void addStatementsCount() {
    }

    public long getRowsFetched() {
        return rowsFetched;
    }

    public void addRowsFetched(long rows) {
        rowsFetched += rows;
    }
}
