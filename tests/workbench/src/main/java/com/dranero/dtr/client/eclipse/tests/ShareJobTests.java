package com.dranero.dtr.client.eclipse.tests;

import static com.dranero.dtr.client.eclipse.tests.Bench.*;
import static com.dranero.dtr.client.eclipse.tests.WorkbenchJobTests.*;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.dialogs.PreferencesUtil;

import com.dranero.dtr.client.lib.vfs.IVfsActivity;
import com.dranero.dtr.client.lib.vfs.IVfsActivityRecordedFolderItem;
import com.dranero.dtr.client.lib.vfs.actions.VfsActionManager;

/**
 * Team-menu jobs in the project job 12 shared (folder doc), each in its own activity and folder:
 * Add to DTR of two new files (sub), Delete (check out for delete) of two files (gone), Check Out
 * Folder (All Levels) (sub, as added) and the DTR property page of a checked-out file; meanwhile the
 * progress dialog (DtrJobProgressMonitor) shows and logs no NPE.
 */
final class ShareJobTests {

    static final String FOLDER = "sub";
    static final String[] FILES = {"one.txt", "two.txt"};

    /** Set when a progress dialog (ProgressMonitorDialog) opens. */
    static boolean s_progressShown;

    static void register(WorkbenchJobTests t, Map<String, WorkbenchJobTests.Job> jobs) {
        uiRun(() -> display().addFilter(SWT.Show, e -> s_progressShown |= e.widget instanceof Shell
            && ((Shell) e.widget).getData() instanceof ProgressMonitorDialog));
        jobs.put("job 49 Team > Add to DTR of two new files in the shared project reaches the server", () -> teamAdd(t));
        jobs.put("job 50 Team > Delete (check out for delete) of two files in the shared project reaches the server", () -> teamDelete(t));
        jobs.put("job 48 Team > Check Out Folder (All Levels) in the shared project checks its files out on the server", () -> checkOutFolder(t));
        jobs.put("job 21 with the Properties view closed, the DTR property page of a checked-out file and its folder lists their properties", ShareJobTests::filePropertyPage);
        jobs.put("the progress dialog (DtrJobProgressMonitor) of these jobs shows and logs no NPE", ShareJobTests::progressDialog);
    }

    /**
     * Job 49: two new files in a new folder of the shared project (the add monitor's prompt
     * declined), Team > Add to DTR on both, activity chosen: checked in, the server holds them.
     */
    static void teamAdd(WorkbenchJobTests t) throws Exception {
        IFolder folder = sharedProject().getFolder(FOLDER);
        String name = "Share Test Add";
        localItem(folder.getParent().getLocation().toFile()).getWorkspace().createActivity(name);
        boolean[] prompted = {false};
        onShell("Add to DTR", shell -> {
            prompted[0] = true;
            press(shell, "Cancel");
        });
        ResourcesPlugin.getWorkspace().run(monitor -> {
            folder.create(true, true, null);
            for (String f : FILES) {
                folder.getFile(f).create(new ByteArrayInputStream(f.getBytes(StandardCharsets.UTF_8)), true, null);
            }
        }, null);
        waitFor("the add monitor's Add to DTR prompt", 30, () -> prompted[0]);
        answerSelectActivity(name);
        IFile[] files = {folder.getFile(FILES[0]), folder.getFile(FILES[1])};
        t.runResourceAction(PLUGIN_ID + ".resource.AddFile", files);
        waitForActivity(name, files);
        checkIn(name);
        for (String f : FILES) {
            String content = t.serverContent("ws/demo/dev/doc/" + FOLDER + "/" + f);
            if (!f.equals(content)) {
                throw new AssertionError("the server holds " + content + " in " + f);
            }
        }
    }

    /**
     * Job 48: on folder sub (added by this client and checked in, job 49), Team > Check Out Folder
     * (All Levels), activity chosen, checks out both its files: on the client and in the server's activity.
     */
    static void checkOutFolder(WorkbenchJobTests t) throws Exception {
        IFile[] files = {sharedProject().getFolder(FOLDER).getFile(FILES[0]), sharedProject().getFolder(FOLDER).getFile(FILES[1])};
        String name = "Share Test Folder";
        localItem(files[0].getLocation().toFile()).getWorkspace().createActivity(name);
        answerSelectActivity(name);
        t.runResourceAction(PLUGIN_ID + ".resource.EditFolder.INF", files[0].getParent());
        IVfsActivity activity = waitForActivity(name, files);
        int checkouts = hrefs(t.propfind(activity.getUrl(), 0, "activity-checkout-set")).size() - 1;
        if (checkouts < files.length) {
            throw new AssertionError("the server's activity holds " + checkouts + " check-outs");
        }
    }

    /** Job 21: with the Properties view closed, the DTR property page of a checked-out file and of its folder lists their properties. */
    static void filePropertyPage() throws Exception {
        IFile file = sharedProject().getFolder(FOLDER).getFile(FILES[0]);
        if (!file.exists() || localItem(file.getLocation().toFile()).getOpenActivities().length == 0) {
            throw new Skip(FOLDER + "/" + FILES[0] + " is not checked out (job 48)");
        }
        String id = PLUGIN_ID + ".ui.DAVResourcePropertyPage";
        for (IResource resource : new IResource[] {file, file.getParent()}) {
            List<String> rows = ui(() -> {
                page().hideView(showView("org.eclipse.ui.views.PropertySheet"));
                PreferenceDialog dialog = PreferencesUtil.createPropertyDialogOn(window().getShell(), resource, id, new String[] {id}, null);
                dialog.setBlockOnOpen(false);
                dialog.open();
                try {
                    return tableRows(dialog.getShell());
                } finally {
                    dialog.close();
                }
            });
            if (rows.isEmpty()) {
                throw new AssertionError("the DTR property page of " + resource.getProjectRelativePath() + " has no rows");
            }
        }
    }

    /**
     * Job 50: Team > Delete (check out for delete) on both files of folder gone (made on the
     * server, synced), activity chosen, checked in: the server holds them no more.
     */
    static void teamDelete(WorkbenchJobTests t) throws Exception {
        IFile[] files = synced(t, "gone");
        String name = "Share Test Delete";
        localItem(files[0].getLocation().toFile()).getWorkspace().createActivity(name);
        answerSelectActivity(name);
        t.runResourceAction(PLUGIN_ID + ".resource.CheckoutAndDelete", files);
        waitForActivity(name, files);
        checkIn(name);
        for (String f : FILES) {
            try {
                throw new AssertionError("the server still holds " + f + ": " + t.serverContent("ws/demo/dev/doc/gone/" + f));
            } catch (FileNotFoundException gone) {
            }
        }
    }

    /** A progress dialog showed during the jobs above, and the log has no exception from DtrJobProgressMonitor. */
    static void progressDialog() throws Exception {
        if (!s_progressShown) {
            throw new AssertionError("no progress dialog showed");
        }
        for (String line : Files.readAllLines(Platform.getLogFileLocation().toFile().toPath())) {
            if (line.contains("DtrJobProgressMonitor")) {
                throw new AssertionError("the log has: " + line.trim());
            }
        }
    }

    /** The files FILES in a new folder of the shared project, made on the server and synced to the client (Sync on the workspace). */
    static IFile[] synced(WorkbenchJobTests t, String folder) throws Exception {
        String path = "ws/demo/dev/doc/" + folder + "/";
        t.request("MKCOL", path, "0", "");
        for (String f : FILES) {
            t.request("PUT", path + f, "0", f);
        }
        IFolder local = sharedProject().getFolder(folder);
        ui(() -> {
            IViewPart view = showView(REPOSITORY_VIEW);
            runToolbarAction(view, "Refresh");
            runPopup(view, walk(treeViewer(view), CLIENT, "demo", "dev"), ACTIONS + "SyncToClientAction", null, null);
            return null;
        });
        waitFor(folder + " synced into the shared project", 60, () -> VfsActionManager.getInstance().idle() && local.getLocation().append(FILES[1]).toFile().isFile());
        local.getParent().refreshLocal(IResource.DEPTH_INFINITE, null);
        return new IFile[] {local.getFile(FILES[0]), local.getFile(FILES[1])};
    }

    /** Check In on the activity in the open activities view (Check-in Activity dialog); waits until it is closed. */
    static void checkIn(String name) throws Exception {
        onShell("Check-in Activity", shell -> press(shell, "OK"));
        IVfsActivity activity = ui(() -> {
            IViewPart view = showView(OPEN_ACTIVITY_VIEW);
            runToolbarAction(view, "Refresh");
            Object a = walk(treeViewer(view), CLIENT, "dev", name);
            runPopup(view, a, ACTIONS + "CheckinActivityAction", null, null);
            return (IVfsActivity) a;
        });
        waitFor(name + " checked in", 60, () -> !activity.isOpen());
    }

    /**
     * Waits until the files are checked out in the named activity and the library's worker, which
     * takes one action at a time, has finished the action that checked them out; returns it.
     */
    static IVfsActivity waitForActivity(String name, IFile[] files) throws Exception {
        IVfsActivity[] found = new IVfsActivity[1];
        waitFor(files[0].getParent().getName() + "'s files in " + name, 60, () -> {
            if (!VfsActionManager.getInstance().idle()) {
                return false;
            }
            for (IFile file : files) {
                IVfsActivityRecordedFolderItem item = localItem(file.getLocation().toFile());
                item.refreshState();
                found[0] = null;
                for (IVfsActivity a : item.getOpenActivities()) {
                    if (name.equals(a.getDisplayName())) {
                        found[0] = a;
                    }
                }
                if (found[0] == null) {
                    return false;
                }
            }
            return true;
        });
        return found[0];
    }
}
