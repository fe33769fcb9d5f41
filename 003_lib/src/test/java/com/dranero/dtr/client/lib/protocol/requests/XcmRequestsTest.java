/*
 * Sends one DeltaV macro through the library to a StubServer and checks what its listener
 * collects. Single requests first create a workspace, an activity and one file. The macro then
 * holds two transactional groups with one checkout each, and the test reads the listener's two
 * transaction responses in arrival order. The first, aimed at the existing file, must succeed; the
 * second, aimed at a file never created, must fail.
 */
package com.dranero.dtr.client.lib.protocol.requests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.dranero.dtr.client.lib.deltavlib.connection.DvConnectionPool;
import com.dranero.dtr.client.lib.deltavlib.connection.impl.ConnectionIdentifier;
import com.dranero.dtr.client.lib.deltavlib.factory.CommandFactory;
import com.dranero.dtr.client.lib.deltavlib.impl.DeltavCommand;
import com.dranero.dtr.client.lib.deltavlib.xcm.ICheckoutResponse;
import com.dranero.dtr.client.lib.deltavlib.xcm.IMacro;
import com.dranero.dtr.client.lib.deltavlib.xcm.IMacroListener;
import com.dranero.dtr.client.lib.deltavlib.xcm.IMacroStatus;
import com.dranero.dtr.client.lib.deltavlib.xcm.ITransactionResponse;
import com.dranero.dtr.client.lib.protocol.entities.StringEntity;
import com.dranero.dtr.client.lib.protocol.requests.dav.MkActivityRequest;
import com.dranero.dtr.client.lib.protocol.requests.dav.MkWorkspaceRequest;
import com.dranero.dtr.client.lib.protocol.requests.http.PutRequest;
import com.dranero.dtr.server.stub.StubServer;

/**
 * A macro of the library (two transactions, each with an xcm CHECKOUT) goes to the server
 * stand-in as one MACRO request after the library asked OPTIONS for the functionality; the
 * per-part answers come back as transaction responses: the first with the checkout's working
 * resource, the second failed (418) because its checkout failed.
 */
public class XcmRequestsTest {

    private StubServer m_server;

    @Before
    public void startServer() throws Exception {
        // Port 0 is passed, so every URL and path below is read back from the server after start
        // rather than fixed.
        m_server = new StubServer(0, null);
        m_server.start();
    }

    @After
    public void stopServer() {
        m_server.stop();
    }

    @Test
    public void macroOfCheckoutsAnswersPerTransaction() throws Exception {
        DvConnectionPool pool = new DvConnectionPool("test");
        int templateId = pool.createConnectionTemplate(m_server.getBaseUrl());
        ConnectionIdentifier connection = new ConnectionIdentifier(templateId, pool,
            pool.createConnectionPrincipal("admin", "admin"));
        String base = m_server.getBasePath();
        // The workspace, activity and file must exist before the macro runs: the first checkout
        // needs f.txt under w1 and a1 to record into. missing.txt is never put, which makes the
        // second checkout fail.
        DeltavCommand.execute(connection, new MkWorkspaceRequest(base + "ws/w1"));
        DeltavCommand.execute(connection, new MkActivityRequest(base + "act/a1"));
        DeltavCommand.execute(connection, new PutRequest(base + "ws/w1/f.txt", new StringEntity("text/plain", "UTF-8", "one")));

        final List transactions = new ArrayList();
        // A one-element array lets the anonymous listener store the end status, since a local
        // variable it captures must stay final.
        final IMacroStatus[] end = new IMacroStatus[1];
        IMacro macro = CommandFactory.createMacro(new IMacroListener() {
            public void onTransactionResponse(ITransactionResponse response) {
                transactions.add(response);
            }

            public void onMacroEnd(IMacroStatus status) {
                end[0] = status;
            }
        }, CommandFactory.createMacroOptions(), connection);
        // Each call opens its own transactional group, so the two checkouts come back as two
        // separate transaction responses rather than one.
        macro.createTransactionalCommandGroup().addCommand(
            CommandFactory.createCheckoutCommand(base + "ws/w1/f.txt", base + "act/a1", 0));
        macro.createTransactionalCommandGroup().addCommand(
            CommandFactory.createCheckoutCommand(base + "ws/w1/missing.txt", base + "act/a1", 0));
        // The assertions read the listener's results right after this call, so they rely on every
        // callback, including onMacroEnd, having run before execute returns.
        macro.execute();

        assertEquals(2, transactions.size());
        ITransactionResponse committed = (ITransactionResponse) transactions.get(0);
        assertTrue(committed.getTransactionFailureMessage(), committed.successful());
        // Only the first command response is taken, the single checkout of this group.
        ICheckoutResponse checkout = (ICheckoutResponse) committed.getCommandResponses().next();
        assertTrue(checkout.successful());
        assertNotNull(checkout.getWorkingResource());
        // The working resource must be a new path, not the checked-out file's own path.
        assertFalse((base + "ws/w1/f.txt").equals(checkout.getWorkingResource().getPath()));
        ITransactionResponse failed = (ITransactionResponse) transactions.get(1);
        assertFalse(failed.successful());
        // The failed transaction reports status 418 for the transaction as a whole.
        assertEquals(418, failed.getTransactionStatusCode());
        assertNotNull(end[0]);
    }
}
