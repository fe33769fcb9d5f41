package com.dranero.dtr.client.lib.vfs.actions;

import com.dranero.dtr.client.lib.vfs.IVfsActivity;
import com.dranero.dtr.client.lib.vfs.IVfsActivityRecordedFolderItem;

/**
 * The <code>FolderItemAndActivityTuppel</code> groups folder items and
 * activities for simple passing to actions like {@link MoveAction}.
 *
 */
public class FolderItemAndActivityTuppel
{
	public final IVfsActivityRecordedFolderItem folderItem;
	public final IVfsActivity activity;
	
	public FolderItemAndActivityTuppel(IVfsActivityRecordedFolderItem folderItem, IVfsActivity activity)
	{
		// Both fields are final and checked here, so holders of a tuppel never see a null item or
		// activity.
		if (folderItem == null || activity == null)
			throw new IllegalArgumentException("Could not initialize FolderItemAndActivityTuppel because argument is null."); //$NON-NLS-1$
		
		this.folderItem = folderItem;
		this.activity = activity;
	}
}
