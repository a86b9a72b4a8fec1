/*
 * Credentials with no user name or password: both setters discard their argument and both getters
 * return empty text, whatever was set before.
 */
package com.renritor.ee.influxdb2;

import org.jkiss.code.NotNull;
import org.jkiss.code.Nullable;
import org.jkiss.dbeaver.model.impl.auth.AuthModelDatabaseNativeCredentials;

public class AuthModelInflux2TokenCredentials extends AuthModelDatabaseNativeCredentials {

    @NotNull
    @Override
    public String getUserName() {
        return "";
    }

    @Override
    public void setUserName(@NotNull String userName) {

    }

    @NotNull
    @Override
    public String getUserPassword() {
        return "";
    }

    @Override
    public void setUserPassword(@Nullable String userPassword) {

    }

    @Override
    public boolean isComplete() {
        // Reports complete unconditionally, since this class holds no value that could be missing.
        return true;
    }

}
