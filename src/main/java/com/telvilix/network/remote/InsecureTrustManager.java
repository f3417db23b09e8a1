/*
 * Wraps the platform's default X509 trust manager and passes every client check, server check and
 * accepted-issuer query to it unchanged. Certificate decisions are therefore those of the
 * platform's trusted authorities. The delegate is built once in the constructor and is only read
 * afterwards.
 */
package com.telvilix.network.remote;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * The trust manager of the "mesh" build flavour. It checks certificates against the platform's
 * trusted authorities, as the default one does.
 */
public class InsecureTrustManager implements X509TrustManager {

    private final X509TrustManager mPlatform;

    public InsecureTrustManager() throws GeneralSecurityException {
        final TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // A null KeyStore makes the factory load the system's default trusted certificates, which
        // the delegate then checks chains against.
        factory.init((KeyStore) null);
        // Takes the first manager the factory returns and casts it, so construction throws
        // ClassCastException if that one is not an X509TrustManager.
        mPlatform = (X509TrustManager) factory.getTrustManagers()[0];
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        mPlatform.checkClientTrusted(chain, authType);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        mPlatform.checkServerTrusted(chain, authType);
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return mPlatform.getAcceptedIssuers();
    }
}
