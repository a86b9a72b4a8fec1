// Stand-in for the host application's API.
package org.jkiss.dbeaver.model.exec;

public interface DBCStatement extends AutoCloseable {

    DBCSession getSession();

    String getQueryString();

    DBCExecutionSource getStatementSource();

    void setStatementSource(DBCExecutionSource source);

    boolean executeStatement() throws DBCException;

    DBCResultSet openResultSet() throws DBCException;

    boolean nextResults() throws DBCException;

    long getUpdateRowCount() throws DBCException;

    void setLimit(long offset, long limit) throws DBCException;

    Throwable[] getStatementWarnings() throws DBCException;

    void setStatementTimeout(int timeout) throws DBCException;

    void setResultsFetchSize(int fetchSize) throws DBCException;

    @Override
    void close();
}
