/*
 * Checks out and deletes either one item or a batch under an activity, as one recorded action. On
 * execute, a null activity is replaced by the workspace's default one. The outcome goes to an
 * optional progress monitor rather than to the caller.
 */
package com.dranero.dtr.client.lib.vfs.actions;

import com.sap.tc.logging.Location;
import com.dranero.dtr.client.lib.protocol.util.LogUtil;
import com.dranero.dtr.client.lib.vfs.IVfsActivity;
import com.dranero.dtr.client.lib.vfs.IVfsActivityRecordedFolderItem;
import com.dranero.dtr.client.lib.vfs.VfsActionRecorder;
import com.dranero.dtr.client.lib.vfs.VfsException;

/**
 * This action performs a deletion of one or more resources (files/folders).
 */
public class DeleteAction extends BaseAction {

    IVfsActivityRecordedFolderItem m_folderItem;
    IVfsActivityRecordedFolderItem[] m_folderItems;
    IVfsActivity m_activity;
    IVfsProgressMonitor m_progressMonitor;
    volatile boolean m_hasFinished = false;

    private static final Location LOCATION = Location.getLocation(DeleteAction.class);

    public DeleteAction(IVfsActivityRecordedFolderItem folderItem, IVfsActivity activity) {
	this(folderItem, activity, null);
    }

    public DeleteAction(IVfsActivityRecordedFolderItem folderItem, IVfsActivity activity,
	    IVfsProgressMonitor progressMonitor) {
	super(folderItem.getVersionedFileSystemManager());

	m_folderItem = folderItem;
	m_activity = activity;
	m_progressMonitor = progressMonitor;

    }

    public DeleteAction(IVfsActivityRecordedFolderItem[] folderItems, IVfsActivity activity) {
	this(folderItems, activity, null);
    }

    public DeleteAction(IVfsActivityRecordedFolderItem[] folderItems, IVfsActivity activity,
	    IVfsProgressMonitor progressMonitor) {
	// The manager comes from the first item, so an empty array fails with
	// ArrayIndexOutOfBoundsException.
	super(folderItems[0].getVersionedFileSystemManager());

	m_folderItems = folderItems;
	m_activity = activity;
	m_progressMonitor = progressMonitor;

    }

    @Override
    public void execute() {

	if (m_progressMonitor != null) {
	    m_progressMonitor.onStart();
	}

	VfsActionRecorder.getRecorder().start();

	Throwable throwable = null;
	try {
	    // Each constructor sets only one of the two item fields. The resolved default activity is
	    // stored back in m_activity, so a later run reuses it.
	    if (m_folderItem != null) {
		if (m_activity == null) {
		    m_activity = m_folderItem.getWorkspace().getDefaultActivity();
		}

		m_folderItem.checkOutAndDelete(m_activity);
	    } else if (m_folderItems != null) {
		if (m_activity == null) {
		    m_activity = m_folderItems[0].getWorkspace().getDefaultActivity();
		}

		// The batch is handed in one call to the first item's workspace rather than deleted item
		// by item.
		m_folderItems[0].getWorkspace().checkoutAndDelete(m_folderItems, m_activity);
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

	m_hasFinished = true;
    }

    @Override
    public boolean hasFinished() {
	return m_hasFinished;
    }

}
