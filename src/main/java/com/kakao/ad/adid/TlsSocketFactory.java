/*
 * Wraps the platform's default SSL socket factory and forwards every call to it, then restricts
 * each socket it creates to TLSv1.2. The private constructor means the shared INSTANCE is the only
 * one. It can be passed wherever an SSLSocketFactory is expected.
 */
package com.kakao.ad.adid;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/** The default SSL socket factory with TLS 1.2 switched on for every socket. */
public final class TlsSocketFactory extends SSLSocketFactory {
    public static final TlsSocketFactory INSTANCE = new TlsSocketFactory();
    /**
     * Captured once, when INSTANCE is built, so a later change of the default factory does not
     * reach this wrapper.
     */
    private final SSLSocketFactory delegate = HttpsURLConnection.getDefaultSSLSocketFactory();

    private TlsSocketFactory() {
    }

    /**
     * setEnabledProtocols replaces the whole enabled list, so TLSv1.2 is afterwards the only
     * protocol on the socket; it throws if the socket does not support TLSv1.2.
     */
    private Socket enableTls(Socket socket) {
        // Sockets that are not SSLSockets are returned unchanged.
        if (socket instanceof SSLSocket) {
            ((SSLSocket) socket).setEnabledProtocols(new String[]{"TLSv1.2"});
        }
        return socket;
    }

    @Override
    public String[] getDefaultCipherSuites() {
        // Cipher suite queries pass straight through; only protocols are changed.
        return delegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return delegate.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        // The layered form wraps the existing socket s, and the result is a new SSL socket over
        // it.
        return enableTls(delegate.createSocket(s, host, port, autoClose));
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return enableTls(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return enableTls(delegate.createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return enableTls(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return enableTls(delegate.createSocket(address, port, localAddress, localPort));
    }
}
