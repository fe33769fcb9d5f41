package com.dranero.dtr.client.lib.protocol.requests.xcm;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.xml.sax.SAXException;

import com.dranero.dtr.client.lib.protocol.DAV;
import com.dranero.dtr.client.lib.protocol.HTTPException;
import com.dranero.dtr.client.lib.protocol.HTTPResponse;
import com.dranero.dtr.client.lib.protocol.IConnection;
import com.dranero.dtr.client.lib.protocol.IResponse;
import com.dranero.dtr.client.lib.protocol.IResponseEntity;
import com.dranero.dtr.client.lib.protocol.IResponseStream;
import com.dranero.dtr.client.lib.protocol.XCM;
import com.dranero.dtr.client.lib.protocol.entities.Element;
import com.dranero.dtr.client.lib.protocol.entities.MultiStatusEntity;
import com.dranero.dtr.client.lib.protocol.entities.ResourceElement;
import com.dranero.dtr.client.lib.protocol.entities.XMLParser;
import com.dranero.dtr.client.lib.protocol.requests.IResourceListener;
import com.dranero.dtr.client.lib.protocol.requests.XMLWriter;
import com.dranero.dtr.client.lib.protocol.requests.dav.Depth;

/**
 * The XCM:list-collection-report: lists the resources given (collections with their members up
 * to the depth set) with their properties and, unless only properties are asked for, the content
 * of files. The answer is streamed: the listener gets the response headers (Date,
 * Sequence-Number) first and then every DAV:response of the multistatus as soon as it has been
 * read, with the file content of an XCM:content child (base64). The response's own
 * MultiStatusEntity stays empty. A listener stops the report by throwing an IOException (e.g.
 * InterruptedIOException); the report does not look at the value notifyResource returns.
 */
public class ListCollectionReport extends BaseReport {

    private final IResourceListener m_listener;
    private final List m_items = new ArrayList();
    private boolean m_notified;

    public ListCollectionReport(String path, IResourceListener listener) {
        super(path, "list-collection-report", XCM.NAMESPACE);
        m_listener = listener;
    }

    /** Lists a resource (href). */
    public void addResource(String href) {
        addResource(new Item(href));
    }

    /** Lists a resource (href), only what changed since the given ISN or time (ms). */
    public void addResource(String href, long since) {
        addResource(new Item(href, since));
    }

    public void addResource(Item item) {
        m_items.add(item);
    }

    /** Asks for a property of every listed resource. */
    public void addProperty(String qualifiedName, String namespaceURI) {
        addPropertyExpand(qualifiedName, namespaceURI, null);
    }

    /** The depth up to which members of collections are listed (Depth header). */
    public void setDepth(Depth depth) {
        setHeader("Depth", depth.getValue());
    }

    /** Lists properties only, no file content. */
    public void showPropertiesOnly() {
        addQuery("properties-only");
    }

    /** Lists deleted resources too (status 404 with properties). */
    public void showDeletedResources() {
        addQuery("show-deleted");
    }

    /** Leaves out collections. */
    public void hideFolders() {
        addQuery("hide-folders");
    }

    /** Asks the server to end the answer with a resource of status 246 (finished). */
    public void ensureFinished() {
        addQuery("end-of-response-resource");
    }

    void writeContent(XMLWriter writer) {
        for (int i = 0; i < m_items.size(); i++) {
            writer.element(((Item) m_items.get(i)).toElement());
        }
        super.writeContent(writer);
    }

    public IResponse perform(IConnection connection, boolean readEntity) throws IOException, HTTPException {
        m_notified = false;
        return super.perform(connection, readEntity);
    }

    protected IResponseEntity readEntity(HTTPResponse response, InputStream body) throws IOException, HTTPException {
        if (!response.isMultiStatus() || !response.isContentXML()) {
            return super.readEntity(response, body);
        }
        m_notified = true;
        m_listener.notifyResponse(response);
        MultiStatusEntity entity = new MultiStatusEntity();
        entity.setContentType(response.getHeaderValue("Content-Type"));
        // set before the resources are read, so a response a listener interrupted has its entity too
        response.setEntity(entity);
        try {
            XMLParser.parse(body, new ResourceStreamer());
        } finally {
            response.consumeBody();
        }
        return entity;
    }

    protected void responseReceived(IResponse response) throws IOException, HTTPException {
        if (!m_notified && response.getStatus() >= 200 && response.getStatus() < 300) {
            m_notified = true;
            m_listener.notifyResponse(response);
        }
    }

    /**
     * Hands every DAV:response to the listener as soon as it is complete and drops it; keeps the
     * XCM:content of the response being read apart, decoded.
     */
    private class ResourceStreamer extends XMLParser.Builder {

        private byte[] m_content;

        protected boolean elementFinished(Element element, int depth) throws SAXException {
            if (depth == 2 && element.is("content", XCM.NAMESPACE)) {
                String value = element.getValue();
                m_content = value == null ? new byte[0] : Base64.getMimeDecoder().decode(value.trim());
                return false;
            }
            if (depth == 1 && element.is("response", DAV.NAMESPACE)) {
                ResourceElement resource = MultiStatusEntity.toResource(element);
                ContentStream content = new ContentStream(m_content);
                m_content = null;
                try {
                    m_listener.notifyResource(resource, content);
                } catch (IOException e) {
                    throw new SAXException(e);
                }
                return false;
            }
            return true;
        }
    }

    /** The content of one listed file, held in memory while the listener is called. */
    private static class ContentStream implements IResponseStream {

        private byte[] m_data;

        ContentStream(byte[] data) {
            m_data = data == null ? new byte[0] : data;
        }

        public int read(OutputStream out) throws IOException {
            byte[] data = m_data;
            m_data = new byte[0];
            out.write(data);
            return data.length;
        }

        public InputStream asStream() {
            InputStream in = new ByteArrayInputStream(m_data);
            m_data = new byte[0];
            return in;
        }

        public void release() {
            m_data = new byte[0];
        }
    }

    /**
     * A resource to list: its href, optionally the ISN or time (ms since 1970) of the last
     * synchronization (only what changed since is listed) and path/name patterns the members must
     * match.
     */
    public static class Item {

        private final String m_href;
        private final String m_since;
        private final List m_patterns = new ArrayList();

        public Item(String href) {
            m_href = href;
            m_since = null;
        }

        public Item(String href, long since) {
            m_href = href;
            m_since = Long.toString(since);
        }

        /** Only members whose path and name match these patterns (either may be null). */
        public void addPattern(String pathPattern, String namePattern) {
            if (pathPattern == null && namePattern == null) {
                return;
            }
            Element pattern = new Element("pattern", XCM.NAMESPACE);
            if (pathPattern != null) {
                pattern.addChild(new Element("path-pattern", XCM.NAMESPACE, pathPattern));
            }
            if (namePattern != null) {
                pattern.addChild(new Element("name-pattern", XCM.NAMESPACE, namePattern));
            }
            m_patterns.add(pattern);
        }

        Element toElement() {
            Element resource = new Element("resource", XCM.NAMESPACE);
            resource.addChild(new Element("href", DAV.NAMESPACE, m_href));
            if (m_since != null) {
                resource.addChild(new Element("since", XCM.NAMESPACE, m_since));
            }
            for (int i = 0; i < m_patterns.size(); i++) {
                resource.addChild((Element) m_patterns.get(i));
            }
            return resource;
        }
    }
}
