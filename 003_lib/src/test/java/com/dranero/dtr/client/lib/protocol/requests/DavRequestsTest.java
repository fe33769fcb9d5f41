/*
 * Each test builds its data with CommandFactory commands through one connection identifier, then
 * checks what the server reports back. @Before starts a new StubServer and registers a template
 * for user "tester" with the provider from ConnectionPool.getTemplateProvider. The identifier
 * carries that template id with a null pool and principal. The first test takes a file through
 * version control, checkout and check-in via resource objects and compares the versions before and
 * after. The second sets up two activities to provoke a refused checkout.
 */
package com.dranero.dtr.client.lib.protocol.requests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.dranero.dtr.client.lib.deltavlib.ConnectionPool;
import com.dranero.dtr.client.lib.deltavlib.ICheckedInResource;
import com.dranero.dtr.client.lib.deltavlib.ICheckedOutResource;
import com.dranero.dtr.client.lib.deltavlib.IResource;
import com.dranero.dtr.client.lib.deltavlib.IVersion;
import com.dranero.dtr.client.lib.deltavlib.IVersionControlledResource;
import com.dranero.dtr.client.lib.deltavlib.IWorkingResource;
import com.dranero.dtr.client.lib.deltavlib.VcmFailure;
import com.dranero.dtr.client.lib.deltavlib.connection.IConnectionIdentifier;
import com.dranero.dtr.client.lib.deltavlib.connection.impl.ConnectionIdentifier;
import com.dranero.dtr.client.lib.deltavlib.factory.CommandFactory;
import com.dranero.dtr.client.lib.deltavlib.factory.ResourceFactoryManager;
import com.dranero.dtr.client.lib.protocol.session.SessionContext;
import com.dranero.dtr.client.lib.protocol.templates.ConnectionTemplate;
import com.dranero.dtr.server.stub.StubServer;

/**
 * The WebDAV / DeltaV requests as the library sends them (commands and resource objects) against
 * the server stand-in on a free localhost port: MKWORKSPACE, MKCOL, PUT, VERSION-CONTROL,
 * CHECKOUT, CHECKIN, PROPFIND and GET; a checkout refused by the server (DAV:error condition)
 * reaches the caller as VcmFailure with that condition.
 */
public class DavRequestsTest {

    private StubServer m_server;
    private IConnectionIdentifier m_connection;

    @Before
    public void startServer() throws Exception {
        m_server = new StubServer(0, null);
        m_server.start();
        ConnectionTemplate template = new ConnectionTemplate(m_server.getBaseUrl(), new SessionContext("tester", "tester"));
        int templateId = ConnectionPool.getTemplateProvider().addConnectionTemplate(template);
        m_connection = new ConnectionIdentifier(templateId, null, null);
    }

    @After
    public void stopServer() {
        m_server.stop();
    }

    @Test
    public void versionControlCheckoutCheckinAndReadBack() throws Exception {
        String workspace = m_server.getBasePath() + "ws/dev";
        // The file lies in a src collection under the workspace, so the collection is created
        // before the content is set.
        String file = workspace + "/src/a.txt";
        CommandFactory.createCreateWorkspaceCommand(workspace).checkedExecute(m_connection);
        CommandFactory.createCreateCollectionCommand(workspace + "/src").checkedExecute(m_connection);
        // The length argument 3 equals the byte count of the UTF-8 text "one".
        CommandFactory.createSetContentCommand(file, new ByteArrayInputStream("one".getBytes("UTF-8")), "text/plain", 3)
            .checkedExecute(m_connection);

        IResource resource = ResourceFactoryManager.getInstance().getProxyFactory().createFile(m_connection, file);
        // After putUnderVersionControl, the same resource is asked for its version-controlled
        // view. A null here means the server did not report the file as version-controlled.
        resource.putUnderVersionControl();
        IVersionControlledResource vcr = resource.getAsVersionControlled();
        assertNotNull("PROPFIND shows the file under version control", vcr);
        // The active version before the change. Its path is compared with the active version's
        // path after the check-in.
        IVersion first = vcr.getActiveVersion();

        // The checkout returns a working resource. The new content is written to its decoded path,
        // not to the file path, and the check-in is then called on the version-controlled
        // resource.
        IWorkingResource working = (IWorkingResource) vcr.getAsCheckedIn().checkout(null, ICheckedInResource.CHECKOUT_APPLY_TO_VERSION);
        CommandFactory.createSetContentCommand(working.getDecodedPath(), new ByteArrayInputStream("two".getBytes("UTF-8")),
            "text/plain", 3).checkedExecute(m_connection);
        ((ICheckedOutResource) vcr).checkin(0);

        // A new active version with a different path shows that the check-in took effect. Its
        // content must read back as "two", and the read must return an etag.
        IVersion second = vcr.getActiveVersion();
        assertTrue("the check-in made a new version", !first.getPath().equals(second.getPath()));
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        String etag = second.getAsFile().getContent(content);
        assertEquals("two", content.toString("UTF-8"));
        assertNotNull(etag);
    }

    @Test
    public void exclusiveCheckoutOfAnotherActivityRefusesTheCheckout() throws Exception {
        String base = m_server.getBasePath();
        String file = base + "ws/locked/x.txt";
        CommandFactory.createCreateWorkspaceCommand(base + "ws/locked").checkedExecute(m_connection);
        CommandFactory.createSetContentCommand(file, new ByteArrayInputStream("x".getBytes("UTF-8")), "text/plain", 1)
            .checkedExecute(m_connection);
        // Two separate activities: holder takes the file with the exclusive checkout flag, then
        // other tries a plain checkout with flags 0.
        CommandFactory.createCreateActivityCommand(base + "act/holder").checkedExecute(m_connection);
        CommandFactory.createCreateActivityCommand(base + "act/other").checkedExecute(m_connection);
        CommandFactory.createCheckoutCommand(file, base + "act/holder", ICheckedInResource.CHECKOUT_XCM_EXLUSIVE)
            .checkedExecute(m_connection);
        try {
            // Expected to throw, so fail runs only if this second checkout succeeds.
            CommandFactory.createCheckoutCommand(file, base + "act/other", 0).checkedExecute(m_connection);
            fail("checked out although another activity holds an exclusive checkout");
        } catch (VcmFailure expected) {
            // VcmFailure carries both the server's status 409 and the name of the DAV:error
            // condition to the caller.
            assertEquals(409, expected.getStatusCode());
            assertEquals("exclusive-checkout-denied", expected.getCondition());
        }
    }
}
