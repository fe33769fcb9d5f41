/*
 * Decides whether Eclipse may edit or save repository-controlled files, acting as the file
 * modification validator for a DAVTeamProvider. For an edit, validateEdit first requires the IDE
 * login where one exists. It then requires all files to resolve to activity-recorded items of one
 * workspace, and keeps only the files the WorkspaceMonitor watches for EDIT. On the UI thread it
 * maps those files to VFS files and offers the ones still open to check-out for edit. The user
 * picks files and an activity, and the check-out runs synchronously before the files are
 * refreshed. For a save, validateSave refuses while the file's refreshed state still offers
 * check-out for edit, and every refusal is an ERROR status with a numeric code.
 */
package com.dranero.dtr.client.eclipse.workspaceMonitor;

import com.dranero.dtr.client.lib.protocol.util.LogUtil;
import com.sap.tc.logging.Location;
import com.dranero.dtr.client.eclipse.BluebirdPlugin;
import com.dranero.dtr.client.eclipse.DAVTeamProvider;
import com.dranero.dtr.client.eclipse.ui.MultipleSelectionMessageDialog;
import com.dranero.dtr.client.eclipse.ui.SelectActivityDialog;
import com.dranero.dtr.client.eclipse.ui.util.WorkspacesWithDefaultActivity;
import com.dranero.dtr.client.eclipse.util.Util;
import com.dranero.dtr.client.eclipse.vfs.VfsManagerProvider;
import com.dranero.dtr.client.lib.util.Logbook;
import com.dranero.dtr.client.lib.vfs.IVersionedFileSystemManager;
import com.dranero.dtr.client.lib.vfs.IVfsActivity;
import com.dranero.dtr.client.lib.vfs.IVfsActivityRecordedFolderItem;
import com.dranero.dtr.client.lib.vfs.IVfsFile;
import com.dranero.dtr.client.lib.vfs.IVfsFolderItem;
import com.dranero.dtr.client.lib.vfs.IVfsWorkspace;
import com.dranero.dtr.client.lib.vfs.VfsActionOnFolderItem;
import com.dranero.dtr.client.lib.vfs.VfsException;
import com.dranero.dtr.client.lib.vfs.actions.EditAction;
import com.dranero.dtr.client.lib.vfs.actions.VfsActionManager;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFileModificationValidator;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.team.core.Team;

public class DAVFileValidatior implements IFileModificationValidator {

  // trace and log
  private static final Location LOCATION =
    Location.getLocation(DAVFileValidatior.class);
  /**
   * trace prints only when the debug filter option equals this tag or allCases.
   */
  private static final String thisClassName = "DAVFileValidator";
  private static final String allCases = "*";

  private DAVTeamProvider fProvider;
  private WorkspaceMonitor fWorkspaceMonitor;
  /**
   * Read once per validator from the plugin's debug options; it is null when the option is unset,
   * which turns tracing off.
   */
  private String traceFilter =
    Platform.getDebugOption("com.dranero.dtr.client.eclipse/debug/filter");

  public DAVFileValidatior(DAVTeamProvider provider) {
    fProvider = provider;
    fWorkspaceMonitor = WorkspaceMonitor.getInstance();
  }

  /**
   * True only when all files map to activity-recorded folder items of one workspace; a null or
   * empty array gives false, and a single file gives true without any lookup. For two files whose
   * items report workspaces A and A the result is true; with A then B the equals test fails on the
   * second file and it returns false. A missing provider, a null manager, a VfsException or an
   * item not recorded in an activity also gives false.
   */
  protected boolean comeSelectionsFromSameWorkspace(IFile[] files) {
    if (files == null) {
      return false;
    }
    if (files.length == 1) {
      return true;
    } else if (files.length > 1) {
      // check whether selection come from connected projects
      IVfsWorkspace firstWS = null; // workspace of first file in selection
      IVfsFolderItem currentItem = null;
      for (int i = 0; i < files.length; i++) {
        // The provider is looked up per file, so each file is resolved through its own project's
        // manager rather than through fProvider.
        DAVTeamProvider provider = BluebirdPlugin.getDAVTeamProvider(files[i]);
        if (provider == null) {
          return false;
        } else {
          try {
            IVersionedFileSystemManager manager = provider.getVFSManager();
            if (manager != null) {
              IResource resourceForTeam = files[i];
              currentItem =
                manager.getFolderItem(
                  resourceForTeam.getLocation().toOSString());
            } else {
              return false;
            }
          } catch (VfsException e) {
            LogUtil.logCaughtException(LOCATION, e);
            return false;
          }
        }
        if (currentItem instanceof IVfsActivityRecordedFolderItem) {
          IVfsWorkspace workspace =
            ((IVfsActivityRecordedFolderItem) currentItem).getWorkspace();
          if (firstWS == null) { // first element from selection
            firstWS = workspace;
          } else {
            if (!firstWS.equals(workspace)) { // multiple selection and
              // projects not connected to the same workspaces
              return false;
            }
          }
        } else {
          // at least one object from selection isn't recorded in an activity
          return false;
        }
      }
      // file are in same workspace
      return true;
    } else {
      // no selection is given
      return false;
    }
  }

  /**
   * Converts the given files to their repository folder items.
   * 
   * @param resources
   * @return the folder items, or <code>null</code> if any file can't be converted
   */
  private IVfsFile[] convertFromResources(IFile[] resources) {
    IVersionedFileSystemManager manager;
    IVfsFolderItem item;
    // All or nothing: a null input gives null, an empty input gives an empty array, and the first
    // file lacking a provider, manager or folder item, or raising a logged VfsException, makes the
    // whole result null.
    if (resources == null) {
      return null;
    }
    List vfsResources = new ArrayList();
    for (int i = 0; i < resources.length; i++) {
      DAVTeamProvider provider = BluebirdPlugin.getDAVTeamProvider(resources[i]);
      if (provider != null) {
        try {
          manager =
            provider.getVFSManager();
          if (manager != null) {
            item =
              manager.getFolderItem(
                resources[i].getLocation().toOSString());
            if (item != null) {
              vfsResources.add(item);
            } else { // pathologic case, we asume that resource is not
              // in repository
              return null;
            }
          } else {
            return null;
          }
        } catch (VfsException e) {
          LogUtil.logCaughtException(LOCATION, e);
          return null;
        }
      } else {// resources can't belong to other
        // provider
        return null;
      }
    }
    // The folder items are copied into an IVfsFile array, in input order, so each item the manager
    // returns is expected to be an IVfsFile.
    return (IVfsFile[]) vfsResources.toArray(
      new IVfsFile[vfsResources.size()]);
  }

  /* (non-Javadoc)
   * @see org.eclipse.core.resources.IFileModificationValidator#validateEdit(org.eclipse.core.resources.IFile[], java.lang.Object)
   */
  public IStatus validateEdit(final IFile[] files, final Object context) {
    final IStatus okStatus =
      new Status(
        IStatus.OK,
        " com.dranero.dtr.client.eclipse",
        IStatus.OK,
        "",
        null);

    // The login requirement applies only where the IDE offers a login; not being logged in gives
    // code 3.
    if (VfsManagerProvider
      .getInstance()
      .isSapIDELoginAvailable()) {
      if (!VfsManagerProvider
        .getInstance()
        .isUserLoggedinInSapIDE()) {
        return new Status(
          IStatus.ERROR,
          " com.dranero.dtr.client.eclipse", 3,
          "User isn't logged in",
          null);
      }
    }

    // Code 1 covers mixed workspaces and, when more than one file is given, files that can't be
    // resolved to activity-recorded items; passing this check lets the later code take the
    // workspace from the first item.
    if (!comeSelectionsFromSameWorkspace(files)) {
      return new Status(
        IStatus.ERROR,
        " com.dranero.dtr.client.eclipse", 1,
        "File(s) are not from the same workspace",
        null);
    }
    if (files == null) {
      return okStatus;
    } // selected item
    // Only files watched for EDIT go further; if none are, the edit is refused with code 2.
    List monitoredFiles = new ArrayList(1);
    for (int i = 0; i < files.length; i++) {
      if (fWorkspaceMonitor.isMonitored(files[i], MonitorType.EDIT)) {
        monitoredFiles.add(files[i]);
      }
    }
    if (monitoredFiles.isEmpty()) {
      if ( files.length == 0 ) {
        return okStatus;
      }

      return new Status(
        IStatus.ERROR,
        " com.dranero.dtr.client.eclipse", 2,
        "File(s) are excluded from monitoring",
        null);

    }
    final IFile[] monitored =
      (IFile[]) monitoredFiles.toArray(
        new IFile[monitoredFiles.size()]);
    // One-slot array lets the UI runnable hand its status back; syncExec blocks until run
    // finishes, so out[0] is set when it is returned.
    final IStatus[] out = new IStatus[1];
    Display
      .getDefault()
      .syncExec(new Runnable() {
      public void run() {
        out[0] = okStatus;
        boolean okPressed;
        Shell uiShell;
        // A given validation context must be a Shell; otherwise dialogs attach to the default
        // display's active shell.
        if (context == null) {
          uiShell =
            Display.getDefault().getActiveShell();
        } else {
          uiShell = (Shell) context;
        }

        // Conversion failure gives code 4; files whose state no longer offers CHECKOUT_FOR_EDIT,
        // for example ones already checked out, are dropped, and if none remain the edit is
        // allowed without a dialog or refresh.
        IVfsFile[] items =
          checkForAction(
            DAVFileValidatior.this.convertFromResources(monitored),
            VfsActionOnFolderItem.CHECKOUT_FOR_EDIT);
        if (items == null) {
          out[0] =
            new Status(
              IStatus.ERROR,
              " com.dranero.dtr.client.eclipse", 4,
              "Can't convert to VFS objects",
              null);
          return;
        }
        if (items.length == 0) {
          out[0] = okStatus;
          return;
        }
        // Every candidate starts ticked; the user may untick files and choose exclusive check-out,
        // and cancelling gives code 6 with nothing checked out.
        EditMultipleFilesDialog dialog =
          new EditMultipleFilesDialog(
            uiShell,
            "Check-out for edit",
            "Following files have been touched - check-out for edit?",
            3,
            /* messages */ items,
            /* initial selection*/ items);
        okPressed =
          dialog.open() == MultipleSelectionMessageDialog.OK;
        if (!okPressed) {
          out[0] =
            new Status(
              IStatus.ERROR,
              " com.dranero.dtr.client.eclipse", 6,
              "File(s) are not checked-out for edit",
              null);
          // ... this cancels edit process
        } else {
          // If the user unticks some files, the status becomes code 5 but the ticked ones are
          // still checked out, e.g. three offered and two kept gives code 5 with two checked out;
          // with none kept it returns with code 5 before any refresh.
          int offered = items.length;
          items =
            (IVfsFile[]) Util.getArrayFromIterator(
              dialog
                .getReturnedSelection().iterator(),
              IVfsFile.class);
          if (items.length != offered) {
            out[0] =
              new Status(
                IStatus.ERROR,
                " com.dranero.dtr.client.eclipse", 5,
                "Not all of the touched files have been checked-out for edit",
                null);

          }
          if (items.length == 0) {
            return;
          }
          // select activity
          IVfsActivity activity;
          // The activity's workspace comes from the first item, which the same-workspace check
          // makes valid for all items.
          IVfsWorkspace workspace =
            items[0].getWorkspace();
          boolean exclusive = dialog.isExclusive();
          // Workspaces that use a default activity pass a null activity to the action; otherwise
          // the user picks one, and cancelling returns without check-out or refresh, keeping the
          // status already in out[0].
          if (
            WorkspacesWithDefaultActivity.usingDefaultActivity(
              workspace)) {
            activity = null;
          } else {
            SelectActivityDialog selectActivity =
              new SelectActivityDialog(
                uiShell,
                workspace);
            if (selectActivity.open()
              != SelectActivityDialog.OK) {
              return;
            } else {
              activity =
                selectActivity.getActivitySelection()[0];
            }

          }

          // perform check-out
          VfsActionManager.getInstance().doSynchronously(
            new EditAction(
              items,
              activity,
              0,
              exclusive,
              null));
        }
        // Re-reads the monitored files from disk so the workspace sees changes made by the
        // check-out; this also runs after a declined dialog, and a refresh failure is only logged,
        // not reflected in the status.
        try {
          for (int i = 0; i < monitored.length; i++) {
            monitored[i].refreshLocal(
              IResource.DEPTH_INFINITE,
              new NullProgressMonitor());
          }
        } catch (CoreException e) {
          LogUtil.logException(LOCATION,e);
        }
      }
    });
    return out[0];
  }

  /**
   * Keeps, in input order, the files whose current state offers the given action; a null input
   * passes through as null so conversion failures reach the caller.
   */
  private IVfsFile[] checkForAction(
    IVfsFile[] files,
    VfsActionOnFolderItem action) {
    if (files == null) {
      return null;
    }

    ArrayList resultFiles = new ArrayList();
    for (int i = 0; i < files.length; i++) {
      VfsActionOnFolderItem[] availableActions =
        files[i].getActionsForCurrentState();
      for (int j = 0; j < availableActions.length; j++) {
        if (availableActions[j] == action) {
          resultFiles.add(files[i]);
        }
      }
    }
    return (IVfsFile[]) resultFiles.toArray(
      new IVfsFile[resultFiles.size()]);
  }

  /**
   * True when no item, after refreshing its state, still offers CHECKOUT_FOR_EDIT; null, as when
   * the file couldn't be converted, counts as open, so such a save goes ahead.
   */
  private boolean checkOpenState(IVfsFolderItem[] items) {
    if (items == null) {
      return true;
    }
    for (int i = 0; i < items.length; i++) {
      items[i].refreshState();

      VfsActionOnFolderItem[] availableActions =
        items[i].getActionsForCurrentState();

      for (int j = 0; j < availableActions.length; j++) {
        if (availableActions[j]
          == VfsActionOnFolderItem.CHECKOUT_FOR_EDIT) {
          return false;
        }
      }
    }
    return true;
  }

  /* (non-Javadoc)
   * @see org.eclipse.core.resources.IFileModificationValidator#validateSave(org.eclipse.core.resources.IFile)
   */
  public IStatus validateSave(IFile file) {
    IStatus okStatus =
      new Status(
        IStatus.OK,
        " com.dranero.dtr.client.eclipse", IStatus.OK, "", null);
    // Null files and files marked as ignored for team operations are saved without any repository
    // check.
    if ((file == null) || Team.isIgnoredHint(file)) {
      return okStatus;
    }
    trace(
      "save file:"
        + file.toString()
        + ", stamp: "
        + file.getModificationStamp()
        + ", phantom:"
        + file.isPhantom());
    IStatus result = okStatus;
    if ( file != null ) {
      // A refused save reports code 5.
      IVfsFolderItem[] items =  convertFromResources( 
        new IFile[] {file});
      if ( !checkOpenState( items ) ) {
        result =  new Status(
          IStatus.ERROR,
          " com.dranero.dtr.client.eclipse", 5,
          "File(s) are not checked-out for edit",
          null);
      }
    }

    return result;
  }

  /**
   * Writes to the Logbook plain chapter for both outputs with a class tag, e.g.
   * "[DAVFileValidator] - save file:...".
   */
  private void trace(String msg) {
    if (traceFilter != null
      && (traceFilter.equals(allCases)
        || traceFilter.equals(thisClassName))) {
      String fullMessage = "[" + thisClassName + "] - " + msg;
      Logbook.getPlainChapter(Logbook.BOTH).println(
        fullMessage);
    }
  }

}
