/*
 * Creates and checks out one folder, or a batch of folder items, under an activity to a given
 * depth. execute brackets the work with the recorder's start and finish and reports the outcome to
 * an optional progress monitor.
 */
package com.dranero.dtr.client.lib.vfs.actions;

import com.sap.tc.logging.Location;
import com.dranero.dtr.client.lib.protocol.util.LogUtil;
import com.dranero.dtr.client.lib.vfs.IVfsActivity;
import com.dranero.dtr.client.lib.vfs.IVfsActivityRecordedFolderItem;
import com.dranero.dtr.client.lib.vfs.IVfsFolder;
import com.dranero.dtr.client.lib.vfs.VfsActionRecorder;
import com.dranero.dtr.client.lib.vfs.VfsException;

public class AddAction extends BaseAction {

    IVfsFolder m_folder;
    IVfsActivityRecordedFolderItem[] m_folderItems;

    IVfsActivity m_activity;
    int m_depth;
    IVfsProgressMonitor m_progressMonitor;
    volatile boolean m_hasFinished = false;

    private static final Location LOCATION = Location.getLocation(AddAction.class);

    public AddAction(IVfsFolder folder, IVfsActivity activity, int depth) {
	this(folder, activity, depth, null);
    }

    public AddAction(IVfsFolder folder, IVfsActivity activity, int depth, IVfsProgressMonitor progressMonitor) {
	super(folder.getVersionedFileSystemManager());

	m_folder = folder;
	m_activity = activity;
	m_depth = depth;
	m_progressMonitor = progressMonitor;
    }

    public AddAction(IVfsActivityRecordedFolderItem[] folderItems, IVfsActivity activity, int depth) {
	this(folderItems, activity, depth, null);
    }

    /**
     * The manager is read from the first item, so an empty array fails here with
     * ArrayIndexOutOfBoundsException.
     */
    public AddAction(IVfsActivityRecordedFolderItem[] folderItems, IVfsActivity activity, int depth,
	    IVfsProgressMonitor progressMonitor) {
	super(folderItems[0].getVersionedFileSystemManager());

	m_folderItems = folderItems;
	m_activity = activity;
	m_depth = depth;
	m_progressMonitor = progressMonitor;
    }

    public void execute() {

	if (m_progressMonitor != null) {
	    m_progressMonitor.onStart();
	}

	VfsActionRecorder.getRecorder().start();

	Throwable throwable = null;
	try {

	    // Each constructor sets only one of the two targets. A null activity is replaced by the
	    // workspace's default activity and stored in the field, so a later run reuses it.
	    if (m_folder != null) {
		if (m_activity == null) {
		    m_activity = m_folder.getWorkspace().getDefaultActivity();
		}

		m_folder.createAndCheckout(m_activity, m_depth);

	    } else if (m_folderItems != null) {
		if (m_activity == null) {
		    m_activity = m_folderItems[0].getWorkspace().getDefaultActivity();
		}

		// The whole batch is handed in one call to the first item's workspace.
		m_folderItems[0].getWorkspace().createAndCheckout(m_folderItems, m_activity, m_depth);
	    }

	} catch (VfsException x) {
	    throwable = x;
	    LogUtil.logCaughtException(LOCATION, x);
	} catch (Exception x) {
	    throwable = x;
	    LogUtil.logException(LOCATION, x);
	}

	VfsActionRecorder.getRecorder().finish();

	// Notify action listener
	if (m_progressMonitor != null) {
	    m_progressMonitor.onFinish(throwable);
	}

	// The flag is volatile and set last, so a thread polling hasFinished sees true only after the
	// monitor has been told.
	m_hasFinished = true;
    }

    public boolean hasFinished() {
	return m_hasFinished;
    }
}
