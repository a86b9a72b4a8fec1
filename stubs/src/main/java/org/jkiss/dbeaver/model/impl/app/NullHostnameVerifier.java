// Stand-in for the host application's API.
package org.jkiss.dbeaver.model.impl.app;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

public class NullHostnameVerifier implements HostnameVerifier {

    public static final NullHostnameVerifier INSTANCE = new NullHostnameVerifier();

    @Override
    public boolean verify(String hostname, SSLSession session) {
        return true;
    }
}
