package com.dranero.dtr.client.eclipse.tests;

import static com.dranero.dtr.client.eclipse.tests.Bench.*;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.jface.viewers.ILabelDecorator;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.team.core.RepositoryProvider;
import org.eclipse.team.ui.IConfigurationWizard;
import org.eclipse.ui.IActionDelegate;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IStorageEditorInput;
import org.eclipse.ui.IDecoratorManager;
import org.eclipse.ui.IStartup;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;
import org.eclipse.ui.IWorkbenchWindowPulldownDelegate;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.PreferencesUtil;

import com.dranero.dtr.client.lib.vfs.IVersionedFileSystemManager;
import com.dranero.dtr.client.lib.vfs.VersionedFileSystemFactory;
import com.dranero.dtr.client.lib.vfs.IVfsActivity;
import com.dranero.dtr.client.lib.vfs.IVfsActivityRecordedFolderItem;
import com.dranero.dtr.client.lib.vfs.IVfsIntegrateCollision;
import com.dranero.dtr.client.lib.vfs.actions.AddAction;
import com.dranero.dtr.client.lib.vfs.actions.CheckinAction;
import com.dranero.dtr.client.lib.vfs.actions.EditAction;
import com.dranero.dtr.client.lib.vfs.actions.IVfsActionManager;
import com.dranero.dtr.client.lib.vfs.actions.SyncAction;
import com.dranero.dtr.client.lib.vfs.actions.VfsActionManager;
import com.dranero.dtr.client.lib.vfs.IVfsContext;
import com.dranero.dtr.client.lib.vfs.IVfsFile;
import com.dranero.dtr.client.lib.vfs.IVfsVersion;
import com.dranero.dtr.client.lib.vfs.IVfsVersionHistory;
import com.dranero.dtr.client.lib.vfs.IVfsFolderItem;
import com.dranero.dtr.client.lib.vfs.IVfsWorkspace;
import com.dranero.dtr.client.lib.vfs.VfsFolderItemActivityState;
import com.dranero.dtr.client.lib.vfs.VfsFolderItemLocationState;
import com.dranero.dtr.client.lib.vfs.config.Configuration;
import com.dranero.dtr.client.lib.vfs.config.IClient;
import com.dranero.dtr.client.lib.vfs.config.IConfiguration;
import com.dranero.dtr.client.lib.vfs.config.ILogicalSystem;
import com.dranero.dtr.client.lib.vfs.config.IRepositoryServer;

/**
 * The plug-in's jobs (see JOBS.md), run in the workbench through the plug-in's own classes as
 * plugin.xml joins them, against the repository server stand-in. Started by the workbench
 * (org.eclipse.ui.startup of this fragment) once the window is open; prints one line per test and
 * "N passed, N failed", then closes the workbench.
 *
 * System properties (set by run.sh): dtr.test.url = the stand-in's URL (http://localhost:PORT/dtr/),
 * with a workspace folder "demo", workspace "dev" and the files src/a.txt, doc/b.txt in it; dtr.test.user /
 * dtr.test.password; dtr.test.root = an empty folder for the client's local root.
 */
public class WorkbenchJobTests implements IStartup {

    static final String PERSPECTIVE = PLUGIN_ID + ".DTRPerspective";
    static final String REPOSITORY_VIEW = PLUGIN_ID + ".ui.treeBrowser.RepositoryView";
    static final String OPEN_ACTIVITY_VIEW = PLUGIN_ID + ".ui.treeBrowser.OpenActivityView";
    static final String CLOSED_ACTIVITY_VIEW = PLUGIN_ID + ".ui.treeBrowser.ClosedActivityView";
    static final String COLLISION_VIEW = PLUGIN_ID + ".ui.treeBrowser.OpenCollisionView";
    static final String LOGGER_VIEW = PLUGIN_ID + ".ui.loggerview";
    static final String VERSION_GRAPH_VIEW = PLUGIN_ID + ".ui.vtree.VersionTreeView";
    static final String ACTIONS = PLUGIN_ID + ".ui.actions.";

    static final String CLIENT = "Job Test Client";
    static final String ACTIVITY = "Job Test Activity";
    static final String NEW_CONTENT = "second line, checked in by the job test";
    /** The content run.sh puts into a.txt (its first version). */
    static final String FIRST_CONTENT = "first line";

    final String m_url = System.getProperty("dtr.test.url", "");
    final String m_user = System.getProperty("dtr.test.user", "tester");
    final String m_password = System.getProperty("dtr.test.password", "tester");
    private final String m_root = System.getProperty("dtr.test.root", "");

    /** Jobs of JOBS.md these tests do not drive, and why. */
    static final String[][] NOT_DRIVEN = {
        {"job 14 for a repository folder without .project", "it opens the IDE's New Project wizard (not driven)"},
    };

    private int m_passed;
    private int m_failed;

    interface Job {
        void run() throws Exception;
    }

    /** A test that cannot run here (a missing prerequisite or a job that needs a human). */
    static class Skip extends RuntimeException {
        Skip(String why) {
            super(why);
        }
    }

    public void earlyStartup() {
        try {
            waitFor("the workbench window", 120, () -> window() != null && window().getActivePage() != null);
            Map<String, Job> jobs = new LinkedHashMap<>();
            jobs.put("job 22 DTR perspective opens with its views", this::perspective);
            jobs.put("job 2 create a client (New DTR Client dialog)", this::createClient);
            jobs.put("job 1 log in / retry from the OFFLINE node", this::logIn);
            jobs.put("job 23 browse the repository tree to a file", this::browse);
            jobs.put("context menus of root, workspace, folder and file carry their plugin.xml actions", this::popupMenus);
            jobs.put("job 54 sync the workspace to the client", this::sync);
            jobs.put("job 40 create an activity (New Activity dialog)", this::createActivity);
            jobs.put("job 24 the open activities view shows the activity", this::openActivities);
            jobs.put("job 47 check out a file for edit into the activity", this::checkOut);
            jobs.put("job 41 describe the open activity (new name and description)", this::describeActivity);
            jobs.put("job 33 show the activity's file in the repository browser", this::showInRepositoryBrowser);
            jobs.put("job 42 check in the activity with the edited file", this::checkIn);
            jobs.put("job 25 the closed activities view shows the checked-in activity", this::closedActivities);
            jobs.put("job 28 show the version graph of the file", this::versionGraph);
            jobs.put("job 29 show the revision history of the file", this::revisionHistory);
            jobs.put("job 63 accept your (local) version of a check-in conflict", this::acceptCollidingVersion);
            jobs.put("job 59 compare a checked-in version with the active version (compare dialog)", this::compareWithActiveVersion);
            jobs.put("job 60 compare the local file with the versions of its history (compare editor)", this::compareWithVersion);
            jobs.put("job 61 diff the checked-in version with its predecessor (compare dialog)", this::diffWithPredecessor);
            jobs.put("job 62 diff two versions selected in the version graph (compare dialog)", this::diffTwoVersions);
            jobs.put("job 7/27 show DTR info in the command output view", this::dtrInfo);
            jobs.put("job 38 add a favorite for a folder", this::addFavorite);
            jobs.put("job 39 display the legend of the repository view", this::legend);
            jobs.put("job 6 the client configuration dialog lists the client", this::configurationDialog);
            jobs.put("job 6 a client given a logical system not yet applied stays in the configuration (configuration dialog's OK)", this::configurationKeepsClient);
            for (String page : new String[] {"DtrPreferencePage", "ConnectionSettingPreferencePage", "DiffMergePreferencePage",
                "AutoMergeExclusionPreferencePage"}) {
                jobs.put("jobs 8-11 preference page " + page + " opens", () -> preferencePage(page));
            }
            jobs.put("job 58 remove the synced folder from the client", this::removeFromClient);
            jobs.put("job 12 share a project with DTR (Team share wizard, repository folder doc)", this::shareProject);
            jobs.put("job 21 the DTR property page of the shared project opens", this::resourcePropertyPage);
            jobs.put("job 18 a new file in the shared project is offered for adding (Add to DTR prompt)", this::addMonitor);
            jobs.put("job 20 the DTR decorator overlays the image of the file added in the shared project", this::decoratorOnSharedFile);
            jobs.put("job 19 exclude the added file from the add monitor (resource context menu action)", this::excludeFromAddMonitor);
            jobs.put("job 16 editing the checked-in file of the shared project offers its check-out (validateEdit)", this::checkOutOnEdit);
            ShareJobTests.register(this, jobs);
            MoreJobTests.registerShared(this, jobs);
            jobs.put("job 13 disconnect the shared project from DTR (Team menu action)", this::disconnectProject);
            jobs.put("job 14 create a project from the repository folder holding a .project (Add to Workspace)", this::addToWorkspace);
            ServerJobTests.register(this, jobs);
            PluginJobTests.register(this, jobs);
            MoreJobTests.register(this, jobs);
            ConflictJobTests.register(this, jobs);
            jobs.put("job 3 switch the active client from the toolbar pull-down", this::switchClient);
            jobs.put("job 20 the DTR decorator is enabled and leaves resources outside DTR undecorated", this::decorator);
            jobs.put("job 4 delete the client", this::deleteClient);
            for (Map.Entry<String, Job> job : jobs.entrySet()) {
                run(job.getKey(), job.getValue());
            }
            for (String[] skipped : NOT_DRIVEN) {
                System.out.println("SKIP  " + skipped[0] + ": " + skipped[1]);
            }
        } catch (Throwable t) {
            fail("test run", t);
        } finally {
            System.out.println(m_passed + " passed, " + m_failed + " failed");
            System.out.flush();
            // time for run.sh's screenshot
            display().asyncExec(() -> display().timerExec(1000 * Integer.getInteger("dtr.test.closeDelay", 0),
                () -> PlatformUI.getWorkbench().close()));
        }
    }

    private void run(String name, Job job) {
        s_test++;
        try {
            // the library's worker takes one action at a time: the one the job before started ends first
            waitFor("the library's worker to finish the last job's action", 60, () -> VfsActionManager.getInstance().idle());
            job.run();
            System.out.println("PASS  " + name);
            m_passed++;
        } catch (Skip s) {
            System.out.println("SKIP  " + name + ": " + s.getMessage());
        } catch (Throwable t) {
            fail(name, t);
        } finally {
            try {
                ui(10, () -> closeDialogs());
            } catch (Throwable ignored) {
            }
        }
        System.out.flush();
    }

    private void fail(String name, Throwable t) {
        String where = "";
        for (StackTraceElement e : t.getStackTrace()) {
            if (e.getClassName().startsWith("com.dranero") && !e.getClassName().startsWith(getClass().getPackageName())) {
                where = " at " + e;
                break;
            }
        }
        System.out.println("FAIL  " + name + ": " + t + where);
        if (!(t instanceof AssertionError)) {
            t.printStackTrace(System.out);
        }
        m_failed++;
    }

    // --- the jobs ------------------------------------------------------------------------------

    /** Job 22: the perspective from plugin.xml lays out the four repository views and the console. */
    void perspective() throws Exception {
        uiRun(() -> {
            try {
                PlatformUI.getWorkbench().showPerspective(PERSPECTIVE, window());
            } catch (Exception x) {
                throw new AssertionError(x.toString(), x);
            }
        });
        String[] views = {REPOSITORY_VIEW, OPEN_ACTIVITY_VIEW, CLOSED_ACTIVITY_VIEW, COLLISION_VIEW, LOGGER_VIEW};
        ui(() -> {
            if (!PERSPECTIVE.equals(page().getPerspective().getId())) {
                throw new AssertionError("active perspective is " + page().getPerspective().getId());
            }
            List<String> missing = new ArrayList<>();
            for (String id : views) {
                if (page().findViewReference(id) == null) {
                    missing.add(id);
                }
            }
            if (!missing.isEmpty()) {
                throw new AssertionError("not in the perspective: " + missing);
            }
            for (String id : views) {
                showView(id);
            }
            return null;
        });
    }

    /**
     * Job 2: DTR > New Client (the action set's SimpleCreateClientMenuAction) with the dialog filled
     * in and confirmed; the new client must become the active one (job 23 then browses its server).
     */
    void createClient() throws Exception {
        if (m_url.isEmpty()) {
            throw new Skip("no dtr.test.url");
        }
        IWorkbenchWindowActionDelegate delegate = (IWorkbenchWindowActionDelegate) actionSetDelegate(
            PLUGIN_ID + ".ui.clientConfig.SimpleCreateClientMenuAction");
        onShell("New DTR Client", shell -> {
            List<Text> fields = texts(shell);
            // client name, server URL, user, password, local root
            if (fields.size() < 5) {
                throw new AssertionError("New DTR Client dialog has " + fields.size() + " text fields");
            }
            fields.get(0).setText(CLIENT);
            fields.get(1).setText(m_url);
            fields.get(2).setText(m_user);
            fields.get(3).setText(m_password);
            fields.get(4).setText(new File(m_root).getAbsolutePath());
            press(shell, "OK");
        });
        uiRun(() -> {
            delegate.init(window());
            delegate.run(new Action() {
            });
        });
        waitFor("client \"" + CLIENT + "\" to become the active client", 20, () -> {
            IClient active = Configuration.getConfiguration().getActiveClient();
            return active != null && CLIENT.equals(active.getName());
        });
    }

    /**
     * Job 1: "Retry" (LoginAction) from the context menu of the OFFLINE node, which the repository
     * view shows when it has no connection, logs the active client in against the server.
     */
    void logIn() throws Exception {
        IClient client = activeClient();
        ui(() -> {
            IViewPart view = showView(REPOSITORY_VIEW);
            TreeViewer viewer = treeViewer(view);
            Object connected = viewer.getInput();
            Class<?> offline = view.getClass().getClassLoader()
                .loadClass(PLUGIN_ID + ".ui.treeBrowser.OfflineModeTreeInput");
            // the input the view sets itself when it loses the connection
            viewer.setInput(offline.getConstructor().newInstance());
            try {
                if (viewer.getTree().getItemCount() == 0) {
                    throw new AssertionError("the OFFLINE input shows no node");
                }
                runPopup(view, viewer.getTree().getItem(0).getData(), ACTIONS + "LoginAction", null, null);
            } finally {
                viewer.setInput(connected);
            }
            return null;
        });
        ui(() -> {
            Class<?> provider = Platform.getBundle(PLUGIN_ID).loadClass(PLUGIN_ID + ".vfs.VfsManagerProvider");
            Object instance = provider.getMethod("getInstance").invoke(null);
            Object manager = provider.getMethod("getVersionedFileSystemManager", IVfsContext.class)
                .invoke(instance, client.getContext());
            if (manager == null) {
                throw new AssertionError("no file system manager after logging in");
            }
            return null;
        });
    }

    /** Job 23: the repository view shows the client's tree down to the file on the server. */
    void browse() throws Exception {
        activeClient();
        ui(() -> {
            IViewPart view = showView(REPOSITORY_VIEW);
            TreeViewer viewer = treeViewer(view);
            if (!(viewer.getInput() instanceof IVersionedFileSystemManager)) {
                throw new AssertionError("the view shows " + viewer.getInput() + ", not the client's repository;"
                    + itemTexts(viewer.getTree()));
            }
            Object file = walk(viewer, CLIENT, "demo", "dev", "src", "a.txt");
            if (!(file instanceof IVfsFile)) {
                throw new AssertionError("a.txt is shown as " + file.getClass().getName());
            }
            viewer.setSelection(new StructuredSelection(file), true);
            return null;
        });
    }

    /**
     * Every action plugin.xml contributes for the object classes of the tree's objects (client root,
     * workspace, folder, file) is in the object's context menu, so its menubarPath names a group
     * the view's menu has.
     */
    void popupMenus() throws Exception {
        activeClient();
        ui(() -> {
            IViewPart view = showView(REPOSITORY_VIEW);
            TreeViewer viewer = treeViewer(view);
            List<String> missing = new ArrayList<>();
            String[][] paths = {{CLIENT}, {CLIENT, "demo", "dev"}, {CLIENT, "demo", "dev", "src"},
                {CLIENT, "demo", "dev", "src", "a.txt"}};
            for (String[] path : paths) {
                Object element = walk(viewer, path);
                Set<String> present = new HashSet<>();
                for (ActionContributionItem item : contextMenu(view, element)) {
                    present.add(item.getId());
                }
                hideMenu(view);
                for (IConfigurationElement contribution : Platform.getExtensionRegistry().getConfigurationElementsFor("org.eclipse.ui.popupMenus")) {
                    if (!"objectContribution".equals(contribution.getName()) || !isInstance(element, contribution.getAttribute("objectClass"))
                        || "true".equals(contribution.getAttribute("adaptable")) || contribution.getChildren("filter").length > 0
                        || contribution.getChildren("visibility").length > 0 || contribution.getChildren("enablement").length > 0) {
                        continue;
                    }
                    for (IConfigurationElement action : contribution.getChildren("action")) {
                        if (!present.contains(action.getAttribute("id"))) {
                            missing.add(path[path.length - 1] + ": " + action.getAttribute("id") + " (" + action.getAttribute("menubarPath") + ")");
                        }
                    }
                }
            }
            if (!missing.isEmpty()) {
                throw new AssertionError("not in the context menu: " + missing);
            }
            return null;
        });
    }

    /** Job 54: Sync on the workspace brings the file to the client's local root. */
    void sync() throws Exception {
        IVfsFile file = (IVfsFile) ui(() -> {
            IViewPart view = showView(REPOSITORY_VIEW);
            Object workspace = walk(treeViewer(view), CLIENT, "demo", "dev");
            runPopup(view, workspace, ACTIONS + "SyncToClientAction", null, null);
            return walk(treeViewer(view), CLIENT, "demo", "dev", "src", "a.txt");
        });
        File local = new File(file.getLocalFile().getCanonicalPath());
        waitFor(local + " on the client", 60, () -> local.isFile());
        String content = new String(Files.readAllBytes(local.toPath()), StandardCharsets.UTF_8);
        if (!content.startsWith(FIRST_CONTENT)) {
            throw new AssertionError(local + " holds \"" + content + "\"");
        }
    }

    /** Job 40: New Activity on the workspace creates an open activity with the name given. */
    void createActivity() throws Exception {
        onShell("New Activity", shell -> {
            List<Text> fields = texts(shell);
            fields.get(0).setText(ACTIVITY);
            fields.get(1).setText("created by the workbench job test");
            press(shell, "OK");
        });
        IVfsWorkspace workspace = (IVfsWorkspace) ui(() -> {
            IViewPart view = showView(REPOSITORY_VIEW);
            Object ws = walk(treeViewer(view), CLIENT, "demo", "dev");
            runPopup(view, ws, ACTIONS + "CreateActivityAction", null, null);
            return ws;
        });
        if (activity(workspace) == null) {
            throw new AssertionError("no open activity \"" + ACTIVITY + "\" in " + workspace.getAbsoluteRemotePath());
        }
    }

    /** Job 24: after Refresh the open activities view lists the activity under its workspace. */
    void openActivities() throws Exception {
        ui(() -> {
            IViewPart view = showView(OPEN_ACTIVITY_VIEW);
            runToolbarAction(view, "Refresh");
            Object element = walk(treeViewer(view), CLIENT, "dev", ACTIVITY);
            if (!(element instanceof IVfsActivity)) {
                throw new AssertionError(ACTIVITY + " is shown as " + element.getClass().getName());
            }
            return null;
        });
    }

    /** Job 47: Check Out on the file (activity chosen in the Select Activity dialog). */
    void checkOut() throws Exception {
        checkOut("src", "a.txt");
    }

    /** Checks the file out into the test's activity (as job 47) and writes NEW_CONTENT into it. */
    IVfsFile checkOut(String folder, String name) throws Exception {
        answerSelectActivity(ACTIVITY);
        IVfsFile file = (IVfsFile) ui(() -> {
            IViewPart view = showView(REPOSITORY_VIEW);
            Object f = walk(treeViewer(view), CLIENT, "demo", "dev", folder, name);
            runPopup(view, f, ACTIONS + "EditFileAction", null, null);
            return f;
        });
        waitFor(name + " checked out in " + ACTIVITY, 60, () -> {
            file.refreshState();
            for (IVfsActivity a : file.getOpenActivities()) {
                if (ACTIVITY.equals(a.getDisplayName())) {
                    return true;
                }
            }
            return false;
        });
        File local = new File(file.getLocalFile().getCanonicalPath());
        if (!local.canWrite()) {
            throw new AssertionError(local + " is still read-only after the check-out");
        }
        Files.write(local.toPath(), NEW_CONTENT.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /**
     * Job 41: Describe on the open activity (Describe Activity dialog) with a new name and
     * description stores both on the server and closes the dialog (the name is set back after).
     */
    void describeActivity() throws Exception {
        String description = "described by the workbench job test";
        String name = ACTIVITY + " Renamed";
        boolean[] closed = {false};
        onShell("Describe Activity", shell -> {
            texts(shell).get(0).setText(name);
            texts(shell).get(1).setText(description);
            press(shell, "OK");
            closed[0] = shell.isDisposed();
        });
        IVfsActivity activity = (IVfsActivity) ui(() -> {
            IViewPart view = showView(OPEN_ACTIVITY_VIEW);
            runToolbarAction(view, "Refresh");
            Object a = walk(treeViewer(view), CLIENT, "dev", ACTIVITY);
            runPopup(view, a, ACTIONS + "DescribeActivityAction", null, null);
            return a;
        });
        waitFor("the activity's description to change", 15, () -> description.equals(activity.getDescription()));
        String onServer = propfind(activity.getUrl(), 0, "displayname");
        activity.setDisplayName(ACTIVITY);
        if (!closed[0] || !onServer.contains(">" + name + "<")) {
            throw new AssertionError("after OK the dialog is " + (closed[0] ? "closed" : "open") + "; the server holds " + onServer);
        }
    }

    /** Job 33: Show in Repository Browser on the activity's file selects the file in the repository view. */
    void showInRepositoryBrowser() throws Exception {
        ui(() -> {
            IViewPart view = showView(OPEN_ACTIVITY_VIEW);
            Object member = walk(treeViewer(view), CLIENT, "dev", ACTIVITY, "a.txt");
            runPopup(view, member, ACTIONS + "ShowInRepositoryBrowserAction", null, null);
            return null;
        });
        waitFor("a.txt selected in the repository browser", 15, () -> {
            IViewPart browser = page().findView(REPOSITORY_VIEW);
            Object selected = ((IStructuredSelection) treeViewer(browser).getSelection()).getFirstElement();
            return page().getActivePart() == browser && selected instanceof IVfsFile
                && "a.txt".equals(((IVfsFile) selected).getName());
        });
    }

    /**
     * Job 42: Check In on the activity (Check-in Activity dialog) with two edited files puts both
     * edits on the server and leaves both files checked in and read-only in the client; the
     * activity moves from the open to the closed activities view (Remove from Client on b.txt's
     * folder afterwards: job 58).
     */
    void checkIn() throws Exception {
        IVfsFile[] files = {(IVfsFile) ui(() -> walk(treeViewer(showView(REPOSITORY_VIEW)), CLIENT, "demo", "dev", "src", "a.txt")),
            checkOut("doc", "b.txt")};
        onShell("Check-in Activity", shell -> press(shell, "OK"));
        ui(() -> {
            IViewPart view = showView(OPEN_ACTIVITY_VIEW);
            runToolbarAction(view, "Refresh");
            Object activity = walk(treeViewer(view), CLIENT, "dev", ACTIVITY);
            runPopup(view, activity, ACTIONS + "CheckinActivityAction", null, null);
            return null;
        });
        waitFor("the server to hold the checked-in content", 60, () -> NEW_CONTENT.equals(serverContent("ws/demo/dev/src/a.txt"))
            && NEW_CONTENT.equals(serverContent("ws/demo/dev/doc/b.txt")));
        for (IVfsFile file : files) {
            waitFor(file.getName() + " checked in and read-only in the client (" + file.getActivityState() + ")", 30,
                () -> file.getActivityState() == VfsFolderItemActivityState.NOT_CHECKED_OUT
                    && !new File(file.getLocalFile().getCanonicalPath()).canWrite());
        }
        ui(() -> {
            IViewPart view = showView(OPEN_ACTIVITY_VIEW);
            runToolbarAction(view, "Refresh");
            if (selectInTree(treeViewer(view).getTree().getParent(), ACTIVITY)) {
                throw new AssertionError("the open activities view still lists " + ACTIVITY);
            }
            return null;
        });
        closedActivities();
    }

    /** Job 25: the closed activities view lists the checked-in activity. */
    void closedActivities() throws Exception {
        ui(() -> {
            IViewPart view = showView(CLOSED_ACTIVITY_VIEW);
            runToolbarAction(view, "Refresh");
            walk(treeViewer(view), CLIENT, "dev", ACTIVITY);
            return null;
        });
    }

    /**
     * Job 28: Show Version Graph on the file opens the version graph view; its "Workspaces in
     * Graph" pull-down then lists the file's workspace.
     */
    void versionGraph() throws Exception {
        IViewPart graph = ui(() -> {
            IViewPart view = showView(REPOSITORY_VIEW);
            Object file = walk(treeViewer(view), CLIENT, "demo", "dev", "src", "a.txt");
            IViewPart old = page().findView(VERSION_GRAPH_VIEW);
            if (old != null) {
                page().hideView(old);
            }
            runPopup(view, file, ACTIONS + "ShowVersionGraphAction", null, null);
            IViewPart shown = page().findView(VERSION_GRAPH_VIEW);
            if (shown == null || shown.getClass().getName().endsWith("ErrorViewPart")) {
                throw new AssertionError("the version graph view did not open: " + shown);
            }
            return shown;
        });
        final List<String> workspaces = new ArrayList<>();
        waitFor("workspace dev in the graph's \"Workspaces in Graph\" pull-down", 30, () -> {
            workspaces.clear();
            for (IContributionItem item : graph.getViewSite().getActionBars().getToolBarManager().getItems()) {
                if (item instanceof ActionContributionItem && ((ActionContributionItem) item).getAction().getMenuCreator() != null
                    && ("Workspaces in Graph".equals(((ActionContributionItem) item).getAction().getToolTipText())
                        || String.valueOf(((ActionContributionItem) item).getAction().getToolTipText()).startsWith("Selected Workspace: "))) {
                    Menu menu = ((ActionContributionItem) item).getAction().getMenuCreator().getMenu(window().getShell());
                    for (MenuItem entry : menu.getItems()) {
                        workspaces.add(entry.getText());
                    }
                }
            }
            return workspaces.stream().anyMatch(w -> w.contains("dev"));
        });
    }

    /** Job 29: Show Revision History on the file lists both versions in its dialog. */
    void revisionHistory() throws Exception {
        final List<String> rows = new ArrayList<>();
        onShell(shell -> hasButton(shell, "Close") && !tableRows(shell).isEmpty(), shell -> {
            rows.addAll(tableRows(shell));
            press(shell, "Close");
        });
        ui(() -> {
            IViewPart view = showView(REPOSITORY_VIEW);
            Object file = walk(treeViewer(view), CLIENT, "demo", "dev", "src", "a.txt");
            runPopup(view, file, ACTIONS + "ShowRevisionHistoryAction", null, null);
            return null;
        });
        waitFor("the revision history dialog", 30, () -> !rows.isEmpty());
        if (rows.size() < 2) {
            throw new AssertionError("revision history shows " + rows);
        }
    }

    /**
     * Jobs 7 and 27: DTR > Show DTR Info prints client and server data into the command output
     * view. On an output line naming the folder src, Show in Repository Browser selects src; on a
     * line naming a.txt, Show in Version Graph shows its graph.
     */
    void dtrInfo() throws Exception {
        activeClient();
        IWorkbenchWindowActionDelegate delegate = (IWorkbenchWindowActionDelegate) actionSetDelegate(
            PLUGIN_ID + ".ui.clientConfig.ShowDtrInfoMenuAction");
        uiRun(() -> {
            delegate.init(window());
            delegate.run(new Action() {
            });
        });
        waitFor("\"DTR Server " + m_url + "\" in the command output view", 30, () -> {
            IViewPart console = page().findView(LOGGER_VIEW);
            if (console == null) {
                return false;
            }
            for (String row : tableRows(window().getShell())) {
                if (row.contains("DTR Server") && row.contains("localhost")) {
                    return true;
                }
            }
            return false;
        });
        IVfsFile file = (IVfsFile) ui(() -> walk(treeViewer(showView(REPOSITORY_VIEW)), CLIENT, "demo", "dev", "src", "a.txt"));
        // the requests of jobs 23 and 47 (browse, check out) name src and a.txt
        showInFromOutput("/dtr/ws/demo/dev/src/ ", "Show in Repository Browser");
        waitFor("src selected in the repository browser", 15, () -> {
            Object selected = ((IStructuredSelection) treeViewer(page().findView(REPOSITORY_VIEW)).getSelection()).getFirstElement();
            return selected instanceof IVfsFolderItem && ((IVfsFolderItem) selected).getAbsoluteRemotePath().equals("/dtr/ws/demo/dev/src/");
        });
        showInFromOutput("/dtr/ws/demo/dev/src/a.txt ", "Show in Version Graph");
        waitFor("the version graph of a.txt", 15, () -> page().findView(VERSION_GRAPH_VIEW) != null
            && PluginJobTests.shows(page().findView(VERSION_GRAPH_VIEW), file));
        // a burst of 800 output lines leaves the view at most MAX_ROWS + HYSTERESIS (600) rows
        for (int i = 0; i < 800; i++) {
            com.dranero.dtr.client.lib.util.Logbook.getInfoChapter().println("burst line " + i);
        }
        int[] rows = new int[1];
        waitFor("burst line 799 in the command output view", 15, () -> {
            org.eclipse.swt.widgets.Table table = (org.eclipse.swt.widgets.Table) PluginJobTests.field(showView(LOGGER_VIEW), "myTable");
            rows[0] = table.getItemCount();
            return java.util.Arrays.stream(table.getItems()).anyMatch(item -> item.getText().endsWith("burst line 799"));
        });
        if (rows[0] > 600) {
            throw new AssertionError("the command output view holds " + rows[0] + " rows after a burst of 800 lines");
        }
    }

    /** Selects the last line of the command output view naming the path and runs the action of its context menu. */
    static void showInFromOutput(String path, String label) throws Exception {
        waitFor("a line naming " + path + "in the command output view", 15, () -> {
            org.eclipse.swt.widgets.Table table = (org.eclipse.swt.widgets.Table) PluginJobTests.field(showView(LOGGER_VIEW), "myTable");
            for (int i = table.getItemCount() - 1; i >= 0; i--) {
                if (table.getItem(i).getText().contains(path)) {
                    table.setSelection(i);
                    table.getMenu().notifyListeners(SWT.Show, new Event());
                    try {
                        for (MenuItem item : table.getMenu().getItems()) {
                            if (item.getText().equals(label)) {
                                item.notifyListeners(SWT.Selection, new Event());
                                return true;
                            }
                        }
                    } finally {
                        table.getMenu().notifyListeners(SWT.Hide, new Event());
                    }
                    throw new AssertionError("the command output view's context menu has no " + label);
                }
            }
            return false;
        });
    }

    /** Jobs 8-11: the preference page opens in the Preferences dialog and builds its controls. */
    void preferencePage(String name) throws Exception {
        String id = PLUGIN_ID + ".preference." + name;
        ui(() -> {
            PreferenceDialog dialog = PreferencesUtil.createPreferenceDialogOn(window().getShell(), id, new String[] {id}, null);
            dialog.setBlockOnOpen(false);
            dialog.open();
            try {
                Object page = dialog.getSelectedPage();
                if (page == null || !page.getClass().getName().endsWith("." + name)) {
                    throw new AssertionError("the dialog shows " + (page == null ? null : page.getClass().getName()));
                }
                if (((PreferencePage) page).getControl() == null) {
                    throw new AssertionError(name + " built no controls");
                }
            } finally {
                dialog.close();
            }
            return null;
        });
    }

    /**
     * Job 38: Add to Favorites on a folder, right after .favorites was loaded afresh, stores the
     * favorite under the name given and keeps the stored ones of this and another client; Delete
     * Favorite in the view's menu removes it from the menu and from .favorites. Go to Favorite on a
     * folder deleted on the server, answered Yes in "Resource not found", removes that favorite
     * from both menus and from .favorites.
     */
    void addFavorite() throws Exception {
        activeClient();
        String name = "job test favorite", gone = "job test gone";
        String keep = CLIENT + "</demo/dev/keep/>fav keep", other = "Other Client</demo/x/>other fav";
        File favorites = new File(System.getProperty("vfs.configfolder", ""), ".favorites");
        Files.write(favorites.toPath(), (keep + "\n" + other + "\n").getBytes(StandardCharsets.UTF_8));
        // loaded afresh, as after a restart
        Platform.getBundle(PLUGIN_ID).loadClass(PLUGIN_ID + ".ui.util.RepositoryBrowseFavorite").getMethod("depersist").invoke(null);
        String stored = ServerJobTests.read(addFavorite(name, "src"));
        if (!stored.contains(keep) || !stored.contains(other)) {
            throw new AssertionError(favorites + " lost a stored favorite: " + stored);
        }
        if (!favoriteListed("Delete Favorite", name, true) || favoriteListed("Delete Favorite", name, false)) {
            throw new AssertionError("the Delete Favorite menu lacks or still lists " + name);
        }
        request("MKCOL", "ws/demo/dev/favgone/", "0", "");
        addFavorite(gone, "favgone");
        request("DELETE", "ws/demo/dev/favgone/", "0", "");
        ui(() -> {
            IViewPart view = showView(REPOSITORY_VIEW);
            runPopup(view, walk(treeViewer(view), CLIENT, "demo", "dev"), ACTIONS + "RefreshSubtreeAction", null, null);
            return null;
        });
        // Yes only if the dialog names the path as stored
        onShell("Resource not found", shell -> press(shell, find(shell, Label.class, l -> l.getText().contains("\"/demo/dev/favgone/\"")) != null ? "Yes" : "No"));
        if (!favoriteListed("Go to Favorite", gone, true) || favoriteListed("Go to Favorite", gone, false) || favoriteListed("Delete Favorite", gone, false)) {
            throw new AssertionError("the Go to Favorite menu lacks, or a favorite menu still lists, " + gone);
        }
        String left = ServerJobTests.read(favorites);
        if (left.contains(name) || left.contains(gone) || !left.contains(keep) || !left.contains(other)) {
            throw new AssertionError(favorites + " still names a deleted favorite or lost a kept one: " + left);
        }
    }

    /** Add Favorite from the context menu of dev's folder (after Refresh Subtree on dev); returns .favorites once it names it. */
    private File addFavorite(String name, String folder) throws Exception {
        onShell("Add Favorite", shell -> {
            texts(shell).get(0).setText(name);
            press(shell, "OK");
        });
        ui(() -> {
            IViewPart view = showView(REPOSITORY_VIEW);
            runPopup(view, walk(treeViewer(view), CLIENT, "demo", "dev"), ACTIONS + "RefreshSubtreeAction", null, null);
            runPopup(view, walk(treeViewer(view), CLIENT, "demo", "dev", folder), ACTIONS + "AddFavoriteAction", null, null);
            return null;
        });
        File favorites = new File(System.getProperty("vfs.configfolder", ""), ".favorites");
        waitFor(favorites + " naming the favorite", 10, () -> favorites.isFile() && ServerJobTests.read(favorites).contains(name));
        return favorites;
    }

    /** Whether the submenu of the view's pull-down menu lists the favorite; clicks it if asked. */
    private boolean favoriteListed(String submenu, String name, boolean click) {
        return ui(() -> {
            // the view's pull-down menu, as its opening builds it
            Menu menu = ((org.eclipse.jface.action.MenuManager) showView(REPOSITORY_VIEW).getViewSite().getActionBars().getMenuManager())
                .createContextMenu(window().getShell());
            menu.notifyListeners(SWT.Show, new Event());
            try {
                for (MenuItem item : menu.getItems()) {
                    if (item.getText().replace("&", "").equals(submenu) && item.getMenu() != null) {
                        item.getMenu().notifyListeners(SWT.Show, new Event());
                        for (MenuItem favorite : item.getMenu().getItems()) {
                            if (favorite.getText().equals(name)) {
                                if (click) {
                                    favorite.notifyListeners(SWT.Selection, new Event());
                                }
                                return true;
                            }
                        }
                    }
                }
                return false;
            } finally {
                menu.notifyListeners(SWT.Hide, new Event());
            }
        });
    }

    /** Job 39: Display Legend from the repository view's menu opens the legend with its entries. */
    void legend() throws Exception {
        final List<String> seen = new ArrayList<>();
        onShell(shell -> shell.getText().contains("Legend"), shell -> {
            seen.add(shell.getText());
            shell.close();
        });
        ui(() -> {
            runViewMenuAction(showView(REPOSITORY_VIEW), "Display Legend");
            return null;
        });
        waitFor("the legend dialog", 15, () -> !seen.isEmpty());
    }

    /** Job 6: DTR > Configuration... opens the client configuration dialog showing the client. */
    void configurationDialog() throws Exception {
        activeClient();
        final List<String> found = new ArrayList<>();
        onShell(shell -> hasButton(shell, "New Client"), shell -> {
            found.add(selectInTree(shell, CLIENT) ? "client" : "no client");
            shell.close();
        });
        IWorkbenchWindowActionDelegate delegate = (IWorkbenchWindowActionDelegate) actionSetDelegate(
            PLUGIN_ID + ".ui.clientConfig.OpenConfigurationDialogMenuAction");
        uiRun(() -> {
            delegate.init(window());
            delegate.run(new Action() {
            });
        });
        waitFor("the configuration dialog", 15, () -> !found.isEmpty());
        if (!found.contains("client")) {
            throw new AssertionError("the configuration dialog does not list " + CLIENT);
        }
    }

    /**
     * Job 6: OK in the configuration dialog applies the working copy of each changed client. The
     * copy of a second client C, given a new logical system that is not applied yet (as the
     * dialog's Logical System choice records it), refuses the apply, and client C is still in the
     * configuration.
     */
    void configurationKeepsClient() throws Exception {
        activeClient();
        String name = CLIENT + " C";
        IConfiguration config = Configuration.getConfiguration();
        ILogicalSystem system = config.createLogicalSystem("job_test_c");
        IClient client = config.createClient(name, new File(new File(m_root).getAbsoluteFile().getParentFile(), "rootC").getAbsolutePath(), system);
        client.createMountPoint(system.addRepositoryServer(m_url, m_user, m_password), "ws/", "");
        client.setClientFilter(name + ":" + m_user + ":localhost");
        Class<?> providerClass = Platform.getBundle(PLUGIN_ID).loadClass(PLUGIN_ID + ".ui.clientConfig.ConfigurationWorkingCopyProvider");
        Object provider = invoke(providerClass, null, "getInstance");
        try {
            String refused = ui(() -> {
                Object copy = invoke(null, provider, "getWorkingCopy", client);
                invoke(null, copy, "modifyLogicalSystem", invoke(null, provider, "createNewLogicalSystem"));
                try {
                    invoke(null, copy, "applyChanges");
                } catch (java.lang.reflect.InvocationTargetException x) {
                    return x.getCause().getMessage();
                }
                return null;
            });
            if (refused == null || config.getClient(name) == null) {
                throw new AssertionError("applying client " + name + " with a new logical system "
                    + (refused == null ? "was not refused" : "was refused (" + refused + ")")
                    + (config.getClient(name) == null ? ", and the client is gone" : ""));
            }
        } finally {
            invoke(null, provider, "reset");
            config.deleteClient(name);
            config.removeLogicalSystem(system);
        }
    }

    /** Calls the method of this name declared by the class (or by the object's class or one above it), public or not. */
    static Object invoke(Class<?> type, Object target, String name, Object... args) throws Exception {
        for (Class<?> c = type != null ? type : target.getClass(); c != null; c = c.getSuperclass()) {
            for (java.lang.reflect.Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    m.setAccessible(true);
                    return m.invoke(target, args);
                }
            }
        }
        throw new AssertionError((type != null ? type : target.getClass()).getName() + " has no method " + name);
    }

    /**
     * Job 4: a second client B (another user), active and logged in, is deleted by Delete Client on
     * its root node; then the view menu's Delete DTR Client (enabled as a user sees it) deletes the
     * client the view now shows. Each time the question must name the client, else Cancel. The
     * Repository Browser, Open and Closed Activities then show the remaining client, then OFFLINE.
     */
    void deleteClient() throws Exception {
        activeClient();
        // the client's local files go with it: the project of job 14 that lies in them goes first
        ResourcesPlugin.getWorkspace().getRoot().getProject("fromRepository").delete(false, true, null);
        String second = CLIENT + " B";
        IConfiguration config = Configuration.getConfiguration();
        ILogicalSystem system = config.createLogicalSystem("job_test_b");
        IClient client = config.createClient(second, new File(new File(m_root).getAbsoluteFile().getParentFile(), "rootB").getAbsolutePath(), system);
        client.createMountPoint(system.addRepositoryServer(m_url, "tester2", "tester2"), "ws/", "");
        client.setClientFilter(second + ":tester2:localhost");
        config.saveAll();
        ui(() -> {
            showView(OPEN_ACTIVITY_VIEW);
            return showView(CLOSED_ACTIVITY_VIEW);
        });
        uiRun(() -> config.setActiveClient(client));
        for (String name : new String[] {second, CLIENT}) {
            onShell("Delete Client", shell -> press(shell, find(shell, Label.class, l -> l.getText().endsWith("\"" + name + "\"?")) != null ? "OK" : "Cancel"));
            ui(() -> {
                IViewPart view = showView(REPOSITORY_VIEW);
                if (name.equals(second)) {
                    // the view menu's Delete DTR Client is enabled (a user can click it) as the view shows B, and with B's root node selected
                    Object root = walk(treeViewer(view), second);
                    viewMenuAction(view, "Delete DTR Client");
                    treeViewer(view).setSelection(new StructuredSelection(root));
                    viewMenuAction(view, "Delete DTR Client");
                    runPopup(view, root, PLUGIN_ID + ".ui.clientConfig.DiscardDTRClientAction", null, null);
                } else {
                    runViewMenuAction(view, "Delete DTR Client");
                }
                return null;
            });
            // each open DTR view shows the client that became active, or OFFLINE with none left
            String shown = name.equals(second) ? CLIENT : "OFFLINE";
            waitFor("client \"" + name + "\" to be deleted and each DTR view to show " + shown, 30, () -> {
                boolean ok = config.getClient(name) == null;
                for (String id : new String[] {REPOSITORY_VIEW, OPEN_ACTIVITY_VIEW, CLOSED_ACTIVITY_VIEW}) {
                    IViewPart view = showView(id);
                    String items = itemTexts(treeViewer(view).getTree());
                    ok &= !(view.getTitle() + items).contains(name) && items.contains(shown);
                }
                return ok;
            });
        }
    }

    /** Job 58: Remove from Client on the synced folder deletes its local copy (server untouched). */
    void removeFromClient() throws Exception {
        File[] local = new File[1];
        ui(() -> {
            IViewPart view = showView(REPOSITORY_VIEW);
            IVfsFolderItem folder = (IVfsFolderItem) walk(treeViewer(view), CLIENT, "demo", "dev", "doc");
            local[0] = new File(folder.getLocalFile().getCanonicalPath(), "b.txt");
            if (!local[0].isFile()) {
                throw new Skip("nothing synced (job 54) at " + local[0]);
            }
            runPopup(view, folder, ACTIONS + "RemoveFromClientAction", null, null);
            return null;
        });
        waitFor(local[0] + " to be removed", 30, () -> !local[0].exists());
        if (serverContent("ws/demo/dev/doc/b.txt").isEmpty()) {
            throw new AssertionError("the server lost b.txt");
        }
    }

    /**
     * Job 3: the DTR toolbar pull-down (ConfigureClientDropDownAction) lists the clients; choosing
     * one makes it the active client. The second client is set up through the library.
     */
    void switchClient() throws Exception {
        activeClient();
        String second = CLIENT + " 2";
        IConfiguration config = Configuration.getConfiguration();
        ILogicalSystem system = config.createLogicalSystem("job_test_2");
        IRepositoryServer server = system.addRepositoryServer(m_url, m_user, m_password);
        IClient client = config.createClient(second, new File(new File(m_root).getAbsoluteFile().getParentFile(), "root2").getAbsolutePath(), system);
        client.createMountPoint(server, "ws/", "");
        // as New DTR Client sets it (without one the switch asks "No Client Filter")
        client.setClientFilter(second + ":" + m_user + ":localhost");
        config.saveAll();
        IWorkbenchWindowPulldownDelegate delegate = (IWorkbenchWindowPulldownDelegate) actionSetDelegate(
            PLUGIN_ID + ".ui.clientConfig.ConfigureClientDropDownAction");
        try {
            for (String name : new String[] {second, CLIENT}) {
                ui(() -> {
                    delegate.init(window());
                    Menu menu = delegate.getMenu(window().getShell());
                    for (MenuItem item : menu.getItems()) {
                        if (item.getText().equals(name)) {
                            item.notifyListeners(SWT.Selection, new Event());
                            return null;
                        }
                    }
                    throw new AssertionError("the client pull-down has no " + name);
                });
                waitFor(name + " to become the active client", 20, () -> name.equals(config.getActiveClient().getName()));
            }
        } finally {
            config.deleteClient(second);
            config.removeLogicalSystem(system);
            config.saveAll();
        }
    }

    /**
     * Job 20: the decorator of plugin.xml is enabled in the workbench and gives a project that is
     * not shared with DTR no DTR decoration.
     */
    void decorator() throws Exception {
        String id = PLUGIN_ID + ".ui.decorator";
        IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("plain");
        if (!project.exists()) {
            project.create(null);
        }
        project.open(null);
        ui(() -> {
            IDecoratorManager manager = PlatformUI.getWorkbench().getDecoratorManager();
            if (!manager.getEnabled(id)) {
                throw new AssertionError("decorator " + id + " is not enabled");
            }
            ILabelDecorator decorator = manager.getLabelDecorator(id);
            if (decorator == null) {
                throw new AssertionError("the workbench could not create decorator " + id);
            }
            String text = decorator.decorateText("plain", project);
            if (text != null && !"plain".equals(text)) {
                throw new AssertionError("a project outside DTR is decorated as \"" + text + "\"");
            }
            return null;
        });
    }

    static final String OTHER_CONTENT = "third line, checked in first by a second client";
    static final String LOCAL_CONTENT = "fourth line, checked in second: collides";
    static final String CONFLICT_ACTIVITY = "Job Test Conflict";

    private IVfsFile m_conflictFile;

    /**
     * Sets up a check-in conflict once: a second client (library) and this client check out a.txt
     * from the same version; the second client checks in first, so this client's check-in of
     * its activity (library, as CheckinActivityAction does) collides and leaves the activity open.
     */
    IVfsFile conflict() throws Exception {
        if (m_conflictFile == null) {
            m_conflictFile = checkinConflict(CONFLICT_ACTIVITY, OTHER_CONTENT, LOCAL_CONTENT);
        }
        return m_conflictFile;
    }

    /** A check-in conflict on a.txt as conflict() describes, in a new activity of this name, with these contents. */
    IVfsFile checkinConflict(String activityName, String otherContent, String localContent) throws Exception {
        activeClient();
        IVfsFile file = (IVfsFile) ui(() -> walk(treeViewer(showView(REPOSITORY_VIEW)), CLIENT, "demo", "dev", "src", "a.txt"));
        IConfiguration config = Configuration.getConfiguration();
        ILogicalSystem system = config.createLogicalSystem("job_test_other");
        IRepositoryServer server = system.addRepositoryServer(m_url, m_user, m_password);
        File otherRoot = new File(new File(m_root).getAbsoluteFile().getParentFile(), "root3_" + activityName.replace(' ', '_'));
        otherRoot.mkdirs();
        IClient other = config.createClient(CLIENT + " other", otherRoot.getAbsolutePath(), system);
        other.createMountPoint(server, "ws/", "");
        config.saveAll();
        IVfsActivity mine = file.getWorkspace().createActivity(activityName);
        IVfsActionManager actions = VfsActionManager.getInstance();
        try {
            IVfsFile otherFile = (IVfsFile) VersionedFileSystemFactory.getVersionedFileSystemManager(other.getContext())
                .getFolderItem(otherRoot.getCanonicalPath()
                    + new File(file.getLocalFile().getCanonicalPath()).getPath().substring(new File(m_root).getCanonicalPath().length()));
            IVfsActivity theirs = otherFile.getWorkspace().createActivity(activityName + " (other client)");
            actions.doSynchronously(new SyncAction(otherFile));
            actions.doSynchronously(new EditAction(new IVfsActivityRecordedFolderItem[] {file}, mine, 0));
            actions.doSynchronously(new EditAction(new IVfsActivityRecordedFolderItem[] {otherFile}, theirs, 0));
            Files.write(new File(otherFile.getLocalFile().getCanonicalPath()).toPath(), otherContent.getBytes(StandardCharsets.UTF_8));
            actions.doSynchronously(new CheckinAction(theirs));
        } finally {
            config.deleteClient(other.getName());
            config.removeLogicalSystem(system);
            config.saveAll();
        }
        if (!otherContent.equals(serverContent("ws/demo/dev/src/a.txt"))) {
            throw new AssertionError("conflict set-up: the second client's check-in left \"" + serverContent("ws/demo/dev/src/a.txt") + "\"");
        }
        Files.write(new File(file.getLocalFile().getCanonicalPath()).toPath(), localContent.getBytes(StandardCharsets.UTF_8));
        // the server answers with the collision (the library logs it as a failed check-in)
        actions.doSynchronously(new CheckinAction(mine));
        if (file.getCheckinCollision() == null) {
            throw new AssertionError("conflict set-up: no check-in conflict on a.txt; server holds \"" + serverContent("ws/demo/dev/src/a.txt") + "\"");
        }
        return file;
    }

    /**
     * Job 63: Accept Colliding (local) Version on the file with the check-in conflict resolves it;
     * the activity's check-in then puts the local content on the server.
     */
    void acceptCollidingVersion() throws Exception {
        IVfsFile file = conflict();
        ui(() -> {
            IViewPart view = showView(REPOSITORY_VIEW);
            Object f = walk(treeViewer(view), CLIENT, "demo", "dev", "src", "a.txt");
            runPopup(view, f, ACTIONS + "conflict.AcceptCollidingVersionAction", null, null);
            return null;
        });
        waitFor("the check-in conflict of a.txt to be resolved", 30, () -> file.getCheckinCollision() == null);
        IVfsActivity activity = file.getWorkspace().getOpenActivities(CONFLICT_ACTIVITY)[0];
        VfsActionManager.getInstance().doSynchronously(new CheckinAction(activity));
        if (!LOCAL_CONTENT.equals(serverContent("ws/demo/dev/src/a.txt"))) {
            throw new AssertionError("after accepting the local version and checking in, the server holds \""
                + serverContent("ws/demo/dev/src/a.txt") + "\"");
        }
    }

    /**
     * Job 59: Compare with Active Version on the file of the activity checked in by job 42 shows
     * that version's content beside the active content (after job 63) in the compare dialog.
     */
    void compareWithActiveVersion() throws Exception {
        String active = serverContent("ws/demo/dev/src/a.txt");
        if (active.equals(NEW_CONTENT)) {
            throw new Skip("no newer active version of a.txt (job 63)");
        }
        final List<String> shown = new ArrayList<>();
        onShell(shell -> shell.getText().contains("Compare with Active Version")
            && styledTexts(shell).contains(NEW_CONTENT) && styledTexts(shell).contains(active), shell -> {
            shown.add(shell.getText());
            shell.close();
        });
        ui(() -> {
            IViewPart view = showView(CLOSED_ACTIVITY_VIEW);
            runToolbarAction(view, "Refresh");
            Object element = walk(treeViewer(view), CLIENT, "dev", ACTIVITY, "a.txt");
            runPopup(view, element, ACTIONS + "CompareWithActiveVersionAction", null, null);
            return null;
        });
        waitFor("the compare dialog with both contents", 10, () -> !shown.isEmpty());
    }

    static final String SHARED_PROJECT = "shared";

    /**
     * Job 12: the Team share wizard of plugin.xml (DAVConnectionExpert) on a new project, with the
     * repository folder doc chosen on its location page and Finish pressed, moves the project to
     * the folder's local path and maps it to the DTR team provider.
     */
    void shareProject() throws Exception {
        activeClient();
        Set<String> activities = hrefs(propfind("act/", 1, "displayname"));
        IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(SHARED_PROJECT);
        project.create(null);
        project.open(null);
        IConfigurationElement element = null;
        for (IConfigurationElement e : Platform.getExtensionRegistry().getConfigurationElementsFor("org.eclipse.team.ui.configurationWizards")) {
            if ((PLUGIN_ID + ".ui.share.DAVConnectionExpert").equals(e.getAttribute("class"))) {
                element = e;
            }
        }
        if (element == null) {
            throw new AssertionError("plugin.xml has no share wizard DAVConnectionExpert");
        }
        IConfigurationWizard wizard = (IConfigurationWizard) element.createExecutableExtension("class");
        File[] folder = new File[1];
        ui(() -> {
            wizard.init(PlatformUI.getWorkbench(), project);
            WizardDialog dialog = new WizardDialog(window().getShell(), wizard);
            dialog.setBlockOnOpen(false);
            dialog.open();
            try {
                Shell shell = dialog.getShell();
                if (!selectInTree(shell, "doc")) {
                    throw new AssertionError("the share wizard's repository tree has no folder doc");
                }
                Tree tree = find(shell, Tree.class, t -> t.getSelectionCount() > 0);
                folder[0] = new File(((IVfsFolderItem) tree.getSelection()[0].getData()).getLocalFile().getCanonicalPath());
                Button add = find(shell, Button.class, b -> (b.getStyle() & SWT.CHECK) != 0 && b.getText().contains("activity"));
                if (add != null && add.getSelection()) {
                    add.setSelection(false);
                    add.notifyListeners(SWT.Selection, new Event());
                }
                press(shell, "Finish");
            } finally {
                if (dialog.getShell() != null && !dialog.getShell().isDisposed()) {
                    dialog.close();
                }
            }
            return null;
        });
        waitFor("project " + SHARED_PROJECT + " mapped to the DTR team provider", 30,
            () -> RepositoryProvider.getProvider(project, PLUGIN_ID + ".DAVTeamProvider") != null);
        if (!folder[0].equals(project.getLocation().toFile().getCanonicalFile())) {
            throw new AssertionError("the shared project lies in " + project.getLocation() + ", not in " + folder[0]);
        }
        // with the box unchecked the share adds and checks out nothing: no new activity on the server,
        // doc not checked out, .project only local
        Set<String> made = hrefs(propfind("act/", 1, "displayname"));
        made.removeAll(activities);
        IVersionedFileSystemManager manager = VersionedFileSystemFactory.getVersionedFileSystemManager(activeClient().getContext());
        IVfsActivityRecordedFolderItem doc = (IVfsActivityRecordedFolderItem) manager.getFolderItem(folder[0].getPath());
        IVfsFolderItem dotProject = manager.getFolderItem(project.getFile(".project").getLocation().toOSString());
        doc.refreshState();
        if (!made.isEmpty() || doc.getOpenActivities().length > 0 || dotProject.getLocationState() != VfsFolderItemLocationState.LOCAL_ONLY) {
            throw new AssertionError("the share made activities " + made + "; doc is checked out in " + doc.getOpenActivities().length
                + "; .project is " + dotProject.getLocationState());
        }
    }

    /** Job 21: the DTR property page opens in the Properties dialog of the shared project. */
    void resourcePropertyPage() throws Exception {
        IProject project = sharedProject();
        String id = PLUGIN_ID + ".ui.DAVResourcePropertyPage";
        ui(() -> {
            PreferenceDialog dialog = PreferencesUtil.createPropertyDialogOn(window().getShell(), project, id, new String[] {id}, null);
            if (dialog == null) {
                throw new AssertionError("no Properties dialog with page " + id + " for the shared project");
            }
            dialog.setBlockOnOpen(false);
            dialog.open();
            try {
                Object page = dialog.getSelectedPage();
                if (page == null || !page.getClass().getName().equals(id)) {
                    throw new AssertionError("the dialog shows " + (page == null ? null : page.getClass().getName()));
                }
                if (((PreferencePage) page).getControl() == null) {
                    throw new AssertionError("DAVResourcePropertyPage built no controls");
                }
            } finally {
                dialog.close();
            }
            return null;
        });
    }

    /**
     * Job 18: a file created in the shared project is offered by the workspace monitor's "Add to
     * DTR" prompt; confirmed (activity chosen), the file is added to DTR in that activity.
     */
    void addMonitor() throws Exception {
        IProject project = sharedProject();
        String name = "Job Test Monitor";
        IVfsWorkspace ws = (IVfsWorkspace) ui(() -> walk(treeViewer(showView(REPOSITORY_VIEW)), CLIENT, "demo", "dev"));
        ws.createActivity(name);
        onShell("Add to DTR", shell -> press(shell, "OK"));
        answerSelectActivity(name);
        IFile file = project.getFile("added.txt");
        file.create(new java.io.ByteArrayInputStream("added by the job test".getBytes(StandardCharsets.UTF_8)), true, null);
        IVersionedFileSystemManager manager = VersionedFileSystemFactory.getVersionedFileSystemManager(activeClient().getContext());
        waitFor("added.txt added to DTR in " + name, 60, () -> {
            IVfsFolderItem item = manager.getFolderItem(file.getLocation().toOSString());
            if (!(item instanceof IVfsActivityRecordedFolderItem)) {
                return false;
            }
            ((IVfsActivityRecordedFolderItem) item).refreshState();
            for (IVfsActivity a : ((IVfsActivityRecordedFolderItem) item).getOpenActivities()) {
                if (name.equals(a.getDisplayName())) {
                    return true;
                }
            }
            return false;
        });
    }

    /** Job 20: the decorator gives the file job 18 added to DTR an image with DTR overlays. */
    void decoratorOnSharedFile() throws Exception {
        IFile file = sharedProject().getFile("added.txt");
        if (!file.exists()) {
            throw new Skip("no added.txt (job 18)");
        }
        ui(() -> {
            ILabelDecorator decorator = PlatformUI.getWorkbench().getDecoratorManager().getLabelDecorator(PLUGIN_ID + ".ui.decorator");
            org.eclipse.swt.graphics.Image base = PlatformUI.getWorkbench().getSharedImages().getImage(org.eclipse.ui.ISharedImages.IMG_OBJ_FILE);
            org.eclipse.swt.graphics.Image decorated = decorator.decorateImage(base, file);
            if (decorated == null || decorated == base) {
                throw new AssertionError("added.txt is not decorated (" + decorated + ")");
            }
            return null;
        });
    }

    /** Job 19: Exclude from Add Monitor on the file job 18 added marks it unmonitored for adds. */
    void excludeFromAddMonitor() throws Exception {
        IFile file = sharedProject().getFile("added.txt");
        if (!file.exists()) {
            throw new Skip("no added.txt (job 18)");
        }
        runResourceAction(ACTIONS + "ExcludeResourceForAddMonitorAction", file);
        String value = null;
        for (Map.Entry<org.eclipse.core.runtime.QualifiedName, String> property : file.getPersistentProperties().entrySet()) {
            if (property.getKey().getLocalName().contains("monitorType") && property.getKey().getLocalName().contains("ADD")) {
                value = property.getValue();
            }
        }
        if (!"false".equals(value)) {
            throw new AssertionError("added.txt's add-monitor property is " + value + "; properties: " + file.getPersistentProperties());
        }
    }

    /** Runs a popup action (IObjectActionDelegate, class or id) of plugin.xml on workspace resources, as their context menu would. */
    void runResourceAction(String className, IResource... resource) throws Exception {
        Object delegate = popupDelegate(className);
        uiRun(() -> {
            Action action = new Action() {
            };
            ((IObjectActionDelegate) delegate).setActivePart(action, page().getActivePart());
            ((IActionDelegate) delegate).selectionChanged(action, new StructuredSelection(resource));
            if (!action.isEnabled()) {
                throw new AssertionError(className.substring(className.lastIndexOf('.') + 1) + " is disabled for " + List.of(resource));
            }
            ((IActionDelegate) delegate).run(action);
        });
    }

    /**
     * Job 16: after the file job 18 added is checked in (read-only), the workspace's validateEdit
     * (as an editor calls it) goes to the team provider's validator, whose "Check-out for edit"
     * prompt (activity chosen) checks the file out: it becomes writable, in that activity.
     */
    void checkOutOnEdit() throws Exception {
        IFile file = sharedProject().getFile("added.txt");
        if (!file.exists()) {
            throw new Skip("no added.txt (job 18)");
        }
        IVersionedFileSystemManager manager = VersionedFileSystemFactory.getVersionedFileSystemManager(activeClient().getContext());
        IVfsActivityRecordedFolderItem item = (IVfsActivityRecordedFolderItem) manager.getFolderItem(file.getLocation().toOSString());
        VfsActionManager.getInstance().doSynchronously(new CheckinAction(item.getOpenActivities()[0]));
        file.refreshLocal(IResource.DEPTH_ZERO, null);
        if (!file.isReadOnly()) {
            throw new AssertionError("added.txt is writable after its check-in");
        }
        String name = "Job Test Edit";
        item.getWorkspace().createActivity(name);
        onShell("Check-out for edit", shell -> press(shell, "OK"));
        answerSelectActivity(name);
        org.eclipse.core.runtime.IStatus status = ui(() -> ResourcesPlugin.getWorkspace().validateEdit(new IFile[] {file}, window().getShell()));
        if (!status.isOK()) {
            throw new AssertionError("validateEdit answered " + status);
        }
        item.refreshState();
        file.refreshLocal(IResource.DEPTH_ZERO, null);
        if (file.isReadOnly() || item.getOpenActivities().length == 0 || !name.equals(item.getOpenActivities()[0].getDisplayName())) {
            throw new AssertionError("added.txt is not checked out in " + name + " (read-only: " + file.isReadOnly() + ")");
        }
        // with the checked-out added.txt, only the checked-in file is offered; taking it allows the edit
        IFile other = ShareJobTests.synced(this, "edit16")[0];
        onShell("Check-out for edit", shell -> press(shell, "OK"));
        answerSelectActivity(name);
        org.eclipse.core.runtime.IStatus both = ui(() -> ResourcesPlugin.getWorkspace().validateEdit(new IFile[] {file, other}, window().getShell()));
        if (!both.isOK()) {
            throw new AssertionError("validateEdit of added.txt and edit16/" + other.getName() + " answered " + both);
        }
    }

    /**
     * Job 14: after the disconnected project's .project is checked in to folder doc and the project
     * is removed from the workspace (contents kept), Add to Workspace on doc (name given in its
     * dialog) creates a project there again, shared with DTR.
     */
    void addToWorkspace() throws Exception {
        IProject old = ResourcesPlugin.getWorkspace().getRoot().getProject(SHARED_PROJECT);
        if (!old.exists() || RepositoryProvider.getProvider(old) != null) {
            throw new Skip("no disconnected project " + SHARED_PROJECT + " (jobs 12, 13)");
        }
        File location = old.getLocation().toFile().getCanonicalFile();
        IVersionedFileSystemManager manager = VersionedFileSystemFactory.getVersionedFileSystemManager(activeClient().getContext());
        IVfsActivityRecordedFolderItem dotProject = (IVfsActivityRecordedFolderItem) manager.getFolderItem(new File(location, ".project").getPath());
        dotProject.refreshState();
        // the Add to DTR prompt of job 18 may have added it already
        IVfsActivity activity = dotProject.getOpenActivities().length > 0 ? dotProject.getOpenActivities()[0] : null;
        if (activity == null) {
            activity = dotProject.getWorkspace().createActivity("Job Test Project");
            VfsActionManager.getInstance().doSynchronously(new AddAction(new IVfsActivityRecordedFolderItem[] {dotProject}, activity, 0));
        }
        VfsActionManager.getInstance().doSynchronously(new CheckinAction(activity));
        serverContent("ws/demo/dev/doc/.project");
        old.delete(false, true, null);
        String name = "fromRepository";
        onShell("Create Project", shell -> {
            texts(shell).get(0).setText(name);
            press(shell, "OK");
        });
        ui(() -> {
            IViewPart view = showView(REPOSITORY_VIEW);
            runToolbarAction(view, "Refresh");
            Object folder = walk(treeViewer(view), CLIENT, "demo", "dev", "doc");
            runPopup(view, folder, ACTIONS + "AddToWorkspaceAction", null, null);
            return null;
        });
        IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
        waitFor("project " + name + " shared with DTR", 60,
            () -> project.exists() && RepositoryProvider.getProvider(project, PLUGIN_ID + ".DAVTeamProvider") != null);
        if (!location.equals(project.getLocation().toFile().getCanonicalFile())) {
            throw new AssertionError(name + " lies in " + project.getLocation() + ", not in " + location);
        }
    }

    /** Job 13: Disconnect (UnmanageAction, the project's Team menu) unmaps the DTR team provider. */
    void disconnectProject() throws Exception {
        IProject project = sharedProject();
        // items of the project not (yet) in the repository count as checked out: confirm their revert
        onShell("Checked-out Resources", shell -> press(shell, "OK"));
        runResourceAction(PLUGIN_ID + ".ui.share.UnmanageAction", project);
        waitFor("the project to be disconnected", 30, () -> RepositoryProvider.getProvider(project) == null);
    }

    static IProject sharedProject() {
        IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(SHARED_PROJECT);
        if (RepositoryProvider.getProvider(project, PLUGIN_ID + ".DAVTeamProvider") == null) {
            throw new Skip("no project shared with DTR (job 12)");
        }
        return project;
    }

    /** Creates the delegate of a popup action (by class or action id) the way the workbench does (with its element). */
    static Object popupDelegate(String className) throws Exception {
        for (IConfigurationElement contribution : Platform.getExtensionRegistry().getConfigurationElementsFor("org.eclipse.ui.popupMenus")) {
            for (IConfigurationElement action : contribution.getChildren("action")) {
                if (className.equals(action.getAttribute("class")) || className.equals(action.getAttribute("id"))) {
                    return action.createExecutableExtension("class");
                }
            }
        }
        throw new AssertionError("plugin.xml has no popup action " + className);
    }

    /**
     * Job 60: Compare With Version on the file opens a compare editor listing the versions of its
     * history that differ from the local file (a.txt has four versions by now); its controls show
     * the local content beside the first version's.
     */
    void compareWithVersion() throws Exception {
        uiRun(() -> page().closeAllEditors(false));
        ui(() -> {
            IViewPart view = showView(REPOSITORY_VIEW);
            Object file = walk(treeViewer(view), CLIENT, "demo", "dev", "src", "a.txt");
            runPopup(view, file, ACTIONS + "compare.CompareWithVersionAction", null, null);
            return null;
        });
        final String[] seen = new String[1];
        waitFor("a compare editor with the versions of a.txt", 30, () -> {
            IEditorPart editor = page().getActiveEditor();
            if (editor == null || !(editor.getEditorInput() instanceof org.eclipse.compare.CompareEditorInput)) {
                return false;
            }
            Object result = ((org.eclipse.compare.CompareEditorInput) editor.getEditorInput()).getCompareResult();
            seen[0] = editor.getTitle() + ": " + result;
            return result instanceof org.eclipse.compare.structuremergeviewer.IDiffContainer
                && ((org.eclipse.compare.structuremergeviewer.IDiffContainer) result).getChildren().length >= 2;
        });
        if (!seen[0].contains("a.txt")) {
            throw new AssertionError("the compare editor shows " + seen[0]);
        }
        String local = new String(Files.readAllBytes(new File(((IVfsFile) ui(() -> walk(treeViewer(showView(REPOSITORY_VIEW)),
            CLIENT, "demo", "dev", "src", "a.txt"))).getLocalFile().getCanonicalPath()).toPath()), StandardCharsets.UTF_8);
        waitFor("the compare editor's panes with the local content and a version's", 10, () -> {
            String shown = styledTexts(window().getShell());
            return shown.contains(local) && (shown.contains(FIRST_CONTENT) || shown.contains(NEW_CONTENT) || shown.contains(OTHER_CONTENT));
        });
        uiRun(() -> page().closeAllEditors(false));
    }

    /**
     * Job 61: Diff on the file of the activity checked in by job 42 shows that version beside its
     * predecessor (the first content) in the compare dialog.
     */
    void diffWithPredecessor() throws Exception {
        final List<String> shown = new ArrayList<>();
        onShell(shell -> styledTexts(shell).contains(NEW_CONTENT) && styledTexts(shell).contains(FIRST_CONTENT), shell -> {
            shown.add(shell.getText());
            shell.close();
        });
        ui(() -> {
            IViewPart view = showView(CLOSED_ACTIVITY_VIEW);
            Object element = walk(treeViewer(view), CLIENT, "dev", ACTIVITY, "a.txt");
            runPopup(view, element, ACTIONS + "DiffMergeSingleSelectionAction", "ActionName", "Diff");
            return null;
        });
        waitFor("the compare dialog with the version and its predecessor", 20, () -> !shown.isEmpty());
    }

    /**
     * Job 62: Diff Versions on the root and the active version of a.txt, selected in its version
     * graph, shows both contents in the compare dialog.
     */
    void diffTwoVersions() throws Exception {
        String active = serverContent("ws/demo/dev/src/a.txt");
        final List<String> shown = new ArrayList<>();
        onShell(shell -> styledTexts(shell).contains(FIRST_CONTENT) && styledTexts(shell).contains(active), shell -> {
            shown.add(shell.getText());
            shell.close();
        });
        ui(() -> {
            IVfsFile file = (IVfsFile) walk(treeViewer(showView(REPOSITORY_VIEW)), CLIENT, "demo", "dev", "src", "a.txt");
            IVfsVersionHistory history = file.refreshAndGetVersionHistory();
            graphPopup(file, new IVfsVersion[] {history.getRootVersion(), history.getActiveVersion(file.getWorkspace())},
                popupActionIds(ACTIONS + "DiffMergeMultipleSelectionAction", "ActionName", "DiffVersions"));
            return null;
        });
        waitFor("the compare dialog with the root and the active version", 20, () -> !shown.isEmpty());
    }

    // --- helpers -------------------------------------------------------------------------------

    /**
     * Shows the version graph of the file, selects the versions in it as a click would
     * (VersionSelectionListener) and runs the graph's context-menu action with one of the ids.
     */
    static void graphPopup(IVfsFile file, IVfsVersion[] versions, Set<String> ids) throws Exception {
        runPopup(showView(REPOSITORY_VIEW), file, ACTIONS + "ShowVersionGraphAction", null, null);
        IViewPart graph = page().findView(VERSION_GRAPH_VIEW);
        java.lang.reflect.Field field = graph.getClass().getDeclaredField("m_vTreeViewer");
        field.setAccessible(true);
        org.eclipse.jface.viewers.Viewer viewer = (org.eclipse.jface.viewers.Viewer) field.get(graph);
        for (java.lang.reflect.Method m : viewer.getClass().getMethods()) {
            if ("versionsSelected".equals(m.getName())) {
                m.invoke(viewer, null, versions);
            }
        }
        Menu menu = viewer.getControl().getMenu();
        menu.notifyListeners(SWT.Show, new Event());
        try {
            for (MenuItem item : menu.getItems()) {
                if (item.getData() instanceof ActionContributionItem && ids.contains(((ActionContributionItem) item.getData()).getId())) {
                    ((ActionContributionItem) item.getData()).getAction().run();
                    return;
                }
            }
        } finally {
            menu.notifyListeners(SWT.Hide, new Event());
        }
        throw new AssertionError("the version graph's context menu has no " + ids);
    }

    /** The test's open activity in the workspace (a new one is empty until something is in it). */
    static IVfsActivity activity(IVfsWorkspace workspace) throws Exception {
        IVfsActivity[] activities = workspace.getOpenActivities(ACTIVITY);
        if (activities.length > 0) {
            return activities[0];
        }
        for (IVfsActivity empty : workspace.getEmptyActivities()) {
            if (ACTIVITY.equals(empty.getDisplayName())) {
                return empty;
            }
        }
        return null;
    }

    static boolean isInstance(Object element, String className) {
        for (Class<?> c = element.getClass(); c != null; c = c.getSuperclass()) {
            if (c.getName().equals(className) || implementsInterface(c, className)) {
                return true;
            }
        }
        return false;
    }

    private static boolean implementsInterface(Class<?> c, String name) {
        for (Class<?> i : c.getInterfaces()) {
            if (i.getName().equals(name) || implementsInterface(i, name)) {
                return true;
            }
        }
        return false;
    }

    /** The content of a workspace file as the server gives it (plain GET, not through the client). */
    String serverContent(String path) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(m_url + path).openConnection();
        connection.setRequestProperty("Authorization", "Basic "
            + Base64.getEncoder().encodeToString((m_user + ":" + m_password).getBytes(StandardCharsets.UTF_8)));
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** The server's multistatus answer to a PROPFIND of the path or URL for one DAV: property (plain HTTP, not through the client). */
    String propfind(String path, int depth, String davProperty) throws Exception {
        return request("PROPFIND", path, String.valueOf(depth),
            "<?xml version=\"1.0\"?><D:propfind xmlns:D=\"DAV:\"><D:prop><D:" + davProperty + "/></D:prop></D:propfind>").body();
    }

    /** A plain HTTP request to the server (not through the client) on the path or URL. */
    java.net.http.HttpResponse<String> request(String method, String path, String depth, String body) throws Exception {
        java.net.http.HttpRequest request = java.net.http.HttpRequest.newBuilder(java.net.URI.create(m_url).resolve(path))
            .header("Authorization", "Basic " + Base64.getEncoder().encodeToString((m_user + ":" + m_password).getBytes(StandardCharsets.UTF_8)))
            .header("Depth", depth)
            .method(method, java.net.http.HttpRequest.BodyPublishers.ofString(body))
            .build();
        return java.net.http.HttpClient.newHttpClient().send(request, java.net.http.HttpResponse.BodyHandlers.ofString());
    }

    /** The hrefs of a multistatus answer. */
    static Set<String> hrefs(String multistatus) {
        Set<String> hrefs = new HashSet<>();
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("<D:href>([^<]*)</D:href>").matcher(multistatus);
        while (m.find()) {
            hrefs.add(m.group(1));
        }
        return hrefs;
    }

    static IClient activeClient() {
        IClient client = Configuration.getConfiguration().getActiveClient();
        if (client == null || !CLIENT.equals(client.getName())) {
            throw new Skip("the client of job 2 is not active");
        }
        return client;
    }

    /** The active client's item for a local file or folder. */
    static IVfsActivityRecordedFolderItem localItem(File local) throws Exception {
        IVersionedFileSystemManager manager = VersionedFileSystemFactory.getVersionedFileSystemManager(activeClient().getContext());
        return (IVfsActivityRecordedFolderItem) manager.getFolderItem(local.getCanonicalPath());
    }

    /** Creates the delegate of an action-set action the way the workbench does (with its element). */
    static Object actionSetDelegate(String className) throws Exception {
        for (IConfigurationElement set : Platform.getExtensionRegistry().getConfigurationElementsFor("org.eclipse.ui.actionSets")) {
            for (IConfigurationElement action : set.getChildren("action")) {
                if (className.equals(action.getAttribute("class"))) {
                    return action.createExecutableExtension("class");
                }
            }
        }
        throw new AssertionError("plugin.xml has no action-set action " + className);
    }
}
