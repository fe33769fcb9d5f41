package com.dranero.dtr.client.eclipse.tests;

import static com.dranero.dtr.client.eclipse.tests.Bench.*;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IStartup;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;
import org.eclipse.ui.PlatformUI;

import com.dranero.dtr.client.lib.vfs.IVersionedFileSystemManager;
import com.dranero.dtr.client.lib.vfs.IVfsContext;
import com.dranero.dtr.client.lib.vfs.IVfsFile;
import com.dranero.dtr.client.lib.vfs.config.Configuration;
import com.dranero.dtr.client.lib.vfs.config.IClient;

/**
 * The plug-in's jobs (see JOBS.md), run in the workbench through the plug-in's own classes as
 * plugin.xml joins them, against the repository server stand-in. Started by the workbench
 * (org.eclipse.ui.startup of this fragment) once the window is open; prints one line per test and
 * "N passed, N failed", then closes the workbench.
 *
 * System properties (set by run.sh): dtr.test.url = the stand-in's URL (http://localhost:PORT/dtr/),
 * with a workspace folder "demo", workspace "dev" and the file src/a.txt in it; dtr.test.user /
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

    private final String m_url = System.getProperty("dtr.test.url", "");
    private final String m_user = System.getProperty("dtr.test.user", "tester");
    private final String m_password = System.getProperty("dtr.test.password", "tester");
    private final String m_root = System.getProperty("dtr.test.root", "");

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
            for (Map.Entry<String, Job> job : jobs.entrySet()) {
                run(job.getKey(), job.getValue());
            }
        } catch (Throwable t) {
            fail("test run", t);
        } finally {
            System.out.println(m_passed + " passed, " + m_failed + " failed");
            System.out.flush();
            display().asyncExec(() -> PlatformUI.getWorkbench().close());
        }
    }

    private void run(String name, Job job) {
        try {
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
     * in and confirmed; the client must exist, be active, and point to the server.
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
            Object file = walk(viewer, "ws", "demo", "dev", "src", "a.txt");
            if (!(file instanceof IVfsFile)) {
                throw new AssertionError("a.txt is shown as " + file.getClass().getName());
            }
            viewer.setSelection(new StructuredSelection(file), true);
            return null;
        });
    }

    // --- helpers -------------------------------------------------------------------------------

    static IClient activeClient() {
        IClient client = Configuration.getConfiguration().getActiveClient();
        if (client == null || !CLIENT.equals(client.getName())) {
            throw new Skip("the client of job 2 is not active");
        }
        return client;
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
