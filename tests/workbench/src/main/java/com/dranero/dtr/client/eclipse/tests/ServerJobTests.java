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
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.viewers.ILabelDecorator;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IStorageEditorInput;
import org.eclipse.team.core.RepositoryProvider;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.PlatformUI;

import com.dranero.dtr.client.lib.vfs.IVersionedFileSystemManager;
import com.dranero.dtr.client.lib.vfs.IVfsActivity;
import com.dranero.dtr.client.lib.vfs.IVfsBasicProgressMonitor;
import com.dranero.dtr.client.lib.vfs.IVfsActivityRecordedFolderItem;
import com.dranero.dtr.client.lib.vfs.IVfsFolderItem;
import com.dranero.dtr.client.lib.vfs.IVfsWorkspace;
import com.dranero.dtr.client.lib.vfs.VersionedFileSystemFactory;
import com.dranero.dtr.client.lib.vfs.actions.AddAction;
import com.dranero.dtr.client.lib.vfs.actions.CheckinAction;
import com.dranero.dtr.client.lib.vfs.actions.EditAction;
import com.dranero.dtr.client.lib.vfs.actions.IVfsAction;
import com.dranero.dtr.client.lib.vfs.actions.IVfsProgressMonitor;
import com.dranero.dtr.client.lib.vfs.actions.UncheckoutAction;
import com.dranero.dtr.client.lib.vfs.actions.VfsActionManager;

/**
 * Jobs that rest on what the server stand-in answers (names, paths and histories it serves, and
 * what the activity jobs change on it): each run through the plug-in's menus, actions and dialogs,
 * checking the result on the server, on disk and in the view. They work in their own folder srv of
 * workspace dev, which the first of them puts on the server (as another tool would) and syncs.
 */
final class ServerJobTests {

    private final WorkbenchJobTests m_tests;
    private final String m_url = System.getProperty("dtr.test.url", "");
    private boolean m_setUp;
    private String m_root;

    private ServerJobTests(WorkbenchJobTests tests) {
        m_tests = tests;
    }

    static void register(WorkbenchJobTests tests, Map<String, WorkbenchJobTests.Job> jobs) {
        ServerJobTests t = new ServerJobTests(tests);
        jobs.put("job 37 refresh a subtree whose files are synced (names kept)", t::refreshSubtree);
        jobs.put("job 54 forced sync of a writable file", t::forcedSync);
        jobs.put("job 25 sort the closed activity's elements by name, both ways", t::sortByName);
        jobs.put("jobs 32/56 view a version of a closed activity in an editor", t::viewVersion);
        jobs.put("job 25 user filter: another user's closed activities", t::userFilter);
        jobs.put("job 52 revert two checked-out files (Undo Checkout list)", t::undoCheckoutTwoFiles);
        jobs.put("job 51 delete a folder subtree", t::deleteSubtree);
        jobs.put("job 55 sync a file to a date between its two versions", t::syncToDate);
        jobs.put("job 45 revert the unchanged files of an activity", t::revertUnchanged);
        jobs.put("job 46 move two files and a folder into another activity", t::moveToActivity);
        jobs.put("job 52 revert a whole activity", t::revertActivity);
        jobs.put("job 53 set and release the exclusive lock on a file and a folder (seen by tester2)", t::exclusiveLock);
        jobs.put("job 20 the user's own check-out carries no foreign-lock overlay", t::ownCheckoutOverlay);
        jobs.put("job 47 check out and check out exclusively from the Team menu of a shared project", t::teamCheckOut);
        jobs.put("job 57 upload and download from the Team menu of a shared project", t::teamUploadDownload);
        jobs.put("job 55 sync a file of a shared project to a date from the Team menu", t::teamSyncToDate);
    }

    // --- set-up ------------------------------------------------------------------------------------

    /** Folder srv of dev with its files, put on the server by plain requests and synced to the client once. */
    private void setUp() throws Exception {
        activeClient();
        if (m_setUp) {
            return;
        }
        m_root = ui(() -> ((IVfsWorkspace) walk(treeViewer(showView(REPOSITORY_VIEW)), CLIENT, "demo", "dev")).getLocalPath());
        // the client's open activities as the server has them (earlier jobs checked some in)
        ui(() -> {
            runToolbarAction(showView(OPEN_ACTIVITY_VIEW), "Refresh");
            return null;
        });
        for (String p : new String[] {"srv/", "srv/zeta/", "srv/gone/", "srv/delf/"}) {
            http("tester", "MKCOL", "ws/demo/dev/" + p, null);
        }
        for (String p : new String[] {"one.txt", "two.txt", "beta.txt", "zeta/alpha.txt", "gone/x.txt", "dated.txt", "del.txt", "delf/f.txt"}) {
            http("tester", "PUT", "ws/demo/dev/srv/" + p, p + " first");
        }
        ui(() -> {
            IViewPart view = showView(REPOSITORY_VIEW);
            ((IVfsWorkspace) walk(treeViewer(view), CLIENT, "demo", "dev")).refreshFolderItems();
            runToolbarAction(view, "Refresh");
            runPopup(view, walk(treeViewer(view), CLIENT, "demo", "dev", "srv"), ACTIONS + "SyncToClientAction", null, null);
            return null;
        });
        waitFor("srv synced to the client", 60, () -> local("srv/zeta/alpha.txt").isFile() && local("srv/dated.txt").isFile());
        m_setUp = true;
    }

    // --- the jobs ----------------------------------------------------------------------------------

    /** Job 37: Refresh Subtree on srv keeps its synced files under their names (no name clash). */
    void refreshSubtree() throws Exception {
        setUp();
        ui(() -> {
            IViewPart view = showView(REPOSITORY_VIEW);
            runPopup(view, walk(treeViewer(view), CLIENT, "demo", "dev", "srv"), ACTIONS + "RefreshSubtreeAction", null, null);
            return null;
        });
        assertNamesKept("srv", "one.txt", "two.txt");
        assertContent("srv/one.txt", "one.txt first");
    }

    /**
     * Job 54: Sync (Forced) on a writable, locally changed file puts the server's content back,
     * read-only; after tester2's check-in deleting a file and a folder, Sync on srv removes both.
     */
    void forcedSync() throws Exception {
        setUp();
        File file = local("srv/two.txt");
        file.setWritable(true);
        Files.write(file.toPath(), "changed on disk".getBytes(StandardCharsets.UTF_8));
        onShell("Forced Sync", shell -> press(shell, "OK"));
        ui(() -> {
            IViewPart view = showView(REPOSITORY_VIEW);
            runPopup(view, walk(treeViewer(view), CLIENT, "demo", "dev", "srv", "two.txt"), ACTIONS + "SyncToClientAction_Forced", null, null);
            return null;
        });
        waitFor("the server's content of two.txt on disk", 30, () -> "two.txt first".equals(read(file)) && !file.canWrite());
        assertNamesKept("srv", "two.txt");
        // tester2 deletes del.txt and folder delf (with f.txt) and checks in; Sync on srv removes them
        Thread.sleep(1100); // the server's times are whole seconds: the deletion comes after the sync
        String act = "act/tester2-del-" + System.currentTimeMillis();
        http("tester2", "MKACTIVITY", act, null);
        String wr = checkout("tester2", "ws/demo/dev/srv", act, false);
        http("tester2", "DELETE", wr + "del.txt", null);
        http("tester2", "DELETE", wr + "delf", null);
        http("tester2", "CHECKIN", act, null);
        refreshSrv();
        List<String> labels = ui(() -> labels(treeViewer(showView(REPOSITORY_VIEW)), CLIENT, "demo", "dev", "srv"));
        if (labels.stream().anyMatch(l -> l.matches(".*_H\\d+.*"))) {
            throw new AssertionError("Refresh Subtree shows stand-in ids in srv: " + labels);
        }
        ui(() -> {
            IViewPart view = showView(REPOSITORY_VIEW);
            runPopup(view, walk(treeViewer(view), CLIENT, "demo", "dev", "srv"), ACTIONS + "SyncToClientAction", null, null);
            return null;
        });
        waitFor("del.txt and delf removed from disk and from the repository browser", 30, () -> !local("srv/del.txt").exists()
            && !local("srv/delf").exists() && labels(treeViewer(showView(REPOSITORY_VIEW)), CLIENT, "demo", "dev", "srv").stream().noneMatch(l -> l.contains("del")));
    }

    /**
     * Job 25 (sort menu): Sort Activity Elements > by Name orders the closed activity's files by
     * their names (alpha.txt in zeta before beta.txt), Descending the other way round.
     */
    void sortByName() throws Exception {
        String activity = sortActivity();
        try {
            ui(() -> {
                IViewPart view = showView(CLOSED_ACTIVITY_VIEW);
                runViewSubmenuAction(view, "Sort Activity Elements", "by Name");
                runViewSubmenuAction(view, "Sort Activity Elements", "Ascending");
                assertOrder(view, activity, "alpha.txt", "beta.txt");
                runViewSubmenuAction(view, "Sort Activity Elements", "Descending");
                assertOrder(view, activity, "beta.txt", "alpha.txt");
                return null;
            });
        } finally {
            ui(() -> {
                IViewPart view = showView(CLOSED_ACTIVITY_VIEW);
                runViewSubmenuAction(view, "Sort Activity Elements", "by Path");
                runViewSubmenuAction(view, "Sort Activity Elements", "Ascending");
                return null;
            });
        }
    }

    /** Jobs 32/56: View Version on a file of a closed activity opens the version's content in an editor. */
    void viewVersion() throws Exception {
        String activity = sortActivity();
        uiRun(() -> page().closeAllEditors(false));
        ui(() -> {
            IViewPart view = showView(CLOSED_ACTIVITY_VIEW);
            Object element = walk(treeViewer(view), CLIENT, "dev", activity, "alpha.txt");
            runPopup(view, element, ACTIONS + "SingleVersionSelectionAction", "ActionName", "ViewVersion");
            return null;
        });
        final String[] seen = new String[1];
        waitFor("an editor with the checked-in content of alpha.txt", 30, () -> {
            IEditorPart editor = page().getActiveEditor();
            if (editor == null || !(editor.getEditorInput() instanceof IStorageEditorInput)) {
                return false;
            }
            seen[0] = editor.getTitle();
            try (java.io.InputStream in = ((IStorageEditorInput) editor.getEditorInput()).getStorage().getContents()) {
                return editor.getTitle().contains("alpha.txt") && SORT_CONTENT.equals(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        });
        uiRun(() -> page().closeAllEditors(false));
    }

    /**
     * Job 25 (user filter): User Filter > Another User… with tester2 shows the activity tester2
     * checked in (by plain requests, as another client would); Current User hides it again.
     */
    void userFilter() throws Exception {
        setUp();
        String name = "Tester2 Activity";
        String act = "act/tester2-" + System.currentTimeMillis();
        http("tester2", "MKACTIVITY", act, null);
        http("tester2", "PROPPATCH", act, "<D:propertyupdate xmlns:D=\"DAV:\"><D:set><D:prop><D:displayname>" + name
            + "</D:displayname></D:prop></D:set></D:propertyupdate>");
        String wr = checkout("tester2", "ws/demo/dev/srv/one.txt", act, false);
        http("tester2", "PUT", wr, "one.txt by tester2");
        http("tester2", "CHECKIN", act, null);
        if (!"one.txt by tester2".equals(m_tests.serverContent("ws/demo/dev/srv/one.txt"))) {
            throw new AssertionError("tester2's check-in is not on the server");
        }
        onShell("User Filter", shell -> {
            texts(shell).get(0).setText("tester2");
            press(shell, "OK");
        });
        try {
            ui(() -> {
                IViewPart view = showView(CLOSED_ACTIVITY_VIEW);
                runViewSubmenuAction(view, "User Filter", "Another User...");
                runToolbarAction(view, "Refresh");
                walk(treeViewer(view), CLIENT, "dev", name, "one.txt");
                return null;
            });
        } finally {
            ui(() -> {
                runViewSubmenuAction(showView(CLOSED_ACTIVITY_VIEW), "User Filter", "Current User");
                return null;
            });
        }
        ui(() -> {
            IViewPart view = showView(CLOSED_ACTIVITY_VIEW);
            runToolbarAction(view, "Refresh");
            if (labels(treeViewer(view), CLIENT, "dev").stream().anyMatch(l -> l.contains(name))) {
                throw new AssertionError("the current user's view lists " + name);
            }
            return null;
        });
    }

    /**
     * Job 52: Revert on two checked-out files lists both in the Undo Checkout dialog; OK undoes
     * both check-outs on the server, leaves them read-only on disk and the activity empty.
     */
    void undoCheckoutTwoFiles() throws Exception {
        setUp();
        IVfsActivity activity = checkOut("Srv Revert", false, "srv/one.txt", "srv/two.txt");
        List<String> listed = new ArrayList<>();
        onShell("Undo Checkout", shell -> {
            listed.addAll(tableRows(shell));
            press(shell, "OK");
        });
        ui(() -> {
            IViewPart view = showView(REPOSITORY_VIEW);
            runToolbarAction(view, "Refresh");
            Object one = walk(treeViewer(view), CLIENT, "demo", "dev", "srv", "one.txt");
            Object two = walk(treeViewer(view), CLIENT, "demo", "dev", "srv", "two.txt");
            runPopup(view, new Object[] {one, two}, ACTIONS + "UndoCheckoutAction", null, null);
            return null;
        });
        waitFor("the check-outs of one.txt and two.txt undone", 30, () -> !checkedOut("srv/one.txt") && !checkedOut("srv/two.txt"));
        if (listed.stream().noneMatch(r -> r.contains("one.txt")) || listed.stream().noneMatch(r -> r.contains("two.txt"))) {
            throw new AssertionError("the Undo Checkout dialog listed " + listed);
        }
        waitFor("one.txt and two.txt read-only on disk", 10, () -> !local("srv/one.txt").canWrite() && !local("srv/two.txt").canWrite());
        activity.delete();
    }

    /** Job 51: Delete Subtree on srv/gone deletes and checks in at once: the folder is gone from the server and the view. */
    void deleteSubtree() throws Exception {
        setUp();
        onShell("Delete whole Subtree", shell -> press(shell, "    Delete and Check-in    "));
        ui(() -> {
            IViewPart view = showView(REPOSITORY_VIEW);
            runPopup(view, walk(treeViewer(view), CLIENT, "demo", "dev", "srv", "gone"), ACTIONS + "DeleteSubtreeAction", null, null);
            return null;
        });
        waitFor("srv/gone deleted on the server", 30, () -> status("ws/demo/dev/srv/gone/") == 404);
        refreshSrv();
        ui(() -> {
            List<String> labels = labels(treeViewer(showView(REPOSITORY_VIEW)), CLIENT, "demo", "dev", "srv");
            if (labels.stream().anyMatch(l -> l.contains("gone")) || local("srv/gone").exists()) {
                throw new AssertionError("srv/gone is still in the repository view " + labels + " or on disk: " + local("srv/gone").exists());
            }
            return null;
        });
    }

    /**
     * Job 55: Sync To Date on dated.txt with a time between its two versions puts the older
     * content on disk.
     */
    void syncToDate() throws Exception {
        setUp();
        Thread.sleep(1200);
        Date between = new Date();
        Thread.sleep(1500);
        http("tester", "PUT", "ws/demo/dev/srv/dated.txt", "dated.txt second");
        File file = local("srv/dated.txt");
        refreshSrv();
        ui(() -> {
            IViewPart view = showView(REPOSITORY_VIEW);
            runPopup(view, walk(treeViewer(view), CLIENT, "demo", "dev", "srv", "dated.txt"), ACTIONS + "SyncToClientAction", null, null);
            return null;
        });
        waitFor("the second version of dated.txt on disk", 30, () -> "dated.txt second".equals(read(file)));
        String date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z", Locale.getDefault()).format(between);
        List<String> nextMonth = new ArrayList<>();
        onShell("Sync To Date", shell -> {
            // the date panel opened on January 31, then Next Month
            Text value = texts(shell).get(0);
            Calendar jan31 = Calendar.getInstance();
            jan31.set(2024, Calendar.JANUARY, 31, 12, 0, 0);
            value.setText(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z", Locale.getDefault()).format(jan31.getTime()));
            find(shell, Button.class, b -> (b.getStyle() & SWT.ARROW) != 0).notifyListeners(SWT.Selection, new Event());
            find(shell, Control.class, c -> "Next Month".equals(c.getToolTipText())).notifyListeners(SWT.Selection, new Event());
            nextMonth.add(value.getText());
            value.setText(date);
            press(shell, "OK");
        });
        ui(() -> {
            IViewPart view = showView(REPOSITORY_VIEW);
            runPopup(view, walk(treeViewer(view), CLIENT, "demo", "dev", "srv", "dated.txt"), ACTIONS + "SyncToDateAction", null, null);
            return null;
        });
        waitFor("the first version of dated.txt on disk (synced to " + date + ")", 30, () -> "dated.txt first".equals(read(file)));
        if (nextMonth.isEmpty() || !nextMonth.get(0).startsWith("2024-02-29")) {
            throw new AssertionError("Next Month from January 31 gives " + nextMonth);
        }
        assertNamesKept("srv", "dated.txt");
    }

    /**
     * Job 45: Revert Unchanged Files on an activity holding a changed and an unchanged file leaves
     * only the changed one checked out (server, view) and the unchanged one read-only on disk.
     */
    void revertUnchanged() throws Exception {
        setUp();
        IVfsActivity activity = checkOut("Srv Unchanged", false, "srv/one.txt", "srv/two.txt");
        try {
            Files.write(local("srv/two.txt").toPath(), "two.txt changed".getBytes(StandardCharsets.UTF_8));
            ui(() -> {
                IViewPart view = showView(OPEN_ACTIVITY_VIEW);
                runToolbarAction(view, "Refresh");
                runPopup(view, walk(treeViewer(view), CLIENT, "dev", "Srv Unchanged"), ACTIONS + "RevertUnchangedActivityElementsAction", null, null);
                return null;
            });
            waitFor("only two.txt checked out on the server", 30, () -> !checkedOut("srv/one.txt") && checkedOut("srv/two.txt"));
            ui(() -> {
                IViewPart view = showView(OPEN_ACTIVITY_VIEW);
                runToolbarAction(view, "Refresh");
                List<String> labels = labels(treeViewer(view), CLIENT, "dev", "Srv Unchanged");
                if (labels.stream().anyMatch(l -> l.contains("one.txt")) || labels.stream().noneMatch(l -> l.contains("two.txt"))) {
                    throw new AssertionError("the activity lists " + labels);
                }
                return null;
            });
            if (local("srv/one.txt").canWrite()) {
                throw new AssertionError("one.txt is still writable");
            }
        } finally {
            undo(activity);
        }
    }

    /**
     * Job 46: Move to Another Activity on two files and on a folder (repository view, Move into
     * Activity dialog, the target made there by New... after its list's Create Activity made
     * another) moves their check-outs: the server lists all three under the new activity, the open
     * activities view the two files. A new file of a folder checked out in one activity, moved into
     * another, is on the server after both check-ins.
     */
    void moveToActivity() throws Exception {
        setUp();
        moveIntoNew();
        IVfsActivity from = checkOut("Srv From", false, "srv/one.txt", "srv/two.txt", "srv/zeta");
        IVfsActivity[] to = {from, from};
        try {
            // Srv Menu is created in the dialog through its activity list's context menu, then Srv To
            // through New...; both are listed there, Srv To selected
            onShell("Move into Activity", shell -> {
                onShell("New Activity", dialog -> {
                    texts(dialog).get(0).setText("Srv Menu");
                    press(dialog, "OK");
                });
                Tree tree = find(shell, Tree.class, t -> true);
                tree.getMenu().notifyListeners(SWT.Show, new Event());
                for (MenuItem item : tree.getMenu().getItems()) {
                    if ("Create Activity".equals(item.getText())) {
                        item.notifyListeners(SWT.Selection, new Event());
                    }
                }
                tree.getMenu().notifyListeners(SWT.Hide, new Event());
                to[1] = (IVfsActivity) tree.getSelection()[0].getData();
                onShell("New Activity", dialog -> {
                    texts(dialog).get(0).setText("Srv To");
                    press(dialog, "OK");
                });
                press(shell, "New...");
                if (Arrays.stream(tree.getItems()).noneMatch(i -> i.getText().contains("Srv Menu"))
                    || tree.getSelection().length != 1 || !tree.getSelection()[0].getText().contains("Srv To")) {
                    throw new AssertionError("Move into Activity does not list Srv Menu and select the new Srv To");
                }
                to[0] = (IVfsActivity) tree.getSelection()[0].getData();
                press(shell, "OK");
            });
            ui(() -> {
                IViewPart view = showView(REPOSITORY_VIEW);
                runToolbarAction(view, "Refresh");
                Object one = walk(treeViewer(view), CLIENT, "demo", "dev", "srv", "one.txt");
                Object two = walk(treeViewer(view), CLIENT, "demo", "dev", "srv", "two.txt");
                runPopup(view, new Object[] {one, two}, ACTIONS + "MoveFileIntoActivityAction", null, null);
                return null;
            });
            waitFor("one.txt and two.txt checked out in Srv To on the server", 30,
                () -> "Srv To".equals(activityOf("srv/one.txt")) && "Srv To".equals(activityOf("srv/two.txt")));
            moveInto("Srv To", "MoveFolderIntoActivityAction", "zeta");
            waitFor("zeta checked out in Srv To on the server", 30, () -> "Srv To".equals(activityOf("srv/zeta")));
            List<String> labels = new ArrayList<>();
            waitFor("one.txt and two.txt listed under Srv To in the open activities view", 30, () -> {
                IViewPart view = showView(OPEN_ACTIVITY_VIEW);
                runToolbarAction(view, "Refresh");
                labels.clear();
                labels.addAll(labels(treeViewer(view), CLIENT, "dev", "Srv To"));
                return labels.stream().anyMatch(l -> l.contains("one.txt")) && labels.stream().anyMatch(l -> l.contains("two.txt"));
            });
        } finally {
            undo(from, to[0]);
            to[1].delete();
        }
        for (String n : new String[] {"new1.txt", "new2.txt"}) {
            Files.write(local("srv/" + n).toPath(), n.getBytes(StandardCharsets.UTF_8));
        }
        IVfsActivity act3 = from.getWorkspace().createActivity("Srv Act 3");
        IVfsActivity act2 = from.getWorkspace().createActivity("Srv Act 2");
        run(new AddAction(new IVfsActivityRecordedFolderItem[] {localItem(local("srv/new1.txt")), localItem(local("srv/new2.txt"))}, act3, 0));
        moveInto("Srv Act 2", "MoveFileIntoActivityAction", "new2.txt");
        waitFor("new2.txt moved into Srv Act 2", 30, () -> act2.getElements().length == 1);
        run(new CheckinAction(act2));
        run(new CheckinAction(act3));
        assertContent("srv/new1.txt", "new1.txt");
        assertContent("srv/new2.txt", "new2.txt");
        moveNewFolder();
    }

    /**
     * In a workspace (alone, made for it) whose only open activity holds its file, Move into
     * Activity lists none and opens with OK disabled; New... makes the target, OK moves the file.
     */
    private void moveIntoNew() throws Exception {
        http("tester", "MKWORKSPACE", "ws/demo/alone/", null);
        http("tester", "MKCOL", "ws/demo/alone/m/", null);
        http("tester", "PUT", "ws/demo/alone/m/f.txt", "f.txt first");
        IVfsWorkspace alone = (IVfsWorkspace) ui(() -> {
            IViewPart view = showView(REPOSITORY_VIEW);
            runPopup(view, walk(treeViewer(view), CLIENT, "demo"), ACTIONS + "RefreshSubtreeAction", null, null);
            runPopup(view, walk(treeViewer(view), CLIENT, "demo", "alone"), ACTIONS + "SyncToClientAction", null, null);
            return walk(treeViewer(view), CLIENT, "demo", "alone");
        });
        File file = new File(alone.getLocalPath(), "m/f.txt");
        waitFor("alone/m/f.txt synced to the client", 60, () -> file.isFile());
        IVfsActivity from = alone.createActivity("Alone From");
        run(new EditAction(new IVfsActivityRecordedFolderItem[] {localItem(file)}, from, 0, false, null));
        IVfsActivity[] made = {from};
        String[] atOpen = {null};
        try {
            onShell("Move into Activity", shell -> {
                Tree tree = find(shell, Tree.class, t -> true);
                boolean ok = find(shell, org.eclipse.swt.widgets.Button.class, b -> "OK".equals(b.getText())).isEnabled();
                atOpen[0] = tree.getItemCount() + " listed, OK " + (ok ? "enabled" : "disabled");
                onShell("New Activity", dialog -> {
                    texts(dialog).get(0).setText("Alone New");
                    press(dialog, "OK");
                });
                press(shell, "New...");
                made[0] = (IVfsActivity) tree.getSelection()[0].getData();
                press(shell, "OK");
            });
            ui(() -> {
                IViewPart view = showView(REPOSITORY_VIEW);
                runToolbarAction(view, "Refresh");
                runPopup(view, walk(treeViewer(view), CLIENT, "demo", "alone", "m", "f.txt"), ACTIONS + "MoveFileIntoActivityAction", null, null);
                return null;
            });
            // the reply names the activity itself and its one check-out, f.txt's
            waitFor("f.txt checked out in Alone New on the server", 30, () -> made[0] != from
                && hrefs(m_tests.propfind(made[0].getUrl(), 0, "activity-checkout-set")).size() == 2);
            if (!"0 listed, OK disabled".equals(atOpen[0])) {
                throw new AssertionError("Move into Activity opened with " + atOpen[0]);
            }
        } finally {
            undo(from, made[0]);
        }
    }

    /** A new folder with two files added in one activity, moved into another; both activities checked in, moved-to first. */
    private void moveNewFolder() throws Exception {
        local("srv/nf").mkdir();
        for (String n : new String[] {"q1.txt", "q2.txt"}) {
            Files.write(local("srv/nf/" + n).toPath(), n.getBytes(StandardCharsets.UTF_8));
        }
        IVfsActivityRecordedFolderItem nf = localItem(local("srv/nf"));
        IVfsActivity a1 = nf.getWorkspace().createActivity("NF A1");
        IVfsActivity a2 = nf.getWorkspace().createActivity("NF A2");
        run(new AddAction(new IVfsActivityRecordedFolderItem[] {nf}, a1, Integer.MAX_VALUE));
        moveInto("NF A2", "MoveFolderIntoActivityAction", "nf");
        waitFor("nf, q1.txt and q2.txt moved into NF A2", 30, () -> a2.getElements().length == 3);
        run(new CheckinAction(a2));
        waitFor("NF A2 gone from the open activities view", 30, () -> {
            IViewPart view = showView(OPEN_ACTIVITY_VIEW);
            runToolbarAction(view, "Refresh");
            return labels(treeViewer(view), CLIENT, "dev").stream().noneMatch(l -> l.contains("NF A2"));
        });
        waitFor("NF A2 with nf, q1.txt and q2.txt in the closed activities view", 30, () -> {
            IViewPart view = showView(CLOSED_ACTIVITY_VIEW);
            runToolbarAction(view, "Refresh");
            List<String> members = labels(treeViewer(view), CLIENT, "dev", "NF A2");
            return members.size() == 3 && members.stream().filter(l -> l.contains("q1.txt") || l.contains("q2.txt")).count() == 2;
        });
        undo(checkOut("NF Later", false, "srv/one.txt"));
        run(new CheckinAction(a1));
        assertContent("srv/nf/q1.txt", "q1.txt");
        assertContent("srv/nf/q2.txt", "q2.txt");
        waitFor("q1.txt and q2.txt listed by name under nf", 30, () -> {
            IViewPart view = showView(REPOSITORY_VIEW);
            runToolbarAction(view, "Refresh");
            return "q1.txt".equals(((IVfsFolderItem) walk(treeViewer(view), CLIENT, "demo", "dev", "srv", "nf", "q1.txt")).getName())
                && "q2.txt".equals(((IVfsFolderItem) walk(treeViewer(view), CLIENT, "demo", "dev", "srv", "nf", "q2.txt")).getName());
        });
    }

    /** Runs the move action from the repository view's popup on srv/name, answering Move into Activity with the activity. */
    private static void moveInto(String activity, String action, String name) throws Exception {
        answerActivity("Move into Activity", activity);
        ui(() -> {
            IViewPart view = showView(REPOSITORY_VIEW);
            runToolbarAction(view, "Refresh");
            runPopup(view, walk(treeViewer(view), CLIENT, "demo", "dev", "srv", name), ACTIONS + action, null, null);
            return null;
        });
    }

    /**
     * Job 52: Revert on an activity (Undo Checkout dialog) undoes all its check-outs on the server
     * and puts the server's content back on disk, read-only.
     */
    void revertActivity() throws Exception {
        setUp();
        checkOut("Srv Whole", false, "srv/one.txt", "srv/two.txt");
        String server = m_tests.serverContent("ws/demo/dev/srv/one.txt");
        Files.write(local("srv/one.txt").toPath(), "one.txt changed".getBytes(StandardCharsets.UTF_8));
        onShell("Undo Checkout", shell -> press(shell, "OK"));
        ui(() -> {
            IViewPart view = showView(OPEN_ACTIVITY_VIEW);
            runToolbarAction(view, "Refresh");
            runPopup(view, walk(treeViewer(view), CLIENT, "dev", "Srv Whole"), ACTIONS + "UndoCheckoutAction", null, null);
            return null;
        });
        waitFor("the check-outs of Srv Whole undone on the server", 30, () -> !checkedOut("srv/one.txt") && !checkedOut("srv/two.txt"));
        waitFor("one.txt back to the server's content, read-only", 30, () -> server.equals(read(local("srv/one.txt"))) && !local("srv/one.txt").canWrite());
    }

    /**
     * Job 53: Set Exclusive Lock on a checked-out file (depth 0) and on a checked-out folder (depth
     * 1, then INF) shows tester2 the exclusive check-out and refuses tester2 an exclusive check-out
     * of its own; Release Exclusive Lock clears it.
     */
    void exclusiveLock() throws Exception {
        setUp();
        IVfsActivity activity = checkOut("Srv Lock", false, "srv/one.txt", "srv/zeta", "srv/zeta/alpha.txt");
        try {
            lock("one.txt", "set.0");
            waitFor("tester2 to see one.txt locked", 30, () -> lockedFor("tester2", "srv/one.txt"));
            String act = "act/tester2-lock-" + System.currentTimeMillis();
            http("tester2", "MKACTIVITY", act, null);
            String[] refused = http("tester2", "CHECKOUT", "ws/demo/dev/srv/one.txt", "<D:checkout xmlns:D=\"DAV:\"><D:activity-set><D:href>"
                + base() + act + "</D:href></D:activity-set><D:exclusive/></D:checkout>");
            if (refused[0].startsWith("2")) {
                throw new AssertionError("tester2 got an exclusive check-out of the locked one.txt");
            }
            lock("one.txt", "reset.0");
            waitFor("the lock on one.txt released", 30, () -> !lockedFor("tester2", "srv/one.txt"));
            lock("zeta", "set.1");
            waitFor("tester2 to see zeta/alpha.txt locked (depth 1)", 30, () -> lockedFor("tester2", "srv/zeta/alpha.txt"));
            lock("zeta", "reset.INF");
            waitFor("the lock on zeta/alpha.txt released", 30, () -> !lockedFor("tester2", "srv/zeta/alpha.txt"));
            lock("zeta", "set.INF");
            waitFor("tester2 to see zeta/alpha.txt locked (depth INF)", 30, () -> lockedFor("tester2", "srv/zeta/alpha.txt"));
        } finally {
            undo(activity);
        }
    }

    /**
     * Job 20: the decorator draws the user's own check-out of a file of the shared project without
     * the foreign-lock overlay (the library reads no foreign check-out); once tester2 checks the
     * file out too, it draws one.
     */
    void ownCheckoutOverlay() throws Exception {
        IFile file = sharedFile();
        IVfsActivityRecordedFolderItem item = localItem(file.getLocation().toFile());
        IVfsActivity activity = item.getWorkspace().createActivity("Srv Overlay");
        run(new EditAction(new IVfsActivityRecordedFolderItem[] {item}, activity, 0));
        try {
            refreshDoc();
            if (item.isCheckedOutByOthers()) {
                throw new AssertionError(file.getName() + " counts as checked out by others while only its user has it");
            }
            Object own = decorated(file);
            String act = "act/tester2-overlay-" + System.currentTimeMillis();
            http("tester2", "MKACTIVITY", act, null);
            String wr = checkout("tester2", "ws/demo/dev/doc/" + file.getName(), act, false);
            try {
                refreshDoc();
                if (!item.isCheckedOutByOthers() || own.equals(decorated(file))) {
                    throw new AssertionError("tester2's check-out of " + file.getName() + " changes neither the state nor the overlay");
                }
            } finally {
                http("tester2", "UNCHECKOUT", wr, null);
            }
        } finally {
            undo(activity);
        }
    }

    /**
     * Job 47 (Team menu): after Refresh Subtree on its folder, Check Out and Check Out Exclusively
     * on a file of the shared project (activity chosen in Select Activity) check it out on the
     * server, writable on disk; the exclusive one is seen by tester2.
     */
    void teamCheckOut() throws Exception {
        IFile file = sharedFile();
        refreshDoc();
        IVfsActivityRecordedFolderItem item = localItem(file.getLocation().toFile());
        IVfsActivity activity = item.getWorkspace().createActivity("Srv Team");
        try {
            for (String id : new String[] {"EditFile", "EditFileExclusive"}) {
                answerSelectActivity("Srv Team");
                m_tests.runResourceAction(PLUGIN_ID + ".resource." + id, file);
                waitFor(file.getName() + " checked out (" + id + ")", 30, () -> {
                    file.refreshLocal(IResource.DEPTH_ZERO, null);
                    return checkedOut("doc/" + file.getName()) && !file.isReadOnly();
                });
                if (id.endsWith("Exclusive") && !lockedFor("tester2", "doc/" + file.getName())) {
                    throw new AssertionError("tester2 sees no exclusive check-out of " + file.getName());
                }
                undo(activity);
            }
        } finally {
            undo(activity);
        }
    }

    /**
     * Job 57 (Team menu): after Refresh Subtree on its folder, Upload on a checked-out file of the
     * shared project puts the local content into its working resource on the server; Download
     * (confirmed) puts it back on disk.
     */
    void teamUploadDownload() throws Exception {
        IFile file = sharedFile();
        refreshDoc();
        IVfsActivityRecordedFolderItem item = localItem(file.getLocation().toFile());
        IVfsActivity activity = item.getWorkspace().createActivity("Srv Transfer");
        run(new EditAction(new IVfsActivityRecordedFolderItem[] {item}, activity, 0));
        try {
            File disk = file.getLocation().toFile();
            String uploaded = "uploaded from the Team menu";
            Files.write(disk.toPath(), uploaded.getBytes(StandardCharsets.UTF_8));
            m_tests.runResourceAction(PLUGIN_ID + ".resource.Upload", file);
            waitFor("the uploaded content in the working resource", 30, () -> uploaded.equals(workingContent("doc/" + file.getName())));
            Files.write(disk.toPath(), "changed after the upload".getBytes(StandardCharsets.UTF_8));
            onShell("Download Resource", shell -> press(shell, "OK"));
            m_tests.runResourceAction(PLUGIN_ID + ".resource.Download", file);
            waitFor("the working resource's content downloaded", 30, () -> uploaded.equals(read(disk)));
        } finally {
            undo(activity);
        }
    }

    /**
     * Job 55 (Team menu): Sync To Date on a file of the shared project with a time before another
     * tool's change of it puts the content of that time back on disk.
     */
    void teamSyncToDate() throws Exception {
        IFile file = sharedFile();
        File disk = file.getLocation().toFile();
        String before = m_tests.serverContent("ws/demo/dev/doc/" + file.getName());
        Thread.sleep(1200);
        Date between = new Date();
        Thread.sleep(1500);
        http("tester", "PUT", "ws/demo/dev/doc/" + file.getName(), "changed by another tool");
        refreshDoc();
        ui(() -> {
            IViewPart view = showView(REPOSITORY_VIEW);
            runPopup(view, walk(treeViewer(view), CLIENT, "demo", "dev", "doc", file.getName()), ACTIONS + "SyncToClientAction", null, null);
            return null;
        });
        waitFor("the other tool's change on disk", 30, () -> "changed by another tool".equals(read(disk)));
        String date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z", Locale.getDefault()).format(between);
        onShell("Sync To Date", shell -> {
            texts(shell).get(0).setText(date);
            press(shell, "OK");
        });
        idle();
        m_tests.runResourceAction(PLUGIN_ID + ".resource.SyncToDate", file);
        waitFor("the content of " + date + " on disk", 30, () -> before.equals(read(disk)));
    }

    // --- helpers -----------------------------------------------------------------------------------

    /** Undoes the activities' check-outs (as set-up). */
    private static void undo(IVfsActivity... activities) throws Exception {
        run(new UncheckoutAction(activities));
    }

    /** Waits until the library's worker has finished the action a job started. */
    private static void idle() throws Exception {
        IVersionedFileSystemManager manager = VersionedFileSystemFactory.getVersionedFileSystemManager(activeClient().getContext());
        run(new IVfsAction() {
            private volatile boolean m_done;

            public void execute() {
                m_done = true;
            }

            public boolean hasFinished() {
                return m_done;
            }

            public IVersionedFileSystemManager getVersionedFileSystemManager() {
                return manager;
            }

            public void setProgressMonitor(IVfsProgressMonitor monitor) {
            }

            public void setProgressMonitor(IVfsBasicProgressMonitor monitor) {
            }
        });
    }

    /** Runs a library action (as set-up) once the action a job started is done. */
    private static void run(IVfsAction action) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            try {
                VfsActionManager.getInstance().doSynchronously(action);
                return;
            } catch (IllegalStateException busy) {
                if (System.currentTimeMillis() > end) {
                    throw busy;
                }
                Thread.sleep(500);
            }
        }
    }

    /** b.txt of the project job 14 made from folder doc (shared with DTR). */
    private static IFile sharedFile() {
        activeClient();
        IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("fromRepository");
        if (!project.exists() || RepositoryProvider.getProvider(project, PLUGIN_ID + ".DAVTeamProvider") == null
            || !project.getFile("b.txt").exists()) {
            throw new Skip("no project fromRepository shared with DTR holding b.txt (job 14)");
        }
        return project.getFile("b.txt");
    }

    /** Set or release the exclusive lock (configuration "set.0", "reset.INF", ...) on a member of srv from the repository view. */
    private static void lock(String name, String configuration) throws Exception {
        idle();
        // enabled once the client has taken in the job before
        waitFor("the lock action " + configuration + " enabled on " + name, 30, () -> {
            IViewPart view = showView(REPOSITORY_VIEW);
            try {
                runPopup(view, walk(treeViewer(view), CLIENT, "demo", "dev", "srv", name), ACTIONS + "CheckoutLockAction", "id",
                    PLUGIN_ID + ".popup.CheckoutLock." + configuration);
                return true;
            } catch (AssertionError disabled) {
                return false;
            }
        });
    }

    /** The image the DTR decorator gives the file. */
    private static Object decorated(IFile file) {
        return ui(() -> {
            ILabelDecorator decorator = PlatformUI.getWorkbench().getDecoratorManager().getLabelDecorator(PLUGIN_ID + ".ui.decorator");
            org.eclipse.swt.graphics.Image base = PlatformUI.getWorkbench().getSharedImages().getImage(org.eclipse.ui.ISharedImages.IMG_OBJ_FILE);
            return decorator.decorateImage(base, file);
        });
    }

    /** Refresh Subtree on doc (the shared project's folder). */
    private static void refreshDoc() {
        ui(() -> {
            IViewPart view = showView(REPOSITORY_VIEW);
            runPopup(view, walk(treeViewer(view), CLIENT, "demo", "dev", "doc"), ACTIONS + "RefreshSubtreeAction", null, null);
            return null;
        });
    }

    /** Whether the user sees the workspace resource checked out exclusively (its XCM is-exclusive-checkout). */
    boolean lockedFor(String user, String path) throws Exception {
        return http(user, "PROPFIND", "ws/demo/dev/" + path, null, "Depth", "0")[1].matches("(?s).*is-exclusive-checkout>T<.*");
    }

    /** The display name of the activity holding the check-out of the workspace resource, or null. */
    String activityOf(String path) throws Exception {
        String wr = href(http("tester", "PROPFIND", "ws/demo/dev/" + path, PROP_CHECKOUT_SET, "Depth", "0")[1], "checkout-set");
        String act = wr == null ? null : href(http("tester", "PROPFIND", wr, "<D:propfind xmlns:D=\"DAV:\"><D:prop><D:activity-set/></D:prop></D:propfind>",
            "Depth", "0")[1], "activity-set");
        String reply = act == null ? "" : http("tester", "PROPFIND", act, "<D:propfind xmlns:D=\"DAV:\"><D:prop><D:displayname/></D:prop></D:propfind>",
            "Depth", "0")[1];
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("<D:displayname>([^<]*)<").matcher(reply);
        return m.find() ? m.group(1) : null;
    }

    /** The content of the working resource of the workspace file's check-out. */
    String workingContent(String path) throws Exception {
        String wr = href(http("tester", "PROPFIND", "ws/demo/dev/" + path, PROP_CHECKOUT_SET, "Depth", "0")[1], "checkout-set");
        return wr == null ? null : http("tester", "GET", wr, null)[1];
    }

    static final String PROP_CHECKOUT_SET = "<D:propfind xmlns:D=\"DAV:\"><D:prop><D:checkout-set/></D:prop></D:propfind>";

    /** The first href in the property of a PROPFIND answer, relative to the stand-in's URL. */
    private String href(String reply, String property) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("<D:" + property + ">\\s*<D:href>([^<]*)<").matcher(reply);
        return m.find() ? m.group(1).substring(base().length()) : null;
    }

    /** Refresh Subtree on srv, as a user does to see what others changed on the server. */
    private static void refreshSrv() {
        ui(() -> {
            IViewPart view = showView(REPOSITORY_VIEW);
            runPopup(view, walk(treeViewer(view), CLIENT, "demo", "dev", "srv"), ACTIONS + "RefreshSubtreeAction", null, null);
            return null;
        });
    }

    static final String SORT_CONTENT = "checked in for the sort";
    private String m_sortActivity;

    /** A closed activity of the user with srv/zeta/alpha.txt and srv/beta.txt (path and name order differ). */
    private String sortActivity() throws Exception {
        setUp();
        if (m_sortActivity == null) {
            IVfsActivity activity = checkOut("Srv Sort", false, "srv/beta.txt", "srv/zeta/alpha.txt");
            for (String p : new String[] {"srv/beta.txt", "srv/zeta/alpha.txt"}) {
                Files.write(local(p).toPath(), SORT_CONTENT.getBytes(StandardCharsets.UTF_8));
            }
            run(new CheckinAction(activity));
            assertContent("srv/zeta/alpha.txt", SORT_CONTENT);
            m_sortActivity = "Srv Sort";
            ui(() -> {
                runToolbarAction(showView(CLOSED_ACTIVITY_VIEW), "Refresh");
                return null;
            });
        }
        return m_sortActivity;
    }

    /** Checks the files out (through the library, as set-up) into a new activity of that name. */
    private IVfsActivity checkOut(String name, boolean exclusive, String... paths) throws Exception {
        IVfsActivityRecordedFolderItem[] items = new IVfsActivityRecordedFolderItem[paths.length];
        for (int i = 0; i < paths.length; i++) {
            items[i] = localItem(local(paths[i]));
        }
        IVfsActivity activity = items[0].getWorkspace().createActivity(name);
        run(new EditAction(items, activity, 0, exclusive, null));
        for (String p : paths) {
            if (!checkedOut(p)) {
                throw new AssertionError(p + " is not checked out after the set-up's check-out");
            }
        }
        return activity;
    }

    /** Whether the server lists a check-out of the workspace file (its DAV:checkout-set). */
    boolean checkedOut(String path) throws Exception {
        return http("tester", "PROPFIND", "ws/demo/dev/" + path, PROP_CHECKOUT_SET, "Depth", "0")[1].matches("(?s).*<D:checkout-set>\\s*<D:href>.*");
    }

    /** The file or folder below dev's local root (from any thread). */
    private File local(String path) {
        return new File(m_root, path);
    }

    static String read(File file) throws Exception {
        return file.isFile() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : null;
    }

    private void assertContent(String path, String content) throws Exception {
        String server = m_tests.serverContent("ws/demo/dev/" + path);
        String disk = read(local(path));
        if (!content.equals(server) || !content.equals(disk)) {
            throw new AssertionError(path + " holds \"" + server + "\" on the server and \"" + disk + "\" on disk, not \"" + content + "\"");
        }
    }

    /** The repository view lists the files under the folder by their names, none of them as a name clash. */
    private static void assertNamesKept(String folder, String... names) throws Exception {
        waitFor(String.join(", ", names) + " listed by name in " + folder, 30, () -> {
            IViewPart view = showView(REPOSITORY_VIEW);
            runToolbarAction(view, "Refresh");
            List<String> labels = labels(treeViewer(view), CLIENT, "demo", "dev", folder);
            for (String name : names) {
                IVfsFolderItem item = (IVfsFolderItem) walk(treeViewer(view), CLIENT, "demo", "dev", folder, name);
                if (!name.equals(item.getName())) {
                    throw new AssertionError(name + " is named " + item.getName());
                }
            }
            if (labels.stream().anyMatch(l -> l.contains("NAME CLASH"))) {
                throw new AssertionError(folder + " shows " + labels);
            }
            return true;
        });
    }

    /** The labels of the children of the element at the path in the tree. */
    static List<String> labels(TreeViewer viewer, String... path) {
        Object element = walk(viewer, path);
        List<String> labels = new ArrayList<>();
        TreeItem item = findItem(viewer.getTree().getItems(), element);
        for (TreeItem child : item == null ? new TreeItem[0] : item.getItems()) {
            labels.add(child.getText());
        }
        return labels;
    }

    private static TreeItem findItem(TreeItem[] items, Object element) {
        for (TreeItem item : items) {
            if (item.getData() == element) {
                return item;
            }
            TreeItem below = findItem(item.getItems(), element);
            if (below != null) {
                return below;
            }
        }
        return null;
    }

    private static void assertOrder(IViewPart view, String activity, String first, String second) throws Exception {
        List<String> labels = labels(treeViewer(view), CLIENT, "dev", activity);
        int a = -1;
        int b = -1;
        for (int i = 0; i < labels.size(); i++) {
            a = labels.get(i).contains(first) && a < 0 ? i : a;
            b = labels.get(i).contains(second) && b < 0 ? i : b;
        }
        if (a < 0 || b < 0 || a > b) {
            throw new AssertionError(activity + " lists " + labels + ", not " + first + " before " + second);
        }
    }

    /** Runs the action with the label from a submenu of the view's pull-down menu. */
    static void runViewSubmenuAction(IViewPart view, String menu, String label) {
        for (IContributionItem item : view.getViewSite().getActionBars().getMenuManager().getItems()) {
            if (item instanceof MenuManager && menu.equals(((MenuManager) item).getMenuText())) {
                for (IContributionItem entry : ((MenuManager) item).getItems()) {
                    if (entry instanceof ActionContributionItem && label.equals(((ActionContributionItem) entry).getAction().getText())) {
                        ((ActionContributionItem) entry).getAction().run();
                        return;
                    }
                }
            }
        }
        throw new AssertionError("no \"" + menu + " > " + label + "\" in the view menu of " + view.getSite().getId());
    }

    /** CHECKOUT of a workspace resource into the activity as the user; the working resource's path. */
    private String checkout(String user, String path, String activity, boolean exclusive) throws Exception {
        String[] reply = http(user, "CHECKOUT", path, "<D:checkout xmlns:D=\"DAV:\"><D:activity-set><D:href>" + base() + activity
            + "</D:href></D:activity-set>" + (exclusive ? "<D:exclusive/>" : "") + "</D:checkout>");
        if (!reply[0].equals("201")) {
            throw new AssertionError("CHECKOUT " + path + " as " + user + " answered " + reply[0] + " " + reply[1]);
        }
        return reply[2].substring(reply[2].indexOf(base()) + base().length());
    }

    private String base() {
        return URI.create(m_url).getPath();
    }

    int status(String path) throws Exception {
        return Integer.parseInt(http("tester", "GET", path, null)[0]);
    }

    /** A plain request to the stand-in as the user (password = user name): status, body and Location. */
    String[] http(String user, String method, String path, String body, String... headers) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(m_url + path))
            .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body))
            .header("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":" + user).getBytes(StandardCharsets.UTF_8)));
        for (int i = 0; i + 1 < headers.length; i += 2) {
            request.header(headers[i], headers[i + 1]);
        }
        HttpResponse<String> response = HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
        return new String[] {Integer.toString(response.statusCode()), response.body(), response.headers().firstValue("Location").orElse("")};
    }
}
