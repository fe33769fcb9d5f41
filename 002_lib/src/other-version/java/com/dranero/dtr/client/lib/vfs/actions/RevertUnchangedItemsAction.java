package com.dranero.dtr.client.lib.vfs.actions;

import com.sap.tc.logging.Location;
import com.dranero.dtr.client.lib.protocol.util.LogUtil;
import com.dranero.dtr.client.lib.vfs.IVfsActivity;
import com.dranero.dtr.client.lib.vfs.VfsActionRecorder;
import com.dranero.dtr.client.lib.vfs.VfsException;

/**
 * The <code>RevertUnchangedItemsAction</code> reverses a checkout on 
 * unchanged elements.
 * 
 */
public class RevertUnchangedItemsAction extends BaseAction {
	/**
	 * Each constructor sets either m_activity or m_activities; execute() prefers m_activity if
	 * both were set.
	 */
	IVfsActivity m_activity = null;

	IVfsActivity[] m_activities = null;
	
	IVfsProgressMonitor m_progressMonitor;

	volatile boolean m_hasFinished = false;
	
	/**
	 * The class object is loaded by name once and cached before the logging location is looked up.
	 */
	private final static Location LOCATION = Location.getLocation(RevertUnchangedItemsAction.cachedRevertUnchangedItemsActionClass == null ? (RevertUnchangedItemsAction.cachedRevertUnchangedItemsActionClass = loadClass("com.dranero.dtr.client.lib.vfs.actions.RevertUnchangedItemsAction")) : RevertUnchangedItemsAction.cachedRevertUnchangedItemsActionClass ); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

	/**
	 * Creates a <code>RevertUnchangedItemsAction</code> object that
	 * reverses checkout on unchanged items from an activity.
	 * @param activity
	 *            an <code>IVfsActivity</code> representing the activity
	 *            where the unchanged file items are recorded.
	 */
	public RevertUnchangedItemsAction(IVfsActivity activity) {
		this(activity, null);
	}

	/**
	 * Creates a <code>RevertUnchangedItemsAction</code> object that
	 * reverses checkout on unchanged items from an activity.
	 * 
	 * @param activity
	 *            an <code>IVfsActivity</code> representing the activity
	 *            where the unchanged file items are recorded.
	 * @param progressMonitor
	 *            a progressMonitor to be informed about progress,
	 *            success/failure and other information. Can be
	 *            <code>null</code>.
	 */
	public RevertUnchangedItemsAction(IVfsActivity activity, IVfsProgressMonitor progressMonitor) {
		// activity must not be null, because its manager is read here.
		super(activity.getVersionedFileSystemManager());
		this.m_activity = activity;
		this.m_progressMonitor = progressMonitor;
	}

	/**
	 * Creates a <code>RevertUnchangedItemsAction</code> object that
	 * reverses checkout on unchanged items from a set of activities.
	 * 
	 * @param activities
	 *            an <code>IVfsActivity[]</code> representing a set of database activities
	 *            where the unchanged file items are recorded.
	 */
	public RevertUnchangedItemsAction(IVfsActivity[] activities) {
		this(activities, null);
	}

	/**
	 * Creates a <code>RevertUnchangedItemsAction</code> object that
	 * reverses checkout on unchanged items from a set of activities.
	 * 
	 * @param activities
	 *            an <code>IVfsActivity[]</code> representing a set of database activities
	 *            where the unchanged file items are recorded.
	 * @param progressMonitor
	 *            a progressMonitor to be informed about progress,
	 *            success/failure and other information. Can be
	 *            <code>null</code>.
	 */
	public RevertUnchangedItemsAction(IVfsActivity[] activities, IVfsProgressMonitor progressMonitor) {
		// A null or empty array hands the base class a null manager; execute() then reverts
		// nothing and reports a null error.
		super(activities != null && activities.length > 0 ? activities[0].getVersionedFileSystemManager() : null);
		this.m_activities = activities;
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
			// Activities are processed in array order; a failure stops the loop and later
			// activities are left untouched.
			if (m_activity != null)
				m_activity.uncheckoutUnchangedActivityElements();
			else if (m_activities != null)
				for (int i=0; i<m_activities.length; i++)
					m_activities[i].uncheckoutUnchangedActivityElements();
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
	
	static Class cachedRevertUnchangedItemsActionClass;
	
	static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
