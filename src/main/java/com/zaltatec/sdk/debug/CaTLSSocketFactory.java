/*
 * Wraps the platform's default HTTPS socket factory so that every socket it creates goes through
 * patch, which enables every TLS protocol version the socket supports rather than only those
 * enabled by default. Cipher-suite queries and socket creation are passed unchanged to the
 * delegate; only the returned socket's protocol list is changed.
 */
package com.zaltatec.sdk.debug;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

@SuppressWarnings(value = "unused")
public class CaTLSSocketFactory extends SSLSocketFactory {

    /**
     * Read once in the constructor, so a default HTTPS factory set later is not picked up by this
     * instance.
     */
    final SSLSocketFactory delegate;

    public CaTLSSocketFactory() {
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
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        return patch(delegate.createSocket(socket, host, port, autoClose));
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return patch(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort)
            throws IOException {
        return patch(delegate.createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return patch(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort)
            throws IOException {
        return patch(delegate.createSocket(address, port, localAddress, localPort));
    }

    private Socket patch(Socket s) {
        // Plain sockets from the delegate are returned untouched; only SSLSocket instances have
        // their enabled list widened to the full supported list.
        if (s instanceof SSLSocket) {
            SSLSocket ssl = (SSLSocket) s;
            ssl.setEnabledProtocols(ssl.getSupportedProtocols());
        }
        return s;
    }
}
