// Stand-in for the host application's API: the user name and password an authentication model asks for.
package org.jkiss.dbeaver.model.impl.auth;

public abstract class AuthModelDatabaseNativeCredentials {

    public abstract String getUserName();

    public abstract void setUserName(String userName);

    public abstract String getUserPassword();

    public abstract void setUserPassword(String userPassword);

    public abstract boolean isComplete();
}
