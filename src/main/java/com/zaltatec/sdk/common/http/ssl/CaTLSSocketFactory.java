/*
 * Wraps the platform's default HTTPS socket factory and passes every socket it creates through one
 * filter. Each createSocket overload forwards its arguments unchanged to the stored delegate. It
 * returns the delegate's socket after patch has replaced that socket's enabled protocol list.
 * Cipher suite queries pass straight through, so only the choice of protocols differs from the
 * default factory.
 */
package com.zaltatec.sdk.common.http.ssl;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Wraps the default HTTPS socket factory; every socket it creates gets all supported protocols from
 * TLSv1.2 on enabled before being returned.
 */
public class CaTLSSocketFactory extends SSLSocketFactory {
    /**
     * Captured once in the constructor, so an existing instance does not pick up a default factory
     * installed later through HttpsURLConnection.
     */
    final SSLSocketFactory delegate;
    public CaTLSSocketFactory(){
        delegate = HttpsURLConnection.getDefaultSSLSocketFactory();
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return delegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return delegate.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        // Layers TLS over the already connected socket s; when autoClose is true, closing the
        // returned socket also closes s.
        return patch(delegate.createSocket(s, host, port, autoClose));
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return patch(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return patch(delegate.createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return patch(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return patch(delegate.createSocket(address, port, localAddress, localPort));
    }

    /**
     * Enables every supported protocol from TLSv1.2 on, not only the default-enabled ones; sockets
     * that are not SSLSocket pass through unchanged.
     */
    private Socket patch(Socket s) {
        if (s instanceof SSLSocket) {
            List<String> protocols = new ArrayList<String>();
            for (String protocol : ((SSLSocket) s).getSupportedProtocols()) {
                // Example: supported {SSLv3, TLSv1, TLSv1.1, TLSv1.2, TLSv1.3} gives {TLSv1.2,
                // TLSv1.3}, since TLSv1 has no dot after the 1 and fails the prefix test. The
                // result replaces the enabled set, so protocols enabled by default but filtered
                // out here are switched off, and an empty array is set if nothing matches.
                if (protocol.startsWith("TLSv1.") && !protocol.equals("TLSv1.1")) {
                    protocols.add(protocol);
                }
            }
            ((SSLSocket) s).setEnabledProtocols(protocols.toArray(new String[0]));
        }
        return s;
    }
}
