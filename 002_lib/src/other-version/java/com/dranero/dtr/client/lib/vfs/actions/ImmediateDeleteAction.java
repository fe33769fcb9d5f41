package com.dranero.dtr.client.lib.vfs.actions;

import com.sap.tc.logging.Location;
import com.dranero.dtr.client.lib.protocol.util.LogUtil;
import com.dranero.dtr.client.lib.vfs.IVfsActivityRecordedFolderItem;
import com.dranero.dtr.client.lib.vfs.VfsActionRecorder;
import com.dranero.dtr.client.lib.vfs.VfsException;

/**
 * The <code>ImmediateDeleteAction</code> implements delete
 * on the DTR. 
 * <p>
 * See the remarks for {@link RemoveAction} about the difference between
 * the two operations.
 * 
 */
public class ImmediateDeleteAction extends BaseAction {
	IVfsActivityRecordedFolderItem m_folderItem;
	
	IVfsProgressMonitor m_progressMonitor;

	volatile boolean m_hasFinished = false;
	
	/**
	 * The class object is loaded by name once and cached before the logging location is looked up.
	 */
	private final static Location LOCATION = Location.getLocation(ImmediateDeleteAction.cachedImmediateDeleteActionClass == null ? (ImmediateDeleteAction.cachedImmediateDeleteActionClass = loadClass("com.dranero.dtr.client.lib.vfs.actions.ImmediateDeleteAction")) : ImmediateDeleteAction.cachedImmediateDeleteActionClass ); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	
	/**
	 * Creates a <code>ImmediateDeleteAction</code> object that removes a
	 * given folder item from the DTR.
	 * 
	 * @param folderItem
	 *            an <code>IVfsActivityRecordedFolderItem</code> representing
	 *            the file item to be removed from DTR.
	 */
	public ImmediateDeleteAction(IVfsActivityRecordedFolderItem folderItem) {
		this(folderItem, null);
	}

	/**
	 * Creates a <code>ImmediateDeleteAction</code> object that removes a
	 * given folder item from the DTR.
	 * 
	 * @param folderItem
	 *            an <code>IVfsActivityRecordedFolderItem</code> representing
	 *            the file item to be removed from DTR.
	 * @param progressMonitor
	 *            a progressMonitor to be informed about progress,
	 *            success/failure and other information. Can be
	 *            <code>null</code>.
	 */
	public ImmediateDeleteAction(IVfsActivityRecordedFolderItem folderItem, IVfsProgressMonitor progressMonitor) {
		// folderItem must not be null, since its manager is read here and later performs the
		// delete.
		super(folderItem.getVersionedFileSystemManager());
		this.m_folderItem = folderItem;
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
		// The delete is issued to the manager with the item as argument, not to the item itself.
		try {
			getVersionedFileSystemManager().immediateHierarchicalDelete(m_folderItem);
		} 
		catch (VfsException x) {
			// Both exception kinds reach the monitor through the one-argument onFinish, so no
			// already-logged flag is passed on.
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
		// Set after onFinish so a polling thread never sees completion before the monitor was
		// told.
		m_hasFinished = true;
	}
	
	/* (non-Javadoc)
	 * @see com.dranero.dtr.client.lib.vfs.actions.IVfsAction#hasFinished()
	 */
	public boolean hasFinished() {
		return m_hasFinished;
	}
	
	/**
	 * Filled in while LOCATION is initialized; having no initializer keeps it from being reset
	 * afterwards.
	 */
	static Class cachedImmediateDeleteActionClass;
	
	static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
