/*
 * Supplies the TLS sockets for HTTPS connections to devices, creating every socket from its own
 * SSLContext rather than the superclass's, so the trust manager built in the constructor decides
 * which server certificates are accepted.
 */
package com.hp.sdd.nerdcomm.devcom2;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.conn.ssl.SSLSocketFactory;

/**
 * The HTTPS socket factory of the device connections. Printers present self-signed certificates
 * that no trust store holds, so the certificate chain is accepted as the printer sends it (Device
 * also sets ALLOW_ALL_HOSTNAME_VERIFIER on it).
 */
class MySSLSocketFactory extends SSLSocketFactory {

    /**
     * Created before the constructor body runs; init must be called on it before either
     * createSocket override can produce a usable socket.
     */
    private final SSLContext mSslContext = SSLContext.getInstance("TLS");

    MySSLSocketFactory(KeyStore trustStore) throws NoSuchAlgorithmException, KeyManagementException,
            KeyStoreException, UnrecoverableKeyException {
        super(trustStore);
        TrustManager trustManager = new X509TrustManager() {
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
        };
        // Null key managers mean no client certificate is offered; null randomness lets the
        // platform choose its default source.
        mSslContext.init(null, new TrustManager[]{trustManager}, null);
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        // Layers TLS over an already connected socket, using mSslContext so the trust manager
        // above applies.
        return mSslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
    }

    @Override
    public Socket createSocket() throws IOException {
        // Returned unconnected; the HttpClient connection code connects it afterwards.
        return mSslContext.getSocketFactory().createSocket();
    }
}
