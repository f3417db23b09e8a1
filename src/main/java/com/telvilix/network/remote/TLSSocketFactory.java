/*
 * Wraps the socket factory of a "TLS" SSLContext and limits every socket it makes to TLS 1.2 and
 * 1.3. The context is built once, in the constructor. Each createSocket overload delegates to that
 * factory and passes the new socket through enableTls before returning it. Cipher suite queries
 * pass through to the delegate unchanged, so only the protocol versions are narrowed.
 */
package com.telvilix.network.remote;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

/**
 * Makes TLS sockets with only TLS 1.2 and 1.3 enabled, trusting the given managers or, without
 * them, the system's.
 */
public class TLSSocketFactory extends SSLSocketFactory {

    /**
     * Set once in the constructor; every socket and cipher suite list comes from it.
     */
    private final SSLSocketFactory mDelegate;

    public TLSSocketFactory() throws KeyManagementException, NoSuchAlgorithmException {
        this(null);
    }

    public TLSSocketFactory(TrustManager[] trustManagers) throws KeyManagementException, NoSuchAlgorithmException {
        final SSLContext context = SSLContext.getInstance("TLS");
        // In JSSE, null key managers mean no client certificate is offered, a null trust manager
        // array falls back to the platform's default trust managers, and a null SecureRandom uses
        // the default source.
        context.init(null, trustManagers, null);
        mDelegate = context.getSocketFactory();
    }

    private static Socket enableTls(Socket socket) {
        // A socket that is not an SSLSocket is returned untouched.
        if (socket instanceof SSLSocket) {
            final List<String> protocols = new ArrayList<>();
            for (String protocol : ((SSLSocket) socket).getSupportedProtocols()) {
                // The filter keeps only versions the socket reports as supported. On a platform
                // without TLSv1.3 the enabled list is just ["TLSv1.2"], and if neither version is
                // supported the socket is left with no enabled protocol.
                if (protocol.equals("TLSv1.2") || protocol.equals("TLSv1.3")) {
                    protocols.add(protocol);
                }
            }
            ((SSLSocket) socket).setEnabledProtocols(protocols.toArray(new String[0]));
        }
        return socket;
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return mDelegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return mDelegate.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket() throws IOException {
        // The unconnected socket is narrowed before the caller connects it, so the restriction
        // covers its later handshake.
        return enableTls(mDelegate.createSocket());
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        // This overload layers TLS over an existing connected socket; autoClose is passed through,
        // so closing the TLS socket also closes the underlying one when it is true.
        return enableTls(mDelegate.createSocket(socket, host, port, autoClose));
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return enableTls(mDelegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return enableTls(mDelegate.createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return enableTls(mDelegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return enableTls(mDelegate.createSocket(address, port, localAddress, localPort));
    }
}
