/*
 * Tests of the protocol layer that mostly stand alone. Most of them send requests through
 * DeltavCommand to a StubServer, which @Before starts and @After stops. One drives the lower-level
 * protocol ConnectionPool directly, one gives XMLParser a fixed string, and one serves a
 * Connection from a hand-written HTTP responder on a raw ServerSocket. Each DvConnectionPool test
 * creates its own pool and a template from getBaseUrl, and its principal uses USER and PASSWORD.
 */
package com.dranero.dtr.client.lib.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.dranero.dtr.client.lib.deltavlib.IResource;
import com.dranero.dtr.client.lib.deltavlib.connection.DvConnectionPool;
import com.dranero.dtr.client.lib.deltavlib.connection.impl.ConnectionIdentifier;
import com.dranero.dtr.client.lib.deltavlib.factory.ResourceFactoryManager;
import com.dranero.dtr.client.lib.deltavlib.impl.DeltavCommand;
import com.dranero.dtr.client.lib.protocol.entities.Element;
import com.dranero.dtr.client.lib.protocol.entities.MultiStatusEntity;
import com.dranero.dtr.client.lib.protocol.entities.PropertyElement;
import com.dranero.dtr.client.lib.protocol.entities.ResourceElement;
import com.dranero.dtr.client.lib.protocol.entities.StringEntity;
import com.dranero.dtr.client.lib.protocol.entities.XMLParser;
import com.dranero.dtr.client.lib.protocol.requests.dav.Depth;
import com.dranero.dtr.client.lib.protocol.requests.dav.MkColRequest;
import com.dranero.dtr.client.lib.protocol.requests.dav.MkWorkspaceRequest;
import com.dranero.dtr.client.lib.protocol.requests.dav.PropfindRequest;
import com.dranero.dtr.client.lib.protocol.requests.http.PostRequest;
import com.dranero.dtr.client.lib.protocol.requests.http.PutRequest;
import com.dranero.dtr.client.lib.protocol.util.Encoder;
import com.dranero.dtr.server.stub.StubServer;

/**
 * A PROPFIND sent by the library (DeltavCommand over a DvConnectionPool connection) to the server
 * stand-in on a free localhost port comes back as parsed resources and properties; a property the
 * multistatus reports with status 404 is absent for the library's resource objects. An answer whose
 * DOCTYPE declares an external entity is parsed without that entity's file being read.
 */
public class ProtocolCoreTest {

    private StubServer m_server;

    @Before
    public void startServer() throws Exception {
        m_server = new StubServer(0, null);
        m_server.start();
    }

    @After
    public void stopServer() {
        m_server.stop();
    }

    @Test
    public void propfindReturnsResourcesAndProperties() throws Exception {
        DvConnectionPool pool = new DvConnectionPool("test");
        // The template gets only the base URL here. The credentials reach the connection through
        // the principal passed to ConnectionIdentifier.
        int templateId = pool.createConnectionTemplate(m_server.getBaseUrl());
        ConnectionIdentifier connection = new ConnectionIdentifier(templateId, pool,
            pool.createConnectionPrincipal(USER, PASSWORD));
        String base = m_server.getBasePath();
        // The name holds a space and "ä", and goes through Encoder.encodePath. Multistatus paths
        // are compared with this encoded form, while the displayname is expected as the plain
        // name.
        String folder = Encoder.encodePath(base + "new folder ä/");
        DeltavCommand.execute(connection, new MkColRequest(folder));

        // Depth 1 asks for the target and its immediate members (WebDAV), so the new folder is
        // expected among the responses. Only resourcetype and displayname are requested.
        PropfindRequest propfind = new PropfindRequest("", Depth.DEPTH_1);
        propfind.addPropertyGet("DAV:resourcetype");
        propfind.addPropertyGet("DAV:displayname");
        IResponse response = DeltavCommand.execute(connection, propfind);

        assertEquals(207, response.getStatus());
        // assertSame compares references, so this passes only if getEntityType returns the very
        // same String instance as this literal.
        assertSame("MultiStatusEntity", response.getEntityType());
        MultiStatusEntity multistatus = (MultiStatusEntity) response.getEntity();
        ResourceElement created = null;
        // There is no break, so if two responses had the folder's path, the last one would be
        // kept. A null afterwards means the folder was not listed.
        for (int i = 0; i < multistatus.countResources(); i++) {
            if (folder.equals(multistatus.getResource(i).getPath())) {
                created = multistatus.getResource(i);
            }
        }
        assertNotNull("no response for " + folder, created);
        // Both getProperty forms are used: the qualified "DAV:resourcetype", and name plus
        // namespace. A first child named collection marks a folder in WebDAV.
        PropertyElement resourceType = created.getProperty("DAV:resourcetype");
        assertEquals(200, resourceType.getStatusCode());
        assertEquals("collection", resourceType.firstChild().getName());
        assertEquals("new folder ä", created.getProperty("displayname", "DAV:").getValue());
    }

    @Test
    public void propertyAnsweredWith404IsReadAsAbsent() throws Exception {
        DvConnectionPool pool = new DvConnectionPool("test");
        ConnectionIdentifier connection = new ConnectionIdentifier(pool.createConnectionTemplate(m_server.getBaseUrl()), pool,
            pool.createConnectionPrincipal(USER, PASSWORD));
        String file = m_server.getBasePath() + "ws/props/p.txt";
        DeltavCommand.execute(connection, new MkWorkspaceRequest(m_server.getBasePath() + "ws/props"));
        DeltavCommand.execute(connection, new PutRequest(file, new StringEntity("text/plain", "UTF-8", "p")));

        // The resource object comes from the proxy factory, not from a raw multistatus. It must
        // give null for the unknown property but still give displayname.
        IResource resource = ResourceFactoryManager.getInstance().getProxyFactory().createFile(connection, file);
        assertNull("a property the server reports as 404 is absent", resource.getProperty("XCM:no-such-property"));
        assertEquals("p.txt", resource.getProperty("DAV:displayname").getValue());
    }

    @Test
    public void threadWaitingForAConnectionGetsOneAfterRefreshAll() throws Exception {
        DvConnectionPool templates = new DvConnectionPool("test");
        final int templateId = templates.createConnectionTemplate(m_server.getBaseUrl());
        final com.dranero.dtr.client.lib.protocol.pool.ConnectionPool pool =
            new com.dranero.dtr.client.lib.protocol.pool.ConnectionPool(templates);
        // With a limit of 1 and one connection already held, the waiter's acquire cannot be served
        // until held is released.
        pool.setDefaultLimit(1);
        IConnection held = pool.acquireConnection(templateId);
        final IConnection[] got = new IConnection[1];
        Thread waiter = new Thread() {
            public void run() {
                try {
                    got[0] = pool.acquireConnection(templateId);
                } catch (Exception e) {
                    // got[0] stays null
                }
            }
        };
        waiter.setDaemon(true);
        waiter.start();
        // Polls until the waiter is parked in WAITING, so refreshAll runs while a thread is
        // already queued for the template, which is the case under test.
        while (waiter.getState() != Thread.State.WAITING) {
            Thread.sleep(10);
        }
        pool.refreshAll(); // as when the client configuration replaces a template
        // The release comes after the refresh and is the step that must wake the waiter.
        pool.releaseConnection(held, false);
        // join waits at most 5000 ms. interrupt then ends a waiter that is still blocked, which
        // leaves got[0] null and fails the assertion.
        waiter.join(5000);
        waiter.interrupt();
        assertNotNull("the waiting thread got no connection", got[0]);
    }

    @Test
    public void answerWithExternalEntityIsParsedWithoutReadingIt() throws Exception {
        // The temp file holds known text that must not appear in the parsed value. deleteOnExit
        // removes the file when the JVM exits.
        File file = File.createTempFile("entity", ".txt");
        file.deleteOnExit();
        Files.write(file.toPath(), "text of the file".getBytes(StandardCharsets.UTF_8));
        // The DOCTYPE declares entity name as a SYSTEM reference to the temp file's URI.
        // displayname contains only a reference to that entity.
        String answer = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
            + "<!DOCTYPE D:multistatus [<!ENTITY name SYSTEM \"" + file.toURI() + "\">]>\n"
            + "<D:multistatus xmlns:D=\"DAV:\"><D:displayname>&name;</D:displayname></D:multistatus>";

        Element root = XMLParser.parse(new ByteArrayInputStream(answer.getBytes(StandardCharsets.UTF_8)));

        Element name = root.getChild("displayname", "DAV:");
        assertNotNull("no displayname", name);
        // The element is kept but its value is null, so the reference was dropped rather than
        // replaced by the file's text.
        assertNull("the external entity was read", name.getValue());
    }

    /** A POST answered with 303 See Other: the connection fetches the Location with a GET without body. */
    @Test(timeout = 20000)
    public void postAnsweredWith303IsFollowedByAGetWithoutBody() throws Exception {
        // Port 0 lets the OS pick a free port, which is read back with getLocalPort for the client
        // URL.
        final ServerSocket listener = new ServerSocket(0);
        // Synchronized because the responder thread adds heads while the test thread reads them.
        final List heads = Collections.synchronizedList(new ArrayList());
        Thread server = new Thread() {
            public void run() {
                try {
                    // The outer loop accepts another socket while fewer than two heads are
                    // recorded. The inner loop serves further requests on the same socket.
                    while (heads.size() < 2) {
                        Socket socket = listener.accept();
                        InputStream in = new BufferedInputStream(socket.getInputStream());
                        OutputStream out = socket.getOutputStream();
                        while (heads.size() < 2) {
                            StringBuffer head = new StringBuffer();
                            long length = 0;
                            // Reads header lines with the library's own Connection.readLine until
                            // the empty line that ends the head.
                            for (String line; (line = Connection.readLine(in)).length() > 0;) {
                                head.append(line).append('\n');
                                if (line.toLowerCase().startsWith("content-length:")) {
                                    // 15 is the length of "content-length:", so the trimmed rest
                                    // of the line is the byte count. For example, "Content-Length:
                                    // 11" gives 11.
                                    length = Long.parseLong(line.substring(15).trim());
                                }
                            }
                            // Skips the body byte by byte so the next head starts in the right
                            // place. It stops early at the end of the stream.
                            for (; length > 0 && in.read() >= 0; length--) {
                            }
                            // The head is recorded before the reply is written. So once the client
                            // has its 200, both heads are in the list, and the asserts after
                            // perform need no join.
                            heads.add(head.toString());
                            // The first request gets a 303 with Location /result and the second
                            // gets a 200. Both replies carry Content-Length 0, so the client reads
                            // no body.
                            out.write((heads.size() == 1 ? "HTTP/1.1 303 See Other\r\nLocation: /result\r\n"
                                : "HTTP/1.1 200 OK\r\n").concat("Content-Length: 0\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
                            out.flush();
                        }
                    }
                } catch (IOException e) {
                    // the client went away; the asserts tell
                }
            }
        };
        server.setDaemon(true);
        server.start();
        Connection connection = new Connection("http://127.0.0.1:" + listener.getLocalPort() + "/", null);
        try {
            PostRequest post = new PostRequest("/form");
            post.addParameter("name", "value");
            // perform must follow the 303 by itself and return the status of the follow-up
            // request, 200.
            assertEquals(200, post.perform(connection).getStatus());
        } finally {
            connection.close();
            listener.close();
        }
        assertEquals(2, heads.size());
        assertTrue((String) heads.get(0), ((String) heads.get(0)).startsWith("POST /form "));
        String second = ((String) heads.get(1)).toLowerCase();
        assertTrue(second, second.startsWith("get /result "));
        // The lowercased GET head must carry neither Content-Length nor Transfer-Encoding, so none
        // of the POST's body was sent along.
        assertFalse(second, second.contains("content-length:") || second.contains("transfer-encoding:"));
    }

    private static final String USER = "admin";
    private static final String PASSWORD = "admin";
}
