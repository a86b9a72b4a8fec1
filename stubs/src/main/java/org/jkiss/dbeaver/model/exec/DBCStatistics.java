// Stand-in for the host application's API: what one read reports to the host.
package org.jkiss.dbeaver.model.exec;

public class DBCStatistics {

    private String queryText;
    private long statementsCount;
    private long rowsFetched;

    public String getQueryText() {
        return queryText;
    }

    public void setQueryText(String queryText) {
        this.queryText = queryText;
    }

    public long getStatementsCount() {
        return statementsCount;
    }

    public void addStatementsCount() {
        statementsCount++;
    }

    public long getRowsFetched() {
        return rowsFetched;
    }

    public void addRowsFetched(long rows) {
        rowsFetched += rows;
    }
}
