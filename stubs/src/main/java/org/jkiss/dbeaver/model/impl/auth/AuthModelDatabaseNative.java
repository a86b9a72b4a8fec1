// Stand-in for the host application's API: an authentication model the host offers for a connection.
package org.jkiss.dbeaver.model.impl.auth;

public abstract class AuthModelDatabaseNative<CREDENTIALS extends AuthModelDatabaseNativeCredentials> {

    public abstract CREDENTIALS createCredentials();
}
