/*
 * Adds selected versioned folders, and optionally the local-only files and folders beneath them,
 * to the repository inside an activity. isEnabled validates the selection and caches the
 * configured depth in m_depth, which execute and handleDTRSpecificAdding rely on later. For a
 * depth other than 0, execute collects local-only paths inside a BusyIndicator runnable. Depending
 * on the case it then delegates to handleDTRSpecificAdding, offers a bulk add, or lets the user
 * pick entries in AddSubtreeDialog. Afterwards it picks an activity and runs an AddAction at the
 * depth that results.
 */
package com.dranero.dtr.client.eclipse.ui.actions;

import com.dranero.dtr.client.lib.protocol.util.LogUtil;
import com.sap.tc.logging.Location;
import com.dranero.dtr.client.eclipse.ui.MultipleSelectionMessageDialog;
import com.dranero.dtr.client.eclipse.ui.SelectActivityDialog;
import com.dranero.dtr.client.eclipse.ui.util.WorkspacesWithDefaultActivity;
import com.dranero.dtr.client.eclipse.util.Util;
import com.dranero.dtr.client.lib.util.Logbook;
import com.dranero.dtr.client.lib.vfs.IVersionedFileSystemManager;
import com.dranero.dtr.client.lib.vfs.IVfsActivity;
import com.dranero.dtr.client.lib.vfs.IVfsActivityRecordedFolderItem;
import com.dranero.dtr.client.lib.vfs.IVfsFile;
import com.dranero.dtr.client.lib.vfs.IVfsFolder;
import com.dranero.dtr.client.lib.vfs.IVfsFolderItem;
import com.dranero.dtr.client.lib.vfs.IVfsWorkspace;
import com.dranero.dtr.client.lib.vfs.VfsActionOnFolderItem;
import com.dranero.dtr.client.lib.vfs.VfsException;
import com.dranero.dtr.client.lib.vfs.actions.AddAction;
import com.dranero.dtr.client.lib.vfs.actions.IVfsProgressMonitor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.eclipse.core.resources.IResource;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Layout;

public class AddFolderAction extends VfsObjectSelectionAction {
  /**
   * Name of the config property read in isEnabled; its value must equal one of the three depth
   * strings below, otherwise the action is disabled.
   */
  private final static String DEPTH_ATTRIBUTE = "depth";
  private final static String DEPTH_0 = "0";
  private final static String DEPTH_1 = "1";
  private final static String DEPTH_INF = "INF";

  private final static String DEFAULT_MSG_ADD_SUBTREE = "Choose local-only resources to add:";

  /**
   * Above this many collected paths a warning dialog appears first, e.g. 101 paths trigger it but
   * 100 do not, because the test is count > LIMIT_TO_DISPLAY.
   */
  private final static int LIMIT_TO_DISPLAY = 100;

  /**
   * Raw depth string cached by isEnabled; execute and handleDTRSpecificAdding compare against it,
   * so it must have been set before they run.
   */
  private String m_depth;
  /**
   * Created inside the BusyIndicator runnable; execute reads its returned selection once the
   * runnable has finished.
   */
  private AddSubtreeDialog m_addSubtreeDialog;
  /**
   * Set when the user presses OK in the warning dialog; execute then adds the original selection
   * with unlimited depth instead of a listed subset.
   */
  private boolean m_pureAddSubtree;

  private static final Location LOCATION = Location.getLocation(AddFolderAction.class);

  protected boolean allowedMultipleSelection() {
    return true;
  }

  /**
   * Enabled only when every selected element comes from one workspace, is a folder or workspace
   * resource, is not ignored (unless chosen in the repository view), and allows the add action for
   * the configured depth.
   */
  protected boolean isEnabled(IStructuredSelection selection) {
    if (!comeSelectionsFromSameWorkspace(selection))
      return false;

    Object[] items = getSelectedProjectResources();

    // no project resources selected: use the selected folder items instead
    if (items.length == 0) {
      items = Util.getArrayFromIterator(selection.iterator(),
          IVfsActivityRecordedFolderItem.class);
    }

    for (int i = 0; i < items.length; i++) {
      // Any element that is neither a folder nor a workspace resource disables the action at once.
      if (!(items[i] instanceof IVfsFolder) && !(items[i] instanceof IResource)) {
        return false;
      }

      // Selections made in the repository view skip the ignore-list checks below.
      if (isSelectedInView("com.dranero.dtr.client.eclipse.ui.treeBrowser.RepositoryView")) {
        continue;
      }

      if (items[i] instanceof IVfsFolder && isIgnoredForAdding((IVfsFolder) items[i])) {
        return false;
      }
      if (items[i] instanceof IResource && isIgnoredForAdding((IResource) items[i])) {
        return false;
      }

    } // for

    // A missing depth property disables the action rather than assuming a default.
    m_depth = getConfigProperty(DEPTH_ATTRIBUTE, null);
    if (m_depth == null) {
      return false;
    }

    VfsActionOnFolderItem action;
    if (m_depth.equals(DEPTH_0)) {
      action = VfsActionOnFolderItem.ADD_0;
    } else if (m_depth.equals(DEPTH_1)) {
      action = VfsActionOnFolderItem.ADD_1;
    } else if (m_depth.equals(DEPTH_INF)) {
      action = VfsActionOnFolderItem.ADD_INF;
    } else {
      return false;
    }

    // Unlike the first loop, this one walks the raw selection, so every selected element must
    // itself be an IVfsFolder that allows the depth-specific add.
    for (Iterator iter = selection.iterator(); iter.hasNext();) {
      Object item = iter.next();
      if (item instanceof IVfsFolder && isActionEnabled((IVfsFolder) item, action))
        continue;
      else
        return false;
    } // for

    return true;
  }

  protected boolean runWithinWorkerThread() {
    return true;
  }

  /**
   * Executes the action.
   * 
   * @param selection
   *          The selection on which the action shall be performed.
   * @param action
   *          The performed action.
   */
  protected void execute(IStructuredSelection selection, IAction action,
      IVfsProgressMonitor workerThreadMonitor) {
    IVfsActivityRecordedFolderItem[] items = (IVfsActivityRecordedFolderItem[]) Util.getArrayFromIterator(
        selection.iterator(), IVfsActivityRecordedFolderItem.class);

    boolean addResourceWithDepth0 = false;
    m_pureAddSubtree = false;

    // One-element array so the anonymous Runnable, which can only capture final locals, can tell
    // execute to stop after showWhile returns.
    final boolean[] toReturn = new boolean[] { false };
    final IVfsActivityRecordedFolderItem[] finalItems = items;
    // Depth 0 skips collection entirely and adds the selected folders themselves with depth 0.
    if (!m_depth.equals(DEPTH_0)) {
      // Slot 0 holds the collected files and slot 1 the collected folders, both filled inside the
      // runnable.
      final Object[] localFilesAndFolders = new Object[2];
      BusyIndicator.showWhile(getShell().getDisplay(), new Runnable() {
        public void run() {
          // Find out which resources are to be added.
          Set resourcesToAdd = new TreeSet();
          for (int i = 0; i < finalItems.length; i++) {

            try {
              String[] paths = ((IVfsFolder) finalItems[i]).getLocalPathsOfLocalOnlyItemsBelow(false);
              if (paths != null && paths.length > 0) {
                resourcesToAdd.addAll(Arrays.asList(paths));
              }
            } catch (VfsException x) {
              LogUtil.logCaughtException(LOCATION, x);
              MessageDialog.openError(getShell(), getConfigProperty("label", "Add"),
                  "The local-only resources below the selection could not be determined.");
              // Any failure to list local-only items aborts the whole action after showing the
              // error.
              toReturn[0] = true;
              return;
            }
          }

          int count = resourcesToAdd.size();
          if (count < 1) {
            String displayName = getConfigProperty("label", "Add");
            MessageDialog.openInformation(null, displayName, "All resources below have already been added to the repository.");
            toReturn[0] = true;
            return;
          }

          // From the repository view the selected folders are added right away at the configured
          // depth, without listing individual resources.
          if (isSelectedInView("com.dranero.dtr.client.eclipse.ui.treeBrowser.RepositoryView")) {
            handleDTRSpecificAdding(finalItems, workerThreadMonitor);
            toReturn[0] = true;
            return;
          }

          // Button indices are OK 0, Continue 1 and Cancel 2, with Cancel as the default. A return
          // code of 0 (Window.OK) selects the bulk add, 1 falls through to the listing, and any
          // other code aborts.
          if (count > LIMIT_TO_DISPLAY) {
            MessageDialog warnDialog = new MessageDialog(
                getShell(),
                "Detected " + count + " local-only Resources",
                null,
                "There are too many local-only resouces to be added. Displaying all of them in a dialog box will take a long time.\n\n"
                    + "\nPress OK to add all resources directly into an activity (will not consider list of ignored resources)"
                    + "\n\nPress CONTINUE to see all resources in a dialog box before adding",
                MessageDialog.WARNING, new String[] { IDialogConstants.OK_LABEL, "Continue",
                    IDialogConstants.CANCEL_LABEL }, 2);
            warnDialog.open();

            if (warnDialog.getReturnCode() == Window.OK) {
              m_pureAddSubtree = true;
              // Returns without setting toReturn, so execute continues with m_pureAddSubtree set.
              return;
            } else if (warnDialog.getReturnCode() != 1) {
              toReturn[0] = true;
              return;
            }
          }

          // Find all FolderItems to be added.
          IVfsFolderItem folderItem;
          IVfsFile file;

          int countIgnoredResources = 0;

          // The manager of the first selected item is used to resolve every collected path.
          IVersionedFileSystemManager vfsManager = finalItems[0].getVersionedFileSystemManager();
          if (vfsManager == null) {
            Logbook.getErrorChapter().println("Internal error: <null> VersionedFileSystemManager");
            toReturn[0] = true;
            return;
          }

          List fileList = new ArrayList();
          List folderList = new ArrayList();
          Iterator iter = resourcesToAdd.iterator();
          while (iter.hasNext()) {
            try {
              // Paths that resolve to null are dropped without being counted as ignored.
              folderItem = vfsManager.getFolderItem((String) iter.next());
              if (folderItem != null) {
                if (isIgnoredForAdding(folderItem)) {
                  countIgnoredResources++;
                  continue;
                }

                // A null result from asFile means the item is a folder.
                file = folderItem.asFile();
                if (file != null) {
                  // Files need CREATE_AND_CHECKOUT to be allowed and folders need ADD_0; anything
                  // refused is counted as ignored.
                  if (!isActionEnabled(file, VfsActionOnFolderItem.CREATE_AND_CHECKOUT)) {
                    countIgnoredResources++;
                    continue;
                  }
                  fileList.add(file);
                } else {
                  if (!isActionEnabled(folderItem, VfsActionOnFolderItem.ADD_0)) {
                    countIgnoredResources++;
                    continue;
                  }
                  folderList.add(folderItem);
                }
              }
            } catch (VfsException x) {
              // An exception for one path is logged and only that path is skipped; collection
              // continues.
              LogUtil.logCaughtException(LOCATION, x);
            }
          }

          localFilesAndFolders[0] = (IVfsFile[]) fileList.toArray(new IVfsFile[fileList.size()]);
          localFilesAndFolders[1] = (IVfsActivityRecordedFolderItem[]) folderList
              .toArray(new IVfsActivityRecordedFolderItem[folderList.size()]);

          String ignoredResources = "";
          if (countIgnoredResources > 0) {
            // For example, 3 ignored entries append "(3 resources ignored)" and 1 appends "(1
            // resource ignored)", each on a new line under the prompt.
            ignoredResources = countIgnoredResources > 1 ? "\n(" + countIgnoredResources + " resources ignored)" : "\n("
                + countIgnoredResources + " resource ignored)";
          }
          m_addSubtreeDialog = new AddSubtreeDialog(AddFolderAction.this, DEFAULT_MSG_ADD_SUBTREE + ignoredResources,
              (IVfsFile[]) localFilesAndFolders[0], (IVfsActivityRecordedFolderItem[]) localFilesAndFolders[1]);

          // Cancelling the selection dialog ends the action without adding anything.
          if (m_addSubtreeDialog.open() != Window.OK) {
            toReturn[0] = true;
            return;
          }
        }
      });
      if (toReturn[0])
        return;

      // After the listing, the user's chosen files and folders replace the original selection and
      // are added at depth 0, since each entry was listed individually.
      if (!m_pureAddSubtree) {
        IStructuredSelection selected = m_addSubtreeDialog.getReturnedSelection();
        items = (IVfsActivityRecordedFolderItem[]) Util.getArrayFromIterator(selected.iterator(),
            IVfsActivityRecordedFolderItem.class);

        addResourceWithDepth0 = true;
      }
    }

    // An activity has to be selected unless the workspace uses a default
    // activity.
    IVfsWorkspace workspace = items[0].getWorkspace();
    IVfsActivity activity = null;
    if (!WorkspacesWithDefaultActivity.usingDefaultActivity(workspace)) {
      SelectActivityDialog selectActivity = new SelectActivityDialog(getShell(), workspace);
      // Cancelling activity selection ends the action before the output view opens or anything is
      // added.
      if (selectActivity.open() != IDialogConstants.OK_ID) {
        return;
      }

      activity = selectActivity.getActivitySelection()[0];
    }

    openCommandOutputView();

    // Precedence: the bulk add forces Integer.MAX_VALUE even when the configured depth is 1; a
    // listed selection forces 0; otherwise the configured depth string decides.
    int depth;
    // add recursively when all resources are added directly
    if (m_pureAddSubtree)
      depth = Integer.MAX_VALUE;
    else if (addResourceWithDepth0)
      depth = 0;
    else if (m_depth.equals(DEPTH_0))
      depth = 0;
    else if (m_depth.equals(DEPTH_1))
      depth = 1;
    else
      depth = Integer.MAX_VALUE;

    executeFinalVfsAction(new AddAction(items, activity, depth, workerThreadMonitor));
  }

  /**
   * Repeats the activity selection and AddAction steps of execute for folders chosen in the
   * repository view. It is called from within the BusyIndicator runnable and uses the configured
   * depth unchanged.
   */
  private void handleDTRSpecificAdding(IVfsActivityRecordedFolderItem[] folders,
      IVfsProgressMonitor workerThreadMonitor) {
    IVfsWorkspace workspace = folders[0].getWorkspace();
    IVfsActivity activity = null;
    if (!WorkspacesWithDefaultActivity.usingDefaultActivity(workspace)) {
      SelectActivityDialog selectActivity = new SelectActivityDialog(getShell(), workspace);
      if (selectActivity.open() != IDialogConstants.OK_ID) {
        return;
      }

      activity = selectActivity.getActivitySelection()[0];
    }

    openCommandOutputView();

    int depth;
    if (m_depth.equals(DEPTH_0))
      depth = 0;
    else if (m_depth.equals(DEPTH_1))
      depth = 1;
    else
      depth = Integer.MAX_VALUE;

    executeFinalVfsAction(new AddAction(folders, activity, depth, workerThreadMonitor));
  }

  /**
   * Lists the files when any exist and otherwise the folders; a checkbox can add the folders to or
   * remove them from the list.
   */
  static class AddSubtreeDialog extends MultipleSelectionMessageDialog {
    private Boolean p_showFolders;
    IVfsFolderItem[] p_folders;
    private final AddFolderAction addFolderAction;

    public AddSubtreeDialog(AddFolderAction addFolderAction, String message, IVfsActivityRecordedFolderItem[] files,
        IVfsActivityRecordedFolderItem[] folders) {
      // The files array is passed as the element list when it is non-empty, otherwise the folders
      // array; the same array fills both of the last two arguments.
      super(addFolderAction.getShell(), "Add local-only Resources", message, MessageDialog.NONE,
          files.length > 0 ? files : folders,
          files.length > 0 ? files : folders);
      this.addFolderAction = addFolderAction;
      this.p_folders = folders;
      // p_showFolders stays null when there are no folders, which hides the checkbox. It is true
      // when folders are shown from the start, e.g. 0 files and 3 folders.
      if (folders.length > 0) {
        this.p_showFolders = new Boolean(files.length > 0 ? false : true);
      }
    }

    protected Control createDialogArea(Composite arg0) {
      Composite parent = (Composite) super.createDialogArea(arg0);
      Layout layout = parent.getLayout();
      // The inherited grid margins are zeroed when the parent uses a GridLayout.
      if (layout instanceof GridLayout) {
        ((GridLayout) layout).marginWidth = 0;
        ((GridLayout) layout).marginHeight = 0;
      }
      if (this.p_showFolders != null) {
        final Button cxShowFolder = new Button(parent, SWT.CHECK);
        cxShowFolder.setText("Show local-only folders");
        cxShowFolder.setSelection(this.p_showFolders.booleanValue());
        cxShowFolder.addSelectionListener(new SelectionAdapter() {
          public void widgetSelected(SelectionEvent e) {
            // Checking the box appends the folder entries to the list and unchecking removes them
            // again.
            if (cxShowFolder.getSelection()) {
              addElements(p_folders);
            } else {
              removeElements(p_folders);
            }
          }
        });
      }
      return parent;
    }

    /**
     * Reports the folder visibility chosen in the constructor, with null counting as false;
     * toggling the checkbox does not change p_showFolders.
     */
    protected boolean showLocalOnlyFolders() {
      if (this.p_showFolders != null) {
        return this.p_showFolders.booleanValue();
      } else {
        return false;
      }
    }
  } // inner class AddSubtreeDialog
}
