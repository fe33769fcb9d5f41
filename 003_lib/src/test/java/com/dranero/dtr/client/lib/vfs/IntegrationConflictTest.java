/*
 * Builds one integration conflict on a StubServer through the vfs API and checks how the library
 * reports and resolves it. Setup configures a single client mounted on "ws/". conflict() creates
 * workspace dev with src/c.txt, copies dev's integrated activities into a new workspace cons,
 * changes the file in both, and integrates dev's change into cons, leaving exactly one collision
 * there. Each test starts from that collision and inspects version relations, merge versions,
 * discards or revisions. integrate runs over a separate admin connection, while every other step
 * runs as the configured user.
 */
package com.dranero.dtr.client.lib.vfs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.dranero.dtr.client.lib.deltavlib.connection.DvConnectionPool;
import com.dranero.dtr.client.lib.deltavlib.connection.impl.ConnectionIdentifier;
import com.dranero.dtr.client.lib.deltavlib.impl.DeltavCommand;
import com.dranero.dtr.client.lib.protocol.requests.xcm.IntegrateRequest;
import com.dranero.dtr.client.lib.protocol.util.Encoder;
import com.dranero.dtr.client.lib.vfs.actions.AddAction;
import com.dranero.dtr.client.lib.vfs.actions.CheckinAction;
import com.dranero.dtr.client.lib.vfs.actions.EditAction;
import com.dranero.dtr.client.lib.vfs.actions.SyncAction;
import com.dranero.dtr.client.lib.vfs.config.Configuration;
import com.dranero.dtr.client.lib.vfs.config.IClient;
import com.dranero.dtr.client.lib.vfs.config.IConfiguration;
import com.dranero.dtr.client.lib.vfs.config.ILogicalSystem;
import com.dranero.dtr.client.lib.vfs.config.IRepositoryServer;
import com.dranero.dtr.client.lib.vfs.fileservice.LocalFileService;
import com.dranero.dtr.client.lib.vfs.impl.VfsCollisionQuery;
import com.dranero.dtr.server.stub.StubServer;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * An integration conflict as the stand-in keeps it and the library reads it: a file changed in
 * workspace dev and in workspace cons, dev's activity integrated into cons (by a plain INTEGRATE,
 * as an administrator's tool would). The version history then shows the conflict as a collision
 * relation, the merge finds the checked-out (open) successor of the active version, and a discard
 * recorded in an activity of the user's shows as a discard-merge relation that can be undone.
 */
public class IntegrationConflictTest {

    @Rule
    public TemporaryFolder m_temp = new TemporaryFolder();

    private StubServer m_server;

    private IVersionedFileSystemManager m_vfs;

    @Before
    public void startServer() throws Exception {
        m_server = new StubServer(0, null);
        m_server.start();
        // The configuration lives in a fresh temporary folder, so each test starts without clients
        // or logical systems from earlier runs.
        File configFolder = m_temp.newFolder("config");
        IConfiguration config = Configuration.getConfiguration(new LocalFileService().constructFile(configFolder.getAbsolutePath()));
        ILogicalSystem logicalSystem = config.createLogicalSystem("conflicts");
        IRepositoryServer server = logicalSystem.addRepositoryServer(m_server.getBaseUrl(), "tester", "tester");
        IClient client = config.createClient("conflicts", m_temp.newFolder("root").getAbsolutePath(), logicalSystem);
        // Remote paths under "ws/" are mapped to the client's local root, which is what lets m_vfs
        // find items by local file path below.
        client.createMountPoint(server, "ws/", "");
        config.setMasterLogin("tester", "tester");
        m_vfs = VersionedFileSystemFactory.getVersionedFileSystemManager(client.getContext());
    }

    @After
    public void stop() {
        // The manager is released before the server stops, while the server can still be reached.
        VersionedFileSystemFactory.releaseVersionedFileSystemManager(m_vfs);
        m_server.stop();
    }

    /** INTEGRATE of the activity (encoded path) into the workspace, as an administrator's tool. */
    private void integrate(String activity, IVfsWorkspace workspace) throws Exception {
        // A new pool with admin credentials on each call keeps these requests apart from the
        // user's connections. The workspace path is encoded here, while activity must arrive
        // already encoded, as both callers supply it.
        DvConnectionPool pool = new DvConnectionPool("admin");
        int templateId = pool.createConnectionTemplate(m_server.getBaseUrl());
        ConnectionIdentifier admin = new ConnectionIdentifier(templateId, pool, pool.createConnectionPrincipal("admin", "admin"));
        DeltavCommand.execute(admin, new IntegrateRequest(Encoder.encodePath(workspace.getAbsoluteRemotePath()), activity));
    }

    private IVfsFile change(IVfsWorkspace workspace, String text) throws Exception {
        // The sync comes first so that the local copy holds the server's current version; for
        // cons, the file only exists locally after this.
        new SyncAction(workspace).execute();
        IVfsFile file = (IVfsFile) m_vfs.getFolderItem(new File(workspace.getLocalPath(), "src/c.txt").getPath());
        IVfsActivity activity = workspace.createActivity("change in " + workspace.getName());
        new EditAction(new IVfsFile[] { file }, activity).execute();
        // The new text is written only after the edit has checked the file out, so the check-in
        // carries it as a new version.
        Files.write(new File(file.getLocalPath()).toPath(), text.getBytes(StandardCharsets.UTF_8));
        new CheckinAction(activity).execute();
        assertFalse(activity.isOpen());
        return file;
    }

    /** The open integration conflict on src/c.txt in workspace cons. */
    private IVfsIntegrateCollision conflict() throws Exception {
        IVfsWorkspaceFolder root = (IVfsWorkspaceFolder) m_vfs.getRootFolder();
        IVfsWorkspace dev = root.createWorkspace("dev");
        IVfsFolder src = dev.createSubFolder("src");
        File file = new File(src.getLocalPath(), "c.txt");
        // Makes sure the local folder exists before the file is written into it.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), "base".getBytes(StandardCharsets.UTF_8));
        IVfsActivity adding = dev.createActivity("add c");
        new AddAction(new IVfsActivityRecordedFolderItem[] { (IVfsActivityRecordedFolderItem) m_vfs.getFolderItem(file.getPath()) },
            adding, 0).execute();
        new CheckinAction(adding).execute();
        IVfsWorkspace cons = root.createWorkspace("cons");
        // everything integrated into dev so far (the folder's creation too) goes to cons as well
        HttpResponse<String> dav = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(dev.getUrl()))
            .method("PROPFIND", HttpRequest.BodyPublishers.noBody()).header("Depth", "0")
            .header("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:admin".getBytes(StandardCharsets.UTF_8))).build(),
            HttpResponse.BodyHandlers.ofString());
        // The lazy group takes everything between the opening tag of the integrated-activity
        // property and its closing tag, which may carry a namespace prefix. Only the first such
        // property in the PROPFIND answer is used.
        Matcher integrated = Pattern.compile("integrated-activity>(.*?)</\\w*:?integrated-activity").matcher(dav.body());
        assertTrue(dav.body(), integrated.find());
        // Each href inside the property names one activity integrated into dev. They are
        // integrated into cons one by one, in the order they appear.
        Matcher href = Pattern.compile("<D:href>([^<]*)</D:href>").matcher(integrated.group(1));
        while (href.find()) {
            integrate(href.group(1), cons);
        }
        // After this, dev has two closed activities: the add and this change.
        change(dev, "changed in dev");
        // Starts from the first closed activity, then takes the last one whose display name begins
        // with "change". This skips the "add c" activity whatever order getActivities returns.
        IVfsActivity devChange = dev.getActivities(VfsActivityState.CLOSED)[0];
        for (IVfsActivity a : dev.getActivities(VfsActivityState.CLOSED)) {
            if (a.getDisplayName().startsWith("change")) {
                devChange = a;
            }
        }
        // The change in cons is checked in before dev's change arrives. Both workspaces then hold
        // a successor of the same base version, so the integration below collides.
        change(cons, "changed in cons");
        integrate(Encoder.encodePath(devChange.getAbsoluteRemotePath()), cons);
        // Collisions are read only after this refresh; an empty query here must list exactly this
        // one.
        cons.getRepository().refreshIntegrateCollisions(new VfsCollisionQuery());
        IVfsIntegrateCollision[] collisions = cons.getIntegrateCollisions();
        assertEquals(1, collisions.length);
        return collisions[0];
    }

    /** The first relation of the type that comes into the version (its history refreshed), or null. */
    private static IVfsVersionRelation relation(IVfsVersion version, VfsVersionRelationType type) {
        // The history is refreshed first so that the predecessor relations read next reflect the
        // server's current state.
        version.getVersionHistoryWithRefresh();
        for (IVfsVersionRelation relation : version.getPredecessorRelationSet()) {
            if (relation.getRelationType() == type) {
                return relation;
            }
        }
        return null;
    }

    @Test
    public void theVersionHistoryShowsTheOpenConflictAsACollisionRelation() throws Exception {
        IVfsIntegrateCollision collision = conflict();
        // The collision shows as a relation from the active version into the colliding version. It
        // is visible in the collision's workspace and links back to the same collision.
        IVfsVersionRelation relation = relation(collision.getCollidingVersion(), VfsVersionRelationType.PRED_SUCC_COLLISION);
        assertNotNull("no collision relation into the colliding version", relation);
        assertEquals(collision.getActiveVersion().getVersionId(), relation.getSourceVersionId());
        assertTrue(relation.isVisibleInWorkspace(collision.getWorkspacePath()));
        assertEquals(collision.getPath(), relation.getIntegrateCollision().getPath());
    }

    @Test
    public void mergeChecksOutTheActiveVersionAsItsOpenSuccessorAndUndoMergeRevertsIt() throws Exception {
        IVfsIntegrateCollision collision = conflict();
        IVfsActivity merging = collision.getWorkspace().createActivity("merge c");
        // Merging needs an activity of the user's to hold the checkout in the collision's own
        // workspace.
        IVfsMergeVersion merge = collision.createMergeVersion(merging, collision.getWorkspace());
        assertNotNull(merge);
        assertNotNull("no open successor of the active version", collision.getMergeVersion());
        // Reverting must clear the open successor again, so getMergeVersion falls back to null.
        collision.revertMergeVersion();
        assertEquals(null, collision.getMergeVersion());
    }

    @Test
    public void aDiscardIsRecordedInTheActivityGivenAndCanBeUndone() throws Exception {
        IVfsIntegrateCollision collision = conflict();
        IVfsVersion active = collision.getActiveVersion();
        IVfsActivity accepting = collision.getWorkspace().createActivity("accept the active version");
        collision.discardCollidingVersion(accepting);
        // The discard appears as a relation into the active version, coming from the colliding
        // version and created by the accepting activity. That activity stays open because it has
        // not been checked in.
        IVfsVersionRelation discard = relation(active, VfsVersionRelationType.DISCARD_MERGE);
        assertNotNull("no discard-merge relation into the discard target", discard);
        assertEquals(collision.getCollidingVersion().getVersionId(), discard.getSourceVersionId());
        assertEquals(accepting.getAbsoluteRemotePath(), discard.getCreatingActivity().getAbsoluteRemotePath());
        assertEquals(VfsActivityState.OPEN, discard.getCreatingActivity().getState());
        // Undoing the discard in the same activity removes the relation, so a fresh lookup finds
        // none.
        active.undoDiscard(accepting);
        assertEquals(null, relation(active, VfsVersionRelationType.DISCARD_MERGE));
    }

    /** After a checked-in discard no collision is open, and a refresh asking for every state shows the closed one. */
    @Test
    public void aClosedCollisionIsListedByARefreshForEveryStateAfterOneForOpenOnes() throws Exception {
        IVfsIntegrateCollision collision = conflict();
        IVfsWorkspace cons = collision.getWorkspace();
        IVfsActivity accepting = cons.createActivity("accept the active version");
        collision.discardCollidingVersion(accepting);
        // Checking in the accepting activity is what closes the collision.
        new CheckinAction(accepting).execute();
        VfsCollisionQuery open = new VfsCollisionQuery();
        // A query limited to open collisions now lists nothing. The next query, with no state set,
        // lists the closed collision, so getIntegrateCollisions reflects whichever refresh ran
        // last.
        open.setCollisionState(VfsCollisionState.OPEN);
        cons.getRepository().refreshIntegrateCollisions(open);
        assertEquals(0, cons.getIntegrateCollisions().length);
        cons.getRepository().refreshIntegrateCollisions(new VfsCollisionQuery());
        assertEquals(1, cons.getIntegrateCollisions().length);
        assertEquals(VfsCollisionState.CLOSED, cons.getIntegrateCollisions()[0].getCollisionState());
    }

    /** After a checked-in discard the active version has two revisions: its check-in (Edit) and the discard. */
    @Test
    public void theRevisionOfACheckedInDiscardIsADiscard() throws Exception {
        IVfsIntegrateCollision collision = conflict();
        IVfsVersion active = collision.getActiveVersion();
        IVfsActivity accepting = collision.getWorkspace().createActivity("accept the active version");
        collision.discardCollidingVersion(accepting);
        new CheckinAction(accepting).execute();
        // Only revisions recorded in the collision's workspace are asked for.
        IVfsRevision[] revisions = active.getVersionHistoryWithRefresh().getRevisionsInWorkspace(collision.getWorkspace().getAbsoluteRemotePath());
        IVfsRevision first = null;
        IVfsRevision last = null;
        // Keeps the revisions of the active version with the lowest and the highest ISN. With ISNs
        // 3 and 7, first ends at 3, the check-in (Edit), and last at 7, the discard.
        for (IVfsRevision revision : revisions) {
            if (revision.getVersion().getVersionId().equals(active.getVersionId())) {
                first = first == null || revision.getISN() < first.getISN() ? revision : first;
                last = last == null || revision.getISN() > last.getISN() ? revision : last;
            }
        }
        assertEquals(VfsRevisionAction.EDIT, first.getAction());
        assertEquals(VfsRevisionAction.DISCARD, last.getAction());
    }
}
