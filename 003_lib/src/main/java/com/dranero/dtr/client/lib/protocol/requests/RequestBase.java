package com.dranero.dtr.client.lib.protocol.requests;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import com.dranero.dtr.client.lib.protocol.Connection;
import com.dranero.dtr.client.lib.protocol.DAV;
import com.dranero.dtr.client.lib.protocol.HTTPException;
import com.dranero.dtr.client.lib.protocol.HTTPResponse;
import com.dranero.dtr.client.lib.protocol.IConnection;
import com.dranero.dtr.client.lib.protocol.IRequest;
import com.dranero.dtr.client.lib.protocol.IRequestEntity;
import com.dranero.dtr.client.lib.protocol.IResponse;
import com.dranero.dtr.client.lib.protocol.IResponseEntity;
import com.dranero.dtr.client.lib.protocol.entities.ContentEntity;
import com.dranero.dtr.client.lib.protocol.entities.Element;
import com.dranero.dtr.client.lib.protocol.entities.ErrorEntity;
import com.dranero.dtr.client.lib.protocol.entities.MergePreviewEntity;
import com.dranero.dtr.client.lib.protocol.entities.MultiStatusEntity;
import com.dranero.dtr.client.lib.protocol.entities.ResourceElement;
import com.dranero.dtr.client.lib.protocol.entities.XMLEntity;
import com.dranero.dtr.client.lib.protocol.entities.XMLParser;

/**
 * Base class of all requests. The request keeps its last response; results are read from the
 * request (or the response) after perform.
 * <p>
 * Contract for subclasses:
 * <ul>
 * <li>method and target: pass them to the constructor {@code super("PROPFIND", path)}; the path
 * is already encoded, "" means the base path of the connection template, a path without leading
 * "/" is relative to the base path.</li>
 * <li>headers: call {@link #setHeader} (e.g. in the constructor or a setter such as setDepth);
 * Host, Content-Length, Content-Type, Content-Encoding, Authorization and Cookie are added by the
 * connection.</li>
 * <li>body: override {@link #getRequestEntity()} (null = no body); for XML bodies extend
 * {@link XMLRequest} and implement its writeBody.</li>
 * <li>response: the connection calls {@link #handleResponse}. By default an XML body is parsed
 * with {@link XMLParser} and turned into an entity by {@link #createEntity} (DAV:multistatus
 * gives a MultiStatusEntity, DAV:error an ErrorEntity, DAV:merge-preview-report a
 * MergePreviewEntity, any other root an XMLEntity); a non-XML body of a 2xx response is left
 * unread in IResponse.getStream() with a ContentEntity, other non-XML bodies are read into memory.
 * Override {@link #createEntity} to interpret other roots, {@link #readEntity} to consume the body
 * yourself (copying, streaming), and {@link #responseReceived} to pick results (headers such as
 * Location, the entity) into fields after the response is complete.</li>
 * </ul>
 */
public abstract class RequestBase implements IRequest {

    /** Header naming the user a request is executed for (setExecuteOnBehalfOf). */
    public static final String ON_BEHALF_OF_HEADER = "Execute-On-Behalf-Of";

    private static PrintStream s_logStream;

    private final String m_method;
    private String m_path;
    private final List m_headers = new ArrayList();
    private IResponse m_response;

    protected RequestBase(String method, String path) {
        m_method = method;
        m_path = path;
    }

    /** Every request line and response status is written to this stream; null switches it off. */
    public static void setLogStream(PrintStream logStream) {
        s_logStream = logStream;
    }

    public static PrintStream getLogStream() {
        return s_logStream;
    }

    public String getMethod() {
        return m_method;
    }

    public String getPath() {
        return m_path;
    }

    public void setPath(String path) {
        m_path = path;
    }

    public void setHeader(String name, String value) {
        for (int i = 0; i < m_headers.size(); i++) {
            String[] header = (String[]) m_headers.get(i);
            if (header[0].equalsIgnoreCase(name)) {
                if (value == null) {
                    m_headers.remove(i);
                } else {
                    header[1] = value;
                }
                return;
            }
        }
        if (value != null) {
            m_headers.add(new String[] {name, value});
        }
    }

    /** The value of a header set on this request, null if not set. */
    public String getHeader(String name) {
        for (int i = 0; i < m_headers.size(); i++) {
            String[] header = (String[]) m_headers.get(i);
            if (header[0].equalsIgnoreCase(name)) {
                return header[1];
            }
        }
        return null;
    }

    /** The headers set on this request as {name, value} pairs. */
    public String[][] getHeaders() {
        return (String[][]) m_headers.toArray(new String[m_headers.size()][]);
    }

    public void setExecuteOnBehalfOf(String user) {
        setHeader(ON_BEHALF_OF_HEADER, user);
    }

    /** The body of the request, null if it has none. */
    public IRequestEntity getRequestEntity() {
        return null;
    }

    public IResponse perform(IConnection connection) throws IOException, HTTPException {
        return perform(connection, true);
    }

    public IResponse perform(IConnection connection, boolean readEntity) throws IOException, HTTPException {
        m_response = null;
        if (connection instanceof Connection) {
            return ((Connection) connection).send(this, readEntity);
        }
        return connection.send(this);
    }

    public IResponse getResponse() {
        return m_response;
    }

    /** The entity of the last response, null if there is none. */
    public IResponseEntity getResponseEntity() {
        return m_response == null ? null : m_response.getEntity();
    }

    /** The entity of the last response if it is a multistatus, else null. */
    protected MultiStatusEntity getMultiStatusEntity() {
        IResponseEntity entity = getResponseEntity();
        return entity instanceof MultiStatusEntity ? (MultiStatusEntity) entity : null;
    }

    /** The resources of a multistatus response, null if the response is no multistatus. */
    protected ResourceElement getMultiStatusResource(int index) {
        MultiStatusEntity entity = getMultiStatusEntity();
        return entity == null || index >= entity.countResources() ? null : entity.getResource(index);
    }

    /**
     * Called by the connection when the status line and headers of the final response arrived
     * (after authentication and redirects were handled).
     * @param readEntity false leaves the body unread in the response's stream
     */
    public void handleResponse(HTTPResponse response, boolean readEntity) throws IOException, HTTPException {
        m_response = response;
        if (readEntity && response.hasBody()) {
            response.setEntity(readEntity(response, response.getStream()));
        }
        responseReceived(response);
    }

    /**
     * Reads the body of the response and returns its entity (may be null). See the class comment
     * for the default.
     */
    protected IResponseEntity readEntity(HTTPResponse response, InputStream body) throws IOException, HTTPException {
        if (response.isContentXML()) {
            Element root;
            try {
                root = XMLParser.parse(body);
            } finally {
                response.consumeBody();
            }
            return root == null ? null : createEntity(response, root);
        }
        long length = response.getContentLength();
        if (response.getStatus() >= 200 && response.getStatus() < 300) {
            return new ContentEntity(response.getHeaderValue("Content-Type"), length);
        }
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int read; (read = body.read(buffer)) >= 0;) {
            content.write(buffer, 0, read);
        }
        response.consumeBody();
        response.setStream(new java.io.ByteArrayInputStream(content.toByteArray()));
        return new ContentEntity(response.getHeaderValue("Content-Type"), content.size());
    }

    /**
     * Turns the root element of an XML body into the response entity. See the class comment for
     * the default.
     */
    protected IResponseEntity createEntity(IResponse response, Element root) throws HTTPException {
        if (root.is("multistatus", DAV.NAMESPACE)) {
            return new MultiStatusEntity(root);
        }
        if (root.is("error", DAV.NAMESPACE)) {
            return new ErrorEntity(root);
        }
        if (root.is("merge-preview-report", DAV.NAMESPACE)) {
            return new MergePreviewEntity(root);
        }
        return new XMLEntity(root);
    }

    /**
     * Called when the response is complete (its entity read if requested). The default does
     * nothing.
     */
    protected void responseReceived(IResponse response) throws IOException, HTTPException {
    }

    public String toString() {
        return m_method + " " + m_path;
    }
}
