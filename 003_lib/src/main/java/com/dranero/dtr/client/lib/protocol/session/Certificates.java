package com.dranero.dtr.client.lib.protocol.session;

import java.io.IOException;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

/**
 * The certificates of a session: the server certificates trusted when the server is
 * authenticated (setAuthenticateThem), and the client certificates presented when the client
 * authenticates itself (setAuthenticateMe). Without server certificates the JDK's default trust
 * store is used.
 */
public class Certificates {

    private KeyStore m_serverCertificates;
    private KeyStore m_clientCertificates;
    private String m_clientPassword;
    private boolean m_authenticateThem = true;
    private boolean m_authenticateMe;
    private SSLContext m_context;

    public synchronized KeyStore getServerCertificates() {
        return m_serverCertificates;
    }

    /** Sets the trusted server certificates. */
    public synchronized void setServerCertificates(KeyStore serverCertificates) throws KeyStoreException {
        if (serverCertificates != null) {
            // fails early for a keystore that was not loaded
            serverCertificates.size();
        }
        m_serverCertificates = serverCertificates;
        m_context = null;
    }

    public synchronized KeyStore getClientCertificates() {
        return m_clientCertificates;
    }

    /** Sets the client key store and the password of its keys. */
    public synchronized void setClientCertificates(KeyStore clientCertificates, String password) throws KeyStoreException {
        if (clientCertificates != null) {
            clientCertificates.size();
        }
        m_clientCertificates = clientCertificates;
        m_clientPassword = password;
        m_context = null;
    }

    /** Whether the server's certificate is checked against the server certificates. */
    public synchronized void setAuthenticateThem(boolean authenticateThem) {
        m_authenticateThem = authenticateThem;
        m_context = null;
    }

    public synchronized boolean getAuthenticateThem() {
        return m_authenticateThem;
    }

    /** Whether the client certificates are presented to the server. */
    public synchronized void setAuthenticateMe(boolean authenticateMe) {
        m_authenticateMe = authenticateMe;
        m_context = null;
    }

    public synchronized boolean getAuthenticateMe() {
        return m_authenticateMe;
    }

    /**
     * Layers TLS over a connected socket with these certificates and completes the handshake.
     */
    public Socket createSecureSocket(Socket socket, String host, int port) throws IOException {
        SSLSocket secure = (SSLSocket) getContext().getSocketFactory().createSocket(socket, host, port, true);
        SSLParameters params = secure.getSSLParameters();
        params.setEndpointIdentificationAlgorithm("HTTPS");
        secure.setSSLParameters(params);
        secure.startHandshake();
        return secure;
    }

    private synchronized SSLContext getContext() throws IOException {
        if (m_context == null) {
            try {
                KeyManagerFactory kmf = null;
                if (m_authenticateMe && m_clientCertificates != null) {
                    kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                    kmf.init(m_clientCertificates, m_clientPassword == null ? new char[0] : m_clientPassword.toCharArray());
                }
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                tmf.init(m_authenticateThem ? m_serverCertificates : null);
                SSLContext context = SSLContext.getInstance("TLS");
                context.init(kmf == null ? null : kmf.getKeyManagers(), tmf.getTrustManagers(), null);
                m_context = context;
            } catch (GeneralSecurityException e) {
                throw new IOException("cannot set up TLS: " + e.getMessage(), e);
            }
        }
        return m_context;
    }
}
