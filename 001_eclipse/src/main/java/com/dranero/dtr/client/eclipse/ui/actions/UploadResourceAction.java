/*
 * Contributes an upload command for selected activities and activity-recorded folder items, in a
 * normal or forced variant chosen by the action's "forced" configuration property. isEnabled reads
 * that property into m_forced and checks that every selected item allows the matching upload
 * action. execute then builds an UploadAction from the selection on a worker thread, so it depends
 * on isEnabled having set m_forced first.
 */
package com.dranero.dtr.client.eclipse.ui.actions;

import com.dranero.dtr.client.eclipse.util.Util;
import com.dranero.dtr.client.lib.vfs.IVfsActivity;
import com.dranero.dtr.client.lib.vfs.IVfsActivityRecordedFolderItem;
import com.dranero.dtr.client.lib.vfs.VfsActionOnActivity;
import com.dranero.dtr.client.lib.vfs.VfsActionOnFolderItem;
import com.dranero.dtr.client.lib.vfs.actions.IVfsProgressMonitor;
import com.dranero.dtr.client.lib.vfs.actions.UploadAction;

import java.util.Iterator;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.IStructuredSelection;

public class UploadResourceAction extends VfsObjectSelectionAction {
	
	private static final String FORCED_ATTRIBUTE = "forced";
	private static final String FORCED_TRUE = "1";
	private static final String FORCED_FALSE = "0";
	
	/**
	 * Set only by isEnabled and passed to UploadAction by execute, so it holds the value from the
	 * most recent enablement check.
	 */
	private boolean m_forced;
	
	protected boolean allowedMultipleSelection() {
		return true;
	}
	
	protected boolean isEnabled(IStructuredSelection selection) {
		
		// A missing property (read as the empty string) or any value other than "1" or "0"
		// disables the action and leaves m_forced unchanged.
		if (getConfigProperty(FORCED_ATTRIBUTE, "").equals(FORCED_TRUE)) {
			m_forced = true;
		}
		else if (getConfigProperty(FORCED_ATTRIBUTE, "").equals(FORCED_FALSE)) {
			m_forced = false;
		}
		else {
			return false;
		}
		
		// Each selected item must be a folder item or an activity whose permission allows UPLOAD,
		// or FORCE_UPLOAD when forced. An item of both types must pass both checks, and an empty
		// selection passes.
		Iterator iter = selection.iterator();
		if (!m_forced) {
			while(iter.hasNext()) {
				Object item = iter.next();
				if (item instanceof IVfsActivityRecordedFolderItem || item instanceof IVfsActivity) {
					if (item instanceof IVfsActivityRecordedFolderItem)
						if (!isActionEnabled((IVfsActivityRecordedFolderItem) item, VfsActionOnFolderItem.UPLOAD))
							return false;
					if (item instanceof IVfsActivity) { 
						if (!isActionEnabled((IVfsActivity) item, VfsActionOnActivity.UPLOAD))
							return false;
					}
				}
				else {
					return false;
				}
			}
		}
		else {
			while (iter.hasNext()) {
				Object item = iter.next();
				if (item instanceof IVfsActivityRecordedFolderItem || item instanceof IVfsActivity) {
					if (item instanceof IVfsActivityRecordedFolderItem)
						if (!isActionEnabled((IVfsActivityRecordedFolderItem) item, VfsActionOnFolderItem.FORCE_UPLOAD))
							return false;
					if (item instanceof IVfsActivity)
						if (!isActionEnabled((IVfsActivity) item, VfsActionOnActivity.FORCE_UPLOAD))
							return false;
				}
				else {
					return false;
				}
			}
		}
		return true;
	}
	
	protected boolean runWithinWorkerThread() {
		return true;
	}
	
	protected void execute(IStructuredSelection selection, IAction action, IVfsProgressMonitor workerThreadMonitor) {
		// Only the type of the first element decides which array type and UploadAction constructor
		// are used; if it is neither type, nothing runs.
		if (selection.getFirstElement() instanceof IVfsActivityRecordedFolderItem) {
			IVfsActivityRecordedFolderItem[] folderItems = (IVfsActivityRecordedFolderItem[]) Util.getArrayFromIterator(
				selection.iterator(), IVfsActivityRecordedFolderItem.class);
			executeFinalVfsAction(new UploadAction(folderItems, m_forced, workerThreadMonitor));
		}
		else if (selection.getFirstElement() instanceof IVfsActivity) {
			IVfsActivity[] activities = (IVfsActivity[]) Util.getArrayFromIterator(
				selection.iterator(), IVfsActivity.class);
			executeFinalVfsAction(new UploadAction(activities, m_forced, workerThreadMonitor));
		}
	}
	
	protected boolean showCommandOutputViewBeforeExecution() {
		return true;
	}

}
