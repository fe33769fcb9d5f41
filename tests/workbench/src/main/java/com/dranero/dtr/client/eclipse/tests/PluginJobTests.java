package com.dranero.dtr.client.eclipse.tests;

import static com.dranero.dtr.client.eclipse.tests.Bench.*;
import static com.dranero.dtr.client.eclipse.tests.WorkbenchJobTests.*;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSource;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.team.core.RepositoryProvider;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.part.ResourceTransfer;

import com.dranero.dtr.client.eclipse.tests.WorkbenchJobTests.Job;
import com.dranero.dtr.client.eclipse.tests.WorkbenchJobTests.Skip;
import com.dranero.dtr.client.lib.vfs.IVersionedFileSystemManager;
import com.dranero.dtr.client.lib.vfs.IVfsActivity;
import com.dranero.dtr.client.lib.vfs.IVfsActivityRecordedFolderItem;
import com.dranero.dtr.client.lib.vfs.IVfsFile;
import com.dranero.dtr.client.lib.vfs.IVfsVersionHistory;
import com.dranero.dtr.client.lib.vfs.IVfsWorkspace;
import com.dranero.dtr.client.lib.vfs.VersionedFileSystemFactory;
import com.dranero.dtr.client.lib.vfs.actions.AddAction;
import com.dranero.dtr.client.lib.vfs.actions.CheckinAction;
import com.dranero.dtr.client.lib.vfs.actions.EditAction;
import com.dranero.dtr.client.lib.vfs.actions.UncheckoutAction;
import com.dranero.dtr.client.lib.vfs.actions.VfsActionManager;

/**
 * The version graph's earlier graphs (job 28), drag and drop onto the version
 * graph and between open activities (job 67), and the DEL key in the repository views (jobs 43,
 * 50); the version graph's marker images on refresh and its horizontal layout (job 28). They set
 * up their own files src/plugin.txt, src/move.txt and src/graph.txt.
 */
class PluginJobTests {

    static final String FILE = "plugin.txt";
    static final String FILE_ACTIVITY = "Job Test Plugin";

    private final WorkbenchJobTests m_tests;
    private IVfsFile m_file;

    private PluginJobTests(WorkbenchJobTests tests) {
        m_tests = tests;
    }

    static void register(WorkbenchJobTests tests, Map<String, Job> jobs) {
        PluginJobTests t = new PluginJobTests(tests);
        jobs.put("job 28 an earlier graph from Previous Version Graphs is drawn with version numbers and workspace", t::previousGraph);
        jobs.put("job 67 a workspace file dropped onto the version graph shows its graph", t::dropOnGraph);
        jobs.put("job 43 DEL on an empty activity deletes it", t::deleteKeyOnActivity);
        jobs.put("job 50 DEL on a file checks it out for delete", t::deleteKeyOnFile);
        jobs.put("job 67 a file dragged from one open activity onto another moves into it", t::moveBetweenActivities);
        jobs.put("job 28 a refresh of the version graph leaves no marker image undisposed", t::markerImageOnRefresh);
        jobs.put("job 28 the version graph control in its horizontal layout draws the versions", t::horizontalGraph);
    }

    /** src/plugin.txt, added and checked in once through the library, shown in the repository browser. */
    IVfsFile file() throws Exception {
        if (m_file != null) {
            return m_file;
        }
        checkIn(FILE);
        m_file = (IVfsFile) ui(() -> {
            IViewPart view = showView(REPOSITORY_VIEW);
            runToolbarAction(view, "Refresh");
            return walk(treeViewer(view), CLIENT, "demo", "dev", "src", FILE);
        });
        return m_file;
    }

    /** A new file in src, added and checked in through the library. */
    IVfsFile checkIn(String name) throws Exception {
        Object src = ui(() -> walk(treeViewer(showView(REPOSITORY_VIEW)), CLIENT, "demo", "dev", "src"));
        File local = new File(((com.dranero.dtr.client.lib.vfs.IVfsFolderItem) src).getLocalFile().getCanonicalPath(), name);
        Files.write(local.toPath(), "plug-in test file".getBytes(StandardCharsets.UTF_8));
        IVersionedFileSystemManager manager = VersionedFileSystemFactory.getVersionedFileSystemManager(activeClient().getContext());
        IVfsActivityRecordedFolderItem item = (IVfsActivityRecordedFolderItem) manager.getFolderItem(local.getPath());
        IVfsActivity activity = item.getWorkspace().createActivity(FILE_ACTIVITY + " " + name);
        VfsActionManager.getInstance().doSynchronously(new AddAction(new IVfsActivityRecordedFolderItem[] {item}, activity, 0));
        VfsActionManager.getInstance().doSynchronously(new CheckinAction(activity));
        m_tests.serverContent("ws/demo/dev/src/" + name);
        return (IVfsFile) item;
    }

    /** An event as SWT's drag and drop hands it to the listeners of a DragSource or DropTarget. */
    static Event dndEvent(org.eclipse.swt.widgets.Widget widget) throws Exception {
        java.lang.reflect.Constructor<?> c = DND.class.getClassLoader().loadClass("org.eclipse.swt.dnd.DNDEvent").getDeclaredConstructor();
        c.setAccessible(true);
        Event event = (Event) c.newInstance();
        event.widget = widget;
        event.doit = true;
        return event;
    }

    static void setField(Object owner, String name, Object value) throws Exception {
        java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(owner, value);
    }

    static Object field(Object owner, String name) throws Exception {
        for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) {
            try {
                java.lang.reflect.Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(owner);
            } catch (NoSuchFieldException x) {
                // in a superclass
            }
        }
        throw new AssertionError(owner.getClass().getName() + " has no field " + name);
    }

    /** The texts of the visible Draw2D labels of the version graph (header and body). */
    static List<String> graphLabels(IViewPart graph) throws Exception {
        Object control = field(graph, "m_versionTreeControl");
        List<String> texts = new ArrayList<>();
        for (String panel : new String[] {"m_headerVersionView", "m_versionView"}) {
            collectLabels(field(control, panel), texts);
        }
        return texts;
    }

    private static void collectLabels(Object figure, List<String> texts) throws Exception {
        if (!(Boolean) figure.getClass().getMethod("isVisible").invoke(figure)) {
            return;
        }
        if (figure.getClass().getName().equals("org.eclipse.draw2d.Label")) {
            texts.add((String) figure.getClass().getMethod("getText").invoke(figure));
        }
        for (Object child : (List<?>) figure.getClass().getMethod("getChildren").invoke(figure)) {
            collectLabels(child, texts);
        }
    }

    /** True if the version graph shows the version history of the file. */
    static boolean shows(IViewPart graph, IVfsFile file) throws Exception {
        Object shown = ((org.eclipse.jface.viewers.Viewer) field(graph, "m_vTreeViewer")).getInput();
        return shown instanceof IVfsVersionHistory && ((IVfsVersionHistory) shown).getPath().equals(file.refreshAndGetVersionHistory().getPath());
    }

    static IViewPart showGraph(Object file) throws Exception {
        IViewPart view = showView(REPOSITORY_VIEW);
        runPopup(view, file, ACTIONS + "ShowVersionGraphAction", null, null);
        return page().findView(VERSION_GRAPH_VIEW);
    }

    /**
     * Job 28: after the graphs of a.txt and plugin.txt, choosing a.txt in the "Previous Version
     * Graphs" pull-down draws its graph in the workspace dev, with the versions' numbers.
     */
    void previousGraph() throws Exception {
        Object a = ui(() -> walk(treeViewer(showView(REPOSITORY_VIEW)), CLIENT, "demo", "dev", "src", "a.txt"));
        IVfsFile other = file();
        IViewPart graph = ui(() -> {
            showGraph(a);
            return showGraph(other);
        });
        List<String> entries = new ArrayList<>();
        ui(() -> {
            for (IContributionItem item : graph.getViewSite().getActionBars().getToolBarManager().getItems()) {
                if (item instanceof ActionContributionItem
                    && "Previous Version Graphs".equals(((ActionContributionItem) item).getAction().getToolTipText())) {
                    Menu menu = ((ActionContributionItem) item).getAction().getMenuCreator().getMenu(window().getShell());
                    for (MenuItem entry : menu.getItems()) {
                        entries.add(entry.getText());
                        // the graph of a.txt is the one not shown
                        if (!entry.getSelection()) {
                            entry.setSelection(true);
                            entry.notifyListeners(SWT.Selection, new Event());
                            return null;
                        }
                    }
                }
            }
            throw new AssertionError("no earlier graph in the pull-down \"Previous Version Graphs\": " + entries);
        });
        List<String> labels = ui(() -> graphLabels(graph));
        if (!shows(graph, (IVfsFile) a) || !labels.stream().anyMatch(l -> l.startsWith("Selected Workspace: ") && l.contains("dev"))
            || !labels.stream().anyMatch(l -> l.matches("\\d+"))) {
            throw new AssertionError("the graph of a.txt is not shown (" + shows(graph, (IVfsFile) a) + ") or shows the labels " + labels);
        }
    }

    /**
     * Job 67: the transfer data of a drop from the Project Explorer (ResourceTransfer: the
     * resources), given to the version graph's own drop listener, shows the file's graph.
     */
    void dropOnGraph() throws Exception {
        IVersionedFileSystemManager manager = VersionedFileSystemFactory.getVersionedFileSystemManager(activeClient().getContext());
        // a file of a project shared with DTR (job 14) that has a version on the server
        List<IFile> files = new ArrayList<>();
        for (IProject project : ResourcesPlugin.getWorkspace().getRoot().getProjects()) {
            if (RepositoryProvider.getProvider(project, PLUGIN_ID + ".DAVTeamProvider") != null) {
                project.accept(r -> r instanceof IFile ? files.add((IFile) r) : true);
            }
        }
        IFile file = null;
        for (IFile f : files) {
            Object item = manager.getFolderItem(f.getLocation().toOSString());
            try {
                if (file == null && item instanceof IVfsFile && ((IVfsFile) item).refreshAndGetVersion() != null) {
                    file = f;
                }
            } catch (com.dranero.dtr.client.lib.vfs.VfsException notSynced) {
                // not this one
            }
        }
        if (file == null) {
            throw new Skip("no checked-in file in a project shared with DTR (job 14): " + files);
        }
        IResource dropped = file;
        IViewPart graph = ui(() -> {
            IViewPart view = showGraph(walk(treeViewer(showView(REPOSITORY_VIEW)), CLIENT, "demo", "dev", "src", FILE));
            Control parent = (Control) field(view, "m_parentComposite");
            DropTarget target = (DropTarget) parent.getData(DND.DROP_TARGET_KEY);
            Event event = dndEvent(target);
            event.detail = DND.DROP_COPY;
            event.data = new IResource[] {dropped};
            setField(event, "dataType", ResourceTransfer.getInstance().getSupportedTypes()[0]);
            target.notifyListeners(DND.Drop, event);
            return view;
        });
        if (!shows(graph, (IVfsFile) manager.getFolderItem(file.getLocation().toOSString()))) {
            throw new AssertionError("after the drop of " + file.getFullPath() + " the graph does not show its history");
        }
    }

    /** Sends DEL to the tree of the view with the element selected, as a key press would. */
    static void pressDelete(IViewPart view, Object element) throws Exception {
        page().activate(view);
        TreeViewer viewer = treeViewer(view);
        viewer.setSelection(new StructuredSelection(element), true);
        Event event = new Event();
        event.character = SWT.DEL;
        event.keyCode = SWT.DEL;
        viewer.getTree().notifyListeners(SWT.KeyDown, event);
    }

    /** Job 43: DEL on an empty activity in the open activities view deletes it (on the server). */
    void deleteKeyOnActivity() throws Exception {
        String name = "Job Test Empty";
        IVfsWorkspace workspace = (IVfsWorkspace) ui(() -> walk(treeViewer(showView(REPOSITORY_VIEW)), CLIENT, "demo", "dev"));
        workspace.createActivity(name);
        ui(() -> {
            IViewPart view = showView(OPEN_ACTIVITY_VIEW);
            runToolbarAction(view, "Refresh");
            pressDelete(view, walk(treeViewer(view), CLIENT, "dev", name));
            return null;
        });
        waitFor("activity " + name + " to be deleted", 30, () -> {
            for (IVfsActivity activity : workspace.getEmptyActivities()) {
                if (name.equals(activity.getDisplayName())) {
                    return false;
                }
            }
            return true;
        });
    }

    /**
     * Job 67: move.txt, checked out in one activity, dragged in the open activities view (the
     * view's own drag listener) and dropped onto another open activity (its own drop listener,
     * with the data and type of a drop) moves into that activity (VFSMoveToActivityCommand); its
     * check-out is then reverted.
     */
    void moveBetweenActivities() throws Exception {
        IVfsFile file = checkIn("move.txt");
        String from = "Job Test Move From";
        String to = "Job Test Move To";
        IVfsActivity source = file.getWorkspace().createActivity(from);
        IVfsActivity destination = file.getWorkspace().createActivity(to);
        VfsActionManager.getInstance().doSynchronously(new EditAction(new IVfsActivityRecordedFolderItem[] {file}, source, 0));
        ui(() -> {
            IViewPart view = showView(OPEN_ACTIVITY_VIEW);
            runToolbarAction(view, "Refresh");
            TreeViewer viewer = treeViewer(view);
            viewer.setSelection(new StructuredSelection(walk(viewer, CLIENT, "dev", from, "move.txt")), true);
            DragSource drag = (DragSource) viewer.getTree().getData(DND.DRAG_SOURCE_KEY);
            drag.notifyListeners(DND.DragStart, dndEvent(drag));
            Transfer transfer = (Transfer) view.getClass().getClassLoader().loadClass(PLUGIN_ID + ".ui.treeBrowser.dnd.VfsResourceTransfer")
                .getMethod("getInstance").invoke(null);
            DropTarget target = (DropTarget) viewer.getTree().getData(DND.DROP_TARGET_KEY);
            for (int type : new int[] {DND.DragOver, DND.Drop}) {
                Event event = dndEvent(target);
                event.item = (org.eclipse.swt.widgets.Item) viewer.testFindItem(walk(viewer, CLIENT, "dev", to));
                event.detail = DND.DROP_MOVE;
                event.data = new IVfsActivityRecordedFolderItem[] {file};
                setField(event, "operations", DND.DROP_MOVE | DND.DROP_COPY);
                setField(event, "dataType", transfer.getSupportedTypes()[0]);
                target.notifyListeners(type, event);
            }
            return null;
        });
        try {
            waitFor("move.txt checked out in " + to, 30, () -> {
                file.refreshState();
                return file.getOpenActivities().length == 1 && to.equals(file.getOpenActivities()[0].getDisplayName());
            });
        } finally {
            VfsActionManager.getInstance().doSynchronously(new UncheckoutAction(destination));
            VfsActionManager.getInstance().doSynchronously(new UncheckoutAction(source));
        }
    }

    /**
     * Job 50: DEL on plugin.txt in the repository browser (activity chosen) checks it out for
     * delete; the activity's check-in then removes it from the server.
     */
    void deleteKeyOnFile() throws Exception {
        IVfsFile file = file();
        String name = "Job Test Delete";
        IVfsActivity activity = file.getWorkspace().createActivity(name);
        answerSelectActivity(name);
        ui(() -> {
            IViewPart view = showView(REPOSITORY_VIEW);
            pressDelete(view, walk(treeViewer(view), CLIENT, "demo", "dev", "src", FILE));
            return null;
        });
        waitFor(FILE + " checked out for delete in " + name, 30, () -> {
            file.refreshState();
            return VfsActionManager.getInstance().idle() && file.getOpenActivities().length > 0 && name.equals(file.getOpenActivities()[0].getDisplayName());
        });
        VfsActionManager.getInstance().doSynchronously(new CheckinAction(activity));
        try {
            throw new AssertionError("the server still holds " + FILE + ": " + m_tests.serverContent("ws/demo/dev/src/" + FILE));
        } catch (FileNotFoundException gone) {
            // deleted
        }
    }

    static final String GRAPH_FILE = "graph.txt";

    private IVfsFile m_graphFile;

    /** src/graph.txt, added and checked in once through the library, for the graphs below. */
    IVfsFile graphFile() throws Exception {
        if (m_graphFile == null) {
            m_graphFile = checkIn(GRAPH_FILE);
        }
        return m_graphFile;
    }

    /** The icons of the Draw2D labels under the figure (the version markers' labels). */
    private static void collectIcons(Object figure, List<Image> icons) throws Exception {
        if (figure.getClass().getName().equals("org.eclipse.draw2d.Label")) {
            Image icon = (Image) figure.getClass().getMethod("getIcon").invoke(figure);
            if (icon != null) {
                icons.add(icon);
            }
        }
        for (Object child : (List<?>) figure.getClass().getMethod("getChildren").invoke(figure)) {
            collectIcons(child, icons);
        }
    }

    /**
     * Job 28: the graph of graph.txt marks its active version; after Refresh the marker drawn
     * anew shows the same image, and the image of the marker it replaced is not left alive and
     * unused (a native image a refresh).
     */
    void markerImageOnRefresh() throws Exception {
        graphFile();
        String leaked = ui(() -> {
            IViewPart view = showView(REPOSITORY_VIEW);
            runToolbarAction(view, "Refresh");
            IViewPart graph = showGraph(walk(treeViewer(view), CLIENT, "demo", "dev", "src", GRAPH_FILE));
            Object control = field(graph, "m_versionTreeControl");
            List<Image> before = new ArrayList<>();
            collectIcons(field(control, "m_versionView"), before);
            if (before.isEmpty()) {
                throw new AssertionError("the graph of " + GRAPH_FILE + " shows no version marker");
            }
            runToolbarAction(graph, "Refresh");
            List<Image> after = new ArrayList<>();
            collectIcons(field(control, "m_versionView"), after);
            for (Image image : before) {
                if (!image.isDisposed() && after.stream().noneMatch(i -> i == image)) {
                    return image + " of the marker before the refresh, beside " + after;
                }
            }
            return null;
        });
        if (leaked != null) {
            throw new AssertionError("the refresh left an image alive that no figure shows: " + leaked);
        }
    }

    /**
     * Job 28: the version graph's control made with its HORIZONTAL layout style (in a shell of
     * its own) draws the versions of graph.txt with their numbers.
     */
    void horizontalGraph() throws Exception {
        IVfsFile file = graphFile();
        IVfsVersionHistory history = file.refreshAndGetVersionHistory();
        IVfsWorkspace workspace = file.getWorkspace();
        List<String> labels = ui(() -> {
            Shell shell = new Shell(window().getShell());
            try {
                shell.setLayout(new FillLayout());
                shell.setSize(600, 400);
                SashForm sash = new SashForm(shell, SWT.NONE);
                Class<?> type = Class.forName(PLUGIN_ID + ".ui.vtree.VersionTreeControl");
                Object control = type.getConstructor(org.eclipse.swt.widgets.Composite.class, int.class)
                    .newInstance(sash, type.getField("HORIZONTAL").getInt(null));
                shell.layout(true, true);
                shell.open();
                type.getMethod("showVersionHistory", IVfsVersionHistory.class, IVfsWorkspace.class).invoke(control, history, workspace);
                List<String> texts = new ArrayList<>();
                collectLabels(field(control, "m_versionView"), texts);
                return texts;
            } finally {
                shell.dispose();
            }
        });
        if (!labels.stream().anyMatch(l -> l.matches("\\d+"))) {
            throw new AssertionError("the horizontal graph of " + GRAPH_FILE + " shows no version, only the labels " + labels);
        }
    }
}
