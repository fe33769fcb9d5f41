/*
 * Parses an http or https URL string into protocol, host, port and path, or assembles one from
 * parts, and prints it back. The string constructor takes the scheme, then the authority, then the
 * path, drops any user info and query, and fills in the protocol's default port when none is
 * named; toString leaves that default port out again.
 */
package com.dranero.dtr.client.lib.protocol;

import java.net.MalformedURLException;

/**
 * An http or https URL. The port is always known: the default port of the protocol if the URL
 * names none. The path is kept as given (encoded) and is "/" if the URL has none.
 */
public class URL {

    private final Protocol m_protocol;
    private final String m_host;
    private final int m_port;
    private final String m_path;

    public URL(String url) throws MalformedURLException {
        if (url == null) {
            throw new MalformedURLException("null URL");
        }
        // The scheme before "://" must not be empty and must be one Protocol.forScheme knows, in
        // any letter case.
        int schemeEnd = url.indexOf("://");
        if (schemeEnd <= 0) {
            throw new MalformedURLException("no protocol: " + url);
        }
        m_protocol = Protocol.forScheme(url.substring(0, schemeEnd));
        if (m_protocol == null) {
            throw new MalformedURLException("unsupported protocol: " + url);
        }
        int authStart = schemeEnd + 3;
        int pathStart = url.indexOf('/', authStart);
        String authority = pathStart < 0 ? url.substring(authStart) : url.substring(authStart, pathStart);
        String path = pathStart < 0 ? "/" : url.substring(pathStart);
        int query = path.indexOf('?');
        if (query >= 0) {
            path = path.substring(0, query);
        }
        int at = authority.lastIndexOf('@');
        if (at >= 0) {
            authority = authority.substring(at + 1);
        }
        String host = authority;
        int port = m_protocol.getDefaultPort();
        int colon = authority.lastIndexOf(':');
        // The last colon counts as a port separator only if no ']' follows it, so "[::1]" stays a
        // whole host while "[::1]:8080" gets port 8080; an empty port, as in "h:", keeps the
        // default.
        if (colon >= 0 && authority.indexOf(']', colon) < 0) {
            host = authority.substring(0, colon);
            String portString = authority.substring(colon + 1);
            if (portString.length() > 0) {
                try {
                    port = Integer.parseInt(portString);
                } catch (NumberFormatException e) {
                    throw new MalformedURLException("invalid port: " + url);
                }
            }
        }
        if (host.length() == 0) {
            throw new MalformedURLException("no host: " + url);
        }
        m_host = host;
        m_port = port;
        m_path = path;
    }

    public URL(Protocol protocol, String host, int port, String path) {
        m_protocol = protocol;
        m_host = host;
        m_port = port;
        // The parts are not checked; only a null or empty path is replaced, by "/".
        m_path = path == null || path.length() == 0 ? "/" : path;
    }

    /** The scheme, e.g. "http". */
    public String getProtocol() {
        return m_protocol.toString();
    }

    public Protocol getProtocolType() {
        return m_protocol;
    }

    public String getHost() {
        return m_host;
    }

    public int getPort() {
        return m_port;
    }

    public String getPath() {
        return m_path;
    }

    public String toString() {
        StringBuffer buf = new StringBuffer();
        buf.append(m_protocol.toString()).append("://").append(m_host);
        if (m_port != m_protocol.getDefaultPort()) {
            buf.append(':').append(m_port);
        }
        buf.append(m_path);
        return buf.toString();
    }
}
