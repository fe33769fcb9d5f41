/*
 * Sets or resets an exclusive checkout lock on selected folder items. The lock depth and the
 * set/reset choice come from the action's configuration properties "depth" and "setLock".
 * isEnabled reads both properties into fields, maps them to a VfsActionOnFolderItem, and checks
 * that this action is enabled on every item. execute later reuses those same fields to build the
 * library CheckoutLockAction, so it depends on isEnabled having run first.
 */
package com.dranero.dtr.client.eclipse.ui.actions;

import com.dranero.dtr.client.eclipse.util.Util;
import com.dranero.dtr.client.lib.vfs.IVfsActivityRecordedFolderItem;
import com.dranero.dtr.client.lib.vfs.IVfsFolderItem;
import com.dranero.dtr.client.lib.vfs.VfsActionOnFolderItem;
import com.dranero.dtr.client.lib.vfs.actions.IVfsProgressMonitor;

import java.util.Iterator;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.IStructuredSelection;

public class CheckoutLockAction extends VfsObjectSelectionAction {

	private static final String DEPTH_ATTRIBUTE = "depth"; //$NON-NLS-1$
	private static final String DEPTH_0 = "0"; //$NON-NLS-1$
	private static final String DEPTH_1 = "1";//$NON-NLS-1$
	private static final String DEPTH_INF = "INF";//$NON-NLS-1$
	private static final String SETLOCK_ATTRIBUTE = "setLock";//$NON-NLS-1$
	private String m_depth = DEPTH_0;
	/**
	 * Defaults to "0", which differs from TRUE, so the default means reset.
	 */
	private String m_setLock = DEPTH_0;
	private static final String TRUE = "1";

	@Override
	protected boolean allowedMultipleSelection() {
		return true;
	}

	@Override
	protected boolean isEnabled(IStructuredSelection selection) {
		if (!comeSelectionsFromSameWorkspace(selection)) {
			return false;
		}
		
		// The fields are overwritten each time enablement is evaluated. A missing property
		// disables the action.
		m_depth = getConfigProperty(DEPTH_ATTRIBUTE, null);
		m_setLock = getConfigProperty(SETLOCK_ATTRIBUTE, null);
		
		if (m_depth == null || m_setLock == null) {
			return false;
		}
		
		VfsActionOnFolderItem action = null;
		
		// Example: depth "INF" with setLock "1" selects SET_EXCLUSIVE_CHECKOUT_LOCK_INF. Any depth
		// other than "1" or "INF", including "0", selects the constants without a suffix, and any
		// setLock other than "1" selects a reset.
		if (m_depth.equals(DEPTH_1)) {
			if (m_setLock.equals(TRUE)) {
				action = VfsActionOnFolderItem.SET_EXCLUSIVE_CHECKOUT_LOCK_1;
			} else {
				action = VfsActionOnFolderItem.RESET_EXCLUSIVE_CHECKOUT_LOCK_1;
			}
		} else if (m_depth.equals(DEPTH_INF)) {
			if (m_setLock.equals(TRUE)) {
				action = VfsActionOnFolderItem.SET_EXCLUSIVE_CHECKOUT_LOCK_INF;
			} else {
				action = VfsActionOnFolderItem.RESET_EXCLUSIVE_CHECKOUT_LOCK_INF;
			}
		} else {
			if (m_setLock.equals(TRUE)) {
				action = VfsActionOnFolderItem.SET_EXCLUSIVE_CHECKOUT_LOCK;
			} else {
				action = VfsActionOnFolderItem.RESET_EXCLUSIVE_CHECKOUT_LOCK;
			}
		}

		for (Iterator iter = selection.iterator(); iter.hasNext();) {
			Object item = iter.next();
			if (!(item instanceof IVfsActivityRecordedFolderItem)) {
				return false;
			}
			// Is check out lock action enabled on all the selected resources ?
			if (!isActionEnabled((IVfsFolderItem) item, action)) {
				return false;
			}
		}
		return true;
	}

	@Override
	protected boolean runWithinWorkerThread() {
		return true;
	}

	@Override
	protected void execute(IStructuredSelection selection, IAction action, IVfsProgressMonitor workerThreadMonitor) {
		IVfsActivityRecordedFolderItem[] folderItems = (IVfsActivityRecordedFolderItem[]) Util.getArrayFromIterator(selection
				.iterator(), IVfsActivityRecordedFolderItem.class);
		// Maps depth "1" to 1 and "0" to 0; any other value, such as "INF", becomes
		// Integer.MAX_VALUE.
		int depth;
		if (m_depth.equals(DEPTH_1)) {
			depth = 1;
		} else if (m_depth.equals(DEPTH_0)) {
			depth = 0;
		} else {
			depth = Integer.MAX_VALUE;
		}
		boolean setLock = m_setLock.equals(TRUE);
		// Fully qualified because the library class has the same simple name as this class. The
		// worker-thread monitor is passed through to it.
		executeFinalVfsAction(new com.dranero.dtr.client.lib.vfs.actions.CheckoutLockAction(folderItems, depth, setLock,
				workerThreadMonitor));
	}

	@Override
	protected boolean showCommandOutputViewBeforeExecution() {
		return true;
	}
}
