/*
 * Checks out the selected folders for editing to a depth taken from the action's "depth"
 * configuration property. isEnabled reads that property into m_depth, accepts only "1" or "INF",
 * maps it to CHECKOUT_FOR_EDIT_1 or CHECKOUT_FOR_EDIT_INF and requires every element to be a
 * folder allowing that action. execute reuses m_depth, so it depends on isEnabled having run
 * first, and turns it into the numeric depth given to EditAction.
 */
package com.dranero.dtr.client.eclipse.ui.actions;

import com.dranero.dtr.client.eclipse.ui.SelectActivityDialog;
import com.dranero.dtr.client.eclipse.ui.util.WorkspacesWithDefaultActivity;
import com.dranero.dtr.client.eclipse.util.Util;
import com.dranero.dtr.client.lib.vfs.IVfsActivity;
import com.dranero.dtr.client.lib.vfs.IVfsFolder;
import com.dranero.dtr.client.lib.vfs.IVfsWorkspace;
import com.dranero.dtr.client.lib.vfs.VfsActionOnFolderItem;
import com.dranero.dtr.client.lib.vfs.actions.EditAction;
import com.dranero.dtr.client.lib.vfs.actions.IVfsProgressMonitor;

import java.util.Iterator;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.window.Window;

public class EditFolderAction extends VfsObjectSelectionAction
{
	private static final String DEPTH_ATTRIBUTE = "depth";
	private static final String DEPTH_1 = "1";
	private static final String DEPTH_INF = "INF";
	/**
	 * Written by isEnabled and read by execute; it holds "1" or "INF" whenever isEnabled returned
	 * true.
	 */
	private String m_depth;
	protected boolean allowedMultipleSelection()
	{
		return true;
	}
	protected boolean isEnabled(final IStructuredSelection selection)
	{
		if(!comeSelectionsFromSameWorkspace(selection))
		{
			return false;
		}
		// A missing property gives null and disables the action, as does any other value; the
		// comparison is case-sensitive, so "inf" is rejected.
		m_depth = getConfigProperty(DEPTH_ATTRIBUTE, null);
		if(m_depth == null)
		{
			return false;
		}
		if(!(m_depth.equals(DEPTH_1) || m_depth.equals(DEPTH_INF)))
		{
			return false;
		}
		final VfsActionOnFolderItem action;
		if(m_depth.equals(DEPTH_1))
		{
			action = VfsActionOnFolderItem.CHECKOUT_FOR_EDIT_1;
		}
		else
		{
			action = VfsActionOnFolderItem.CHECKOUT_FOR_EDIT_INF;
		}
		// The same depth-specific action is checked for every element, and any non-folder disables
		// the action.
		for(final Iterator iter = selection.iterator(); iter.hasNext(); )
		{
			final Object item = iter.next();
			if(!(item instanceof IVfsFolder))
			{
				return false;
			}
			if(!isActionEnabled((IVfsFolder)item, action))
			{
				return false;
			}
		}
		return true;
	}
	protected boolean runWithinWorkerThread()
	{
		return true;
	}
	protected void execute(final IStructuredSelection selection, final IAction action,
		final IVfsProgressMonitor workerThreadMonitor)
	{
		// Unlike the file actions, no integration-conflict check is made before the activity is
		// chosen.
		final IVfsWorkspace workspace = ((IVfsFolder)selection.getFirstElement()).getWorkspace();
		final IVfsActivity activity;
		if(WorkspacesWithDefaultActivity.usingDefaultActivity(workspace))
		{
			activity = null;
		}
		else
		{
			final SelectActivityDialog selectActivity = new SelectActivityDialog(getShell(), workspace);
			if(selectActivity.open() != Window.OK)
			{
				return;
			}
			activity = selectActivity.getActivitySelection()[0];
		}
		openCommandOutputView();
		final IVfsFolder[] folders = (IVfsFolder[])Util.getArrayFromIterator(selection.iterator(), IVfsFolder.class);
		final int depth;
		if(m_depth.equals(DEPTH_1))
		{
			depth = 1;
		}
		else
		{
			// "INF" becomes Integer.MAX_VALUE, while "1" gives depth 1, and this value is passed
			// to EditAction.
			depth = Integer.MAX_VALUE;
		}
		executeFinalVfsAction(new EditAction(folders, activity, depth, workerThreadMonitor));
	}
}
