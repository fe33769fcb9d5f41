package com.dranero.dtr.client.lib.protocol.requests.dav;

/**
 * What a PROPFIND asks for instead of an explicit DAV:prop list (RFC 4918, section 14.20):
 * PROPERTY_NAMES asks for the names of all properties (DAV:propname).
 */
public final class PropfindOption {

    public static final PropfindOption PROPERTY_NAMES = new PropfindOption("propname");

    private final String m_elementName;

    private PropfindOption(String elementName) {
        m_elementName = elementName;
    }

    /**
     * @return the local name of the DAV: element inside DAV:propfind
     */
    public String getElementName() {
        return m_elementName;
    }
}
