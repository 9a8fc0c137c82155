/*
 * Extends the Apache SSLSocketFactory so its sockets trust a given key store. Until initialize()
 * completes, both createSocket methods use the superclass, which was built from the same store.
 * After it, they use an SSLContext whose trust managers come from that store, or from the
 * platform's default trust when the store is null or empty.
 */
package com.telvenia.radioxdevel.utils;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.apache.http.conn.ssl.SSLSocketFactory;

/**
 * TLS socket factory that trusts the certificates of the given key store, or the system's
 * certificates when that store is empty. initialize() builds the TLS context the sockets use.
 */
public class KeyStoreSocketFactory extends SSLSocketFactory {
    private final KeyStore trustStore;
    private SSLContext sslContext;

    public KeyStoreSocketFactory(KeyStore trustStore) throws NoSuchAlgorithmException,
            KeyManagementException, KeyStoreException, UnrecoverableKeyException {
        super(trustStore);
        this.trustStore = trustStore;
    }

    /**
     * Runs after construction and can be called again to rebuild the context. An exception leaves
     * sslContext as it was.
     */
    public void initialize() throws NoSuchAlgorithmException, KeyStoreException,
            KeyManagementException {
        TrustManagerFactory factory =
                TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // TrustManagerFactory.init with a null KeyStore loads the platform's default trusted
        // certificates. Replacing this with an empty store would trust no server at all.
        factory.init(trustStore != null && trustStore.size() > 0 ? trustStore : null);
        SSLContext context = SSLContext.getInstance(TLS);
        // No key managers are given, so no client certificate is offered, and the null random
        // source lets the provider choose its default.
        context.init(null, factory.getTrustManagers(), null);
        sslContext = context;
    }

    @Override
    public Socket createSocket() throws IOException {
        // Before initialize() succeeds, sockets come from the superclass.
        if (sslContext == null)
            return super.createSocket();
        return sslContext.getSocketFactory().createSocket();
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose)
            throws IOException {
        if (sslContext == null)
            return super.createSocket(socket, host, port, autoClose);
        return sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
    }
}
