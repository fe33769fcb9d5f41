package com.dranero.dtr.client.lib.vfs.actions;

import com.sap.tc.logging.Location;
import com.dranero.dtr.client.lib.protocol.util.LogUtil;
import com.dranero.dtr.client.lib.vfs.IVfsFolderItem;
import com.dranero.dtr.client.lib.vfs.VfsActionRecorder;
import com.dranero.dtr.client.lib.vfs.VfsException;

/**
 * The <code>RemoveAction</code> implements a DTR action for 
 * removing folder items from local database.
 * <p>
 * Use the {@link ImmediateDeleteAction} for hierarchical and irrevocable 
 * deletion of file items on the repository.
 * 
 */
public class RemoveAction extends BaseAction {
	IVfsFolderItem m_folderItem;

	/**
	 * Set only by the array constructors; m_folderItem is set only by the single-item ones.
	 */
	IVfsFolderItem[] m_folderItems; 
	
	IVfsProgressMonitor m_progressMonitor;

	volatile boolean m_hasFinished = false;
	
	/**
	 * The class object is loaded by name once and cached before the logging location is looked up.
	 */
	private final static Location LOCATION = Location.getLocation(RemoveAction.cachedRemoveActionClass == null ? (RemoveAction.cachedRemoveActionClass = loadClass("com.dranero.dtr.client.lib.vfs.actions.RemoveAction")) : RemoveAction.cachedRemoveActionClass ); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

	/**
	 * Creates a <code>RemoveAction</code> object that removes a
	 * given folder item from the client.
	 * 
	 * @param folderItem
	 *            an <code>IVfsFolderItem</code> representing the file item to
	 *            be removed from the client.
	 */
	public RemoveAction(IVfsFolderItem folderItem) {
		this(folderItem, null);
	}

	/**
	 * Creates a <code>RemoveAction</code> object that removes a
	 * given folder item from the client.
	 * 
	 * @param folderItem
	 *            an <code>IVfsFolderItem</code> representing the file item to
	 *            be removed from the client.
	 * @param progressMonitor
	 *            a progressMonitor to be informed about progress,
	 *            success/failure and other information. Can be
	 *            <code>null</code>.
	 */
	public RemoveAction(IVfsFolderItem folderItem, IVfsProgressMonitor progressMonitor) {
		// folderItem must not be null, because its manager is read here.
		super(folderItem.getVersionedFileSystemManager());
		this.m_folderItem = folderItem;
		this.m_progressMonitor = progressMonitor;
	}

	/**
	 * Creates a <code>RemoveAction</code> object that removes a
	 * given set of folder item from the client.
	 * 
	 * @param folderItems
	 *            an <code>IVfsFolderItem[]</code> representing the file items to
	 *            be removed from the client.
	 */
	public RemoveAction(IVfsFolderItem[] folderItems) {
		this(folderItems, null);
	}

	/**
	 * Creates a <code>RemoveAction</code> object that removes a
	 * given set of folder item from the client.
	 * 
	 * @param folderItems
	 *            an <code>IVfsFolderItem[]</code> representing the file items to
	 *            be removed from the client.
	 * @param progressMonitor
	 *            a progressMonitor to be informed about progress,
	 *            success/failure and other information. Can be
	 *            <code>null</code>.
	 */
	public RemoveAction(IVfsFolderItem[] folderItems, IVfsProgressMonitor progressMonitor) {
		// A null or empty array hands the base class a null manager; execute() then removes
		// nothing and reports a null error.
		super(folderItems != null && folderItems.length > 0 ? folderItems[0].getVersionedFileSystemManager() : null);
		this.m_folderItems = folderItems;
		this.m_progressMonitor = progressMonitor;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.dranero.dtr.client.lib.vfs.actions.IVfsAction#execute()
	 */
	public void execute() {
		if (m_progressMonitor != null) {
			m_progressMonitor.onStart(); // tell progressMonitor to start progress
		}
		VfsActionRecorder.getRecorder().start();
		// execute action and report progress and success/error
		Throwable t = null;
		
		try {
			// This test is not joined to the next by else, so both forms run if both fields are
			// set.
			if (m_folderItem != null)
				m_folderItem.removeFromClient();
			// A failing item ends the loop; items removed before it stay removed.
			if (m_folderItems != null)
				for (int i=0; i<m_folderItems.length; i++)
					m_folderItems[i].removeFromClient();
		} 
		catch (VfsException x) {
			// Both exception kinds end up in t and reach the monitor through the one-argument
			// onFinish.
			LogUtil.logCaughtException(LOCATION, x);
			t = x;
		} 
		catch (Exception x) {
			LogUtil.logException(LOCATION, x);
			t = x;
		}
		
		VfsActionRecorder.getRecorder().finish();
		if (m_progressMonitor != null) {
			m_progressMonitor.onFinish(t);
		}
		// Set after the monitor is told, so a polling thread never sees completion first.
		m_hasFinished = true;
	}
	
	/* (non-Javadoc)
	 * @see com.dranero.dtr.client.lib.vfs.actions.IVfsAction#hasFinished()
	 */
	public boolean hasFinished() {
		return m_hasFinished;
	}
	
	static Class cachedRemoveActionClass;
	
	static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
