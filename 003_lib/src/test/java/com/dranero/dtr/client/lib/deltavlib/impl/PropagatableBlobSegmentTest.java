/*
 * Drives repeated failing requests through one connection identifier, then checks the pool from a
 * second thread. @Before starts a StubServer and builds a template, a DvConnectionPool, a
 * principal and an identifier that all tests share, and @After stops the server. Each test causes
 * twelve failures: segment GETs of paths the server does not have, the same GETs after the server
 * is stopped, or EXPORTs of missing version sets. Each test then ends with the same acquire and
 * release on another thread.
 */
package com.dranero.dtr.client.lib.deltavlib.impl;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.dranero.dtr.client.lib.deltavlib.VcmFailure;
import com.dranero.dtr.client.lib.deltavlib.connection.DvConnectionPool;
import com.dranero.dtr.client.lib.deltavlib.connection.IConnectionIdentifier;
import com.dranero.dtr.client.lib.deltavlib.connection.IConnectionPrincipal;
import com.dranero.dtr.client.lib.deltavlib.connection.impl.ConnectionIdentifier;
import com.dranero.dtr.client.lib.protocol.IConnection;
import com.dranero.dtr.client.lib.protocol.session.SessionContext;
import com.dranero.dtr.client.lib.protocol.templates.ConnectionTemplate;
import com.dranero.dtr.server.stub.StubServer;

/**
 * A segment GET or an EXPORT that fails, by its status or on the network, gives its pooled
 * connection back: after more failures than the pool hands out connections, another thread still
 * gets one.
 */
public class PropagatableBlobSegmentTest {

    private StubServer m_server;
    private DvConnectionPool m_pool;
    private int m_templateId;
    private IConnectionPrincipal m_principal;
    private IConnectionIdentifier m_connection;

    @Before
    public void startServer() throws Exception {
        m_server = new StubServer(0, null);
        m_server.start();
        ConnectionTemplate template = new ConnectionTemplate(m_server.getBaseUrl(), new SessionContext("tester", "tester"));
        template.setSocketReadTimeout(1000);
        m_pool = new DvConnectionPool("segments");
        // The template id returned here and the principal below select the pooled connections. The
        // failing requests, through m_connection, and the other thread both use this pair, so they
        // draw on the same connections.
        m_templateId = m_pool.addConnectionTemplate(template);
        m_principal = m_pool.createConnectionPrincipal("tester", "tester");
        m_connection = new ConnectionIdentifier(m_templateId, m_pool, m_principal);
    }

    @After
    public void stopServer() {
        m_server.stop();
    }

    @Test
    public void failedGetsOfAMissingSegmentLeaveThePoolUsable() throws Exception {
        getContentsFailsTimes(12);
        assertAnotherThreadGetsAConnection();
    }

    @Test
    public void getsThatCannotReachTheServerLeaveThePoolUsable() throws Exception {
        // Stopping the server before the loop makes every GET fail on the network rather than with
        // an answer from the server.
        m_server.stop();
        getContentsFailsTimes(12);
        assertAnotherThreadGetsAConnection();
    }

    @Test
    public void failedExportsOfAMissingVersionSetLeaveThePoolUsable() throws Exception {
        // Twelve failures, as in the GET tests, each on its own path. The try covers both export
        // and getContents, so a VcmFailure from either step counts.
        for (int i = 0; i < 12; i++) {
            try {
                new VersionSet(m_connection, "/missing/" + i).export(m_connection).getContents();
                fail("EXPORT of a missing version set succeeded");
            } catch (VcmFailure expected) {
            }
        }
        assertAnotherThreadGetsAConnection();
    }

    private void getContentsFailsTimes(int times) {
        for (int i = 0; i < times; i++) {
            try {
                // A new segment and path on each iteration, so no earlier result can be reused.
                // fail runs only when getContents returns normally.
                new PropagatableBlobSegment("wp/missing/" + i, i, 1).getContents(m_connection);
                fail("GET of a missing segment succeeded");
            } catch (VcmFailure expected) {
            }
        }
    }

    private void assertAnotherThreadGetsAConnection() throws InterruptedException {
        // run() cannot throw checked exceptions, so the other thread hands any exception back
        // through this one-element array. join makes its write visible to the assertion below.
        final Exception[] failure = new Exception[1];
        Thread other = new Thread() {
            public void run() {
                try {
                    // Acquires and releases on the same template and principal that the failed
                    // requests used. Any exception here ends up in failure[0].
                    IConnection connection = m_pool.acquireConnection(m_templateId, m_principal);
                    m_pool.releaseConnection(connection, true, m_principal);
                } catch (Exception e) {
                    failure[0] = e;
                }
            }
        };
        other.start();
        other.join();
        assertNull("no connection left for another thread", failure[0]);
    }
}
