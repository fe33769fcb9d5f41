package com.dranero.dtr.client.lib.vfs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import com.dranero.dtr.client.lib.vfs.actions.AddAction;
import com.dranero.dtr.client.lib.vfs.actions.CheckinAction;
import com.dranero.dtr.client.lib.vfs.actions.EditAction;
import com.dranero.dtr.client.lib.vfs.config.Configuration;
import com.dranero.dtr.client.lib.vfs.config.IClient;
import com.dranero.dtr.client.lib.vfs.config.IConfiguration;
import com.dranero.dtr.client.lib.vfs.config.ILogicalSystem;
import com.dranero.dtr.client.lib.vfs.config.IRepositoryServer;
import com.dranero.dtr.client.lib.vfs.fileservice.LocalFileService;
import com.dranero.dtr.server.stub.StubServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The jobs of the plug-in through the vfs API, set up as the plug-in's client configuration does
 * it: configuration, logical system, repository server (the stand-in on a free localhost port),
 * client, mount point, login; then in a new workspace the plug-in's add, edit and check-in actions:
 * a file added and checked in, checked out, changed and checked in again.
 */
public class VfsJobsTest {

    @Rule
    public TemporaryFolder m_temp = new TemporaryFolder();

    private StubServer m_server;

    private IVersionedFileSystemManager m_vfs;

    @Before
    public void startServer() throws Exception {
        m_server = new StubServer(0, null);
        m_server.start();
    }

    @After
    public void stop() throws Exception {
        if (m_vfs != null) {
            VersionedFileSystemFactory.releaseVersionedFileSystemManager(m_vfs);
        }
        m_server.stop();
    }

    @Test
    public void checkInOfAChangedFileGivesANewVersion() throws Exception {
        File configFolder = m_temp.newFolder("config");
        File localRoot = m_temp.newFolder("client");
        IConfiguration config = Configuration.getConfiguration(new LocalFileService().constructFile(configFolder.getAbsolutePath()));
        ILogicalSystem logicalSystem = config.createLogicalSystem("jobs");
        IRepositoryServer server = logicalSystem.addRepositoryServer(m_server.getBaseUrl(), "tester", "tester");
        IClient client = config.createClient("jobs", localRoot.getAbsolutePath(), logicalSystem);
        client.createMountPoint(server, "ws/", "");
        config.setMasterLogin("tester", "tester");

        m_vfs = VersionedFileSystemFactory.getVersionedFileSystemManager(client.getContext());
        IVfsWorkspace workspace = ((IVfsWorkspaceFolder) m_vfs.getRootFolder()).createWorkspace("main");
        assertNotNull(m_vfs.getWorkspaceByUrl(workspace.getUrl()));
        IVfsFolder folder = workspace.createSubFolder("src");

        File file = new File(folder.getLocalPath(), "hello.txt");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), "first".getBytes(StandardCharsets.UTF_8));
        IVfsActivityRecordedFolderItem item = (IVfsActivityRecordedFolderItem) m_vfs.getFolderItem(file.getAbsolutePath());
        IVfsActivity adding = workspace.createActivity("add hello");
        new AddAction(new IVfsActivityRecordedFolderItem[] { item }, adding, 0).execute();
        assertEquals(VfsFolderItemActivityState.CHECKED_OUT_FOR_CREATE, item.getActivityState());
        new CheckinAction(adding).execute();
        assertFalse(adding.isOpen());
        IVfsVersion first = item.refreshAndGetVersion();

        IVfsActivity changing = workspace.createActivity("change hello");
        new EditAction(new IVfsFile[] { (IVfsFile) item }, changing).execute();
        assertEquals(VfsFolderItemActivityState.CHECKED_OUT_FOR_EDIT, item.getActivityState());
        Files.write(file.toPath(), "second".getBytes(StandardCharsets.UTF_8));
        new CheckinAction(changing).execute();
        assertFalse(changing.isOpen());

        IVfsVersion second = item.refreshAndGetVersion();
        assertFalse(second.getUrl().equals(first.getUrl()));
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        ((IVfsFile) item).temporaryGetContent(content);
        assertEquals("second", content.toString("UTF-8"));
    }
}
