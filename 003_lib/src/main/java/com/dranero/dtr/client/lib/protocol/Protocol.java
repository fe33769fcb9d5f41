package com.dranero.dtr.client.lib.protocol;

/**
 * The transport protocol of a connection template; toString() gives the URL scheme.
 */
public final class Protocol {

    public static final Protocol HTTP = new Protocol("http", 80, false);

    public static final Protocol HTTPS = new Protocol("https", 443, true);

    private final String m_scheme;
    private final int m_defaultPort;
    private final boolean m_secure;

    private Protocol(String scheme, int defaultPort, boolean secure) {
        m_scheme = scheme;
        m_defaultPort = defaultPort;
        m_secure = secure;
    }

    /** Returns the protocol of a URL scheme (case insensitive), null if unsupported. */
    public static Protocol forScheme(String scheme) {
        if (HTTP.m_scheme.equalsIgnoreCase(scheme)) {
            return HTTP;
        }
        if (HTTPS.m_scheme.equalsIgnoreCase(scheme)) {
            return HTTPS;
        }
        return null;
    }

    public int getDefaultPort() {
        return m_defaultPort;
    }

    public boolean isSecure() {
        return m_secure;
    }

    public String toString() {
        return m_scheme;
    }
}
