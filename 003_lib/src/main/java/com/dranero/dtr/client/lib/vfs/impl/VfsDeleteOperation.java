/*
 * Defines a delete operation over an array of folder items. Each item is macro-locked against this
 * operation, then checked out and deleted in the operation's activity, through the forced path
 * when the force flag is set.
 */
package com.dranero.dtr.client.lib.vfs.impl;

import com.dranero.dtr.client.lib.macro.impl.OperationType;
import com.dranero.dtr.client.lib.vfs.IVfsActivity;
import com.dranero.dtr.client.lib.vfs.IVfsActivityRecordedFolderItem;
import com.dranero.dtr.client.lib.vfs.VfsException;

/**
 * The VFS operation that represents the delete operation on folder item.
 */

public class VfsDeleteOperation extends VfsOperation
{

	/**
	 * Constructor for the delete operation class.
	 * @param folderItems
	 * @param depth - Not used.
	 * @param activity
	 */
	public VfsDeleteOperation(IVfsActivityRecordedFolderItem[] folderItems, int depth, IVfsActivity activity, boolean forceOperation)
	{
		// The depth argument is dropped, so a delete behaves the same whatever depth is passed.
		this(folderItems,activity,forceOperation);
	}

	public VfsDeleteOperation(IVfsActivityRecordedFolderItem[] folderItems, IVfsActivity activity,boolean forceOperation)
	{
		super(folderItems, activity,OperationType.DELETE_OPERATION,forceOperation);
	}

	public void perform() throws VfsException
	{
		// Items are handled in array order, and an exception thrown for any item ends the loop, so
		// later items are neither locked nor deleted.
		for (int i=0;i<m_folderItems.length;i++){
			IVfsActivityRecordedFolderItem foldItem = m_folderItems[i];
			((VfsActivityRecordedFolderItem)foldItem).setMacroLock(true, this);
			IVfsActivity activity = m_activity;
			if (m_forceOperation){
				((VfsActivityRecordedFolderItem)foldItem).checkOutAndDeleteForced(activity,0);
			}else{
				((VfsActivityRecordedFolderItem)foldItem).checkOutAndDelete(activity,false,false);
			}
		}
	}

}
