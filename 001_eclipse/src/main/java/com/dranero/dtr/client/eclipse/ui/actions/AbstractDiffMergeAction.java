/*
 * Shared base for actions that diff or merge versioned files, either in an internal compare dialog
 * or with an external tool through ExternalAction. Before an internal compare, getCompareResultOK
 * checks that the local file's content counts as text, runs the compare in a progress dialog and
 * sets m_indenticalFiles when nothing differs. The actions run on a worker thread, so getShell
 * fetches the shell through the UI thread. Helpers resolve a check-in collision from the first
 * selected element, read a file's version history and test whether a version is open in its
 * creator's workspace. A progress monitor is created lazily for the active workbench part unless
 * one is set beforehand.
 */
package com.dranero.dtr.client.eclipse.ui.actions;

import com.dranero.dtr.client.lib.protocol.util.LogUtil;
import com.sap.tc.logging.Location;
import com.dranero.dtr.client.eclipse.BluebirdPlugin;
import com.dranero.dtr.client.eclipse.DAVTeamProvider;
import com.dranero.dtr.client.eclipse.preference.DtrPreferenceManager;
import com.dranero.dtr.client.eclipse.ui.conflict.ConflictUtility;
import com.dranero.dtr.client.eclipse.ui.conflict.DAVCompareDialog;
import com.dranero.dtr.client.eclipse.ui.conflict.DiffEditorInput;
import com.dranero.dtr.client.eclipse.ui.conflict.ExternalAction;
import com.dranero.dtr.client.lib.vfs.IVfsActivityRecordedFolderItem;
import com.dranero.dtr.client.lib.vfs.IVfsCheckinCollision;
import com.dranero.dtr.client.lib.vfs.IVfsFile;
import com.dranero.dtr.client.lib.vfs.IVfsVersion;
import com.dranero.dtr.client.lib.vfs.IVfsWorkspace;
import com.dranero.dtr.client.lib.vfs.VfsException;
import com.dranero.dtr.client.lib.vfs.VfsFolderItemActivityState;
import com.dranero.dtr.client.lib.vfs.actions.IVfsProgressMonitor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.resources.IFile;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.team.core.Team;
import org.eclipse.ui.IPartService;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPart;

public abstract class AbstractDiffMergeAction extends VfsObjectSelectionAction {

	private static final Location LOCATION = Location.getLocation(AbstractDiffMergeAction.class);

	/**
	 * Set to true only when a compare finds no differences; nothing in this class resets it to
	 * false.
	 */
	protected boolean m_indenticalFiles;

	/**
	 * Keys of the action's configuration attributes, followed by the action names the subclasses
	 * use.
	 */
	protected static final String ACTION_NAME_ATTRIBUTE = "ActionName"; //$NON-NLS-1$
	protected static final String LOCALLY_EDITABLE_ATTRIBUTE = "locallyEditable";
	protected static final String SHOW_VERSION_TREE_ATTRIBUTE = "showVersionTree";
	protected static final String DIFF = "Diff"; //$NON-NLS-1$
	protected static final String MERGE = "Merge"; //$NON-NLS-1$
	protected static final String RESOLVE = "Resolve"; //$NON-NLS-1$
	protected static final String MERGE_CHECKIN_COLLISION = "MergeCheckinCollision"; //$NON-NLS-1$
	protected static final String MERGE_INTEGRATE_COLLISION = "MergeIntegrateCollision"; //$NON-NLS-1$
	protected static final String VIEW_CONFLICT_DIFFERENCE = "ViewConflictDifference"; //$NON-NLS-1$
	protected static final String DIFF_VERSIONS = "DiffVersions"; //$NON-NLS-1$

	protected DtrPreferenceManager myPreferenceManager;

	/**
	 * Constructor for AbstractDiffMergeAction.
	 */
	public AbstractDiffMergeAction() {
		super();
		myPreferenceManager = BluebirdPlugin.getDefault().getPreferenceManager();
	}

	protected boolean runWithinWorkerThread() {
		// Returning true runs the action off the UI thread, which is why getShell goes through
		// syncExec.
		return true;
	}

	protected int runInternalMerge(DiffEditorInput input) {
		//getCompareResultOK operation does both diff and merge, thats why it is called for merge as well.
		if (getCompareResultOK(input)) {
			// Only the merge path enables the accept property before the dialog opens; the diff
			// path below opens the same dialog without it.
			input.getCompareConfiguration().setProperty("Accept enabled", Boolean.TRUE); //$NON-NLS-1$
			DAVCompareDialog dialog = new DAVCompareDialog(getShell(), input);
			// Any failed check, binary refusal, error or empty compare result returns
			// Dialog.CANCEL without showing a dialog.
			return dialog.open();
		}
		return Dialog.CANCEL;
	}

	protected int runExternalMerge(Object selection, File baseVersion, File activeVersion, File integratingVersion, File mergedVersion, boolean autocommit) {
		ExternalAction ma = new ExternalAction(getShell());
		return ma.executeMerge(selection, baseVersion, activeVersion, integratingVersion, mergedVersion, autocommit);
	}

	protected int runInternalDiff(DiffEditorInput input) {
		if (getCompareResultOK(input)) {
			DAVCompareDialog dialog = new DAVCompareDialog(getShell(), input);
			return dialog.open();
		}
		return Dialog.CANCEL;
	}

	protected int runExternalDiff(File leftVersion, File rightVersion, boolean wait) {
		ExternalAction da = new ExternalAction(getShell());
		return da.executeDiff(leftVersion, rightVersion, wait);
	}

	protected boolean isEditable() {
		// Editable only when the attribute equals "true" exactly in case; an absent attribute
		// means false.
		String editableAttribute = getConfigProperty(LOCALLY_EDITABLE_ATTRIBUTE, Boolean.FALSE.toString());
		return editableAttribute.equals(Boolean.TRUE.toString());
	}

	protected boolean isVersionTreeVisible() {
		// Unlike the editable flag, the version tree is shown by default when the attribute is
		// absent.
		String editableAttribute = getConfigProperty(SHOW_VERSION_TREE_ATTRIBUTE, Boolean.TRUE.toString());
		return editableAttribute.equals(Boolean.TRUE.toString());
	}

	protected IVfsVersion[] getVersions(IVfsFile vfsFile) {
		try {
			// The file is refreshed before the history is read; on VfsException the error is
			// logged and shown, and null is returned, which callers must handle.
			return vfsFile.refreshAndGetVersion().getVersionHistory().getVersionSet();
		} catch (VfsException x) {
			LogUtil.logCaughtException(LOCATION, x);
			showErrorMessage(new StringBuffer().append("Getting version failed: ") //$NON-NLS-1$
					.append(x.getMessage()).toString());
		}
		return null;
	}

	protected Shell getShell() {
		// The one-element array lets the Runnable pass its result out; syncExec blocks until the
		// UI thread has run it, so out[0] is set on return.
		final Shell[] out = new Shell[1];
		Display.getDefault().syncExec(new Runnable() {
			public void run() {
				// The qualified super call reaches the inherited getShell instead of this
				// override, which would otherwise call itself forever.
				out[0] = AbstractDiffMergeAction.super.getShell();
			}
		});
		return out[0];
	}

	protected IVfsCheckinCollision getCheckinCollision(IStructuredSelection sel) {		
		try {
			// Only the first selected element counts. A recorded activity item holds its collision
			// directly, while a workspace IFile is mapped through its team provider to a VFS file.
			// Any other element yields null.
			if (sel.getFirstElement() instanceof IVfsActivityRecordedFolderItem) {
				IVfsActivityRecordedFolderItem item = (IVfsActivityRecordedFolderItem) sel.getFirstElement();
				return item.getCheckinCollision();
			} else if (sel.getFirstElement() instanceof IFile) {
				DAVTeamProvider teamProvider = BluebirdPlugin.getDAVTeamProvider((IFile) sel.getFirstElement());
				IVfsFile vfsFile = teamProvider.getFolderItem((IFile) sel.getFirstElement()).asFile();
				return vfsFile.getCheckinCollision();
			} else {
				return null;
			}
		} catch (VfsException e) {
			LogUtil.logCaughtException(LOCATION, e);
			showErrorMessage(new StringBuffer().append("Conflict action error: ") //$NON-NLS-1$
					.append(e.getMessage()).toString());
		}
		return null;
	}
	
	private IVfsProgressMonitor fMonitor;
	
	protected IVfsProgressMonitor getProgressMonitor()
	{
		// Created once, bound to whichever workbench part is active at the first call, and cached
		// after that; setProgressMonitor replaces or clears it.
		if (fMonitor == null)
		{
			IWorkbench wb = BluebirdPlugin.getDefault().getWorkbench();
			IPartService service = wb.getActiveWorkbenchWindow().getActivePage();
			IWorkbenchPart activePart = service.getActivePart();
			fMonitor = new WorkerThreadProgressMonitor(activePart);
		}
		return fMonitor;
	}
	
	protected void setProgressMonitor(IVfsProgressMonitor monitor){
		fMonitor = monitor;
	}
	
	
	protected boolean getCompareResultOK(DiffEditorInput input) {
		//--get leftside version for type detection--
		FileInputStream leftversionIS = null;
		try {
			// The type is guessed from the local file's content. Name-based type 1 lets the user
			// override a non-text guess; any other name-based type is refused at once.
			leftversionIS = new FileInputStream(input.getLocalFile());
			String fileContentbasedFileType = ConflictUtility.guessType(leftversionIS);
			if (fileContentbasedFileType != "txt") //$NON-NLS-1$
			{
				int type = Team.getType(ConflictUtility.getNameStorage(input.getLocalFile().getName()));
				if (type != 1) {
					MessageDialog.openError(getShell(), "Compare", "Diff/Merge operation for binary files is not supported.");
					return false;
				}
				boolean result = MessageDialog.openQuestion(getShell(), "Confirm", "The content is identified as 'binary' contrary to the type defined in preferences based on file extension.\n To confirm the file content as text, click Yes");
				if (result == false) {
					MessageDialog.openError(getShell(), "Compare", "Diff/Merge operation for binary files is not supported.");
					return false;
				}
			}
		}  catch (FileNotFoundException e) {
			showErrorMessage("Compare editor local file does not exist: " + e.getMessage()); //$NON-NLS-1$
			return false;
		} finally {
			// Runs on every path, including the early returns above, so the sniffing stream is
			// always closed.
			if (leftversionIS != null) {
				try {
					leftversionIS.close();
				} catch (IOException e) {
					LogUtil.logException(LOCATION, e);
				}
			}
		}

		try {
			// The compare runs forked and can be cancelled; input acts as the runnable and keeps
			// the message and the result.
			new ProgressMonitorDialog(getShell()).run(true, true, input);

			String message = input.getMessage();
			// A non-null message from the runnable counts as failure.
			if (message != null) {
				showErrorMessage("Compare failed. "); //$NON-NLS-1$
				return false;
			}
			// A null compare result means the two sides are equal, which sets m_indenticalFiles.
			if (input.getCompareResult() == null) {
				MessageDialog.openInformation(getShell(), "Compare", "There are no differences in the selected resources.");
				m_indenticalFiles = true;
				return false;
			}
			return true;
		} catch (InterruptedException e) {
			LogUtil.logException(LOCATION, e);
		} catch (InvocationTargetException x) {
			showErrorMessage("Compare failed: " + x.getMessage()); //$NON-NLS-1$
			LogUtil.logException(LOCATION, x);
		}
		return false;
	}

    /*
     * Checks if <code>IVfsVersion</code> is open by current user (using its creator workspace).
     */
	protected boolean isVersionOpenByCurrentUser(IVfsVersion version) {
		// Returns true only for an open version whose creator workspace and representing file both
		// exist and whose file is in some state other than NOT_CHECKED_OUT; a VfsException is
		// logged and gives false.
		if (version.isOpen()) {
			try {
				IVfsWorkspace workspace = version.getCreatorWorkspace();
				if (workspace == null)
					return false;
				IVfsFile file = version.getRepresentingFile(workspace);
				if (file != null)
					return file.getActivityState() != VfsFolderItemActivityState.NOT_CHECKED_OUT;
			} catch (VfsException e) {
				LogUtil.logException(LOCATION, e);
			}
		}
		return false;
	}
}
