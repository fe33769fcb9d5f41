package com.dranero.dtr.client.eclipse.tests;

import static com.dranero.dtr.client.eclipse.tests.Bench.*;
import static com.dranero.dtr.client.eclipse.tests.WorkbenchJobTests.*;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.part.PageBookView;

import com.dranero.dtr.client.eclipse.tests.WorkbenchJobTests.Job;
import com.dranero.dtr.client.lib.vfs.IVfsActivity;
import com.dranero.dtr.client.lib.vfs.IVfsActivityRecordedFolderItem;
import com.dranero.dtr.client.lib.vfs.IVfsFile;
import com.dranero.dtr.client.lib.vfs.IVfsVersion;
import com.dranero.dtr.client.lib.vfs.IVfsWorkspace;
import com.dranero.dtr.client.lib.vfs.VfsFolderItemActivityState;
import com.dranero.dtr.client.lib.vfs.actions.CheckinAction;
import com.dranero.dtr.client.lib.vfs.actions.EditAction;
import com.dranero.dtr.client.lib.vfs.actions.UncheckoutAction;
import com.dranero.dtr.client.lib.vfs.actions.VfsActionManager;
import com.dranero.dtr.client.lib.vfs.config.Configuration;
import com.dranero.dtr.client.lib.vfs.config.IClient;
import com.dranero.dtr.client.lib.vfs.config.IConfiguration;
import com.dranero.dtr.client.lib.vfs.config.ILogicalSystem;
import com.dranero.dtr.client.lib.vfs.config.IRepositoryServer;

/**
 * More of the plug-in's jobs (JOBS.md), run as those of WorkbenchJobTests: through the plug-in's
 * menus as plugin.xml joins them, each checking its result on the server, on disk or in a view.
 */
final class MoreJobTests {

    private final String m_url = System.getProperty("dtr.test.url", "");
    private final String m_root = System.getProperty("dtr.test.root", "");
    private final WorkbenchJobTests m_tests;

    private MoreJobTests(WorkbenchJobTests tests) {
        m_tests = tests;
    }

    /** The jobs that need the client of job 2 (registered before job 3). */
    static void register(WorkbenchJobTests jobTests, Map<String, Job> jobs) {
        MoreJobTests t = new MoreJobTests(jobTests);
        jobs.put("job 5 change the password of a client as tester2 (DTR > Change Password...)", t::changePassword);
        jobs.put("job 30 the Properties view shows a file, a folder, an activity and a version", t::propertiesView);
        jobs.put("job 31 the DTR Properties dialog of a file and its copy actions", t::propertyDialog);
        jobs.put("job 35 show a checked-out file in Open Activities and a version in Closed Activities", t::showInActivityViews);
        jobs.put("job 44 set a default activity, check out into it without asking, stop using it", t::defaultActivity);
        jobs.put("job 48 check out folders (direct children, all levels, exclusively)", t::checkOutFolder);
        jobs.put("job 49 add new local files and folders to DTR (Add to DTR, each depth), checked in", t::addToDtr);
    }

    /** The jobs that need the shared project of job 12 (registered before job 13). */
    static void registerShared(WorkbenchJobTests jobTests, Map<String, Job> jobs) {
        MoreJobTests t = new MoreJobTests(jobTests);
        jobs.put("job 34 show an activity element of the shared project in the Project Explorer", t::showInProjectExplorer);
        jobs.put("job 17 delete files, move a file, delete a folder and the project in the shared project (move/delete hook)", t::deleteInSharedProject);
    }

    /**
     * Job 5: DTR > Change Password... for a client of user tester2: a wrong old password keeps the
     * dialog open with its message; the right one changes the password on the server, which then
     * takes the new password and refuses the old.
     */
    void changePassword() throws Exception {
        IClient previous = activeClient();
        String user = "tester2";
        String changed = "tester2 changed";
        IConfiguration config = Configuration.getConfiguration();
        ILogicalSystem system = config.createLogicalSystem("job_test_5");
        // a server URL of its own (host in capitals): the dialog takes the user of the URL's connection
        IRepositoryServer server = system.addRepositoryServer(m_url.replace("localhost", "LOCALHOST"), user, user);
        IClient client = config.createClient(CLIENT + " 5", new File(new File(m_root).getAbsoluteFile().getParentFile(), "root5").getAbsolutePath(), system);
        client.createMountPoint(server, "ws/", "");
        // as New DTR Client sets it (without one the switch asks "No Client Filter")
        client.setClientFilter(client.getName() + ":" + user + ":localhost");
        config.saveAll();
        List<String> messages = new ArrayList<>();
        onShell("Change Password", shell -> {
            List<Text> fields = texts(shell);
            // old password, new password, confirmation
            fields = fields.subList(fields.size() - 3, fields.size());
            fields.get(0).setText("wrong");
            fields.get(1).setText(changed);
            fields.get(2).setText(changed);
            press(shell, "OK");
            Label message = find(shell, Label.class, l -> l.getText().contains("unauthorized"));
            messages.add(shell.isDisposed() ? "closed" : message == null ? "no message" : message.getText());
            fields.get(0).setText(user);
            press(shell, "OK");
        });
        try {
            uiRun(() -> {
                config.setActiveClient(client);
                runMenu("DTR", "Change Password");
            });
        } finally {
            uiRun(() -> config.setActiveClient(previous));
            config.deleteClient(client.getName());
            config.removeLogicalSystem(system);
            config.saveAll();
        }
        if (messages.isEmpty() || !messages.get(0).contains("unauthorized")) {
            throw new AssertionError("a wrong old password gave " + messages);
        }
        if (status("ws/", user, changed) != 200 || status("ws/", user, user) != 401) {
            throw new AssertionError("the server answers " + status("ws/", user, changed) + " to the new password and "
                + status("ws/", user, user) + " to the old");
        }
    }

    /**
     * Job 30: with the Properties view open, selecting a file, a folder, a closed activity and a
     * version in the DTR views shows their properties there.
     */
    void propertiesView() throws Exception {
        activeClient();
        Object[][] cases = {
            {REPOSITORY_VIEW, "Name=a.txt\nPath (local)=", new String[] {CLIENT, "demo", "dev", "src", "a.txt"}},
            {REPOSITORY_VIEW, "Name=src\nPath (local)=", new String[] {CLIENT, "demo", "dev", "src"}},
            {CLOSED_ACTIVITY_VIEW, "Display Name=" + ACTIVITY, new String[] {CLIENT, "dev", ACTIVITY}},
            {CLOSED_ACTIVITY_VIEW, "Name=a.txt\nResource Type=VERSION", new String[] {CLIENT, "dev", ACTIVITY, "a.txt"}}};
        PageBookView sheet = (PageBookView) ui(() -> showView("org.eclipse.ui.views.PropertySheet"));
        for (Object[] c : cases) {
            Object element = ui(() -> walk(treeViewer(showView((String) c[0])), (String[]) c[2]));
            String[] shown = new String[1];
            try {
                waitFor("the Properties view to show " + c[1], 10, () -> {
                    // the selection of the active view goes to the Properties view
                    IViewPart view = page().findView((String) c[0]);
                    page().activate(view);
                    treeViewer(view).setSelection(new StructuredSelection(element), true);
                    shown[0] = sheet.getCurrentPage().getControl() instanceof Tree ? treeText(((Tree) sheet.getCurrentPage().getControl()).getItems())
                        : String.valueOf(sheet.getCurrentPage().getControl());
                    return shown[0].contains((String) c[1]);
                });
            } catch (AssertionError x) {
                throw new AssertionError(x.getMessage() + "; it shows: " + shown[0]);
            }
        }
    }

    static String treeText(TreeItem[] items) {
        StringBuilder text = new StringBuilder();
        for (TreeItem item : items) {
            text.append(item.getText(0)).append('=').append(item.getText(1)).append('\n').append(treeText(item.getItems()));
        }
        return text.toString();
    }

    /**
     * Job 31: DTR Properties on the file opens its properties dialog; Copy Name(s), Copy Value(s)
     * and Copy Name(s) and Value(s) on a row put the row's texts into the clipboard.
     */
    void propertyDialog() throws Exception {
        activeClient();
        List<String> seen = new ArrayList<>();
        onShell("Properties for resource", shell -> {
            Table table = find(shell, Table.class, t -> true);
            int row = 0;
            while (row < table.getItemCount() - 1 && !table.getItem(row).getText(1).contains("a.txt")) {
                row++;
            }
            seen.add(table.getItem(row).getText(0));
            seen.add(table.getItem(row).getText(1));
            table.setSelection(row);
            Menu menu = table.getMenu();
            menu.notifyListeners(SWT.Show, new Event());
            for (MenuItem item : menu.getItems()) {
                item.notifyListeners(SWT.Selection, new Event());
                Clipboard clipboard = new Clipboard(display());
                seen.add(item.getText() + ": " + clipboard.getContents(TextTransfer.getInstance()));
                clipboard.dispose();
            }
            menu.notifyListeners(SWT.Hide, new Event());
            press(shell, "OK");
        });
        ui(() -> {
            IViewPart view = showView(REPOSITORY_VIEW);
            runPopup(view, walk(treeViewer(view), CLIENT, "demo", "dev", "src", "a.txt"), ACTIONS + "OpenPropertyAction", null, null);
            return null;
        });
        waitFor("the properties dialog of a.txt", 20, () -> seen.size() >= 2);
        String name = seen.get(0);
        String value = seen.get(1);
        if (!value.contains("a.txt") || seen.size() != 5 || !seen.get(2).matches("(?s).*: " + java.util.regex.Pattern.quote(name) + "\\s*")
            || !seen.get(3).matches("(?s).*: " + java.util.regex.Pattern.quote(value) + "\\s*")
            || !(seen.get(4).contains(name) && seen.get(4).contains(value))) {
            throw new AssertionError("properties dialog row and clipboard after its copy actions: " + seen);
        }
    }

    /**
     * Job 35: Show in Open Activities on a checked-out file (repository view) selects it below its
     * activity in the open activities view; Show in Closed Activities on a checked-in version
     * (version graph) selects it below its activity in the closed activities view.
     */
    void showInActivityViews() throws Exception {
        String name = "Job Test Show";
        IVfsFile file = (IVfsFile) ui(() -> walk(treeViewer(showView(REPOSITORY_VIEW)), CLIENT, "demo", "dev", "src", "a.txt"));
        IVfsActivity activity = file.getWorkspace().createActivity(name);
        VfsActionManager.getInstance().doSynchronously(new EditAction(new IVfsFile[] {file}, activity));
        try {
            ui(() -> {
                IViewPart view = showView(REPOSITORY_VIEW);
                runPopup(view, file, ACTIONS + "ShowInOpenActivityViewAction", null, null);
                return null;
            });
            waitFor("a.txt selected below " + name + " in the open activities view", 15, () -> selectedBelow(OPEN_ACTIVITY_VIEW, name).contains("a.txt"));
        } finally {
            VfsActionManager.getInstance().doSynchronously(new UncheckoutAction(file));
        }
        IVfsVersion version = file.refreshAndGetVersionHistory().getActiveVersion(file.getWorkspace());
        String creator = version.getCreatingActivity().getDisplayName();
        ui(() -> {
            graphPopup(file, new IVfsVersion[] {version}, popupActionIds(ACTIONS + "ShowInClosedActivityViewAction", null, null));
            return null;
        });
        waitFor("the active version of a.txt selected below " + creator + " in the closed activities view", 15,
            () -> selectedBelow(CLOSED_ACTIVITY_VIEW, creator).contains("a.txt"));
    }

    /** The selected item of the view's tree if it lies below an item with that text, else "". */
    static String selectedBelow(String viewId, String parent) throws Exception {
        IViewPart view = page().findView(viewId);
        if (view == null || page().getActivePart() != view) {
            return "";
        }
        TreeItem[] selected = treeViewer(view).getTree().getSelection();
        if (selected.length != 1 || selected[0].getParentItem() == null || !selected[0].getParentItem().getText().contains(parent)) {
            return "";
        }
        return selected[0].getText();
    }

    /**
     * Job 44: Set Default Activity on an open activity; a check-out then lands in it without the
     * Select Activity dialog; Stop Using Default Activity on the workspace ends that.
     */
    void defaultActivity() throws Exception {
        String name = "Job Test Default";
        IVfsFile file = (IVfsFile) ui(() -> walk(treeViewer(showView(REPOSITORY_VIEW)), CLIENT, "demo", "dev", "src", "a.txt"));
        IVfsWorkspace workspace = file.getWorkspace();
        workspace.createActivity(name);
        ui(() -> {
            IViewPart view = showView(OPEN_ACTIVITY_VIEW);
            runToolbarAction(view, "Refresh");
            runPopup(view, walk(treeViewer(view), CLIENT, "dev", name), ACTIONS + "SetDefaultActivityAction", null, null);
            return null;
        });
        List<String> asked = new ArrayList<>();
        onShell("Select Activity", shell -> {
            asked.add(shell.getText());
            shell.close();
        });
        try {
            ui(() -> {
                runPopup(showView(REPOSITORY_VIEW), file, ACTIONS + "EditFileAction", null, null);
                return null;
            });
            waitFor("a.txt checked out in " + name, 30, () -> {
                file.refreshState();
                return file.getOpenActivities().length > 0 && name.equals(file.getOpenActivities()[0].getDisplayName());
            });
            if (!asked.isEmpty()) {
                throw new AssertionError("the check-out asked for an activity: " + asked);
            }
        } finally {
            VfsActionManager.getInstance().doSynchronously(new UncheckoutAction(file));
            ui(() -> {
                IViewPart view = showView(REPOSITORY_VIEW);
                runPopup(view, walk(treeViewer(view), CLIENT, "demo", "dev"), ACTIONS + "UseDefaultActivityAction", "activate", "0");
                return null;
            });
        }
        boolean useEnabled = ui(() -> {
            IViewPart view = showView(REPOSITORY_VIEW);
            Set<String> ids = popupActionIds(ACTIONS + "UseDefaultActivityAction", "activate", "1");
            boolean enabled = false;
            for (ActionContributionItem item : contextMenu(view, workspace)) {
                enabled |= ids.contains(item.getId()) && item.getAction().isEnabled();
            }
            hideMenu(view);
            return enabled;
        });
        if (!useEnabled) {
            throw new AssertionError("after Stop Using Default Activity, Use Default Activity is not offered for " + workspace);
        }
    }

    static final String ADD_ACTIVITY = "Job Test Add";

    /**
     * Job 49: Add to DTR on a new local file and Add Folder to DTR (folder only, direct children,
     * all levels) on new local folders, each in the activity chosen, and Add or Check Out on a new
     * and a checked-in file (checked out for create and for edit); after its check-in the server
     * holds what each depth takes in, and not what lies deeper, and the client has it checked in.
     */
    void addToDtr() throws Exception {
        IVfsWorkspace workspace = (IVfsWorkspace) ui(() -> walk(treeViewer(showView(REPOSITORY_VIEW)), CLIENT, "demo", "dev"));
        IVfsActivity activity = workspace.createActivity(ADD_ACTIVITY);
        File dev = new File(workspace.getLocalFile().getCanonicalPath());
        http("PUT", "ws/demo/dev/src/h1.txt", null, null, "h1 first");
        for (String path : new String[] {"src/new.txt", "src/n3.txt", "more0/below0.txt", "more1/one.txt", "more1/sub1/below1.txt", "moreI/sub/deep.txt"}) {
            File local = new File(dev, path);
            local.getParentFile().mkdirs();
            Files.write(local.toPath(), path.getBytes(StandardCharsets.UTF_8));
        }
        String[][] adds = {{"src/new.txt", "AddFileAction", null}, {"more0", "AddFolderAction", "0"}, {"more1", "AddFolderAction", "1"},
            {"moreI", "AddFolderAction", "INF"}};
        ui(() -> {
            IViewPart view = showView(REPOSITORY_VIEW);
            runPopup(view, workspace, ACTIONS + "RefreshSubtreeAction", null, null);
            runPopup(view, walk(treeViewer(view), CLIENT, "demo", "dev", "src"), ACTIONS + "RefreshSubtreeAction", null, null);
            runPopup(view, walk(treeViewer(view), CLIENT, "demo", "dev", "src", "h1.txt"), ACTIONS + "SyncToClientAction", null, null);
            return null;
        });
        waitFor("h1.txt synced", 30, () -> VfsActionManager.getInstance().idle() && new File(dev, "src/h1.txt").isFile());
        for (String[] add : adds) {
            answerSelectActivity(ADD_ACTIVITY);
            ui(() -> {
                IViewPart view = showView(REPOSITORY_VIEW);
                List<String> path = new ArrayList<>(List.of(CLIENT, "demo", "dev"));
                path.addAll(List.of(add[0].split("/")));
                runPopup(view, walk(treeViewer(view), path.toArray(new String[0])), ACTIONS + add[1], add[2] == null ? null : "depth", add[2]);
                return null;
            });
            IVfsActivityRecordedFolderItem item = localItem(new File(dev, add[0]));
            try {
                waitFor(add[0] + " added in " + ADD_ACTIVITY, 30, () -> {
                    item.refreshState();
                    return item.getOpenActivities().length > 0 && ADD_ACTIVITY.equals(item.getOpenActivities()[0].getDisplayName());
                });
            } catch (AssertionError x) {
                throw new AssertionError(x.getMessage() + "; it is " + item.getActivityState() + " in " + List.of(item.getOpenActivities()));
            }
        }
        waitFor("the adds done", 30, () -> VfsActionManager.getInstance().idle());
        answerSelectActivity(ADD_ACTIVITY);
        ui(() -> {
            IViewPart view = showView(REPOSITORY_VIEW);
            runPopup(view, new Object[] {walk(treeViewer(view), CLIENT, "demo", "dev", "src", "n3.txt"), walk(treeViewer(view), CLIENT, "demo", "dev", "src", "h1.txt")},
                PLUGIN_ID + ".internal.ui.actions.Hack_AddAndEditFileAction", null, null);
            return null;
        });
        IVfsActivityRecordedFolderItem n3 = localItem(new File(dev, "src/n3.txt")), h1 = localItem(new File(dev, "src/h1.txt"));
        waitFor("n3.txt checked out for create, h1.txt for edit, in " + ADD_ACTIVITY, 30, () -> {
            n3.refreshState();
            h1.refreshState();
            return VfsActionManager.getInstance().idle() && n3.getActivityState() == VfsFolderItemActivityState.CHECKED_OUT_FOR_CREATE
                && h1.getActivityState() == VfsFolderItemActivityState.CHECKED_OUT_FOR_EDIT && ADD_ACTIVITY.equals(h1.getOpenActivities()[0].getDisplayName());
        });
        Files.write(new File(dev, "src/h1.txt").toPath(), "h1 edited".getBytes(StandardCharsets.UTF_8));
        VfsActionManager.getInstance().doSynchronously(new CheckinAction(activity));
        String[] expected = {"src/new.txt", "src/n3.txt", "more0/", "more1/one.txt", "more1/sub1/", "moreI/sub/deep.txt"};
        String[] deeper = {"more0/below0.txt", "more1/sub1/below1.txt"};
        List<String> wrong = new ArrayList<>();
        for (String path : expected) {
            if (status("ws/demo/dev/" + path, null, null) != 200) {
                wrong.add(path + " missing");
            }
        }
        for (String path : deeper) {
            if (status("ws/demo/dev/" + path, null, null) != 404) {
                wrong.add(path + " added");
            }
        }
        for (String path : new String[] {"src/new.txt", "src/n3.txt", "src/h1.txt", "more0", "more1", "more1/one.txt", "more1/sub1", "moreI", "moreI/sub", "moreI/sub/deep.txt"}) {
            VfsFolderItemActivityState state = localItem(new File(dev, path)).getActivityState();
            if (state != VfsFolderItemActivityState.NOT_CHECKED_OUT) {
                wrong.add(path + " " + state + " on the client");
            }
        }
        if (!wrong.isEmpty() || !"src/new.txt".equals(m_tests.serverContent("ws/demo/dev/src/new.txt"))
            || !"h1 edited".equals(m_tests.serverContent("ws/demo/dev/src/h1.txt"))) {
            throw new AssertionError("after the check-in: " + wrong);
        }
    }

    /**
     * Job 48: on folders another client put on the server and Sync brought here, Check Out Folder
     * (Direct Children) leaves a file two levels down alone, Check Out Folder (All Levels) checks it
     * out, and Check Out Folder Exclusively (Direct Children) checks a direct child out exclusively:
     * each in the chosen activity, in the client and on the server.
     */
    void checkOutFolder() throws Exception {
        for (String step : new String[] {"MKCOL co/", "PUT co/one.txt", "MKCOL co/sub/", "PUT co/sub/deep.txt", "MKCOL cx/", "PUT cx/x.txt"}) {
            String[] s = step.split(" ");
            if (http(s[0], "ws/demo/dev/" + s[1], null, null, "PUT".equals(s[0]) ? s[1] : null).statusCode() != 201) {
                throw new AssertionError("set-up: the server refused " + step);
            }
        }
        IVfsWorkspace workspace = (IVfsWorkspace) ui(() -> {
            IViewPart view = showView(REPOSITORY_VIEW);
            Object ws = walk(treeViewer(view), CLIENT, "demo", "dev");
            runPopup(view, ws, ACTIONS + "SyncToClientAction", null, null);
            return ws;
        });
        File dev = new File(workspace.getLocalFile().getCanonicalPath());
        waitFor("the new folders synced", 30, () -> VfsActionManager.getInstance().idle() && new File(dev, "co/sub/deep.txt").isFile() && new File(dev, "cx/x.txt").isFile());
        String name = "Job Test Folder";
        IVfsActivity activity = workspace.createActivity(name);
        // folder, action, depth, a file it checks out, a file it leaves alone
        String[][] checkOuts = {{"co", "EditFolderAction", "1", "co/one.txt", "co/sub/deep.txt"}, {"co", "EditFolderAction", "INF", "co/sub/deep.txt", null},
            {"cx", "EditFolderExclusiveAction", "1", "cx/x.txt", null}};
        try {
            for (String[] checkOut : checkOuts) {
                answerSelectActivity(name);
                ui(() -> {
                    IViewPart view = showView(REPOSITORY_VIEW);
                    runPopup(view, walk(treeViewer(view), CLIENT, "demo", "dev", checkOut[0]), ACTIONS + checkOut[1], "depth", checkOut[2]);
                    return null;
                });
                IVfsActivityRecordedFolderItem item = localItem(new File(dev, checkOut[3]));
                waitFor(checkOut[3] + " checked out in " + name + " by " + checkOut[1] + " depth " + checkOut[2], 30, () -> {
                    item.refreshState();
                    return item.getActivityState() == VfsFolderItemActivityState.CHECKED_OUT_FOR_EDIT
                        && name.equals(item.getOpenActivities()[0].getDisplayName()) && serverProperties(checkOut[3]).contains("<D:checkout-set><D:href>");
                });
                if (checkOut[4] != null && (localItem(new File(dev, checkOut[4])).getActivityState() != VfsFolderItemActivityState.NOT_CHECKED_OUT
                    || serverProperties(checkOut[4]).contains("<D:checkout-set><D:href>"))) {
                    throw new AssertionError(checkOut[1] + " depth " + checkOut[2] + " checked out " + checkOut[4] + " too");
                }
            }
            if (!serverProperties("cx/x.txt").contains("is-exclusive-checkout>T<") || serverProperties("co/one.txt").contains("is-exclusive-checkout>T<")) {
                throw new AssertionError("only x.txt should be checked out exclusively: " + serverProperties("cx/x.txt"));
            }
        } finally {
            VfsActionManager.getInstance().doSynchronously(new UncheckoutAction(activity));
        }
    }

    /**
     * Job 34: Show in Project Explorer on the file of the shared project that job 16 checked out,
     * in its activity in the open activities view, selects the file in the Project Explorer.
     */
    void showInProjectExplorer() throws Exception {
        IFile file = sharedProject().getFile("added.txt");
        IVfsActivityRecordedFolderItem item = localItem(file.getLocation().toFile());
        if (item == null || item.getOpenActivities().length == 0) {
            throw new Skip("added.txt is not checked out (job 16)");
        }
        String activity = item.getOpenActivities()[0].getDisplayName();
        ui(() -> {
            IViewPart view = showView(OPEN_ACTIVITY_VIEW);
            runToolbarAction(view, "Refresh");
            runPopup(view, walk(treeViewer(view), CLIENT, "dev", activity, "added.txt"), ACTIONS + "ShowInNavigatorViewAction", null, null);
            return null;
        });
        waitFor("added.txt selected in the Project Explorer", 15, () -> {
            IViewPart explorer = page().findView("org.eclipse.ui.navigator.ProjectExplorer");
            return explorer != null && page().getActivePart() == explorer
                && file.equals(((IStructuredSelection) explorer.getSite().getSelectionProvider().getSelection()).getFirstElement());
        });
    }

    /**
     * Job 17: deleting a checked-in and a checked-out file of the shared project goes through the
     * move/delete hook: the first asks for an activity (Select Activity), the second is deleted in
     * its own; both end checked out for delete in that activity. Deleting the project then is
     * refused for its checked-out files. Moving a file into another folder and deleting a folder,
     * activity chosen, record the move as an add at the destination and a delete at the source,
     * and the folder's delete as the delete of its files. The activity's check-in removes the
     * deleted files from the server and puts the moved file's content at its destination.
     */
    void deleteInSharedProject() throws Exception {
        IProject project = sharedProject();
        String name = "Job Test Delete";
        IVfsWorkspace workspace = (IVfsWorkspace) ui(() -> walk(treeViewer(showView(REPOSITORY_VIEW)), CLIENT, "demo", "dev"));
        IVfsActivity activity = workspace.createActivity(name);
        IFile[] files = {project.getFile("delete1.txt"), project.getFile("delete2.txt")};
        IFile moved = project.getFile("moved.txt");
        IFolder target = project.getFolder("hook17"), gone = project.getFolder("gone17");
        IFile[] added = {files[0], files[1], moved, target.getFile("kept.txt"), gone.getFile("gone.txt")};
        // the add monitor of job 18 offers the new files: added into the activity, then checked in
        onShell("Add to DTR", shell -> press(shell, "OK"));
        answerSelectActivity(name);
        ResourcesPlugin.getWorkspace().run((org.eclipse.core.resources.IWorkspaceRunnable) monitor -> {
            target.create(true, true, null);
            gone.create(true, true, null);
            for (IFile file : added) {
                file.create(new java.io.ByteArrayInputStream(file.getName().getBytes(StandardCharsets.UTF_8)), true, null);
            }
        }, null);
        IVfsActivityRecordedFolderItem[] items = {localItem(files[0].getLocation().toFile()), localItem(files[1].getLocation().toFile())};
        for (IFile file : added) {
            IVfsActivityRecordedFolderItem item = localItem(file.getLocation().toFile());
            waitFor(item.getName() + " added in " + name, 30, () -> {
                item.refreshState();
                return item.getOpenActivities().length > 0;
            });
        }
        VfsActionManager.getInstance().doSynchronously(new CheckinAction(activity));
        IVfsActivity deletes = workspace.createActivity(name + " 2");
        VfsActionManager.getInstance().doSynchronously(new EditAction(new IVfsActivityRecordedFolderItem[] {items[1]}, deletes, 0));
        String refused = ui(() -> {
            try {
                project.delete(IResource.ALWAYS_DELETE_PROJECT_CONTENT, null);
                return "deleted";
            } catch (RuntimeException | org.eclipse.core.runtime.CoreException x) {
                return String.valueOf(x.getMessage());
            }
        });
        if (!refused.contains("checked-out resources") || !project.exists()) {
            throw new AssertionError("deleting the project with checked-out files gave: " + refused);
        }
        answerSelectActivity(deletes.getDisplayName());
        for (IFile file : files) {
            file.refreshLocal(IResource.DEPTH_ZERO, null);
            ui(() -> {
                file.delete(false, null);
                return null;
            });
        }
        // as the Project Explorer's Move... and Delete do: each asks for an activity
        answerSelectActivity(deletes.getDisplayName());
        ui(() -> {
            moved.move(target.getFile(moved.getName()).getFullPath(), false, null);
            return null;
        });
        answerSelectActivity(deletes.getDisplayName());
        ui(() -> {
            gone.delete(false, null);
            return null;
        });
        if (gone.exists()) {
            throw new AssertionError("gone17 is still in the workspace after its delete in " + deletes.getDisplayName());
        }
        for (IVfsActivityRecordedFolderItem item : items) {
            item.refreshState();
            if (item.getActivityState() != VfsFolderItemActivityState.CHECKED_OUT_FOR_DELETE || !deletes.getDisplayName().equals(item.getOpenActivities()[0].getDisplayName())) {
                throw new AssertionError(item.getLocalPath() + " is " + item.getActivityState() + " in " + List.of(item.getOpenActivities())
                    + (item.hasLocalRemoteNameClash() ? " (local/remote name clash)" : ""));
            }
        }
        VfsActionManager.getInstance().doSynchronously(new CheckinAction(deletes));
        for (IFile file : files) {
            if (status("ws/demo/dev/doc/" + file.getName(), null, null) != 404) {
                throw new AssertionError(file.getName() + " is still on the server after the check-in of its delete");
            }
        }
        String doc = "ws/demo/dev/doc/", destination = doc + "hook17/moved.txt";
        String server = status(destination, null, null) + " " + status(doc + "moved.txt", null, null) + " " + status(doc + "gone17/gone.txt", null, null);
        String disk = target.getFile(moved.getName()).getLocation().toFile().exists() + " " + moved.getLocation().toFile().exists() + " " + new File(gone.getLocation().toFile(), "gone.txt").exists();
        if (!"200 404 404".equals(server) || !"true false false".equals(disk) || !moved.getName().equals(m_tests.serverContent(destination))) {
            throw new AssertionError("hook17/moved.txt, moved.txt, gone17/gone.txt: on the server " + server + ", on disk " + disk);
        }
    }

    // --- helpers -------------------------------------------------------------------------------

    /** Selects the item of the workbench window's menu (e.g. DTR > Change Password...), as a click would. */
    static void runMenu(String menuText, String itemText) {
        for (MenuItem top : window().getShell().getMenuBar().getItems()) {
            if (menuText.equals(top.getText().replace("&", "")) && top.getMenu() != null) {
                Menu menu = top.getMenu();
                menu.notifyListeners(SWT.Show, new Event());
                try {
                    for (MenuItem item : menu.getItems()) {
                        if (item.getText().replace("&", "").startsWith(itemText)) {
                            if (!item.isEnabled()) {
                                throw new AssertionError(menuText + " > " + item.getText() + " is disabled");
                            }
                            item.notifyListeners(SWT.Selection, new Event());
                            return;
                        }
                    }
                } finally {
                    menu.notifyListeners(SWT.Hide, new Event());
                }
            }
        }
        throw new AssertionError("the menu bar has no " + menuText + " > " + itemText);
    }

    /** The live properties of a resource of workspace dev on the server (PROPFIND, allprop). */
    String serverProperties(String path) throws Exception {
        return http("PROPFIND", "ws/demo/dev/" + path, null, null, null).body();
    }

    /** The HTTP status of a GET (user null: the test's user). */
    int status(String path, String user, String password) throws Exception {
        return http("GET", path, user, password, null).statusCode();
    }

    /** An HTTP request to the server (user null: the test's user), with a body if not null. */
    private HttpResponse<String> http(String method, String path, String user, String password, String body) throws Exception {
        String credentials = user == null ? System.getProperty("dtr.test.user", "tester") + ":" + System.getProperty("dtr.test.password", "tester")
            : user + ":" + password;
        HttpRequest request = HttpRequest.newBuilder(URI.create(m_url + path)).method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body))
            .header("Depth", "0").header("Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)))
            .build();
        return HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build().send(request, HttpResponse.BodyHandlers.ofString());
    }
}
