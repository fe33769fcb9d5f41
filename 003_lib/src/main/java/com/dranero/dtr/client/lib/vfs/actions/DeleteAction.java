/*
 * Deletes either one folder item or an array of folder items within an activity, and reports start
 * and finish to an optional progress monitor. execute places the work between VfsActionRecorder
 * start and finish. When getProgressMonitor() returns non-null, the work runs inside the event
 * manager's batched runnable, which hands in a basic monitor that pureExecute passes to the
 * operations group in the array case. pureExecute falls back to the workspace default activity
 * when none was given. It then uses a macro transaction group if the repository supports macros,
 * and a direct check-out-and-delete otherwise. Failures are logged and passed to onFinish rather
 * than thrown.
 */
package com.dranero.dtr.client.lib.vfs.actions;

import com.dranero.dtr.client.lib.protocol.util.LogUtil;
import com.sap.tc.logging.Location;
import com.dranero.dtr.client.lib.macro.IOperationsGroup;
import com.dranero.dtr.client.lib.vfs.IVfsActivity;
import com.dranero.dtr.client.lib.vfs.IVfsActivityRecordedFolderItem;
import com.dranero.dtr.client.lib.vfs.IVfsBasicProgressMonitor;
import com.dranero.dtr.client.lib.vfs.IVfsBatchedEventRunnable;
import com.dranero.dtr.client.lib.vfs.IVfsEventManager;
import com.dranero.dtr.client.lib.vfs.IVfsTransactionGroup;
import com.dranero.dtr.client.lib.vfs.VersionedFileSystemFactory;
import com.dranero.dtr.client.lib.vfs.VfsActionRecorder;
import com.dranero.dtr.client.lib.vfs.VfsException;

import java.lang.reflect.InvocationTargetException;

public class DeleteAction extends BaseAction
{
	/**
	 * Single-item target; when it is set, pureExecute uses it and ignores m_folderItems.
	 */
	IVfsActivityRecordedFolderItem m_folderItem;
	/**
	 * Multi-item target, used by pureExecute only when m_folderItem is null.
	 */
	IVfsActivityRecordedFolderItem[] m_folderItems;
	/**
	 * Activity that records the deletion; if null, pureExecute replaces it with the first item's
	 * workspace default activity.
	 */
	IVfsActivity m_activity;
	
	///////////////////////////////////////////////////////////////////////////
	public DeleteAction(IVfsActivityRecordedFolderItem folderItem, IVfsActivity activity)
	{
		this(folderItem, activity, null);
	}

	///////////////////////////////////////////////////////////////////////////
	public DeleteAction(IVfsActivityRecordedFolderItem folderItem, IVfsActivity activity, IVfsProgressMonitor progressMonitor)
	{
		// The manager is read from the item, so folderItem must not be null.
		super(folderItem.getVersionedFileSystemManager());
		
		m_folderItem = folderItem;
		m_activity = activity;
		m_progressMonitor = progressMonitor;
	}

	///////////////////////////////////////////////////////////////////////////
	public DeleteAction(IVfsActivityRecordedFolderItem[] folderItems, IVfsActivity activity)
	{
		this(folderItems, activity, (IVfsProgressMonitor)null);
	}

	///////////////////////////////////////////////////////////////////////////
	public DeleteAction(IVfsActivityRecordedFolderItem[] folderItems, IVfsActivity activity, IVfsProgressMonitor progressMonitor)
	{
		// The manager comes from the first element, so the array must be non-null and non-empty.
		super(folderItems[0].getVersionedFileSystemManager());
		
		m_folderItems = folderItems;
		m_activity = activity;
		m_progressMonitor = progressMonitor;
	}

	public DeleteAction(
			IVfsActivityRecordedFolderItem[] folderItems,
			IVfsActivity activity,
			IVfsBasicProgressMonitor progressMonitor)
	{
		// Unlike the other constructors, this one stores the monitor through setProgressMonitor
		// instead of assigning m_progressMonitor directly.
		super(folderItems[0].getVersionedFileSystemManager());
		
		m_folderItems = folderItems;
		m_activity = activity;
		setProgressMonitor(progressMonitor);
	}

	/**
	 * Monitor handed in by the event manager's batched run. pureExecute passes it to the
	 * operations group in the array case.
	 */
	IVfsBasicProgressMonitor m_basic_ProgressMonitor = null;
	
	///////////////////////////////////////////////////////////////////////////
	public void execute()
	{
		// onStart comes before recording starts and onFinish after recording finishes, so the
		// monitor spans the whole action.
		if (m_progressMonitor != null)
		{
			m_progressMonitor.onStart();
		}
		
		VfsActionRecorder.getRecorder().start();
		
		// Holds the caught failure for onFinish; it stays null on success.
		Throwable t = null;
		try
		{
			if (getProgressMonitor() == null)
			{
				// Reset here so the unmonitored path never passes a monitor left over from an
				// earlier batched run.
				m_basic_ProgressMonitor = null;
				pureExecute();
			}
			else
			{
				IVfsEventManager ievm = null;
				// The array is checked first here, while pureExecute checks the single item first;
				// the constructors set only one of the two.
				if (m_folderItems != null && m_folderItems.length > 0)
				{
					ievm = m_folderItems[0].getVersionedFileSystemManager().getEventManager();
				}
				else if (m_folderItem != null)
				{
					ievm = m_folderItem.getVersionedFileSystemManager().getEventManager();
				}
				else
				{
					return;
				}
				ievm.run(new IVfsBatchedEventRunnable()
				{
					public void run(IVfsBasicProgressMonitor vfsProgressMonitor) throws InvocationTargetException
					{
						try
						{
							// Stored in the field because pureExecute takes no arguments and reads
							// the monitor from there.
							m_basic_ProgressMonitor = vfsProgressMonitor;
							pureExecute();
						}
						catch (VfsException ex)
						{
							// run may throw only InvocationTargetException, so the VfsException is
							// wrapped and later reaches the catch (Exception) branch.
							throw new InvocationTargetException(ex);
						}
					}
				}, getProgressMonitor());
			}
		}
		catch (VfsException ex)
		{
			// A direct VfsException from the unmonitored path is logged as caught; anything else,
			// including wrapped ones from the batched path, goes to logException.
			LogUtil.logCaughtException(LOCATION, ex);
			t = ex;
		}
		catch (Exception ex)
		{
			LogUtil.logException(LOCATION, ex);
			t = ex;
		}
		
		// Reached after either catch, because neither catch rethrows.
		VfsActionRecorder.getRecorder().finish();
		
		if (m_progressMonitor != null)
		{
			m_progressMonitor.onFinish(t);
		}
		
		// Set last, so a thread polling hasFinished sees true only after onFinish has been called.
		m_hasFinished = true;
	}
	
	private void pureExecute() throws VfsException
	{
		// The single item takes priority over the array.
		if (m_folderItem != null)
		{
			if (m_activity == null)
			{
				m_activity = m_folderItem.getWorkspace().getDefaultActivity();
			}
			// Macro path: one transaction group holding a single delete operation for this item,
			// created with no monitor.
			if (VersionedFileSystemFactory.getOperationsManager().isMacroSupportedByRepository(m_folderItem.getWorkspace().getRepository()))
			{
				IOperationsGroup opsGroup = VersionedFileSystemFactory.getOperationsManager().createOperationsGroup(
						m_folderItem.getWorkspace().getRepository(),
						null);
				IVfsTransactionGroup tg = (IVfsTransactionGroup)opsGroup.createTransactionGroup(false);
				tg.createDeleteOperation(new IVfsActivityRecordedFolderItem[] {m_folderItem}, m_activity, false, false);
				opsGroup.perform();
			}
			else
			{
				// Without macro support, the item checks itself out and deletes itself in the
				// activity.
				m_folderItem.checkOutAndDelete(m_activity);
			}
		}
		else if (m_folderItems != null & m_folderItems.length > 0)
		{
			if (m_activity == null)
			{
				// The default activity comes from the first item's workspace and is kept in the
				// field for later runs.
				m_activity = m_folderItems[0].getWorkspace().getDefaultActivity();
			}
			if (VersionedFileSystemFactory.getOperationsManager().isMacroSupportedByRepository(m_folderItems[0].getWorkspace().getRepository()))
			{
				IOperationsGroup opsGroup = VersionedFileSystemFactory.getOperationsManager().createOperationsGroup(
						m_folderItems[0].getWorkspace().getRepository(),
						m_basic_ProgressMonitor);
				IVfsTransactionGroup tg = (IVfsTransactionGroup)opsGroup.createTransactionGroup(false);
				// All items go into one delete operation, and perform runs the group.
				tg.createDeleteOperation(m_folderItems, m_activity, false, false);
				opsGroup.perform();
			}
			else
			{
				// The fallback hands the whole array to the first item's workspace, so every item
				// is expected to belong to it.
				m_folderItems[0].getWorkspace().checkoutAndDelete(m_folderItems, m_activity);
			}
		}
	}
	
	volatile boolean m_hasFinished = false;
	
	///////////////////////////////////////////////////////////////////////////
	public boolean hasFinished()
	{
		return m_hasFinished;
	}

	private static final Location LOCATION = Location.getLocation(DeleteAction.class);
}
