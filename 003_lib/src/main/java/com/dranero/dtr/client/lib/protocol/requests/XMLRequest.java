package com.dranero.dtr.client.lib.protocol.requests;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import com.dranero.dtr.client.lib.protocol.DAV;
import com.dranero.dtr.client.lib.protocol.HTTPException;
import com.dranero.dtr.client.lib.protocol.HTTPResponse;
import com.dranero.dtr.client.lib.protocol.IRequestEntity;
import com.dranero.dtr.client.lib.protocol.IResponse;
import com.dranero.dtr.client.lib.protocol.IResponseEntity;
import com.dranero.dtr.client.lib.protocol.entities.Element;
import com.dranero.dtr.client.lib.protocol.entities.StringEntity;
import com.dranero.dtr.client.lib.protocol.entities.XMLParser;

/**
 * A request whose body is an XML document (text/xml, UTF-8). Subclasses implement
 * {@link #writeBody(XMLWriter)}; a request that writes nothing is sent without body.
 * Namespaces added with {@link #addNamespace} are used as prefixes in the body and resolve the
 * prefixes of qualified names ({@link #getNamespaceURI(String)}).
 */
public abstract class XMLRequest extends RequestBase {

    private final Map m_namespaces = new HashMap();

    protected XMLRequest(String method, String path) {
        super(method, path);
    }

    /** Writes the body; writing nothing sends the request without body. */
    protected abstract void writeBody(XMLWriter writer);

    /** Binds a prefix used in qualified property names to a namespace URI. */
    public void addNamespace(String prefix, String namespaceURI) {
        if (prefix.endsWith(":")) {
            prefix = prefix.substring(0, prefix.length() - 1);
        }
        m_namespaces.put(prefix, namespaceURI);
    }

    /**
     * Resolves the namespace of a name "prefix:local": a prefix added with addNamespace, else DAV
     * or XCM; a name without prefix is in the DAV: namespace. Returns null for an unknown prefix.
     */
    public String getNamespaceURI(String qualifiedName) {
        int colon = qualifiedName.indexOf(':');
        if (colon < 0) {
            return DAV.NAMESPACE;
        }
        String prefix = qualifiedName.substring(0, colon);
        String namespace = (String) m_namespaces.get(prefix);
        return namespace != null ? namespace : Element.getStandardNamespace(prefix);
    }

    /** Creates a writer that knows the namespaces of this request. */
    protected XMLWriter createWriter() {
        XMLWriter writer = new XMLWriter();
        java.util.Iterator it = m_namespaces.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry entry = (Map.Entry) it.next();
            writer.declareNamespace((String) entry.getKey(), (String) entry.getValue());
        }
        return writer;
    }

    public IRequestEntity getRequestEntity() {
        XMLWriter writer = createWriter();
        writeBody(writer);
        if (writer.isEmpty()) {
            return null;
        }
        return new StringEntity("text/xml", "UTF-8", writer.toString());
    }

    /**
     * Parses the unread XML body of a response (one received with readEntity false) into its
     * entity, which is also set on the response.
     * @param absolutePath the absolute path the request was sent to (used in messages)
     */
    public IResponseEntity parse(String absolutePath, IResponse response) throws HTTPException {
        InputStream body = response.getStream();
        if (body == null) {
            return response.getEntity();
        }
        try {
            Element root;
            try {
                root = XMLParser.parse(body);
            } finally {
                if (response instanceof HTTPResponse) {
                    ((HTTPResponse) response).consumeBody();
                }
            }
            IResponseEntity entity = root == null ? null : createEntity(response, root);
            if (response instanceof HTTPResponse) {
                ((HTTPResponse) response).setEntity(entity);
            }
            return entity;
        } catch (IOException e) {
            throw new HTTPException("Could not read response of " + getMethod() + " " + absolutePath + ": " + e.getMessage());
        }
    }
}
