/*
 * Native database auth model whose credentials are always AuthModelInflux2TokenCredentials; each
 * call to createCredentials builds a fresh instance.
 */
package com.renritor.ee.influxdb2;

import org.jkiss.dbeaver.model.impl.auth.AuthModelDatabaseNative;

public class AuthModelInflux2Token extends AuthModelDatabaseNative<AuthModelInflux2TokenCredentials> {

    @Override
    public AuthModelInflux2TokenCredentials createCredentials() {
        return new AuthModelInflux2TokenCredentials();
    }
}
