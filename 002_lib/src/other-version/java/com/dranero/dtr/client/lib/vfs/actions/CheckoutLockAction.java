/*
 * Sets or clears the exclusive checkout lock, either on a batch of items or on one folder to a
 * given depth. SET_LOCK and RESET_LOCK name the boolean that chooses the direction. execute
 * brackets the work with the recorder's start and finish and passes any failure to an optional
 * progress monitor instead of throwing it.
 */
package com.dranero.dtr.client.lib.vfs.actions;

import com.sap.tc.logging.Location;
import com.dranero.dtr.client.lib.protocol.util.LogUtil;
import com.dranero.dtr.client.lib.vfs.IVfsActivityRecordedFolderItem;
import com.dranero.dtr.client.lib.vfs.IVfsFile;
import com.dranero.dtr.client.lib.vfs.IVfsFolder;
import com.dranero.dtr.client.lib.vfs.VfsActionRecorder;
import com.dranero.dtr.client.lib.vfs.VfsException;

public class CheckoutLockAction extends BaseAction {

    private IVfsFolder m_folder;
    private IVfsActivityRecordedFolderItem[] m_folderItems;
    private int m_depth;
    private boolean m_setLock;
    public static final boolean SET_LOCK = true;
    public static final boolean RESET_LOCK = false;
    private IVfsProgressMonitor m_progressMonitor;
    private volatile boolean m_hasFinished;

    private static final Location LOCATION = Location.getLocation(CheckoutLockAction.class);

    public CheckoutLockAction(IVfsActivityRecordedFolderItem[] folderItems, int depth, boolean setLock,
	    IVfsProgressMonitor progressMonitor) {
	super(folderItems[0].getVersionedFileSystemManager());

	m_setLock = false;
	m_hasFinished = false;

	m_folderItems = folderItems;
	m_depth = depth;
	m_setLock = setLock;
	m_progressMonitor = progressMonitor;
    }

    public CheckoutLockAction(IVfsFolder folder, int depth, boolean setLock, IVfsProgressMonitor progressMonitor) {
	super(folder.getVersionedFileSystemManager());

	m_setLock = false;
	m_hasFinished = false;

	m_folder = folder;
	m_depth = depth;
	m_setLock = setLock;
	m_progressMonitor = progressMonitor;
    }

    public void execute() {
	if (m_progressMonitor != null) {
	    m_progressMonitor.onStart();
	}

	VfsActionRecorder.getRecorder().start();

	Throwable throwable = null;
	try {
	    // For a batch, the type of the first item picks the loop: files take no depth, folders
	    // take m_depth, and every item is cast to that type. If the first item is null, the batch
	    // is skipped. The folder branch then runs only if m_folder is set, which the array
	    // constructor never does, so nothing is locked.
	    if ((m_folderItems != null) && (m_folderItems[0] != null)) {
		if (m_folderItems[0] instanceof IVfsFile) {
		    for (int i = 0; i < m_folderItems.length; i++) {
			if (!m_setLock) {
			    ((IVfsFile) m_folderItems[i]).resetExclusiveCheckoutLock();
			} else {
			    ((IVfsFile) m_folderItems[i]).setExclusiveCheckoutLock();
			}
		    }
		}
		if (m_folderItems[0] instanceof IVfsFolder) {
		    for (int i = 0; i < m_folderItems.length; i++) {
			if (!m_setLock) {
			    ((IVfsFolder) m_folderItems[i]).resetExclusiveCheckoutLock(m_depth);
			} else {
			    ((IVfsFolder) m_folderItems[i]).setExclusiveCheckoutLock(m_depth);
			}
		    }
		}
	    } else if (m_folder != null) {
		if (!m_setLock) {
		    m_folder.resetExclusiveCheckoutLock(m_depth);
		} else {
		    m_folder.setExclusiveCheckoutLock(m_depth);
		}
	    }
	} catch (VfsException ignoreAlreadyLogged) {
	    LogUtil.logCaughtException(LOCATION, ignoreAlreadyLogged);
	    throwable = ignoreAlreadyLogged;
	} catch (Exception x) {
	    LogUtil.logException(LOCATION, x);
	    throwable = x;
	}

	VfsActionRecorder.getRecorder().finish();

	// Notify action listener
	if (m_progressMonitor != null) {
	    m_progressMonitor.onFinish(throwable);
	}

	// The flag is volatile and set last, so a polling thread sees true only after the monitor has
	// been told.
	m_hasFinished = true;
    }

    public boolean hasFinished() {
	return m_hasFinished;
    }

}
