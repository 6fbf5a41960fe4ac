/*
 * Supplies a HostnameVerifier that defers each check to the platform's default HTTPS hostname
 * verifier.
 */
package com.dalrivio.publik.filtersort;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

class HostnameVerifierFactory {
    public static HostnameVerifier createHostnameVerifier() {
        return new HostnameVerifier() {
            @Override
            public boolean verify(String hostname, SSLSession sslSession) {
                // The default is fetched on every call, so a later change to HttpsURLConnection's
                // default also applies here.
                return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, sslSession);
            }
        };
    }
}
