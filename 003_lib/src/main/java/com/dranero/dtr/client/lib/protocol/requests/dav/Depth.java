package com.dranero.dtr.client.lib.protocol.requests.dav;

/**
 * Values of the WebDAV Depth header (RFC 4918, section 10.2).
 */
public final class Depth {

    public static final Depth DEPTH_0 = new Depth("0");
    public static final Depth DEPTH_1 = new Depth("1");
    public static final Depth DEPTH_INFINITY = new Depth("infinity");

    private final String m_value;

    private Depth(String value) {
        m_value = value;
    }

    /**
     * @return the value as sent in the Depth header (and in DASL scopes)
     */
    public String getValue() {
        return m_value;
    }
}
