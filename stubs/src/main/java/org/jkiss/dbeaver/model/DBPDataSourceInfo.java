// Stand-in for the host application's API.
package org.jkiss.dbeaver.model;

import java.util.Collection;

import org.osgi.framework.Version;

/**
 * Declares fewer methods than DBeaver's DBPDataSourceInfo, which also has supportsTransactions.
 */
public interface DBPDataSourceInfo {

    boolean isReadOnlyData();

    boolean isReadOnlyMetaData();

    String getDatabaseProductName();

    String getDatabaseProductVersion();

    Version getDatabaseVersion();

    String getDriverName();

    String getDriverVersion();

    String getSchemaTerm();

    String getProcedureTerm();

    String getCatalogTerm();

    boolean supportsIndexes();

    Collection<DBPTransactionIsolation> getSupportedTransactionsIsolation();

    boolean supportsResultSetLimit();

    boolean supportsResultSetScroll();

    boolean supportsMultipleResults();
}
