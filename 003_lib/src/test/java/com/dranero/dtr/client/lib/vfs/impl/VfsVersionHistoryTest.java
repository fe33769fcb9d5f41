/*
 * Before each test a stub server is started and a client with one mount point on its local root
 * folder is configured in temporary folders, which yields the versioned file system manager; after
 * the test the manager is released and the server stopped. The test checks in two versions of one
 * file in workspace "main", opens a third edit, and replaces that working resource's predecessors
 * with the second and then the first version. It then asks for the latest predecessor relative to
 * a newly created workspace "other" and expects the second version back.
 */
package com.dranero.dtr.client.lib.vfs.impl;

import static org.junit.Assert.assertEquals;

import com.dranero.dtr.client.lib.deltavlib.IVersion;
import com.dranero.dtr.client.lib.deltavlib.IWorkingResource;
import com.dranero.dtr.client.lib.vfs.IVersionedFileSystemManager;
import com.dranero.dtr.client.lib.vfs.IVfsActivity;
import com.dranero.dtr.client.lib.vfs.IVfsActivityRecordedFolderItem;
import com.dranero.dtr.client.lib.vfs.IVfsFile;
import com.dranero.dtr.client.lib.vfs.IVfsFolder;
import com.dranero.dtr.client.lib.vfs.IVfsVersion;
import com.dranero.dtr.client.lib.vfs.IVfsWorkspace;
import com.dranero.dtr.client.lib.vfs.IVfsWorkspaceFolder;
import com.dranero.dtr.client.lib.vfs.VersionedFileSystemFactory;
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

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The latest predecessor of a working resource with two predecessors (as a merge leaves it), asked
 * for a workspace that holds no closed revision of either, so that neither ranks.
 */
public class VfsVersionHistoryTest {

    @Rule
    public TemporaryFolder m_temp = new TemporaryFolder();

    private StubServer m_server;

    private IVersionedFileSystemManager m_vfs;

    @Before
    public void startServer() throws Exception {
        m_server = new StubServer(0, null);
        m_server.start();
        IConfiguration config = Configuration.getConfiguration(new LocalFileService().constructFile(m_temp.newFolder("config").getAbsolutePath()));
        ILogicalSystem logicalSystem = config.createLogicalSystem("history");
        IRepositoryServer server = logicalSystem.addRepositoryServer(m_server.getBaseUrl(), "tester", "tester");
        IClient client = config.createClient("history", m_temp.newFolder("root").getAbsolutePath(), logicalSystem);
        client.createMountPoint(server, "ws/", "");
        config.setMasterLogin("tester", "tester");
        m_vfs = VersionedFileSystemFactory.getVersionedFileSystemManager(client.getContext());
    }

    @After
    public void stop() {
        VersionedFileSystemFactory.releaseVersionedFileSystemManager(m_vfs);
        m_server.stop();
    }

    @Test
    public void theFirstPredecessorIsTakenWhenNoneRanksInTheWorkspace() throws Exception {
        IVfsWorkspaceFolder root = (IVfsWorkspaceFolder) m_vfs.getRootFolder();
        IVfsWorkspace workspace = root.createWorkspace("main");
        IVfsFolder folder = workspace.createSubFolder("src");
        File file = new File(folder.getLocalPath(), "m.txt");
        // mkdirs creates the src folder on disk if it is not there yet, so the Files.write below
        // does not fail for a missing parent.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), "first".getBytes(StandardCharsets.UTF_8));
        // The item is looked up by the file's absolute path after the file exists; the same object
        // is later cast to IVfsFile for the edits.
        VfsActivityRecordedFolderItem item = (VfsActivityRecordedFolderItem) m_vfs.getFolderItem(file.getAbsolutePath());
        IVfsActivity adding = workspace.createActivity("add m");
        new AddAction(new IVfsActivityRecordedFolderItem[] { item }, adding, 0).execute();
        new CheckinAction(adding).execute();
        // refreshAndGetVersion is called after each checkin so the item reports the version just
        // created, giving first and then second.
        IVfsVersion first = item.refreshAndGetVersion();
        IVfsActivity changing = workspace.createActivity("change m");
        // The file is opened for edit in a new activity before its content changes; the checkin of
        // that activity produces the second version.
        new EditAction(new IVfsFile[] { (IVfsFile) item }, changing).execute();
        Files.write(file.toPath(), "second".getBytes(StandardCharsets.UTF_8));
        new CheckinAction(changing).execute();
        IVfsVersion second = item.refreshAndGetVersion();

        // This third edit is never checked in, leaving an open working resource whose predecessor
        // set can be replaced.
        new EditAction(new IVfsFile[] { (IVfsFile) item }, workspace.createActivity("merge m")).execute();
        IWorkingResource working = item.getDvWorkingResource();
        // The second version sits at index 0 and the first at index 1, so the expected result is
        // the first entry of the set.
        working.setPredecessorSet(new IVersion[] { ((VfsVersion) second).getDvVersion(), ((VfsVersion) first).getDvVersion() });
        // The workspace is created only now and nothing is checked in through it.
        VfsWorkspace other = (VfsWorkspace) root.createWorkspace("other");
        IVersion latest = VfsVersionHistory.preliminary__getLatestPredecessor(working, other);
        // The VFS version's path is compared with the decoded path of the DeltaV version that was
        // returned.
        assertEquals(second.getPath(), latest.getDecodedPath());
    }
}
