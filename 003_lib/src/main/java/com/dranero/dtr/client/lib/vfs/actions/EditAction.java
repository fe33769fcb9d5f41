/*
 * Checks out files or folders for editing in an activity, optionally exclusively and, for folders,
 * to a given depth. execute records the action. When getProgressMonitor() is non-null, execute
 * runs pureExecute inside the event manager's batched runnable so it receives a basic monitor.
 * pureExecute uses a macro transaction group for multi-item or deep-folder edits on repositories
 * that support it. Otherwise it checks items out one by one and reports a task to the basic
 * monitor. A VfsException raised after the basic monitor was canceled is logged and swallowed;
 * other failures reach onFinish, together with a flag set only for VfsException.
 */
package com.dranero.dtr.client.lib.vfs.actions;

import com.dranero.dtr.client.lib.protocol.util.LogUtil;
import com.sap.tc.logging.Location;
import com.dranero.dtr.client.lib.macro.IOperationsGroup;
import com.dranero.dtr.client.lib.util.Logbook;
import com.dranero.dtr.client.lib.vfs.IVfsActivity;
import com.dranero.dtr.client.lib.vfs.IVfsActivityRecordedFolderItem;
import com.dranero.dtr.client.lib.vfs.IVfsBasicProgressMonitor;
import com.dranero.dtr.client.lib.vfs.IVfsBatchedEventRunnable;
import com.dranero.dtr.client.lib.vfs.IVfsEventManager;
import com.dranero.dtr.client.lib.vfs.IVfsFile;
import com.dranero.dtr.client.lib.vfs.IVfsFolder;
import com.dranero.dtr.client.lib.vfs.IVfsTransactionGroup;
import com.dranero.dtr.client.lib.vfs.VersionedFileSystemFactory;
import com.dranero.dtr.client.lib.vfs.VfsActionRecorder;
import com.dranero.dtr.client.lib.vfs.VfsActionType;
import com.dranero.dtr.client.lib.vfs.VfsException;
import com.dranero.dtr.client.lib.vfs.VfsExceptionCategory;

import java.lang.reflect.InvocationTargetException;

public class EditAction extends BaseAction
{
	IVfsActivityRecordedFolderItem[] m_folderItems;
	IVfsActivity m_activity;
	/**
	 * Folder depth handed to the edit operation; Integer.MAX_VALUE makes the reported task count
	 * unknown. The file constructors leave it at 0.
	 */
	int m_depth;
	/**
	 * Passed through to the edit operation or to each checkOutForEdit call.
	 */
	boolean m_exclusive = false;

	///////////////////////////////////////////////////////////////////////////
	public EditAction(IVfsActivityRecordedFolderItem[] folderItems, IVfsActivity activity, int depth)
	{
		this(folderItems, activity, depth, false, null);
	}

	///////////////////////////////////////////////////////////////////////////
	public EditAction(IVfsActivityRecordedFolderItem[] folderItems, IVfsActivity activity, int depth, boolean isExclusive, IVfsProgressMonitor progressMonitor)
	{
		// The manager is read from the first element, so the array must be non-null and non-empty.
		super(folderItems[0].getVersionedFileSystemManager());
		m_folderItems = folderItems;
		m_activity = activity;
		m_depth = depth;
		m_exclusive = isExclusive;
		m_progressMonitor = progressMonitor;
	}

	///////////////////////////////////////////////////////////////////////////
	public EditAction(IVfsActivityRecordedFolderItem[] folderItems, IVfsActivity activity, int depth, IVfsProgressMonitor progressMonitor)
	{
		this(folderItems, activity, depth, false, progressMonitor);
	}

	///////////////////////////////////////////////////////////////////////////
	public EditAction(IVfsFolder[] folderItems, IVfsActivity activity, int depth)
	{
		this(folderItems, activity, depth, false, null);
	}

	///////////////////////////////////////////////////////////////////////////
	public EditAction(IVfsFolder[] folderItems, IVfsActivity activity, int depth, boolean isExclusive, IVfsProgressMonitor progressMonitor)
	{
		super(folderItems[0].getVersionedFileSystemManager());
		// The cast applies to the array object itself, so its runtime component type must be
		// IVfsActivityRecordedFolderItem or a subtype.
		m_folderItems = (IVfsActivityRecordedFolderItem[])folderItems;
		m_activity = activity;
		m_depth = depth;
		m_exclusive = isExclusive;
		m_progressMonitor = progressMonitor;
	}

	///////////////////////////////////////////////////////////////////////////
	public EditAction(IVfsFolder[] folderItems, IVfsActivity activity, int depth, IVfsProgressMonitor progressMonitor)
	{
		this(folderItems, activity, depth, false, progressMonitor);
	}

	///////////////////////////////////////////////////////////////////////////
	public EditAction(IVfsFile[] folderItems, IVfsActivity activity)
	{
		this(folderItems, activity, false, null);
	}

	///////////////////////////////////////////////////////////////////////////
	public EditAction(IVfsFile[] folderItems, IVfsActivity activity, IVfsProgressMonitor progressMonitor)
	{
		this(folderItems, activity, false, progressMonitor);
	}

	///////////////////////////////////////////////////////////////////////////
	public EditAction(IVfsFile[] folderItems, IVfsActivity activity, boolean isExclusive, IVfsProgressMonitor progressMonitor)
	{
		// No depth is assigned, so m_depth stays 0 for file arrays.
		super(folderItems[0].getVersionedFileSystemManager());
		m_folderItems = (IVfsActivityRecordedFolderItem[])folderItems;
		m_activity = activity;
		m_exclusive = isExclusive;
		m_progressMonitor = progressMonitor;
	}

	///////////////////////////////////////////////////////////////////////////
	public EditAction(IVfsFolder folder, IVfsActivity activity, int depth)
	{
		this(folder, activity, depth, false, null);
	}

	///////////////////////////////////////////////////////////////////////////
	public EditAction(IVfsFolder folder, IVfsActivity activity, int depth, boolean isExclusive, IVfsProgressMonitor progressMonitor)
	{
		super(folder.getVersionedFileSystemManager());
		// A single folder is wrapped in a one-element array, so pureExecute handles every
		// constructor's input the same way.
		m_folderItems = new IVfsActivityRecordedFolderItem[] {folder};
		m_activity = activity;
		m_depth = depth;
		m_exclusive = isExclusive;
		m_progressMonitor = progressMonitor;
	}

	///////////////////////////////////////////////////////////////////////////
	public EditAction(IVfsFolder folder, IVfsActivity activity, int depth, IVfsProgressMonitor progressMonitor)
	{
		this(folder, activity, depth, false, progressMonitor);
	}

	///////////////////////////////////////////////////////////////////////////
	public void execute()
	{
		if (m_progressMonitor != null)
		{
			m_progressMonitor.onStart();
		}

		Throwable rethrowableException = null;
		// Set only in the VfsException branch and passed to the two-argument onFinish, which
		// separates those failures from other exceptions.
		boolean progressMonitorFinishedHandlingException = false;

		VfsActionRecorder.getRecorder().start();

		try
		{
			if (getProgressMonitor() == null)
			{
				pureExecute();
			}
			else
			{
				IVfsEventManager ievm = null;
				// With no items, no event manager is found and nothing runs, but recording still
				// finishes and onFinish is still called.
				if (m_folderItems != null && m_folderItems.length > 0)
				{
					ievm = m_folderItems[0].getVersionedFileSystemManager().getEventManager();
				}
				if (ievm != null)
				{
					ievm.run(new IVfsBatchedEventRunnable()
					{
						public void run(IVfsBasicProgressMonitor vfsProgressMonitor) throws InvocationTargetException
						{
							try
							{
								// Stored in the field so pureExecute can report to this monitor
								// and pass it to the operations group.
								m_basic_ProgressMonitor = vfsProgressMonitor;
								pureExecute();
							}
							catch (VfsException ex)
							{
								// run may throw only InvocationTargetException, so the
								// VfsException is wrapped and arrives at the catch (Exception)
								// branch, leaving the flag false.
								throw new InvocationTargetException(ex);
							}
						}
					}, getProgressMonitor());
				}
			}
		}
		catch (VfsException ex)
		{
			LogUtil.logCaughtException(LOCATION, ex);
			rethrowableException = ex;

			// This branch is reached only from the unmonitored path, where pureExecute's
			// VfsException is not wrapped.
			progressMonitorFinishedHandlingException = true;
		}
		catch (Exception ex)
		{
			LogUtil.logException(LOCATION, ex);
			rethrowableException = ex;
		}

		VfsActionRecorder.getRecorder().finish();

		if (m_progressMonitor != null)
		{
			m_progressMonitor.onFinish(rethrowableException, progressMonitorFinishedHandlingException);
		}

		m_hasFinished = true;
	}

	/**
	 * Set only inside the batched runnable; pureExecute reads it both for task reporting and for
	 * the operations group.
	 */
	IVfsBasicProgressMonitor m_basic_ProgressMonitor = null;

	private void pureExecute() throws VfsException
	{
		// Records whether onTaskBegin ran, so the finally block calls onTaskEnd only in that case.
		boolean progressMonitorStarted = false;
		try
		{
			// Only the first element is checked for null, and its type decides between file and
			// folder handling for all items.
			if (m_folderItems != null && m_folderItems[0] != null)
			{
				if (m_activity == null)
				{
					// The default activity is taken from the first item's workspace and kept in
					// the field.
					m_activity = m_folderItems[0].getWorkspace().getDefaultActivity();
				}

				// A single file, or a single folder at depth 0, skips the macro path. For example,
				// one folder at depth 2 or two files still use the macro when the repository
				// supports it.
				boolean useMacro = true;

				if (m_folderItems[0] instanceof IVfsFile && m_folderItems.length == 1 ||
					m_folderItems[0] instanceof IVfsFolder && m_folderItems.length == 1 && m_depth == 0)
				{
					useMacro = false;
				}

				if (useMacro && VersionedFileSystemFactory.getOperationsManager().isMacroSupportedByRepository(m_folderItems[0].getWorkspace().getRepository()))
				{
					IOperationsGroup opsGroup = VersionedFileSystemFactory.getOperationsManager().createOperationsGroup(
							m_folderItems[0].getWorkspace().getRepository(),
							m_basic_ProgressMonitor);
					IVfsTransactionGroup tg = (IVfsTransactionGroup)opsGroup.createTransactionGroup(false);
					// One edit operation covers all items with the shared depth, activity and
					// exclusive flag.
					tg.createEditOperation(m_folderItems, m_depth, m_activity, m_exclusive, false);
					opsGroup.perform();
				}
				else
				{
					// Example of the task size computed below: three files at depth 0 give 3, and
					// two folders at depth 0 give 2. Any list at depth Integer.MAX_VALUE, or
					// folders at depth 1, give -1.
					if (m_basic_ProgressMonitor != null)
					{
						// the task count is unknown (-1) when folders are edited recursively
						int taskSize = m_depth != Integer.MAX_VALUE
								&& (!(m_folderItems[0] instanceof IVfsFolder) || m_depth == 0) ? m_folderItems.length : -1;

						m_basic_ProgressMonitor.onTaskBegin(VfsActionType.EDIT.toString(), taskSize);
						// Lets the monitor be canceled during the item-by-item loop; the catch
						// below checks isCanceled to treat a resulting failure as a cancellation.
						m_basic_ProgressMonitor.enableCancellation(true);
						progressMonitorStarted = true;
					}
					// If the first element is neither a file nor a folder, no item is checked out.
					if (m_folderItems[0] instanceof IVfsFile)
					{
						for (int i=0; i<m_folderItems.length; i++)
						{
							// Items are checked out in array order, and the first failure stops
							// the loop.
							m_folderItems[i].checkOutForEdit(m_activity, m_exclusive);
						}
					}
					else if (m_folderItems[0] instanceof IVfsFolder)
					{
						for (int i=0; i<m_folderItems.length; i++)
						{
							((IVfsFolder)m_folderItems[i]).checkOutForEdit(m_activity, m_depth, m_exclusive);
						}
					}
				}
			}
		} catch(VfsException ex) {
			// A failure after cancellation is written to the error chapter as a failed edit with
			// the OPERATION_CANCELED message plus any cancellation reason. It is then swallowed,
			// so execute passes null to onFinish.
			if( m_basic_ProgressMonitor != null && m_basic_ProgressMonitor.isCanceled() )
			{
				VfsException ex2 = new VfsException(VfsExceptionCategory.OPERATION_CANCELED);
				Logbook.getErrorChapter().println(VfsActionType.EDIT.toString() +
						" (FAILED: " +
						(m_basic_ProgressMonitor.getCancellationReason() == null ?
								ex2.getMessage() :
								ex2.getMessage() + " " + m_basic_ProgressMonitor.getCancellationReason()) +
						")");
				return;
			}
			// Other failures propagate to execute; the finally block still ends the task first.
			throw ex;
		} finally {
			if (progressMonitorStarted)
			{
				// Pairs with onTaskBegin above, and runs on success, cancellation and failure
				// alike.
				m_basic_ProgressMonitor.onTaskEnd();
			}
		}
	}

	/**
	 * Volatile so another thread polling hasFinished sees the value written at the end of execute.
	 */
	volatile boolean m_hasFinished = false;
	
	///////////////////////////////////////////////////////////////////////////
	public boolean hasFinished()
	{
		return m_hasFinished;
	}

	private static final Location LOCATION = Location.getLocation(EditAction.class);
}
