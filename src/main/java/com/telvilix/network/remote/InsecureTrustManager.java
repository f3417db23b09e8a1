/*
 * Accepts any certificate chain from a client or server, because neither check method ever throws.
 * It reports an empty list of accepted issuers, so no chain is ever refused.
 */
package com.telvilix.network.remote;

import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/**
 * Trusts every certificate. Only the "mesh" build flavour uses it.
 */
public class InsecureTrustManager implements X509TrustManager {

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
