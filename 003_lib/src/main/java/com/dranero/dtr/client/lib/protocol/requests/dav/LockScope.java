package com.dranero.dtr.client.lib.protocol.requests.dav;

/**
 * The DAV:lockscope of a LOCK request (RFC 4918, section 14.13).
 */
public final class LockScope {

    public static final LockScope EXCLUSIVE = new LockScope("exclusive");
    public static final LockScope SHARED = new LockScope("shared");

    private final String m_elementName;

    private LockScope(String elementName) {
        m_elementName = elementName;
    }

    /**
     * @return the local name of the DAV: element inside DAV:lockscope
     */
    public String getElementName() {
        return m_elementName;
    }
}
