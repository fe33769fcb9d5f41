/*
 * Runs the plug-in's everyday jobs against a StubServer through the vfs API. newClient builds the
 * configuration, logical system and repository server once per test, then adds one client per name
 * with its own local root and a "ws/" mount point, so two clients in one test share one server
 * entry. Each test gets a manager from a client's context, works in a new workspace through the
 * action classes, and checks states, versions, content, collisions or status codes. stop releases
 * whichever managers a test created before the server goes down.
 */
package com.dranero.dtr.client.lib.vfs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.dranero.dtr.client.lib.vfs.actions.AddAction;
import com.dranero.dtr.client.lib.vfs.actions.CheckinAction;
import com.dranero.dtr.client.lib.vfs.actions.CheckoutLockAction;
import com.dranero.dtr.client.lib.vfs.actions.EditAction;
import com.dranero.dtr.client.lib.vfs.actions.IVfsProgressMonitor;
import com.dranero.dtr.client.lib.vfs.actions.SyncAction;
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
import java.util.Calendar;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The jobs of the plug-in through the vfs API, set up as the plug-in's client configuration does
 * it: configuration, logical system, repository server (the stand-in on a free localhost port),
 * client, mount point, login; then in a new workspace the plug-in's add, edit and check-in actions:
 * a file added and checked in, checked out, changed and checked in again. Also: two clients
 * changing one file (the second check-in collides), log-in with a wrong password, and the same
 * jobs with compression switched on (as the plug-in's connection settings do).
 */
public class VfsJobsTest {

    @Rule
    public TemporaryFolder m_temp = new TemporaryFolder();

    private StubServer m_server;

    private IVersionedFileSystemManager m_vfs;

    /**
     * Set only by the two-client test; stop skips it when it is null.
     */
    private IVersionedFileSystemManager m_otherVfs;

    /**
     * Created by the first newClient call of a test and shared by every later client of that test.
     */
    private IConfiguration m_config;

    private IRepositoryServer m_repositoryServer;

    @Before
    public void startServer() throws Exception {
        // Port 0 is passed, and URLs are read back from getBaseUrl.
        m_server = new StubServer(0, null);
        m_server.start();
    }

    /** A client of the plug-in's kind (own local root, mount point "ws/") logged in as tester. */
    private IClient newClient(String name) throws Exception {
        // Only the first call builds the configuration, logical system and repository server.
        // Later calls reuse them, so every client points to the same server.
        if (m_config == null) {
            File configFolder = m_temp.newFolder("config");
            m_config = Configuration.getConfiguration(new LocalFileService().constructFile(configFolder.getAbsolutePath()));
            ILogicalSystem logicalSystem = m_config.createLogicalSystem("jobs");
            m_repositoryServer = logicalSystem.addRepositoryServer(m_server.getBaseUrl(), "tester", "tester");
        }
        // TemporaryFolder.newFolder fails for a name that already exists, so each client name can
        // be used only once per test.
        IClient client = m_config.createClient(name, m_temp.newFolder(name).getAbsolutePath(), m_repositoryServer.getLogicalSystem());
        client.createMountPoint(m_repositoryServer, "ws/", "");
        m_config.setMasterLogin("tester", "tester");
        return client;
    }

    @After
    public void stop() throws Exception {
        // Tests that never create a manager, such as the login and restart tests, leave these
        // null, hence the checks.
        if (m_vfs != null) {
            VersionedFileSystemFactory.releaseVersionedFileSystemManager(m_vfs);
        }
        if (m_otherVfs != null) {
            VersionedFileSystemFactory.releaseVersionedFileSystemManager(m_otherVfs);
        }
        m_server.stop();
    }

    @Test
    public void checkInOfAChangedFileGivesANewVersion() throws Exception {
        m_vfs = VersionedFileSystemFactory.getVersionedFileSystemManager(newClient("jobs").getContext());
        IVfsWorkspace workspace = ((IVfsWorkspaceFolder) m_vfs.getRootFolder()).createWorkspace("main");
        // The workspace must be found again by its URL right after its creation.
        assertNotNull(m_vfs.getWorkspaceByUrl(workspace.getUrl()));
        IVfsFolder folder = workspace.createSubFolder("src");

        File file = new File(folder.getLocalPath(), "hello.txt");
        // Makes sure the local folder exists before the file is written.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), "first".getBytes(StandardCharsets.UTF_8));
        IVfsActivityRecordedFolderItem item = (IVfsActivityRecordedFolderItem) m_vfs.getFolderItem(file.getAbsolutePath());
        IVfsActivity adding = workspace.createActivity("add hello");
        new AddAction(new IVfsActivityRecordedFolderItem[] { item }, adding, 0).execute();
        // After the add and before the check-in, the item is checked out for create.
        assertEquals(VfsFolderItemActivityState.CHECKED_OUT_FOR_CREATE, item.getActivityState());
        new CheckinAction(adding).execute();
        assertFalse(adding.isOpen());
        // The first version is kept so its URL can be compared with the version after the second
        // check-in.
        IVfsVersion first = item.refreshAndGetVersion();

        IVfsActivity changing = workspace.createActivity("change hello");
        new EditAction(new IVfsFile[] { (IVfsFile) item }, changing).execute();
        assertEquals(VfsFolderItemActivityState.CHECKED_OUT_FOR_EDIT, item.getActivityState());
        // Written only after the edit has checked the file out, so this text becomes the content
        // of the new version.
        Files.write(file.toPath(), "second".getBytes(StandardCharsets.UTF_8));
        new CheckinAction(changing).execute();
        assertFalse(changing.isOpen());

        IVfsVersion second = item.refreshAndGetVersion();
        // A check-in of changed content must give a version with another URL, and its content must
        // be the new text.
        assertFalse(second.getUrl().equals(first.getUrl()));
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        ((IVfsFile) item).temporaryGetContent(content);
        assertEquals("second", content.toString("UTF-8"));
    }

    /** Adds a file with the given content to the folder in a new activity and checks it in. */
    private IVfsActivityRecordedFolderItem addAndCheckIn(IVfsWorkspace workspace, IVfsFolder folder, String name, String text)
        throws Exception {
        File file = new File(folder.getLocalPath(), name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        IVfsActivityRecordedFolderItem item = (IVfsActivityRecordedFolderItem) m_vfs.getFolderItem(file.getAbsolutePath());
        IVfsActivity adding = workspace.createActivity("add " + name);
        new AddAction(new IVfsActivityRecordedFolderItem[] { item }, adding, 0).execute();
        new CheckinAction(adding).execute();
        assertFalse(adding.isOpen());
        return item;
    }

    @Test
    public void secondCheckInOfTheSameFileCollides() throws Exception {
        m_vfs = VersionedFileSystemFactory.getVersionedFileSystemManager(newClient("first").getContext());
        IVfsWorkspace workspace = ((IVfsWorkspaceFolder) m_vfs.getRootFolder()).createWorkspace("shared");
        IVfsFile mine = (IVfsFile) addAndCheckIn(workspace, workspace.createSubFolder("src"), "c.txt", "base");
        m_otherVfs = VersionedFileSystemFactory.getVersionedFileSystemManager(newClient("second").getContext());
        // The second client has its own local root and manager and finds the same workspace by
        // URL. The sync then brings c.txt into that root.
        IVfsWorkspace otherWorkspace = m_otherVfs.getWorkspaceByUrl(workspace.getUrl());
        new SyncAction(otherWorkspace).execute();
        IVfsFile theirs = (IVfsFile) m_otherVfs.getFolderItem(new File(otherWorkspace.getLocalPath(), "src/c.txt").getPath());

        IVfsActivity myActivity = workspace.createActivity("mine");
        new EditAction(new IVfsFile[] { mine }, myActivity).execute();
        IVfsActivity theirActivity = otherWorkspace.createActivity("theirs");
        // Both activities edit before either checks in, so both are based on the same version of
        // c.txt.
        new EditAction(new IVfsFile[] { theirs }, theirActivity).execute();
        Files.write(new File(mine.getLocalPath()).toPath(), "mine".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(theirs.getLocalPath()).toPath(), "theirs".getBytes(StandardCharsets.UTF_8));
        CheckinAction myCheckin = new CheckinAction(myActivity);
        // The first check-in wins: its activity closes and it reports no collision.
        myCheckin.execute();
        assertFalse(myActivity.isOpen());
        assertEquals(0, myCheckin.getCollisions().length);

        CheckinAction theirCheckin = new CheckinAction(theirActivity);
        // The second check-in is refused with one check-in collision that points at the second
        // client's file. The active version still carries the first check-in's text.
        theirCheckin.execute();
        assertTrue("a refused check-in leaves the activity open", theirActivity.isOpen());
        assertEquals(1, theirCheckin.getCollisions().length);
        IVfsCollision collision = theirCheckin.getCollisions()[0];
        assertEquals(VfsCollisionCategory.CHECKIN_COLLISION, collision.getCollisionCategory());
        assertEquals(theirs.getLocalPath(),
            ((IVfsCheckinCollision) collision).getFolderItemForCollidingVersion().getLocalPath());
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        collision.getValidSourceVersion().getContent(content);
        assertEquals("the active version is the first check-in's", "mine", content.toString("UTF-8"));
    }

    /** A client whose name and local root hold an ampersand is still configured after a restart. */
    @Test
    public void aClientWithAnAmpersandIsKeptAcrossARestart() throws Exception {
        IClient client = newClient("R&D");
        // saveAll writes the configuration to the config folder. A new Configuration built on that
        // folder reads it back as after a restart, so the client must return under its name with
        // the same local root.
        m_config.saveAll();
        IConfiguration restarted = new com.dranero.dtr.client.lib.vfs.config.impl.Configuration(
            new LocalFileService().constructFile(new File(m_temp.getRoot(), "config").getAbsolutePath()));
        IClient again = restarted.getClient("R&D");
        assertNotNull("the client after a restart", again);
        assertEquals(client.getAbsoluteLocalRoot(), again.getAbsoluteLocalRoot());
    }

    /** The server has no version of the workspace then (404): the sync (as the plug-in's Sync To Date calls it) ends without an error. */
    @Test
    public void syncOfAWorkspaceToADateBeforeItExistedEndsWithoutAnError() throws Exception {
        m_vfs = VersionedFileSystemFactory.getVersionedFileSystemManager(newClient("dated").getContext());
        // The date is taken before the workspace exists; sleeping 1.1 s keeps it more than a
        // second earlier than the creation.
        Calendar before = Calendar.getInstance();
        Thread.sleep(1100);
        IVfsWorkspace workspace = ((IVfsWorkspaceFolder) m_vfs.getRootFolder()).createWorkspace("dated");
        addAndCheckIn(workspace, workspace.createSubFolder("src"), "d.txt", "dated");
        // The test only needs this call to return without throwing.
        workspace.syncToDate(before);
    }

    /** The generated activity name holds the mangled workspace path, here with Cyrillic letters. */
    @Test
    public void anActivityIsCreatedInAWorkspaceWithACyrillicName() throws Exception {
        m_vfs = VersionedFileSystemFactory.getVersionedFileSystemManager(newClient("cyrillic").getContext());
        // The name is given as Unicode escapes of Cyrillic letters.
        IVfsWorkspace workspace = ((IVfsWorkspaceFolder) m_vfs.getRootFolder()).createWorkspace("\u043f\u0440\u043e\u0435\u043a\u0442");
        assertTrue(workspace.createActivity("cyrillic").isOpen());
    }

    @Test
    public void logInWithAWrongPasswordIsRefused() throws Exception {
        IVfsContext context = newClient("login").getContext();
        // The first root locator of the client's context serves as the server to ping.
        IVfsRemoteLocator server = context.getRootRemoteLocators()[0];
        // Changing the master login changes what the next ping sends: a wrong password gives 401,
        // and putting the right one back gives 200.
        m_config.setMasterLogin("tester", "wrong");
        assertEquals(401, context.httpPing(server, 1, 10000, 0));
        m_config.setMasterLogin("tester", "tester");
        assertEquals(200, context.httpPing(server, 1, 10000, 0));
    }

    @Test
    public void compressedTransferKeepsTheContent() throws Exception {
        IClient client = newClient("zipped");
        // Compression is switched on before the manager is created from the client's context. The
        // content read back must still equal the text written.
        m_repositoryServer.setCompression(true);
        m_vfs = VersionedFileSystemFactory.getVersionedFileSystemManager(client.getContext());
        IVfsWorkspace workspace = ((IVfsWorkspaceFolder) m_vfs.getRootFolder()).createWorkspace("zipped");
        StringBuilder text = new StringBuilder();
        // 500 lines, each with three non-ASCII letters that take two bytes each in UTF-8, so the
        // round trip also checks that the encoding survives.
        for (int i = 0; i < 500; i++) {
            text.append("line ").append(i).append(" \u00e4\u00f6\u00fc\n");
        }
        IVfsFile file = (IVfsFile) addAndCheckIn(workspace, workspace.createSubFolder("src"), "z.txt", text.toString());
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        file.temporaryGetContent(content);
        assertEquals(text.toString(), content.toString("UTF-8"));
    }

    /** Notes each start and finish it is told of. */
    private static class RecordingMonitor implements IVfsProgressMonitor {
        /**
         * Each onStart adds "start " and each onFinish adds "finish", or "failed " followed by the
         * error. So "start finish" means exactly one start followed by one finish without error.
         */
        final StringBuilder m_log = new StringBuilder();

        public void onStart() {
            m_log.append("start ");
        }

        /**
         * Progress values are ignored; only start and finish matter to the test.
         */
        public void onProgress(int percentageValue) {
        }

        public void onFinish(Throwable error) {
            m_log.append(error == null ? "finish" : "failed " + error);
        }

        public void onFinish(Throwable error, boolean alreadyLoggedInActionLog) {
            // The two-argument form delegates, so the log is the same whichever overload the
            // action calls.
            onFinish(error);
        }
    }

    /** A monitor set on the check-in or lock action after it was made is told of its start and finish. */
    @Test
    public void aMonitorSetOnTheCheckInOrLockActionIsToldOfStartAndFinish() throws Exception {
        m_vfs = VersionedFileSystemFactory.getVersionedFileSystemManager(newClient("monitored").getContext());
        IVfsWorkspace workspace = ((IVfsWorkspaceFolder) m_vfs.getRootFolder()).createWorkspace("monitored");
        File file = new File(workspace.createSubFolder("src").getLocalPath(), "m.txt");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), "monitored".getBytes(StandardCharsets.UTF_8));
        IVfsActivityRecordedFolderItem item = (IVfsActivityRecordedFolderItem) m_vfs.getFolderItem(file.getAbsolutePath());
        IVfsActivity adding = workspace.createActivity("add m");
        new AddAction(new IVfsActivityRecordedFolderItem[] { item }, adding, 0).execute();
        CheckinAction checkin = new CheckinAction(adding);
        RecordingMonitor checkinMonitor = new RecordingMonitor();
        // The monitor is set after the action was built, which is the case this test covers.
        checkin.setProgressMonitor(checkinMonitor);
        checkin.execute();
        assertFalse(adding.isOpen());
        assertEquals("start finish", checkinMonitor.m_log.toString());

        // as the plug-in does it: the monitor given to the action, then a basic monitor set for the work
        IVfsActivity changing = workspace.createActivity("change m");
        RecordingMonitor editMonitor = new RecordingMonitor();
        // The monitor goes into the constructor and a basic monitor is set afterwards; editMonitor
        // must still see one start and one finish.
        EditAction edit = new EditAction(new IVfsActivityRecordedFolderItem[] { item }, changing, 0, false, editMonitor);
        edit.setProgressMonitor(IVfsBasicProgressMonitor.BasicProgressMonitorAdaptor);
        edit.execute();
        assertEquals(VfsFolderItemActivityState.CHECKED_OUT_FOR_EDIT, item.getActivityState());
        assertEquals("start finish", editMonitor.m_log.toString());

        CheckoutLockAction lock = new CheckoutLockAction(new IVfsActivityRecordedFolderItem[] { item }, 0, CheckoutLockAction.SET_LOCK, null);
        RecordingMonitor lockMonitor = new RecordingMonitor();
        // As with the check-in, the lock action gets its monitor after construction.
        lock.setProgressMonitor(lockMonitor);
        lock.execute();
        assertEquals("start finish", lockMonitor.m_log.toString());
    }
}
