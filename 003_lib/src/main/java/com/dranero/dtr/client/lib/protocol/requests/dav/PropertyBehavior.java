package com.dranero.dtr.client.lib.protocol.requests.dav;

/**
 * The DAV:propertybehavior of a COPY or MOVE request (RFC 2518, section 12.12): NONE sends no
 * propertybehavior element, OMIT sends DAV:omit, KEEP_ALIVE sends DAV:keepalive with either the
 * listed property names or "*" for all of them.
 */
public final class PropertyBehavior {

    public static final PropertyBehavior NONE = new PropertyBehavior("none");
    public static final PropertyBehavior OMIT = new PropertyBehavior("omit");
    public static final PropertyBehavior KEEP_ALIVE = new PropertyBehavior("keepalive");

    private final String m_elementName;

    private PropertyBehavior(String elementName) {
        m_elementName = elementName;
    }

    /**
     * @return the local name of the DAV: element inside DAV:propertybehavior
     */
    public String getElementName() {
        return m_elementName;
    }
}
