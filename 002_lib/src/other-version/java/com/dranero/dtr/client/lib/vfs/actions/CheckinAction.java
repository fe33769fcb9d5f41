/*
 * Checks in an activity, either normally or without upload, and keeps the collisions the check-in
 * returns. execute brackets the work with the recorder's start and finish and reports to an
 * optional progress monitor. getCollisions returns the empty array until a check-in succeeds, so
 * read it after hasFinished is true.
 */
package com.dranero.dtr.client.lib.vfs.actions;

import com.sap.tc.logging.Location;
import com.dranero.dtr.client.lib.protocol.util.LogUtil;
import com.dranero.dtr.client.lib.vfs.IVfsActivity;
import com.dranero.dtr.client.lib.vfs.IVfsCheckinCollision;
import com.dranero.dtr.client.lib.vfs.VfsActionRecorder;
import com.dranero.dtr.client.lib.vfs.VfsException;

public class CheckinAction extends BaseAction {

    IVfsActivity m_activity;
    boolean m_withoutUpload = false;
    IVfsProgressMonitor m_progressMonitor;
    volatile boolean m_hasFinished = false;
    private static final Location LOCATION = Location.getLocation(CheckinAction.class);
    /**
     * The field starts as an empty array, not null. If a check-in throws, it keeps its previous
     * value.
     */
    IVfsCheckinCollision[] m_checkinCollisions = new IVfsCheckinCollision[0];

    /**
     * Passes a null monitor, so withoutUpload keeps its default of false.
     */
    public CheckinAction(IVfsActivity activity) {
	this(activity, null);
    }

    public CheckinAction(IVfsActivity activity, boolean withoutUpload) {
	this(activity, withoutUpload, null);
    }

    public CheckinAction(IVfsActivity activity, IVfsProgressMonitor progressMonitor) {
	super(activity.getVersionedFileSystemManager());

	m_activity = activity;
	m_progressMonitor = progressMonitor;
    }

    public CheckinAction(IVfsActivity activity, boolean withoutUpload, IVfsProgressMonitor progressMonitor) {
	super(activity.getVersionedFileSystemManager());

	m_activity = activity;
	m_withoutUpload = withoutUpload;
	m_progressMonitor = progressMonitor;
    }

    public void execute() {
	if (m_progressMonitor != null) {
	    m_progressMonitor.onStart();
	}

	VfsActionRecorder.getRecorder().start();

	Throwable throwable = null;
	try {
	    if (m_withoutUpload) {
		m_checkinCollisions = m_activity.checkInWithoutUpload();
	    } else {
		m_checkinCollisions = m_activity.checkIn();
	    }
	} catch (VfsException x) {
	    LogUtil.logCaughtException(LOCATION, x);
	    throwable = x;
	} catch (Exception x) {
	    LogUtil.logException(LOCATION, x);
	    throwable = x;
	}

	VfsActionRecorder.getRecorder().finish();

	// Notify action listener
	if (m_progressMonitor != null) {
	    m_progressMonitor.onFinish(throwable);
	}

	m_hasFinished = true;
    }

    public IVfsCheckinCollision[] getCollisions() {
	return m_checkinCollisions;
    }

    public boolean hasFinished() {
	return m_hasFinished;
    }

}
