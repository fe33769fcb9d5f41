/*
 * Downloads versioned content for one kind of target fixed at construction: a single activity,
 * several activities, one folder item or several folder items. execute checks those targets in
 * that order and acts on the first non-null one. It calls forceDownload when m_forced is set and
 * download otherwise. The run is bracketed by VfsActionRecorder start and finish and by the
 * optional monitor's onStart and onFinish. Any exception is logged and handed to onFinish instead
 * of being thrown.
 */
package com.dranero.dtr.client.lib.vfs.actions;

import com.dranero.dtr.client.lib.protocol.util.LogUtil;
import com.sap.tc.logging.Location;
import com.dranero.dtr.client.lib.vfs.IVfsActivity;
import com.dranero.dtr.client.lib.vfs.IVfsActivityRecordedFolderItem;
import com.dranero.dtr.client.lib.vfs.VfsActionRecorder;
import com.dranero.dtr.client.lib.vfs.VfsException;

public class DownloadAction extends BaseAction
{
	IVfsActivity m_activity;
	IVfsActivity[] m_activities;
	IVfsActivityRecordedFolderItem m_folderItem;
	IVfsActivityRecordedFolderItem[] m_folderItems;
	/**
	 * Chooses forceDownload over download for every target.
	 */
	boolean m_forced;

	///////////////////////////////////////////////////////////////////////////
	public DownloadAction(IVfsActivityRecordedFolderItem folderItem, boolean forced)
	{
		this(folderItem, forced, null);
	}

	///////////////////////////////////////////////////////////////////////////
	public DownloadAction(IVfsActivityRecordedFolderItem folderItem, boolean forced, IVfsProgressMonitor progressMonitor)
	{
		super(folderItem.getVersionedFileSystemManager());
		m_folderItem = folderItem;
		m_forced = forced;
		m_progressMonitor = progressMonitor;
	}

	///////////////////////////////////////////////////////////////////////////
	public DownloadAction(IVfsActivityRecordedFolderItem[] folderItems, boolean forced)
	{
		this(folderItems, forced, null);
	}

	///////////////////////////////////////////////////////////////////////////
	public DownloadAction(IVfsActivityRecordedFolderItem[] folderItems, boolean forced, IVfsProgressMonitor progressMonitor)
	{
		// A null or empty array gives the base class a null manager instead of failing here. In
		// execute, a null array matches no branch and an empty one loops zero times.
		super(folderItems != null && folderItems.length > 0 ? folderItems[0].getVersionedFileSystemManager() : null);
		m_folderItems = folderItems;
		m_forced = forced;
		m_progressMonitor = progressMonitor;
	}

	///////////////////////////////////////////////////////////////////////////
	public DownloadAction(IVfsActivity activity, boolean forced)
	{
		this(activity, forced, null);
	}

	///////////////////////////////////////////////////////////////////////////
	public DownloadAction(IVfsActivity activity, boolean forced, IVfsProgressMonitor progressMonitor)
	{
		super(activity.getVersionedFileSystemManager());
		m_activity = activity;
		m_forced = forced;
		m_progressMonitor = progressMonitor;
	}

	///////////////////////////////////////////////////////////////////////////
	public DownloadAction(IVfsActivity[] activities, boolean forced)
	{
		this(activities, forced, null);
	}

	///////////////////////////////////////////////////////////////////////////
	public DownloadAction(IVfsActivity[] activities, boolean forced, IVfsProgressMonitor progressMonitor)
	{
		// Same rule as the folder-item array: a null or empty array yields a null manager and no
		// downloads.
		super(activities != null && activities.length > 0 ? activities[0].getVersionedFileSystemManager() : null);
		m_activities = activities;
		m_forced = forced;
		m_progressMonitor = progressMonitor;
	}

	///////////////////////////////////////////////////////////////////////////
	public void execute()
	{
		if (m_progressMonitor != null)
		{
			m_progressMonitor.onStart();
		}

		VfsActionRecorder.getRecorder().start();

		// Carries the failure to onFinish; null means every download succeeded.
		Throwable rethrowableException = null;

		try
		{
			// Each constructor sets exactly one target field, so only one of these branches runs.
			if (m_activity != null)
			{
				if (m_forced)
				{
					m_activity.forceDownload();
				}
				else
				{
					m_activity.download();
				}
			}
			else if (m_activities != null)
			{
				if (m_forced)
				{
					// Activities are handled in array order, and the first exception ends the
					// loop, leaving later activities undone.
					for (int i=0; i<m_activities.length; i++)
					{
						m_activities[i].forceDownload();
					}
				}
				else
				{
					for (int i=0; i<m_activities.length; i++)
					{
						m_activities[i].download();
					}
				}
			}
			else if (m_folderItem != null)
			{
				if( m_forced )
				{
					m_folderItem.forceDownload();
				}
				else
				{
					m_folderItem.download();
				}
			}
			else if (m_folderItems != null)
			{
				if (m_forced)
				{
					// Same ordering as the activity loops: a failure on item i skips items i+1
					// onward.
					for (int i=0; i<m_folderItems.length; i++)
					{
						m_folderItems[i].forceDownload();
					}
				}
				else
				{
					for (int i=0; i<m_folderItems.length; i++)
					{
						m_folderItems[i].download();
					}
				}
			}
		}
		catch (VfsException ex)
		{
			// VfsException is logged as a caught exception, and any other exception through
			// logException. Both become the value given to onFinish.
			LogUtil.logCaughtException(LOCATION, ex);
			rethrowableException = ex;
		}
		catch (Exception ex)
		{
			LogUtil.logException(LOCATION, ex);
			rethrowableException = ex;
		}
		
		// Reached whether or not a download failed, because the catches do not rethrow.
		VfsActionRecorder.getRecorder().finish();

		if (m_progressMonitor != null)
		{
			m_progressMonitor.onFinish(rethrowableException);
		}
		
		// Set after onFinish has been called, so pollers of hasFinished see completion only once
		// the monitor has been told.
		m_hasFinished = true;
	}
	
	volatile boolean m_hasFinished = false;
	
	///////////////////////////////////////////////////////////////////////////
	public boolean hasFinished()
	{
		return m_hasFinished;
	}

	private static final Location LOCATION = Location.getLocation(DownloadAction.class);
}
