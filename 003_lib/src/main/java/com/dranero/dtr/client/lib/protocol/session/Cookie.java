package com.dranero.dtr.client.lib.protocol.session;

import java.util.Date;

/**
 * A cookie set by the server (Set-Cookie, RFC 6265): name, value, path and expiry.
 */
public class Cookie {

    private final String m_name;
    private final String m_value;
    private final String m_path;
    private final Date m_expires;

    public Cookie(String name, String value, String path, Date expires) {
        m_name = name;
        m_value = value;
        m_path = path == null || path.length() == 0 ? "/" : path;
        m_expires = expires;
    }

    public Cookie(String name, String value) {
        this(name, value, "/", null);
    }

    /**
     * Reads a Set-Cookie header value.
     * @param requestPath the path of the request, the default cookie path
     * @return the cookie, null if the header names none
     */
    public static Cookie parse(String setCookie, String requestPath) {
        String[] parts = setCookie.split(";");
        int eq = parts[0].indexOf('=');
        if (eq <= 0) {
            return null;
        }
        String name = parts[0].substring(0, eq).trim();
        String value = parts[0].substring(eq + 1).trim();
        String path = null;
        Date expires = null;
        for (int i = 1; i < parts.length; i++) {
            String attribute = parts[i].trim();
            int aeq = attribute.indexOf('=');
            String key = (aeq < 0 ? attribute : attribute.substring(0, aeq)).trim().toLowerCase();
            String aval = aeq < 0 ? "" : attribute.substring(aeq + 1).trim();
            if ("path".equals(key)) {
                path = aval;
            } else if ("max-age".equals(key)) {
                try {
                    expires = new Date(System.currentTimeMillis() + Long.parseLong(aval) * 1000L);
                } catch (NumberFormatException e) {
                    // an invalid Max-Age is ignored (RFC 6265 5.2.2)
                }
            } else if ("expires".equals(key) && expires == null) {
                try {
                    expires = Date.from(java.time.ZonedDateTime.parse(aval,
                        java.time.format.DateTimeFormatter.RFC_1123_DATE_TIME).toInstant());
                } catch (RuntimeException e) {
                    // an unparsable date is ignored (RFC 6265 5.2.1)
                }
            }
        }
        if (path == null) {
            int slash = requestPath == null ? -1 : requestPath.lastIndexOf('/');
            path = slash <= 0 ? "/" : requestPath.substring(0, slash);
        }
        return new Cookie(name, value, path, expires);
    }

    public String getName() {
        return m_name;
    }

    public String getValue() {
        return m_value;
    }

    public String getPath() {
        return m_path;
    }

    /** The expiry date, null for a session cookie. */
    public Date getExpires() {
        return m_expires;
    }

    public boolean isExpired() {
        return m_expires != null && m_expires.getTime() <= System.currentTimeMillis();
    }

    /** Whether the cookie is sent with a request for the path. */
    public boolean matches(String requestPath) {
        return (requestPath.startsWith(m_path) && (m_path.endsWith("/")
                || requestPath.length() == m_path.length() || requestPath.charAt(m_path.length()) == '/'))
            || (requestPath + "/").equals(m_path);
    }

    public String toString() {
        return m_name + "=" + m_value;
    }
}
