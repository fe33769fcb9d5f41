package com.dranero.dtr.client.lib.vfs.actions;

import com.sap.tc.logging.Location;
import com.dranero.dtr.client.lib.protocol.util.LogUtil;
import com.dranero.dtr.client.lib.vfs.IVfsActivity;
import com.dranero.dtr.client.lib.vfs.IVfsActivityRecordedFolderItem;
import com.dranero.dtr.client.lib.vfs.VfsActionRecorder;
import com.dranero.dtr.client.lib.vfs.VfsException;

/**
 * The <code>MoveAction</code> implements a DTR action for the
 * move of folderItems between activities.
 * 
 */
public class MoveAction extends BaseAction {
	/**
	 * Each constructor sets either m_folderItem or m_tuppels; execute() prefers m_folderItem if
	 * both were set.
	 */
	IVfsActivityRecordedFolderItem m_folderItem = null;
	
	FolderItemAndActivityTuppel[] m_tuppels = null;

	/**
	 * Used only with m_folderItem; in the array form each tuppel carries its own source activity.
	 */
	IVfsActivity m_sourceActivity = null;

	IVfsActivity m_destinationActivity = null;
	
	IVfsProgressMonitor m_progressMonitor;

	volatile boolean m_hasFinished = false;
	
	/**
	 * The class object is loaded by name once and cached before the logging location is looked up.
	 */
	private final static Location LOCATION = Location.getLocation(MoveAction.cachedMoveActionClass == null ? (MoveAction.cachedMoveActionClass = loadClass("com.dranero.dtr.client.lib.vfs.actions.MoveAction")) : MoveAction.cachedMoveActionClass ); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

	/**
	 * Creates a <code>MoveAction</code> object that moves a given
	 * folderItem from a sourceActivity to a destinationActivity.
	 * 
	 * @param folderItem
	 *            an <code>IVfsActivityRecordedFolderItem</code> which 
	 *            represents the file item which should be moved.
	 * @param sourceActivity
	 *            an <code>IVfsActivity</code> which 
	 *            represents the source activity to be moved from.
	 * @param destinationActivity
	 *            an <code>IVfsActivity</code> which 
	 *            represents the destination activity to be moved to.
	 */
	public MoveAction(IVfsActivityRecordedFolderItem folderItem, IVfsActivity sourceActivity, IVfsActivity destinationActivity) {
		this(folderItem, sourceActivity, destinationActivity, null);
	}

	/**
	 * Creates a <code>MoveAction</code> object that moves a given
	 * folderItem from a sourceActivity to a destinationActivity.
	 * 
	 * @param folderItem
	 *            an <code>IVfsActivityRecordedFolderItem</code> which 
	 *            represents the file item to be moved.
	 * @param sourceActivity
	 *            an <code>IVfsActivity</code> which 
	 *            represents the source activity to be moved from.
	 * @param destinationActivity
	 *            an <code>IVfsActivity</code> which 
	 *            represents the destination activity to be moved to.
	 * @param progressMonitor
	 *            a progressMonitor to be informed about progress,
	 *            success/failure and other information. Can be
	 *            <code>null</code>.
	 */
	public MoveAction(IVfsActivityRecordedFolderItem folderItem, IVfsActivity sourceActivity, IVfsActivity destinationActivity, IVfsProgressMonitor progressMonitor) {
		// The manager comes from the destination activity, so destinationActivity must not be
		// null; folderItem and sourceActivity are not checked here.
		super(destinationActivity.getVersionedFileSystemManager());
		this.m_folderItem = folderItem;
		this.m_sourceActivity = sourceActivity;
		this.m_destinationActivity = destinationActivity;
		this.m_progressMonitor = progressMonitor;
	}

	/**
	 * Creates a <code>MoveAction</code> object that moves a given
	 * set of folder items from their source activities to a destination activity.
	 * 
	 * @param folderItemWithSourceActivityTuppels
	 *            the file items to be moved by this action, each paired
	 *            with its source activity.
	 * @param destinationActivity
	 *            an <code>IVfsActivity</code> which 
	 *            represents the destination activity to be moved to.
	 */
	public MoveAction(FolderItemAndActivityTuppel[] folderItemWithSourceActivityTuppels, IVfsActivity destinationActivity) {
		this(folderItemWithSourceActivityTuppels, destinationActivity, null);
	}

	/**
	 * Creates a <code>MoveAction</code> object that moves a given
	 * set of folder items from their source activities to a destination activity.
	 * 
	 * @param folderItemWithSourceActivityTuppels
	 *            the file items to be moved by this action, each paired
	 *            with its source activity.
	 * @param destinationActivity
	 *            an <code>IVfsActivity</code> which 
	 *            represents the destination activity to be moved to.
	 * @param progressMonitor
	 *            a progressMonitor to be informed about progress,
	 *            success/failure and other information. Can be
	 *            <code>null</code>.
	 */
	public MoveAction(FolderItemAndActivityTuppel[] folderItemWithSourceActivityTuppels, IVfsActivity destinationActivity, IVfsProgressMonitor progressMonitor) {
		// Same manager rule; the array and its elements are not checked until execute() walks
		// them.
		super(destinationActivity.getVersionedFileSystemManager());
		this.m_tuppels = folderItemWithSourceActivityTuppels;
		this.m_destinationActivity = destinationActivity;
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
			// With both fields null nothing is moved and onFinish gets a null error; tuppels are
			// moved in array order, a failure stops the loop, and this method does not move
			// earlier items back.
			if (m_folderItem != null)
				m_folderItem.move(m_sourceActivity, m_destinationActivity);
			else if (m_tuppels != null)
				for (int i=0; i<m_tuppels.length; i++)
					m_tuppels[i].folderItem.move(m_tuppels[i].activity, m_destinationActivity);
		} 
		catch (VfsException x) {
			// A VfsException and any other exception both end up in t and reach the monitor
			// through the one-argument onFinish.
			LogUtil.logCaughtException(LOCATION, x);
			t = x;
		} 
		catch (Exception x) {
			LogUtil.logException(LOCATION, x);
			t = x;
		}
		
		VfsActionRecorder.getRecorder().finish();
		if (m_progressMonitor != null)
			m_progressMonitor.onFinish(t);
		// Set after the recorder finishes and the monitor is told, so a polling thread sees
		// completion only after both.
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
	static Class cachedMoveActionClass;
	
	static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
