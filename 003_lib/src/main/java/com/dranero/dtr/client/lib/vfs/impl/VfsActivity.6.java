package com.dranero.dtr.client.lib.vfs.impl;

import com.dranero.dtr.client.lib.protocol.util.LogUtil;
import com.dranero.dtr.client.lib.deltavlib.IActivity;
import com.dranero.dtr.client.lib.deltavlib.VcmFailure;
import com.dranero.dtr.client.lib.vfs.IVfsActionRecorder;
import com.dranero.dtr.client.lib.vfs.IVfsActivity;
import com.dranero.dtr.client.lib.vfs.IVfsActivityElement;
import com.dranero.dtr.client.lib.vfs.IVfsActivityRecordedFolderItem;
import com.dranero.dtr.client.lib.vfs.IVfsFile;
import com.dranero.dtr.client.lib.vfs.IVfsPropagationList;
import com.dranero.dtr.client.lib.vfs.VfsActionOnFolderItem;
import com.dranero.dtr.client.lib.vfs.VfsActionStatus;
import com.dranero.dtr.client.lib.vfs.VfsActionType;
import com.dranero.dtr.client.lib.vfs.VfsException;
import com.dranero.dtr.client.lib.vfs.VfsExceptionCategory;
import com.dranero.dtr.client.lib.vfs.VfsFolderItemActivityState;
import com.dranero.dtr.client.lib.vfs.VfsRepositoryFunctionality;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

final class VfsActivity implements IVfsActivity, IVfsPropagationList
{
	private IActivity m_dvActivity = null;
	private HashMap m_activityElements = new HashMap();
	private boolean m_macroLock = false;
	private VfsOperation m_operation = null;

	private void internaldownload(boolean checkedOutCheck) throws VfsException
	{
		// Only recorded folder items that are files are downloaded; versions and folders are
		// skipped.
		final Iterator iter = m_activityElements.values().iterator();
		while (iter.hasNext())
		{
			final IVfsActivityElement element = (IVfsActivityElement)iter.next();
			final IVfsActivityRecordedFolderItem folderItem = element.getAsActivityRecordedFolderItem();
			if (folderItem != null)
			{
				final IVfsFile vfsFile = folderItem.asFile();
				if (vfsFile != null)
				{
					((VfsFile)vfsFile).download(checkedOutCheck);
				}
			}
		}
	}

	public void forceDownload() throws VfsException
	{
		// The workspace modifiability check precedes the propagation-list check, so a read-only
		// workspace fails with VfsException before anything else.
		checkState();
		try
		{
			final VfsWorkspace ws = (VfsWorkspace)getWorkspace();
			if (ws != null)
			{
				ws.checkIsModifiable();
			}
		}
		catch (VfsException ex)
		{
			final VfsException ex1 =
				new VfsException(
					"Downloading activity is not allowed because workspace folder is not modifiable",
					ex);
			VfsActionRecorder.log(VfsActionType.UNSPECIFIED, VfsActionStatus.FAILED, this, ex1.getMessage());
			throw ex1;
		}

		if (isPropagationList())
		{
			throw new IllegalStateException(
				"Internal error: Found activity that actually is propagation list: " + getIdentifyingString());
		}

		internaldownload(true);
	}


	public void uncheckout() throws VfsException
	{
		checkState();
		final VfsWorkspace ws = (VfsWorkspace)getWorkspace();
		try
		{
			if (ws != null)
			{
				ws.checkIsModifiable();
			}
		}
		catch (VfsException ex)
		{
			String text = "Uncheckout activity is not allowed because workspace is not modifiable";
			VfsActionRecorder.log(VfsActionType.UNSPECIFIED, VfsActionStatus.FAILED, this, text);
			throw new VfsException(text + ": " + getDisplayName() + " in " + ws.getBrowsePath(), ex);
		}
		if (isPropagationList())
		{
			throw new IllegalStateException(
				"Internal error: Found activity that actually is propagation list: " + getIdentifyingString());
		}

		// A closed or empty activity is not an error: it is logged as SKIPPED and the method
		// returns normally.
		if (!isOpen())
		{
			String text = "Activity is closed";
			VfsActionRecorder.log(VfsActionType.UNCHECKOUT, VfsActionStatus.SKIPPED, this, text);
			LogUtil.infoLogException(
				LOCATION,
				new Exception(text + ": " + getDisplayName()),
				true);
			return;
		}

		if (isEmpty())
		{
			String text = "Activity is empty";
			VfsActionRecorder.log(VfsActionType.UNCHECKOUT, VfsActionStatus.SKIPPED, this, text);
			LogUtil.infoLogException(
				LOCATION,
				new Exception(text + ": " + getDisplayName()),
				true);
			return;
		}
		boolean exceptionOccured = false;
		Iterator it = m_activityElements.values().iterator();
		HashMap checkedoutForEdit = new HashMap();
		// A TreeMap keeps the remaining folder items sorted by absolute remote path.
		TreeMap otherItems = new TreeMap();
		Map versions = new HashMap();
		while (it.hasNext())
		{
			VfsActivityElement ae = (VfsActivityElement)it.next();
			IVfsActivityRecordedFolderItem afi = ae.getAsActivityRecordedFolderItem();
			if (afi != null)
			{
				if (afi.getActivityState() == VfsFolderItemActivityState.CHECKED_OUT_FOR_EDIT
					&& afi.asFile() != null)
				{
					// Only files checked out for edit go here; folders in that state fall into the
					// other group.
					checkedoutForEdit.put(afi.getAbsoluteRemotePath(), ae);
				}
				else // all other recorded folder items
				{
					otherItems.put(afi.getAbsoluteRemotePath(), ae);
				}
			}
			else if (ae.getAsVersion() != null)
			{
				versions.put(ae.getKeyForActivityCache(), ae);
			}
		}

		try
		{
			boolean revertSupported =
				getRepository().isFunctionalitySupported(VfsRepositoryFunctionality.ACYIVITY_REVERT);
			if (revertSupported)
			{
				// Under macro lock, nothing is reverted now; a revert command is attached to the
				// current operation instead.
				if (m_macroLock)
				{
					((VFSOperationsManager)VFSOperationsManager.getInstance()).createRevertCommandForOperation(this, m_operation);
				}
				else
				{
					try
					{
						m_dvActivity.revert();
					}
					catch (VcmFailure vcmf)
					{
						LogUtil.logException(LOCATION, new VfsException("Revert of Activity Failed ", vcmf));
						throw new VfsException("Revert of Activity failed", vcmf);
					}
					// The local elements are updated only after the server-side revert succeeded;
					// a VcmFailure leaves them untouched.
					updateAllActivityElementsAfterRevert();
				}
			}
			else
			{
				// Without activity revert, the three groups are uncheckouted separately: edited
				// files first, then other folder items, then versions.
				pureUncheckOutForEditItems(checkedoutForEdit);
				pureUncheckOutBasedOnCheckoutRoot(otherItems);
				pureUncheckOutVersions(versions);
			}
		}
		catch (VfsException vfse)
		{
			// Cancellation is checked and reported before the failure is passed on, so a cancel
			// surfaces through the monitor even when the exception came from another cause.
			VfsInternalProgressMonitor monitor = getVfsManager().getCurrentProgressMonitor();
			monitor.checkIfCanceledAndNotify();
			exceptionOccured = true;
			throw vfse;
		}
		finally
		{
			// fire the event to refresh the current activity;
			// under macro lock with items to uncheckout the activity is not refreshed here
			if (!getMacroLock()
				|| checkedoutForEdit.isEmpty() && otherItems.isEmpty())
			{
				refreshActivityWorkspaceStateAfterUncheckout();

				getVfsManager().fireEventActivityItemsAddedOrRemoved(this);
			}
			// find all failed entries in ActionRecorder which involvedType IsVfsActivityRecordedFolderItem
			// and then let those AFI which exist in currentActivity to be FAILED, the others to be SUCCEEDED.

			if (exceptionOccured)
			{
				// After a failure, a FAILED action entry whose folder item is no longer in the
				// activity is rewritten as SUCCEEDED, because the item was uncheckouted before the
				// error occurred.
				IVfsActivityElement[] currentActivityElements = getElements();

				VfsActionRecorder recorder = VfsActionRecorder.getInstance();
				ArrayList list = recorder.getAllActionEntries();
				for (int i = 0; i < list.size(); i++)
				{
					IVfsActionRecorder.ActionEntry ae = (IVfsActionRecorder.ActionEntry)list.get(i);
					Object obj = ae.getInvolvedObject();
					if (obj instanceof IVfsActivityRecordedFolderItem)
					{
						if (ae.getStatus() == VfsActionStatus.FAILED)
						{
							boolean exist = false;
							for (int envLength = 0; envLength < currentActivityElements.length; envLength++)
							{
								IVfsActivityElement element = currentActivityElements[envLength];
								IVfsActivityRecordedFolderItem e =
									element.getAsActivityRecordedFolderItem();
								if (e
									.getAbsoluteRemotePath()
									.equalsIgnoreCase(((IVfsActivityRecordedFolderItem)obj).getAbsoluteRemotePath()))
								{
									exist = true;
									break;
								}
							}
							if (!exist)
							{
								IVfsActionRecorder.ActionEntry entry =
									new VfsActionEntry(
										ae.getType(),
										VfsActionStatus.SUCCEEDED,
										ae.getInvolvedObject(),
										ae.getDetails(),
										ae.getInvolvedType());
								// The entry is replaced at the same index, so the list size and
								// the loop position stay unchanged.
								list.remove(i);
								list.add(i, entry);
							}
						}
					}
				}
			}
		}
	}

	private void pureUncheckOutForEditItems(HashMap items) throws VfsException
	{
		if (items.isEmpty())
		{
			return;
		}
		VfsInternalProgressMonitor monitor = getVfsManager().getCurrentProgressMonitor();
		Iterator it = items.values().iterator();
		while (it.hasNext())
		{
			IVfsActivityElement element = (IVfsActivityElement)it.next();
			VfsActivityRecordedFolderItem afi =
				(VfsActivityRecordedFolderItem)element.getAsActivityRecordedFolderItem();
			try
			{
				// Cancellation is tested before each item, so the loop stops at the next item
				// rather than in the middle of one.
				if (monitor.isCanceled())
				{
					VfsException ex = new VfsException(VfsExceptionCategory.OPERATION_CANCELED);
					VfsActionRecorder.log(
						VfsActionType.UNCHECKOUT,
						VfsActionStatus.FAILED,
						afi,
						monitor.getCancellationReason() == null
							? ex.getMessage()
							: ex.getMessage() + monitor.getCancellationReason());
					throw ex;
				}
				monitor.setTaskName(VfsActionOnFolderItem.UNCHECKOUT.getText());
				monitor.onSubTaskBegin(afi.getName());

				if (m_macroLock)
				{
					// Under macro lock, the item is locked to the operation only for the
					// uncheckout, and it stays in the activity map for the operation to handle.
					afi.setMacroLock(true, m_operation);
					afi.pureUncheckout(this);
					afi.setMacroLock(false, null);
				}
				else
				{
					afi.pureUncheckout(this);
					// do any work on this folder item that is necessary after successful uncheckout
					m_activityElements.remove(afi.getAbsoluteRemotePath());
					afi.refreshFolderItemStateAfterUncheckout(this);
					afi.refreshSyncDBEntryAfterUncheckout();
					if (afi.getActivityState() == VfsFolderItemActivityState.NOT_CHECKED_OUT)
					{
						((VfsActivityElement)element).setInvalid(true);
					}
					monitor.onProgress(1);
				}
			}
			catch (VfsException ex)
			{
				// Ordinary failures are traced and the loop continues with the next item; only
				// cancellation stops it.
				if (ex.getCategory() != VfsExceptionCategory.OPERATION_CANCELED
					&& ex.getCategory() != VfsExceptionCategory.OPERATION_CANCELED_BY_VETO
					&& monitor.isCanceled() == false)
				{
					LogUtil.traceCaughtException(LOCATION, ex, 300);
				}
				else
				{
					throw ex;
				}
			}
		}
	}
}
