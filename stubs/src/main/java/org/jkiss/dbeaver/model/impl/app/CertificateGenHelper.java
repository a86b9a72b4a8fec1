// Stand-in for the host application's API.
package org.jkiss.dbeaver.model.impl.app;

import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

public class CertificateGenHelper {

    /**
     * Accepts every certificate, for connections that trust self-signed ones.
     */
    public static final X509TrustManager[] NON_VALIDATING_TRUST_MANAGERS = {
        new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        }
    };
}
