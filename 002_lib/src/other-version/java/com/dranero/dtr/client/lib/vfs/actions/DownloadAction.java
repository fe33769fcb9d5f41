/*
 * Downloads content for one activity, several activities, one item or several items, and a flag
 * chooses a forced or a normal download. Each constructor sets one target, and execute tests them
 * in a fixed order: single activity, activity array, single item, item array. The work is
 * bracketed by the recorder's start and finish. Any failure is passed to an optional progress
 * monitor instead of being thrown.
 */
package com.dranero.dtr.client.lib.vfs.actions;

import com.sap.tc.logging.Location;
import com.dranero.dtr.client.lib.protocol.util.LogUtil;
import com.dranero.dtr.client.lib.vfs.IVfsActivity;
import com.dranero.dtr.client.lib.vfs.IVfsActivityRecordedFolderItem;
import com.dranero.dtr.client.lib.vfs.VfsActionRecorder;
import com.dranero.dtr.client.lib.vfs.VfsException;

public class DownloadAction extends BaseAction {

    IVfsActivity m_activity;
    IVfsActivity[] m_activities;
    IVfsActivityRecordedFolderItem m_folderItem;
    IVfsActivityRecordedFolderItem[] m_folderItems;
    IVfsProgressMonitor m_progressMonitor;
    /**
     * When true, forceDownload is called in place of download for every target.
     */
    boolean m_forced;
    volatile boolean m_hasFinished;
    private static final Location LOCATION = Location.getLocation(DownloadAction.class);

    public DownloadAction(IVfsActivityRecordedFolderItem folderItem, boolean forced) {
	this(folderItem, forced, null);
    }

    public DownloadAction(IVfsActivityRecordedFolderItem folderItem, boolean forced,
	    IVfsProgressMonitor progressMonitor) {
	super(folderItem.getVersionedFileSystemManager());

	m_hasFinished = false;

	m_folderItem = folderItem;
	m_forced = forced;
	m_progressMonitor = progressMonitor;
    }

    public DownloadAction(IVfsActivityRecordedFolderItem[] folderItems, boolean forced) {
	this(folderItems, forced, null);
    }

    public DownloadAction(IVfsActivityRecordedFolderItem[] folderItems, boolean forced,
	    IVfsProgressMonitor progressMonitor) {
	// A null or empty array yields a null manager, which BaseAction rejects with
	// IllegalArgumentException.
	super(((((folderItems != null) && (folderItems.length > 0)) ? folderItems[0]
		.getVersionedFileSystemManager() : null)));

	m_hasFinished = false;

	m_folderItems = folderItems;
	m_forced = forced;
	m_progressMonitor = progressMonitor;
    }

    public DownloadAction(IVfsActivity activity, boolean forced) {
	this(activity, forced, null);
    }

    public DownloadAction(IVfsActivity activity, boolean forced, IVfsProgressMonitor progressMonitor) {
	super(activity.getVersionedFileSystemManager());

	m_hasFinished = false;

	m_activity = activity;
	m_forced = forced;
	m_progressMonitor = progressMonitor;
    }

    public DownloadAction(IVfsActivity[] activities, boolean forced) {
	this(activities, forced, null);
    }

    public DownloadAction(IVfsActivity[] activities, boolean forced, IVfsProgressMonitor progressMonitor) {
	// As with the item array, a null or empty activity array ends in IllegalArgumentException from
	// BaseAction.
	super(((((activities != null) && (activities.length > 0)) ? activities[0].getVersionedFileSystemManager()
		: null)));

	m_hasFinished = false;

	m_activities = activities;
	m_forced = forced;
	m_progressMonitor = progressMonitor;
    }

    public void execute() {
	if (m_progressMonitor != null) {
	    m_progressMonitor.onStart();
	}

	VfsActionRecorder.getRecorder().start();

	Throwable throwable = null;
	try {

	    if (m_activity != null) {
		if (m_forced) {
		    m_activity.forceDownload();
		} else {
		    m_activity.download();
		}
	    } else if (m_activities != null) {
		if (m_forced) {
		    // Activities are downloaded one at a time in array order. The first failure stops the
		    // loop, leaving the rest undone, and is reported through onFinish.
		    for (int i = 0; i < m_activities.length; i++) {
			m_activities[i].forceDownload();
		    }
		} else {
		    for (int i = 0; i < m_activities.length; i++) {
			m_activities[i].download();
		    }
		}
	    } else if (m_folderItem != null) {
		if (m_forced) {
		    m_folderItem.forceDownload();
		} else {
		    m_folderItem.download();
		}
	    } else if (m_folderItems != null) {
		if (m_forced) {
		    // The item loops follow the same order and stop at the first failure.
		    for (int i = 0; i < m_folderItems.length; i++) {
			m_folderItems[i].forceDownload();
		    }
		} else {
		    for (int i = 0; i < m_folderItems.length; i++) {
			m_folderItems[i].download();
		    }
		}
	    }
	} catch (VfsException x) {
	    LogUtil.logCaughtException(LOCATION, x);
	    throwable = x;
	} catch (Exception x) {
	    LogUtil.logException(LOCATION, x);
	    throwable = x;
	}

	VfsActionRecorder.getRecorder().finish();

	if (m_progressMonitor != null) {
	    m_progressMonitor.onFinish(throwable);
	}

	// The flag is volatile and set last, so a thread polling hasFinished sees true only after the
	// monitor returns.
	m_hasFinished = true;
    }

    public boolean hasFinished() {
	return m_hasFinished;
    }

}
