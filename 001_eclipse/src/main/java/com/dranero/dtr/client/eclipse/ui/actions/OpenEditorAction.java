/*
 * Opens the single selected repository file or activity element in a workbench editor. execute
 * sends files to showFile, and sends activity elements to showVersion through their version.
 * showFile opens the existing local copy when there is one; otherwise it either reports why it
 * cannot or refreshes the file's version and hands that to showVersion. Both build a tab title and
 * pass an editor input to showInput. showInput sends binary storage to the platform's default
 * application, copying it to a temp file when the input is not a workspace file, and otherwise
 * opens an internal editor, retrying with the default text editor if initialisation fails.
 */
package com.dranero.dtr.client.eclipse.ui.actions;

import com.dranero.dtr.client.lib.protocol.util.LogUtil;
import com.sap.tc.logging.Location;
import com.dranero.dtr.client.eclipse.BluebirdPlugin;
import com.dranero.dtr.client.eclipse.remoteeditor.EditorInputFactory;
import com.dranero.dtr.client.eclipse.ui.dialogEditor.DialogEditor;
import com.dranero.dtr.client.lib.util.Logbook;
import com.dranero.dtr.client.lib.util.Platform;
import com.dranero.dtr.client.lib.vfs.IVfsActivityElement;
import com.dranero.dtr.client.lib.vfs.IVfsFile;
import com.dranero.dtr.client.lib.vfs.IVfsVersion;
import com.dranero.dtr.client.lib.vfs.IVfsWorkspace;
import com.dranero.dtr.client.lib.vfs.VfsException;
import com.dranero.dtr.client.lib.vfs.VfsFolderItemActivityState;
import com.dranero.dtr.client.lib.vfs.VfsFolderItemLocationState;
import com.dranero.dtr.client.lib.vfs.actions.IVfsProgressMonitor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IStatusLineManager;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Display;
import org.eclipse.team.core.Team;
import org.eclipse.ui.IEditorDescriptor;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.IStorageEditorInput;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.part.FileEditorInput;

public class OpenEditorAction 
extends VfsObjectSelectionAction
{

  /**
   * Logging location used by every exception logged in this class.
   */
  private static final Location LOCATION = Location.getLocation(OpenEditorAction.class);

  // ============================================================================
  //                                                              Abstract methods
  // ----------------------------------------------------------------------------

  protected boolean allowedMultipleSelection()
  {
    // The action handles one item; execute reads only the first element of the selection.
    return false;
  }

  protected boolean isEnabled(IStructuredSelection selection)
  {
    Object selected = selection.getFirstElement();
    // Enabled only for the two element kinds that execute can open; any other type, and an empty
    // selection where getFirstElement gives null, disables it.
    return (selected instanceof IVfsFile) || (selected instanceof IVfsActivityElement);
  }

  protected boolean runWithinWorkerThread()
  {
    // Returns false, so execute does not run in a worker thread; the code below opens dialogs and
    // editors on Display.getDefault().getActiveShell().
    return false;
  }

  protected void execute(IStructuredSelection selection, IAction action, IVfsProgressMonitor workerThreadMonitor)
  {
    Object selected = selection.getFirstElement();
    if (selected instanceof IVfsFile) {
      showFile((IVfsFile) selected);
    } else if (selected instanceof IVfsActivityElement) {
      // An activity element may have no version; then nothing is opened and no message is shown.
      IVfsVersion version = ((IVfsActivityElement)selected).getAsVersion();
      if (version != null) {
        showVersion(version, ((IVfsActivityElement) selected).getWorkspace());
      }
    }
  }

  // ============================================================================
  //                                                                    Show files
  // ----------------------------------------------------------------------------

  public static void showVersion(IVfsVersion version, IVfsWorkspace workspace)
  {
    // execute already filters out null, but this public method reports a null version in an error
    // dialog for any other caller.
    if (version == null) {
      MessageDialog.openError(Display.getDefault().getActiveShell(),
          "Show version failed",
          "Version is <null>.");
      return;
    }
    final IStorageEditorInput editorInput = EditorInputFactory.getEditorInput(version, workspace);
    // With no editor input there is nothing to show, and the method returns without a message.
    if (editorInput == null) return;
    // Example: a FileEditorInput for version 3 gives "A.java    ( Local state of version 3 in
    // workspace : <workspace remote path> )". Any other input names the creator workspace instead.
    String tabTitle = new StringBuffer()
        .append(version.getDisplayName())
        .append(
            (editorInput instanceof FileEditorInput) ? "    ( Local state of version " : "    ( Version ")
        .append(version.getBranchSequenceNumber()).append(" in workspace : ")
        .append((editorInput instanceof FileEditorInput) ?
                workspace.getAbsoluteRemotePath() :
                version.getCreatorWorkspaceName())
        .append(" )")
        .toString();
    showInput(editorInput, tabTitle);
  }  // showVersion(..)

  /**
   * Decides between opening the local copy and a fallback. The local copy is used only when the
   * file is not server-only, is not checked out for delete, and its local file exists. Otherwise
   * the cases are tested in order: local-only file, checked out for delete, any other checked-out
   * state, and finally not checked out, which is the only case that opens a server version.
   */
  public static void showFile(IVfsFile file)
  {
    // Valid local file located ?!
    if (
      !((file.getLocationState() != VfsFolderItemLocationState.SERVER_ONLY)
        && !(file.getActivityState() ==
            VfsFolderItemActivityState.CHECKED_OUT_FOR_DELETE)
        && ((file.getLocalFile() != null)
            && file.getLocalFile().exists()))
    ) {
      // No => report the reason, or open it as a version (copy will be downloaded)
      if (file.getLocationState() == VfsFolderItemLocationState.LOCAL_ONLY) {
        // A local-only file has no server version to fall back on, so its absence can only be
        // reported.
        MessageDialog.openError(Display.getDefault().getActiveShell(),
          "File not found",
          new StringBuffer()
              .append("File ")
              .append(file.getLocalFile().getAbsolutePath())
              .append(" is missing on local filesystem.\n")
              .append("File was probably deleted directly from your filesystem.\n")
              .append("To fix this problem press REFRESH in Repository Browser.")
              .toString());
      } else if (
          (file.getActivityState() ==
              VfsFolderItemActivityState.CHECKED_OUT_FOR_DELETE))
      {
        // Checked out for delete is reported as information rather than as an error, and nothing
        // is opened.
        MessageDialog.openInformation(Display.getDefault().getActiveShell(),
          "Show version.",
          new StringBuffer()
              .append("File ")
              .append(file.getLocalFile().getAbsolutePath())
              .append(" is ")
              .append(file.getActivityState())
              .append(".")
              .toString());
      } else if (file.getActivityState() !=
                  VfsFolderItemActivityState.NOT_CHECKED_OUT) {
        // A checked-out file with a recorded cause of inconsistency shows that cause's message;
        // without one, the generic missing-file message below is used.
        if (file.isInconsistent() &&
            file.getCauseOfInconsistency() != null)
        {
          MessageDialog.openError(Display.getDefault().getActiveShell(),
            "File not found",
            file.getCauseOfInconsistency().getMessage());
        } else {
          // ! No inconsistency, but the checked-out file does not exist locally
          MessageDialog.openError(Display.getDefault().getActiveShell(),
            "File not found",
            new StringBuffer()
                .append("File ")
                .append(file.getLocalFile().getAbsolutePath())
                .append(" is missing on local filesystem.\n")
                .append("File was probably deleted directly from your filesystem.\n")
                .toString());
        }
      } else {
        try {
          // Only a file that is not checked out reaches this point, for example a server-only
          // file; its refreshed version is opened through showVersion, with the file's workspace
          // used for the tab title.
          IVfsVersion version = file.refreshAndGetVersion();
          showVersion(version, file.getWorkspace());
        } catch (VfsException e) {
          // A refresh failure is logged and shown in a dialog, and nothing opens.
          LogUtil.logCaughtException(LOCATION, e);
          MessageDialog.openError(Display.getDefault().getActiveShell(),
              "Show version failed",
              e.getMessage());
        }
      }
    } else {
      // Local file exists - just simply show it...
      IStorageEditorInput input = EditorInputFactory.getEditorInput(file, file.getWorkspace());
      String tabTitle;
      // A local-only file that is not a new creation is titled just "( Local )"; a file checked
      // out for create, though also local-only, takes the versioned title below.
      if (
          file.getLocationState() == VfsFolderItemLocationState.LOCAL_ONLY &&
          file.getActivityState() != VfsFolderItemActivityState.CHECKED_OUT_FOR_CREATE)
      {
        tabTitle = new StringBuffer()
            .append(file.getName())
            .append("    ( Local )")
            .toString();
      } else {
        // The synced version may be null; then the title carries no version number and names the
        // workspace remote path. Example: a file that is not checked out and is synced at version
        // 5 gives "Foo.java    ( Local state of version 5 in workspace : <creator workspace> )".
        IVfsVersion version = file.getSyncedVersion();
        // Every state other than NOT_CHECKED_OUT counts as checked out, so the title drops the
        // version number even when a synced version exists.
        boolean checkedOut = (file.getActivityState() != VfsFolderItemActivityState.NOT_CHECKED_OUT);
        tabTitle = new StringBuffer()
            .append(file.getName())
            .append(
                checkedOut ? "    ( Local state of checked-out version" :
                    version == null ? "    ( Local state" :
                    new StringBuffer()
                        .append("    ( Local state of version ")
                        .append(version.getBranchSequenceNumber())
                        .toString())
            .append(" in workspace : ")
            .append(version != null ? version.getCreatorWorkspaceName() :
                file.getWorkspace().getAbsoluteRemotePath()
            ).append(" )")
            .toString();
      }
      showInput(input, tabTitle);
    }
  }  // showFile(..)

  /**
   * Binary storage goes to the platform default application; if that throws
   * UnsupportedOperationException, the exception is logged and the input falls through to an
   * internal editor. The editor is chosen by storage name and is created and initialised before
   * openEditor. On PartInitException the default text editor is tried the same way, and if that
   * also fails the error goes to showErrorMessage2.
   */
  private static void showInput(IStorageEditorInput input, String tabTitle)
  {
    IWorkbenchWindow window =
        BluebirdPlugin.getDefault().getWorkbench().getActiveWorkbenchWindow();
    try {
      /* check type and allow user to use default application to open binary files instead of internal editors */
      if (Team.getType(input.getStorage()) == Team.BINARY) {
        try {
          String path = null;
          if (input instanceof IFileEditorInput) {
            IFile f = ((IFileEditorInput) input).getFile();
            // A workspace file already has a location on disk, so its path is passed directly and
            // nothing is copied.
            path = f.getLocation().toOSString();
          } else {
            // Other storage has no file on disk, so its contents are copied to a temp file named
            // after the input; createTempFile closes the stream.
            File tmp = createTempFile(input.getStorage().getContents(), input.getName());
            if (tmp == null) {
              showErrorMessage2("Can't create temporary file for " + input.getName());
              return;
            }
            path = tmp.toString();
          }
          Platform.getPlatform().openWithDefaultApplication(path);
          // After a successful external open, the internal editor steps are skipped.
          return;
        } catch (UnsupportedOperationException e) {
          LogUtil.logException(LOCATION, e);
        }
      }

      IEditorDescriptor ed = DialogEditor.findEditorDescriptor(input.getStorage().getName(), false);
      IEditorPart part = DialogEditor.createEditor(ed);
      // A separately created part is initialised with the input so that an unsuitable editor
      // throws PartInitException here and triggers the text-editor fallback; this part is not the
      // one passed to openEditor.
      part.init(DialogEditor.getEditorSite(ed), input);

      window.getActivePage().openEditor(input, ed.getId());
    } catch (PartInitException ex) {
      try {
        IEditorDescriptor ed = DialogEditor.getDefaultTextEditorDescriptor(null);
        IEditorPart part = DialogEditor.createEditor(ed);
        part.init(DialogEditor.getEditorSite(ed), input);

        window.getActivePage().openEditor(input, ed.getId());
      } catch (PartInitException e) {
        showErrorMessage2("Can't create editor part: " + e.getLocalizedMessage());
        LogUtil.logException(LOCATION, e);
      }

      // The first failure is logged after the fallback, whether the fallback succeeded or not.
      LogUtil.logException(LOCATION, ex);
    } catch (CoreException ex) {
      // CoreException comes from reading the storage; no editor is opened.
      showErrorMessage2("Can't get input storage: " + ex.getLocalizedMessage());
      LogUtil.logException(LOCATION, ex);
    }
  }  // showInput(..)

  /**
   * Copies the stream to "_tmp_" + name in the system temp directory, replacing any existing file.
   * Both files are deleted on exit. The stream is closed. After an I/O error the error is logged
   * and null is returned.
   */
  private static File createTempFile(InputStream in, String name) {
    File toRet = null;
    FileOutputStream defaultOS = null;
    try {
      // This temp file is created only to find the system temp directory through its parent.
      // Example: the name "logo.png" gives <tmpdir>/_tmp_logo.png.
      toRet = File.createTempFile("_tmp", "");
      toRet.deleteOnExit();
      String tmpDir = toRet.getParent();
      toRet = new File(tmpDir, "_tmp_" + name);
      // Deleting any existing file first means createNewFile starts from an empty file.
      if (toRet.exists()) {
        toRet.delete();
      }
      toRet.createNewFile();
      toRet.deleteOnExit();

      defaultOS = new FileOutputStream(toRet);
      // Copies in 4 KB chunks until read returns -1 at end of stream.
      byte[] buf = new byte[1024*4];
      int len;
      while ((len = in.read(buf)) != -1) {
        defaultOS.write(buf, 0, len);
      }

    } catch (FileNotFoundException ex) {
      LogUtil.logException(LOCATION, ex);
      toRet = null;
    } catch (IOException ex) {
      LogUtil.logException(LOCATION, ex);
      toRet = null;
    } finally {
      // Close failures are ignored, so they cannot change the result already decided.
      try {
        in.close();
      } catch (IOException e) {
      }
      if (defaultOS != null) {
        try {
          defaultOS.close();
          defaultOS = null;
        } catch (IOException e) {
        }
      }
    }

    return toRet;
  }

  /**
   * Shows the message with the error icon in the status line of the active part when that part is
   * a view; when the active part is not a view, for example an editor or null, the message is
   * written to the logbook's error chapter.
   */
  static void showErrorMessage2(String message) {
    IWorkbenchWindow window = BluebirdPlugin.getDefault().getWorkbench().getActiveWorkbenchWindow();
    IWorkbenchPart activePart = window.getActivePage().getActivePart();
    if (activePart instanceof IViewPart) {
      IStatusLineManager slm = ((IViewPart)activePart).getViewSite().getActionBars().getStatusLineManager();
      slm.setErrorMessage(Dialog.getImage(Dialog.DLG_IMG_MESSAGE_ERROR), message);
    } else {
      Logbook.getErrorChapter().println(message);
    }
  }

}
