package com.dranero.dtr.client.lib.vfs.actions;

import com.sap.tc.logging.Location;
import com.dranero.dtr.client.lib.protocol.util.LogUtil;
import com.dranero.dtr.client.lib.vfs.IVfsActivity;
import com.dranero.dtr.client.lib.vfs.IVfsActivityRecordedFolderItem;
import com.dranero.dtr.client.lib.vfs.IVfsFile;
import com.dranero.dtr.client.lib.vfs.IVfsFolder;
import com.dranero.dtr.client.lib.vfs.VfsActionRecorder;
import com.dranero.dtr.client.lib.vfs.VfsException;

/**
 * The <code>EditAction</code> implements a DTR action for the check out
 * of folders or files.
 * 
 */
public class EditAction extends BaseAction {
	/**
	 * Set only by the folder constructors; execute() uses it only when m_folderItems is null.
	 */
	IVfsFolder m_folder;

	/**
	 * Set only by the array constructors; execute() picks the checkout call for the whole array
	 * from the type of element 0.
	 */
	IVfsActivityRecordedFolderItem[] m_folderItems;

	/**
	 * May be null; execute() then fills it with the workspace's default activity, so a later run
	 * reuses that same activity.
	 */
	IVfsActivity m_activity;

	/**
	 * 0 checks out the resource itself and 1 checks out deeply; together with m_exclusive it
	 * selects which checkout call is made.
	 */
	int m_depth;

	boolean m_exclusive = false;

	IVfsProgressMonitor m_progressMonitor;

	/**
	 * Volatile so that a thread polling hasFinished() sees the write made at the end of execute()
	 * on another thread.
	 */
	volatile boolean m_hasFinished = false;
	
	/**
	 * The class object is loaded by name once and kept in cachedEditActionClass before the logging
	 * location is looked up.
	 */
	private final static Location LOCATION = Location.getLocation(EditAction.cachedEditActionClass == null ? (EditAction.cachedEditActionClass = loadClass("com.dranero.dtr.client.lib.vfs.actions.EditAction")) : EditAction.cachedEditActionClass ); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

	
	/**
	 * Creates an <code>EditAction</code> object that checks out a given
	 * file or folder.
	 * 
	 * @param folderItems
	 *            a group of folder items (same type and parent) checked out by
	 *            this action.
	 * @param activity
	 *            the activity where the recorded file items are to be checked
	 *            out
	 * @param depth
	 *            the depth of the (recursive) check out (<code>0</code> => an
	 *            individual resource checkout, <code>1</code> => a deep
	 *            checkout).
	 * @param exclusive
	 *            <code>true</code> to checkout the resource exclusively
	 * @param progressMonitor
	 *            a progressMonitor to be informed about progress,
	 *            success/failure and other information. Can be
	 *            <code>null</code>.
	 */
	public EditAction(IVfsActivityRecordedFolderItem[] folderItems, IVfsActivity activity, int depth,
			boolean exclusive, IVfsProgressMonitor progressMonitor) {
		// in the following, we assume that the array is homogeneous.
		super(folderItems[0].getVersionedFileSystemManager());
		// folderItems must be non-null and non-empty, because the super call reads element 0 and
		// its manager stands for the whole group.
		this.m_folderItems = folderItems;
		this.m_activity = activity;
		this.m_depth = depth;
		this.m_exclusive = exclusive;
		this.m_progressMonitor = progressMonitor;
	}

	/**
	 * Creates an <code>EditAction</code> object that checks out a given
	 * folder.
	 * 
	 * @param folder
	 *            the <code>IVfsFolder</code> to be checked out by this
	 *            action.
	 * @param activity
	 *            the activity where the recorded file items are to be checked
	 *            out
	 * @param depth
	 *            the depth of the (recursive) check out (<code>0</code> => an
	 *            individual resource chekcout, <code>1</code> => a deep
	 *            checkout).
	 * @param exclusive
	 *            <code>true</code> to checkout the resource exclusively
	 * @param progressMonitor
	 *            a progressMonitor to be informed about progress,
	 *            success/failure and other information. Can be
	 *            <code>null</code>.
	 */
	public EditAction(IVfsFolder folder, IVfsActivity activity, int depth,
			boolean exclusive, IVfsProgressMonitor progressMonitor) {
		super(folder.getVersionedFileSystemManager());
		this.m_folder = folder;
		this.m_activity = activity;
		this.m_depth = depth;
		this.m_exclusive = exclusive;
		this.m_progressMonitor = progressMonitor;
	}

	/**
	 * Creates an <code>EditAction</code> object that checks out a given set
	 * of folder items.
	 * 
	 * @param folderItems
	 *            a <code>IVfsActivityRecordedFolderItem[]</code> representing
	 *            all the file items to be checked out by this action.
	 * @param activity
	 *            the activity where the recorded file items are to be checked
	 *            out
	 * @param depth
	 *            the depth of the (recursive) check out (<code>0</code> => an
	 *            individual resource checkout, <code>1</code> => a deep
	 *            checkout).
	 */
	public EditAction(IVfsActivityRecordedFolderItem[] folderItems, IVfsActivity activity, int depth) {
		this(folderItems, activity, depth, false, null);
	}

	/**
	 * Creates an <code>EditAction</code> object that checks out a given set
	 * of folder items.
	 * 
	 * @param folderItems
	 *            a <code>IVfsActivityRecordedFolderItem[]</code> representing
	 *            all the file items to be checked out by this action.
	 * @param activity
	 *            the activity where the recorded file items are to be checked
	 *            out
	 * @param depth
	 *            the depth of the (recursive) check out (<code>0</code> => an
	 *            individual resource chekcout, <code>1</code> => a deep
	 *            checkout).
	 * @param progressMonitor
	 *            a progressMonitor to be informed about progress,
	 *            success/failure and other information. Can be
	 *            <code>null</code>.
	 */
	public EditAction(IVfsActivityRecordedFolderItem[] folderItems, IVfsActivity activity, int depth,
			IVfsProgressMonitor progressMonitor) {
		this(folderItems, activity, depth, false, progressMonitor);
	}

	/**
	 * Creates an <code>EditAction</code> object that checks out a given
	 * folder.
	 * 
	 * @param folder
	 *            the <code>IVfsFolder</code> to be checked out by this
	 *            action.
	 * @param activity
	 *            the activity where the recorded file items are to be checked
	 *            out
	 * @param depth
	 *            the depth of the (recursive) check out (<code>0</code> => an
	 *            individual resource checkout, <code>1</code> => a deep
	 *            checkout).
	 */
	public EditAction(IVfsFolder folder, IVfsActivity activity, int depth) {
		this(folder, activity, depth, false, null);
	}

	/**
	 * Creates an <code>EditAction</code> object that checks out a given
	 * folder.
	 * 
	 * @param folder
	 *            the <code>IVfsFolder</code> to be checked out by this
	 *            action.
	 * @param activity
	 *            the activity where the recorded file items are to be checked
	 *            out
	 * @param depth
	 *            the depth of the (recursive) check out (<code>0</code> => an
	 *            individual resource checkout, <code>1</code> => a deep
	 *            checkout).
	 * @param progressMonitor
	 *            a progressMonitor to be informed about progress,
	 *            success/failure and other information. Can be
	 *            <code>null</code>.
	 */
	public EditAction(IVfsFolder folder, IVfsActivity activity, int depth,
			IVfsProgressMonitor progressMonitor) {
		this(folder, activity, depth, false, progressMonitor);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.dranero.dtr.client.lib.vfs.actions.IVfsAction#execute()
	 */
	public void execute() {
		// onStart comes before the recorder starts and onFinish after it finishes, so the monitor
		// callbacks bracket the recorded work.
		if (m_progressMonitor != null) {
			m_progressMonitor.onStart(); // tell progressMonitor to start progress
		}
		VfsActionRecorder.getRecorder().start();
		
		// execute action and report progress and success/error
		Throwable t = null;
		boolean alreadyLoggedInActionLog = false;
		try 
		{
			// If element 0 is null and no folder is set, nothing is checked out and onFinish
			// receives a null error.
			if (m_folderItems != null 
					&& m_folderItems[0] != null) 
			{
				// The default activity is taken from the first item's workspace and applies to
				// every item in the array.
				if (m_activity == null)
					m_activity = m_folderItems[0].getWorkspace().getDefaultActivity();
				
				// Only element 0 is tested; in the folder branch, a later element that is not a
				// folder fails the cast and ends the loop.
				if (m_folderItems[0] instanceof IVfsFile)
				{
					// A failing item ends the loop; items checked out before it are not undone
					// here.
					for (int i=0; i<m_folderItems.length; i++)
						m_folderItems[i].checkOutForEdit(m_activity, m_exclusive);
				}
				else if (m_folderItems[0] instanceof IVfsFolder)
				{
					// A non-recursive exclusive checkout uses the item-level call, which takes no
					// depth; every other combination passes m_depth.
					if(m_depth == 0 && m_exclusive == true)
					{
						for (int i=0; i<m_folderItems.length; i++)
							m_folderItems[i].checkOutForEdit(m_activity, m_exclusive);
					}
					else
					{
						for (int i=0; i<m_folderItems.length; i++)
							((IVfsFolder)m_folderItems[i]).checkOutForEdit(m_activity, m_depth, m_exclusive);
					}
				}
			}
			else if (m_folder != null) 
			{
				if (m_activity == null)
					m_activity = m_folder.getWorkspace().getDefaultActivity();
				
				// Same choice as for the array form: depth 0 with exclusive uses the call without
				// a depth.
				if(m_depth == 0 && m_exclusive == true)
				{
					m_folder.checkOutForEdit(m_activity, m_exclusive);
				}
				else
				{
					m_folder.checkOutForEdit(m_activity, m_depth, m_exclusive);
				}
			}
		} 
		catch (VfsException x) {
			// A VfsException reaches the monitor with alreadyLoggedInActionLog set; any other
			// exception reaches it with that flag cleared.
			LogUtil.logCaughtException(LOCATION, x);
			t = x;
			alreadyLoggedInActionLog = true;
		} 
		catch (Exception x) {
			// Exceptions are kept in t rather than rethrown, so execute() returns normally after
			// any Exception and callers learn of it only through the monitor.
			LogUtil.logException(LOCATION, x);
			t = x;
		}
		
		// Runs after success and after a caught exception alike, pairing with the start call
		// above.
		VfsActionRecorder.getRecorder().finish();
		if (m_progressMonitor != null) {
			m_progressMonitor.onFinish(t,			// tell progress monitor about finish with error if any
                                       alreadyLoggedInActionLog);
		}
		// Written last, so a thread that reads true also sees the recorder finished and the
		// monitor notified.
		m_hasFinished = true;
		
	}

	/* (non-Javadoc)
	 * @see com.dranero.dtr.client.lib.vfs.actions.IVfsAction#hasFinished()
	 */
	public boolean hasFinished() {
		return m_hasFinished;
	}
	
	/**
	 * Filled in while LOCATION is initialized; it has no initializer of its own, so nothing clears
	 * it afterwards.
	 */
	static Class cachedEditActionClass;
	
	/**
	 * Turns the checked ClassNotFoundException into an unchecked NoClassDefFoundError, so this can
	 * be called from a static field initializer.
	 */
	static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
