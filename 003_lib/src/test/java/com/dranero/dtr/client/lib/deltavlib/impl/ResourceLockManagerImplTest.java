/*
 * Takes, lists and refreshes locks on a newly created text file. @Before starts a StubServer and
 * registers the template with the provider from ConnectionPool.getTemplateProvider rather than
 * with a pool of its own. The connection identifier is built with a null pool and principal.
 * managerOfNewFile creates the workspace and the file through that identifier, then hands the file
 * path to a ResourceLockManagerImpl.
 */
package com.dranero.dtr.client.lib.deltavlib.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.ByteArrayInputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.dranero.dtr.client.lib.deltavlib.ConnectionPool;
import com.dranero.dtr.client.lib.deltavlib.connection.IConnectionIdentifier;
import com.dranero.dtr.client.lib.deltavlib.connection.impl.ConnectionIdentifier;
import com.dranero.dtr.client.lib.deltavlib.factory.CommandFactory;
import com.dranero.dtr.client.lib.deltavlib.lock.ILock;
import com.dranero.dtr.client.lib.deltavlib.lock.LockScope;
import com.dranero.dtr.client.lib.deltavlib.lock.LockSupport;
import com.dranero.dtr.client.lib.deltavlib.lock.LockType;
import com.dranero.dtr.client.lib.deltavlib.lock.TimeOutVal;
import com.dranero.dtr.client.lib.protocol.session.SessionContext;
import com.dranero.dtr.client.lib.protocol.templates.ConnectionTemplate;
import com.dranero.dtr.server.stub.StubServer;

/**
 * The lock manager of one file against the server stand-in: the supported locks are read, a lock
 * is taken and read back with its owner, then refreshed by its token.
 */
public class ResourceLockManagerImplTest {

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

    private ResourceLockManagerImpl managerOfNewFile() throws Exception {
        // Both paths are built from getBasePath, so they follow whatever base the server reports.
        String workspace = m_server.getBasePath() + "ws/lock";
        String file = workspace + "/a.txt";
        CommandFactory.createCreateWorkspaceCommand(workspace).checkedExecute(m_connection);
        // The last argument, 1, equals the byte length of the UTF-8 content "a".
        CommandFactory.createSetContentCommand(file, new ByteArrayInputStream("a".getBytes("UTF-8")), "text/plain", 1)
            .checkedExecute(m_connection);
        return new ResourceLockManagerImpl(m_connection, file);
    }

    @Test
    public void acquireLockReadsTheLockWithItsOwner() throws Exception {
        // The timeout of 3600 seconds must come back unchanged. The owner must be "tester", the
        // user of the SessionContext given to the template in startServer.
        ILock lock = managerOfNewFile().acquireLock(LockScope.EXCLUSIVE, TimeOutVal.createInSeconds(3600));
        assertEquals(LockScope.EXCLUSIVE, lock.getScope());
        assertEquals("tester", lock.getOwner());
        assertEquals(3600, lock.getTimeout().getSeconds());
        assertNotNull(lock.getToken());
    }

    @Test
    public void supportedLocksAreReadFromTheLockEntries() throws Exception {
        // The order of the two entries is asserted: exclusive write first, then shared.
        LockSupport[] supported = managerOfNewFile().getSupportedLocks();
        assertEquals(2, supported.length);
        assertEquals(LockScope.EXCLUSIVE, supported[0].getScope());
        assertEquals(LockType.WRITE, supported[0].getType());
        assertEquals(LockScope.SHARED, supported[1].getScope());
    }

    @Test
    public void refreshLockKeepsTheLockOfTheToken() throws Exception {
        ResourceLockManagerImpl manager = managerOfNewFile();
        ILock lock = manager.acquireLock(LockScope.EXCLUSIVE, TimeOutVal.createInSeconds(3600));

        // A refresh by the token of the lock just taken must return the same token.
        // discoverActiveLocks must still report one lock, so the refresh did not add a second one.
        ILock refreshed = manager.refreshLock(lock.getToken());
        assertEquals(lock.getToken(), refreshed.getToken());
        assertEquals(1, manager.discoverActiveLocks().length);
    }
}
