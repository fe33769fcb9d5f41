package com.dranero.dtr.client.lib.protocol.requests.dav;

/**
 * The operation of a LABEL request (RFC 3253): DAV:add, DAV:set or DAV:remove.
 */
public final class LabelMethod {

    public static final LabelMethod ADD_LABEL = new LabelMethod("add");
    public static final LabelMethod SET_LABEL = new LabelMethod("set");
    public static final LabelMethod REMOVE_LABEL = new LabelMethod("remove");

    private final String m_elementName;

    private LabelMethod(String elementName) {
        m_elementName = elementName;
    }

    /**
     * @return the local name of the DAV: element inside DAV:label
     */
    public String getElementName() {
        return m_elementName;
    }
}
