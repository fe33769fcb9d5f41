package com.dranero.dtr.client.eclipse.tests;

import static com.dranero.dtr.client.eclipse.tests.Bench.*;
import static com.dranero.dtr.client.eclipse.tests.WorkbenchJobTests.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExecutableExtension;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IStorageEditorInput;
import org.eclipse.ui.IViewPart;

import com.dranero.dtr.client.eclipse.tests.WorkbenchJobTests.Job;
import com.dranero.dtr.client.lib.deltavlib.ConnectionPool;
import com.dranero.dtr.client.lib.deltavlib.IActivity;
import com.dranero.dtr.client.lib.deltavlib.IResourceFactory;
import com.dranero.dtr.client.lib.deltavlib.IWorkspace;
import com.dranero.dtr.client.lib.deltavlib.connection.IConnectionIdentifier;
import com.dranero.dtr.client.lib.deltavlib.connection.impl.ConnectionIdentifier;
import com.dranero.dtr.client.lib.deltavlib.factory.CommandFactory;
import com.dranero.dtr.client.lib.deltavlib.factory.ResourceFactoryManager;
import com.dranero.dtr.client.lib.deltavlib.xcm.IIntegrateCollision;
import com.dranero.dtr.client.lib.protocol.session.SessionContext;
import com.dranero.dtr.client.lib.protocol.templates.ConnectionTemplate;
import com.dranero.dtr.client.lib.vfs.IVfsActivity;
import com.dranero.dtr.client.lib.vfs.IVfsFile;
import com.dranero.dtr.client.lib.vfs.IVfsIntegrateCollision;
import com.dranero.dtr.client.lib.vfs.IVfsVersion;
import com.dranero.dtr.client.lib.vfs.IVfsVersionHistory;
import com.dranero.dtr.client.lib.vfs.IVfsVersionRelation;
import com.dranero.dtr.client.lib.vfs.IVfsWorkspace;
import com.dranero.dtr.client.lib.vfs.VfsCollisionState;
import com.dranero.dtr.client.lib.vfs.VfsVersionRelationType;
import com.dranero.dtr.client.lib.vfs.actions.CheckinAction;
import com.dranero.dtr.client.lib.vfs.actions.VfsActionManager;
import com.dranero.dtr.client.lib.vfs.impl.VfsCollisionQuery;

/**
 * The conflict jobs (63 merge, 26, 64, 65, 66). Integration conflicts are set up once, as an
 * administrator would with another tool, through the library's DeltaV calls: files created in a
 * workspace FROM are integrated into a workspace INTO; each side then changes another line of
 * them, and FROM's change integrated into INTO collides. Every job after that runs through the
 * plug-in.
 */
final class ConflictJobTests {

    static final String FROM = "conflict-from";
    static final String INTO = "conflict-into";
    /** The folder of the files in conflict in both workspaces. */
    static final String FOLDER = "cf";
    static final String BASE = "first line\nsecond line\nthird line\n";
    static final String INTO_CONTENT = "first line, changed in " + INTO + "\nsecond line\nthird line\n";
    static final String FROM_CONTENT = "first line\nsecond line\nthird line, changed in " + FROM + "\n";
    /** What a merge of both changes gives. */
    static final String MERGED = "first line, changed in " + INTO + "\nsecond line\nthird line, changed in " + FROM + "\n";
    static final String MERGE_ACTIVITY = "Job Test Merge";
    /** The files in conflict, one a job (the workbench has no editor for the extension of ACTIVE, so the text editor opens it). */
    static final String MERGE = "merge.txt", ACTIVE = "active.ver", COLLIDING = "colliding.txt", GRAPH = "graph.txt",
        AUTO_UI = "auto1.txt", AUTO_UI2 = "auto2.txt", AUTO = "auto3.txt", AUTO2 = "auto4.txt";

    private final WorkbenchJobTests m_tests;
    private IVfsWorkspace m_into;
    private boolean m_setUp;

    private ConflictJobTests(WorkbenchJobTests tests) {
        m_tests = tests;
    }

    static void register(WorkbenchJobTests tests, Map<String, Job> jobs) {
        ConflictJobTests c = new ConflictJobTests(tests);
        jobs.put("job 63 merge a check-in conflict (merge dialog, Commit)", c::mergeCheckinConflict);
        jobs.put("job 26 the integration conflicts view lists the conflicts", c::conflictView);
        jobs.put("job 64 view the active and the conflicting version of an integration conflict", c::viewVersions);
        jobs.put("job 64 view the conflict difference", c::viewConflictDifference);
        jobs.put("job 66 Go to Conflict View on a conflict selected in the version graph opens the conflicts view", c::goToConflictView);
        jobs.put("job 64 merge an integration conflict (merge dialog), view and undo the merge version", c::mergeIntegrationConflict);
        jobs.put("job 64 accept the active version, accept the conflicting version", c::acceptVersions);
        jobs.put("job 26 a conflicts provider configured for closed conflicts lists the closed ones, once and after the open ones", c::closedConflicts);
        jobs.put("job 66 version graph: a conflict's relation selects the conflict; Undo Discard on a discard relation", c::relations);
        jobs.put("job 65 auto-merge two conflicts with and without its dialog", c::automerge);
        jobs.put("job 66 Undo Discard after Accept Conflicting Version brings the active content and the conflict back", c::undoAcceptConflicting);
    }

    // --- job 63 --------------------------------------------------------------------------------

    /**
     * Job 63: Merge Check-in Conflict on the file opens the merge dialog; the merged text in the
     * left (local) pane, Commit and Yes resolve the conflict, and the activity's check-in puts the
     * merged text on the server.
     */
    void mergeCheckinConflict() throws Exception {
        IVfsFile file = m_tests.checkinConflict("Job Test Merge Conflict", "fifth line, checked in first", "sixth line, local");
        String merged = "fifth and sixth line, merged";
        mergeDialog(merged, "Yes");
        ui(() -> {
            IViewPart view = showView(REPOSITORY_VIEW);
            Object f = walk(treeViewer(view), CLIENT, "demo", "dev", "src", "a.txt");
            runPopup(view, f, ACTIONS + "DiffMergeSingleSelectionAction", "ActionName", "MergeCheckinCollision");
            return null;
        });
        waitFor("the check-in conflict of a.txt to be resolved", 30, () -> file.getCheckinCollision() == null);
        IVfsActivity activity = file.getWorkspace().getOpenActivities("Job Test Merge Conflict")[0];
        VfsActionManager.getInstance().doSynchronously(new CheckinAction(activity));
        String server = m_tests.serverContent("ws/demo/dev/src/a.txt");
        if (!merged.equals(server)) {
            throw new AssertionError("after merging and checking in, the server holds \"" + server + "\"");
        }
        // with the external merge tool (a command that leaves the local file as it is), Yes accepts the local file
        IVfsFile again = m_tests.checkinConflict("Job Test External Merge", "seventh line, checked in first", merged);
        Class<?> plugin = Platform.getBundle(PLUGIN_ID).loadClass(PLUGIN_ID + ".BluebirdPlugin");
        Object prefs = plugin.getMethod("getPreferenceManager").invoke(plugin.getMethod("getDefault").invoke(null));
        Object command = prefs.getClass().getMethod("getExternalMergeCommand").invoke(prefs);
        prefs.getClass().getMethod("setExternalMergeCommand", String.class).invoke(prefs, "true");
        prefs.getClass().getMethod("setUseExternalMerge", boolean.class).invoke(prefs, true);
        try {
            onShell("Conflict resolution", question -> press(question, "Yes"));
            ui(() -> {
                IViewPart view = showView(REPOSITORY_VIEW);
                runPopup(view, walk(treeViewer(view), CLIENT, "demo", "dev", "src", "a.txt"), ACTIONS + "DiffMergeSingleSelectionAction", "ActionName", "MergeCheckinCollision");
                return null;
            });
            waitFor("the external merge's Yes to resolve the check-in conflict of a.txt", 30, () -> again.getCheckinCollision() == null);
        } finally {
            prefs.getClass().getMethod("setUseExternalMerge", boolean.class).invoke(prefs, false);
            prefs.getClass().getMethod("setExternalMergeCommand", String.class).invoke(prefs, command);
        }
        VfsActionManager.getInstance().doSynchronously(new CheckinAction(again.getWorkspace().getOpenActivities("Job Test External Merge")[0]));
    }

    // --- set-up of the integration conflicts ---------------------------------------------------

    /** Sets up the integration conflicts once (see the class comment); returns workspace INTO. */
    IVfsWorkspace conflicts() throws Exception {
        if (m_into != null) {
            return m_into;
        }
        if (m_setUp) {
            throw new AssertionError("the integration conflicts are not set up (see job 26)");
        }
        m_setUp = true;
        activeClient();
        String url = m_tests.m_url;
        String base = new URL(url).getPath() + "ws/demo/";
        IConnectionIdentifier cid = new ConnectionIdentifier(ConnectionPool.getTemplateProvider()
            .addConnectionTemplate(new ConnectionTemplate(url, new SessionContext(m_tests.m_user, m_tests.m_password))), null, null);
        IResourceFactory factory = ResourceFactoryManager.getInstance().getProxyFactory();
        CommandFactory.createCreateWorkspaceCommand(base + FROM).checkedExecute(cid);
        CommandFactory.createCreateWorkspaceCommand(base + INTO).checkedExecute(cid);
        IWorkspace into = factory.createWorkspace(cid, base + INTO);
        CommandFactory.createCreateCollectionCommand(base + FROM + "/" + FOLDER).checkedExecute(cid);
        changingActivity(factory, cid, base + FROM + "/" + FOLDER).integrate(into);
        for (String name : new String[] {MERGE, ACTIVE, COLLIDING, GRAPH, AUTO_UI, AUTO_UI2, AUTO, AUTO2}) {
            String from = base + FROM + "/" + FOLDER + "/" + name;
            put(cid, from, BASE);
            changingActivity(factory, cid, from).integrate(into);
            put(cid, base + INTO + "/" + FOLDER + "/" + name, INTO_CONTENT);
            put(cid, from, FROM_CONTENT);
            IIntegrateCollision[] collisions = changingActivity(factory, cid, from).integrate(into);
            if (collisions == null || collisions.length != 1) {
                throw new AssertionError("conflict set-up: integrating the change of " + name + " gave "
                    + (collisions == null ? null : collisions.length) + " collisions");
            }
        }
        m_into = (IVfsWorkspace) ui(() -> {
            IViewPart view = showView(REPOSITORY_VIEW);
            runPopup(view, walk(treeViewer(view), CLIENT, "demo"), ACTIONS + "RefreshSubtreeAction", null, null);
            Object workspace = walk(treeViewer(view), CLIENT, "demo", INTO);
            // as a user merging in INTO would have it on the client
            runPopup(view, workspace, ACTIONS + "SyncToClientAction", null, null);
            return workspace;
        });
        File local = new File(new File(m_into.getLocalFile().getCanonicalPath()), FOLDER + "/" + MERGE);
        waitFor(local + " on the client", 60, () -> local.isFile());
        m_into.createActivity(MERGE_ACTIVITY);
        return m_into;
    }

    private static void put(IConnectionIdentifier cid, String path, String content) throws Exception {
        byte[] bytes = content.getBytes(StandardCharsets.UTF_8);
        CommandFactory.createSetContentCommand(path, new ByteArrayInputStream(bytes), "text/plain", bytes.length).checkedExecute(cid);
    }

    /** The activity that made the active version of the resource (a PUT's or MKCOL's implicit activity). */
    private static IActivity changingActivity(IResourceFactory factory, IConnectionIdentifier cid, String path) throws Exception {
        return factory.createResource(cid, path).getAsVersionControlled().getActiveVersion().getActivitySet()[0];
    }

    /** The element of the conflict on the file in the conflicts view (after Refresh). */
    Object collision(String file) throws Exception {
        conflicts();
        return ui(() -> collisionElement(file));
    }

    /** As collision(file), on the UI thread (waitFor's conditions run there). */
    static Object collisionElement(String file) throws Exception {
        IViewPart view = showView(COLLISION_VIEW);
        runToolbarAction(view, "Refresh");
        return walk(treeViewer(view), CLIENT, INTO, file);
    }

    /** Runs a conflict action (class below ui.actions, ActionName) on the conflict of the file in the conflicts view. */
    void onCollision(String file, String className, String actionName) throws Exception {
        Object collision = collision(file);
        ui(() -> {
            runPopup(page().findView(COLLISION_VIEW), collision, ACTIONS + className, "ActionName", actionName);
            return null;
        });
    }

    /** True while the conflicts view lists a conflict on the file (after Refresh); on the UI thread (waitFor's conditions run there). */
    static boolean listed(String file) throws Exception {
        IViewPart view = showView(COLLISION_VIEW);
        runToolbarAction(view, "Refresh");
        TreeViewer viewer = treeViewer(view);
        viewer.expandAll();
        return itemsContaining(viewer.getTree().getItems(), file);
    }

    private static boolean itemsContaining(TreeItem[] items, String text) {
        for (TreeItem item : items) {
            if (item.getText().contains(text) || itemsContaining(item.getItems(), text)) {
                return true;
            }
        }
        return false;
    }

    /** Chooses the activity of the merge in the Select Activity dialog, then OK. */
    static void chooseMergeActivity() {
        chooseMergeActivity("Select Activity");
    }

    /** As chooseMergeActivity(), in the activity dialog with this title. */
    static void chooseMergeActivity(String title) {
        answerActivity(title, MERGE_ACTIVITY);
    }

    /** The content of the active editor's storage (after the editor opened), then closes the editors. */
    static String editorContent(String what) throws Exception {
        final String[] content = new String[1];
        waitFor("an editor with " + what, 20, () -> {
            IEditorPart editor = page().getActiveEditor();
            if (editor != null && editor.getEditorInput() instanceof IStorageEditorInput) {
                try (InputStream in = ((IStorageEditorInput) editor.getEditorInput()).getStorage().getContents()) {
                    content[0] = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                }
                return true;
            }
            return false;
        });
        uiRun(() -> page().closeAllEditors(false));
        return content[0];
    }

    // --- jobs 26, 64 ---------------------------------------------------------------------------

    /** Job 26: after the set-up, the conflicts view lists workspace INTO with its conflicts. */
    void conflictView() throws Exception {
        Object element = collision(MERGE);
        if (!(element instanceof IVfsIntegrateCollision)) {
            throw new AssertionError("the conflict on " + MERGE + " is shown as " + element.getClass().getName());
        }
    }

    /** Job 64: View Active Version and View Conflicting Version open editors with INTO's and FROM's content. */
    void viewVersions() throws Exception {
        uiRun(() -> page().closeAllEditors(false));
        onCollision(ACTIVE, "IntegrateCollisionSelectionAction", "ViewActiveVersion");
        String active = editorContent("the active version");
        onCollision(ACTIVE, "IntegrateCollisionSelectionAction", "ViewCollidingVersion");
        String colliding = editorContent("the conflicting version");
        if (!INTO_CONTENT.equals(active) || !FROM_CONTENT.equals(colliding)) {
            throw new AssertionError("the editors show \"" + active + "\" as active and \"" + colliding + "\" as conflicting version");
        }
    }

    /** Job 64: View Conflict Difference shows both changed lines in the compare dialog. */
    void viewConflictDifference() throws Exception {
        final List<String> shown = new ArrayList<>();
        onShell(shell -> styledTexts(shell).contains("changed in " + INTO) && styledTexts(shell).contains("changed in " + FROM), shell -> {
            shown.add(shell.getText());
            shell.close();
        });
        onCollision(ACTIVE, "DiffMergeSingleSelectionAction", "ViewConflictDifference");
        waitFor("the compare dialog with both versions", 20, () -> !shown.isEmpty());
    }

    /**
     * Job 64: Merge on a conflict (activity chosen) opens the merge dialog; with the merged text,
     * Commit and No the merge version holds it, View Merge Version shows it, and Undo Merge
     * removes it. On another conflict Merge, the merged text, Commit and Yes resolve the conflict:
     * after the check-in of the activity the merged text is on the server and the view no longer
     * lists the conflict.
     */
    void mergeIntegrationConflict() throws Exception {
        IVfsWorkspace into = conflicts();
        merge(COLLIDING, "No");
        onCollision(COLLIDING, "IntegrateCollisionSelectionAction", "ViewMergeVersion");
        String shown = editorContent("the merge version of " + COLLIDING);
        if (!MERGED.equals(shown)) {
            throw new AssertionError("View Merge Version shows \"" + shown + "\"");
        }
        onCollision(COLLIDING, "IntegrateCollisionSelectionAction", "UndoMerge");
        waitFor("Undo Merge to remove the merge version of " + COLLIDING, 20,
            () -> ((IVfsIntegrateCollision) collisionElement(COLLIDING)).getMergeVersion() == null);

        merge(MERGE, "Yes");
        checkInMergeActivity(into);
        waitFor(MERGE + " to leave the conflicts view", 30, () -> !listed(MERGE));
        String server = m_tests.serverContent("ws/demo/" + INTO + "/" + FOLDER + "/" + MERGE);
        if (!MERGED.equals(server)) {
            throw new AssertionError("after the merge and the check-in, the server holds \"" + server + "\"");
        }
    }

    /** Merge on the conflict of the file: activity chosen, the merged text in the merge pane, Commit, answer to "accept?". */
    void merge(String file, String answer) throws Exception {
        chooseMergeActivity();
        mergeDialog(MERGED, answer);
        onCollision(file, "DiffMergeSingleSelectionAction", "MergeIntegrateCollision");
    }

    /** Drives the merge dialog when it opens: the text into its editable (merge) pane, Commit, then the answer to "accept?". */
    static void mergeDialog(String text, String answer) {
        onShell(shell -> find(shell, StyledText.class, StyledText::getEditable) != null && hasButton(shell, "Commit"), shell -> {
            find(shell, StyledText.class, StyledText::getEditable).setText(text);
            onShell("Conflict resolution", question -> press(question, answer));
            press(shell, "Commit");
        });
    }

    /** Checks in the merge activity of workspace INTO (library, as CheckinActivityAction does) and opens a new one. */
    static void checkInMergeActivity(IVfsWorkspace into) throws Exception {
        VfsActionManager.getInstance().doSynchronously(new CheckinAction(into.getOpenActivities(MERGE_ACTIVITY)[0]));
        into.createActivity(MERGE_ACTIVITY);
    }

    /**
     * Job 64: Accept Active (activity chosen) on one conflict and Accept Conflicting on another
     * resolve them: the view no longer lists them, and after the activity's check-in the server
     * holds the accepted contents.
     */
    void acceptVersions() throws Exception {
        IVfsWorkspace into = conflicts();
        chooseMergeActivity("Accept Active Version");
        onCollision(ACTIVE, "IntegrateCollisionSelectionAction", "AcceptActive");
        chooseMergeActivity("Accept Colliding Version");
        onCollision(COLLIDING, "IntegrateCollisionSelectionAction", "AcceptColliding");
        waitFor(ACTIVE + " and " + COLLIDING + " to leave the conflicts view", 30, () -> !listed(ACTIVE) && !listed(COLLIDING));
        checkInMergeActivity(into);
        String active = m_tests.serverContent("ws/demo/" + INTO + "/" + FOLDER + "/" + ACTIVE);
        String colliding = m_tests.serverContent("ws/demo/" + INTO + "/" + FOLDER + "/" + COLLIDING);
        if (!INTO_CONTENT.equals(active) || !FROM_CONTENT.equals(colliding)) {
            throw new AssertionError("after accepting, the server holds \"" + active + "\" (active accepted) and \""
                + colliding + "\" (conflicting accepted)");
        }
    }

    /**
     * Job 26: with the conflicts of workspace INTO in every state in hand (a refresh for every
     * state), the conflicts provider of a view configured with provideClosedCollisions="true"
     * lists the ones resolved and checked in by job 64, and no open one; configured with
     * provideOpenCollisions="true" as well, it lists each conflict once, the open ones first.
     */
    void closedConflicts() throws Exception {
        IVfsWorkspace into = conflicts();
        into.getRepository().refreshIntegrateCollisions(new VfsCollisionQuery());
        try {
            List<Object> closed = Arrays.asList(collisionProvider(false, true).getChildren(into));
            List<Object> both = Arrays.asList(collisionProvider(true, true).getChildren(into));
            List<String> states = new ArrayList<>();
            for (Object c : both) {
                VfsCollisionState state = ((IVfsIntegrateCollision) c).getCollisionState();
                states.add(state == null ? null : state.getName());
            }
            int open = both.size() - closed.size();
            if (closed.isEmpty() || !closed.stream().allMatch(c -> ((IVfsIntegrateCollision) c).getCollisionState() == VfsCollisionState.CLOSED)
                || both.size() != into.getIntegrateCollisions().length || both.stream().distinct().count() != both.size()
                || !both.subList(open, both.size()).equals(closed)) {
                throw new AssertionError("of the " + into.getIntegrateCollisions().length + " conflicts of " + INTO + ", closed ones only lists "
                    + closed.size() + ", open and closed ones list " + both.size() + " in the states " + states);
            }
        } finally {
            VfsCollisionQuery open = new VfsCollisionQuery();
            open.setCollisionState(VfsCollisionState.OPEN);
            into.getRepository().refreshIntegrateCollisions(open);
        }
    }

    /** The plug-in's ConfigurableCollisionProvider, set up as a view configuration with these attributes would. */
    static ITreeContentProvider collisionProvider(boolean open, boolean closed) throws Exception {
        Object provider = Platform.getBundle(PLUGIN_ID).loadClass(PLUGIN_ID + ".ui.treeBrowser.contentProviders.ConfigurableCollisionProvider")
            .getDeclaredConstructor().newInstance();
        IConfigurationElement element = (IConfigurationElement) Proxy.newProxyInstance(IConfigurationElement.class.getClassLoader(),
            new Class<?>[] {IConfigurationElement.class}, (proxy, method, args) -> !"getAttribute".equals(method.getName()) ? null
                : "provideOpenCollisions".equals(args[0]) ? String.valueOf(open) : "provideClosedCollisions".equals(args[0]) ? String.valueOf(closed) : null);
        ((IExecutableExtension) provider).setInitializationData(element, "class", null);
        return (ITreeContentProvider) provider;
    }

    // --- job 66 --------------------------------------------------------------------------------

    /**
     * Job 66: View Version Graph on a conflict shows its file's graph; there, selecting the
     * conflict's relation selects the conflict, whose actions the graph's context menu offers.
     * After Accept Active (a discard, in an open activity) run from there, the discard's relation
     * offers Undo Discard, which brings the conflict back.
     */
    void relations() throws Exception {
        Object collision = collision(GRAPH);
        uiRun(() -> {
            try {
                runPopup(page().findView(COLLISION_VIEW), collision, ACTIONS + "IntegrateCollisionSelectionAction", "ActionName", "ViewVersionGraph");
            } catch (Exception x) {
                throw new AssertionError(x.toString(), x);
            }
        });
        IVfsVersion active = ((IVfsIntegrateCollision) collision).getActiveVersion();
        chooseMergeActivity("Accept Active Version");
        ui(() -> {
            Viewer graph = graphViewer();
            Object shown = graph.getInput() instanceof IVfsVersionHistory ? ((IVfsVersionHistory) graph.getInput()).getRootVersion() : graph.getInput();
            if (!String.valueOf(shown).contains(GRAPH)) {
                throw new AssertionError("View Version Graph of the conflict on " + GRAPH + " shows " + shown);
            }
            ISelection selected = selectRelation(graph, active, VfsVersionRelationType.PRED_SUCC_COLLISION);
            Object element = ((IStructuredSelection) selected).getFirstElement();
            if (!(element instanceof IVfsIntegrateCollision)) {
                throw new AssertionError("selecting the conflict's relation selects " + element);
            }
            graphAction(graph, "IntegrateCollisionSelectionAction", "AcceptActive", true);
            return null;
        });
        waitFor(GRAPH + " to leave the conflicts view", 30, () -> !listed(GRAPH));
        undoDiscard(active);
    }

    /**
     * Job 66: after Accept Conflicting Version on the conflict job 66 brought back, Undo Discard on
     * the discard relation in its graph puts INTO's content back on the server and the conflict
     * back into the view.
     */
    void undoAcceptConflicting() throws Exception {
        IVfsVersion active = ((IVfsIntegrateCollision) collision(GRAPH)).getActiveVersion();
        String path = "ws/demo/" + INTO + "/" + FOLDER + "/" + GRAPH;
        chooseMergeActivity("Accept Colliding Version");
        onCollision(GRAPH, "IntegrateCollisionSelectionAction", "AcceptColliding");
        waitFor(GRAPH + " to leave the conflicts view, " + FROM + "'s content on the server", 30,
            () -> !listed(GRAPH) && FROM_CONTENT.equals(m_tests.serverContent(path)));
        undoDiscard(active);
        if (!INTO_CONTENT.equals(m_tests.serverContent(path))) {
            throw new AssertionError("after Undo Discard the server holds \"" + m_tests.serverContent(path) + "\"");
        }
    }

    /** Undo Discard on the discard relation of the active version in the refreshed graph brings the conflict back into the view. */
    void undoDiscard(IVfsVersion active) throws Exception {
        ui(() -> {
            Viewer graph = graphViewer();
            graph.getClass().getMethod("refresh").invoke(graph);
            selectRelation(graph, active, VfsVersionRelationType.DISCARD_MERGE);
            graphAction(graph, "VersionRelationSelectionAction", "UndoDiscard", true);
            return null;
        });
        waitFor("Undo Discard to bring the conflict on " + GRAPH + " back", 30, () -> listed(GRAPH));
    }

    /** The viewer of the version graph view. */
    static Viewer graphViewer() throws Exception {
        IViewPart graph = page().findView(VERSION_GRAPH_VIEW);
        if (graph == null) {
            throw new AssertionError("the version graph view is not open");
        }
        java.lang.reflect.Field field = graph.getClass().getDeclaredField("m_vTreeViewer");
        field.setAccessible(true);
        return (Viewer) field.get(graph);
    }

    /**
     * Reports a relation of the type touching the version (in its history) as selected, as a
     * click on it in the graph does (VersionSelectionListener); returns the viewer's selection.
     */
    static ISelection selectRelation(Viewer graph, IVfsVersion version, VfsVersionRelationType type) throws Exception {
        IVfsVersionRelation relation = null;
        List<String> seen = new ArrayList<>();
        for (IVfsVersion v : version.getVersionHistoryWithRefresh().getVersionSet()) {
            for (IVfsVersionRelation r : v.getPredecessorRelationSet()) {
                seen.add(String.valueOf(r.getRelationType()));
                if (r.getRelationType() == type) {
                    relation = r;
                }
            }
        }
        if (relation == null) {
            throw new AssertionError("the version history of " + version + " has no " + type + " relation; it has " + seen);
        }
        for (java.lang.reflect.Method m : graph.getClass().getMethods()) {
            if ("versionRelationSelected".equals(m.getName())) {
                m.invoke(graph, null, relation);
            }
        }
        return graph.getSelection();
    }

    /** Finds the graph context menu's action (class, ActionName), checks it is enabled, runs it if asked. */
    static void graphAction(Viewer graph, String className, String actionName, boolean run) {
        java.util.Set<String> ids = popupActionIds(ACTIONS + className, "ActionName", actionName);
        Menu menu = graph.getControl().getMenu();
        menu.notifyListeners(SWT.Show, new Event());
        StringBuilder labels = new StringBuilder();
        try {
            for (MenuItem item : menu.getItems()) {
                if (item.getData() instanceof ActionContributionItem) {
                    IAction action = ((ActionContributionItem) item.getData()).getAction();
                    labels.append(" [").append(action.getText()).append(action.isEnabled() ? "" : " (disabled)").append("]");
                    if (ids.contains(((ActionContributionItem) item.getData()).getId()) && action.isEnabled()) {
                        if (run) {
                            action.run();
                        }
                        return;
                    }
                }
            }
        } finally {
            menu.notifyListeners(SWT.Hide, new Event());
        }
        throw new AssertionError("the version graph's context menu has no enabled " + actionName + "; it has:" + labels);
    }

    /** Job 66: on the conflict selected in the graph (its relation), Go to Conflict View opens the conflicts view. */
    void goToConflictView() throws Exception {
        Object collision = collision(GRAPH);
        ui(() -> {
            runPopup(page().findView(COLLISION_VIEW), collision, ACTIONS + "IntegrateCollisionSelectionAction", "ActionName", "ViewVersionGraph");
            page().hideView(page().findView(COLLISION_VIEW));
            return null;
        });
        ui(() -> {
            selectRelation(graphViewer(), ((IVfsIntegrateCollision) collision).getActiveVersion(), VfsVersionRelationType.PRED_SUCC_COLLISION);
            graphAction(graphViewer(), "VersionRelationSelectionAction", "NavigateToCollisionView", true);
            if (page().findView(COLLISION_VIEW) == null || page().getActivePart() != page().findView(COLLISION_VIEW)) {
                throw new AssertionError("Go to Conflict View left " + page().getActivePart().getTitle() + " active");
            }
            return null;
        });
    }

    // --- job 65 --------------------------------------------------------------------------------

    /**
     * Job 65: Auto-Merge with its dialog (Auto-Merge pressed, then Exit) and without it (Yes) on
     * two conflicts each (activity chosen, "Mark conflict as resolved" checked) merges them: after the activity's check-in the
     * conflicts have left the view and the server holds the merged contents.
     */
    void automerge() throws Exception {
        IVfsWorkspace into = conflicts();
        chooseMergeActivity();
        onShell("Auto-Merge", shell -> {
            markAsResolved(shell);
            press(shell, "Auto-Merge");
            press(shell, "Exit");
        });
        automerge(AUTO_UI, AUTO_UI2, "ShowUI");
        chooseMergeActivity();
        onShell("Auto-Merge", shell -> {
            markAsResolved(shell);
            press(shell, "Yes");
        });
        automerge(AUTO, AUTO2, "WithoutUI");
        checkInMergeActivity(into);
        for (String file : new String[] {AUTO_UI, AUTO_UI2, AUTO, AUTO2}) {
            waitFor(file + " to leave the conflicts view", 30, () -> !listed(file));
            String server = m_tests.serverContent("ws/demo/" + INTO + "/" + FOLDER + "/" + file);
            if (!MERGED.equals(server)) {
                throw new AssertionError("after the auto-merge and the check-in, the server holds \"" + server + "\" in " + file);
            }
        }
    }

    /** Checks the auto-merge dialog's "Mark conflict as resolved after Auto-Merge". */
    static void markAsResolved(Shell shell) {
        Button check = find(shell, Button.class, b -> (b.getStyle() & SWT.CHECK) != 0 && b.getText().startsWith("Mark conflict as resolved"));
        if (check == null) {
            throw new AssertionError("\"" + shell.getText() + "\" has no check box Mark conflict as resolved");
        }
        check.setSelection(true);
        check.notifyListeners(SWT.Selection, new Event());
    }

    /** Selects the conflicts on both files in the conflicts view and runs AutomergeAction (ActionName) on them. */
    void automerge(String file, String file2, String actionName) throws Exception {
        collision(file);
        ui(() -> {
            IViewPart view = page().findView(COLLISION_VIEW);
            page().activate(view);
            TreeViewer viewer = treeViewer(view);
            // both from the same tree (a Refresh makes new elements)
            viewer.setSelection(new StructuredSelection(new Object[] {walk(viewer, CLIENT, INTO, file), walk(viewer, CLIENT, INTO, file2)}), true);
            if (((IStructuredSelection) viewer.getSelection()).size() != 2) {
                throw new AssertionError("cannot select the conflicts on " + file + " and " + file2);
            }
            java.util.Set<String> ids = popupActionIds(ACTIONS + "AutomergeAction", "ActionName", actionName);
            Menu menu = viewer.getTree().getMenu();
            menu.notifyListeners(SWT.Show, new Event());
            try {
                for (MenuItem item : menu.getItems()) {
                    if (item.getData() instanceof ActionContributionItem && ids.contains(((ActionContributionItem) item.getData()).getId())) {
                        IAction action = ((ActionContributionItem) item.getData()).getAction();
                        if (!action.isEnabled()) {
                            throw new AssertionError("Auto-Merge " + actionName + " is disabled for two conflicts");
                        }
                        action.run();
                        return null;
                    }
                }
            } finally {
                menu.notifyListeners(SWT.Hide, new Event());
            }
            throw new AssertionError("the conflicts view's context menu has no Auto-Merge " + actionName);
        });
    }
}
