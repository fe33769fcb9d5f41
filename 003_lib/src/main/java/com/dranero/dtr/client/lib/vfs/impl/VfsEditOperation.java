package com.dranero.dtr.client.lib.vfs.impl;

import com.dranero.dtr.client.lib.macro.impl.OperationType;
import com.dranero.dtr.client.lib.vfs.IVfsActivity;
import com.dranero.dtr.client.lib.vfs.IVfsActivityRecordedFolderItem;
import com.dranero.dtr.client.lib.vfs.IVfsFolder;
import com.dranero.dtr.client.lib.vfs.VfsException;

/**
 * The VFS Operation that represents the Edit operation on a resource.
 */

public class VfsEditOperation extends VfsOperation
{

	/**
	 * Specifies the checkout type either Exclusive or shared.
	 */
	private boolean m_exclusive;
	/**
	 * Depth reaches only folder checkouts and forced checkouts. A plain file checkout takes none.
	 */
	private int m_depth;

	/**
	 * Constructor of the Edit Operation class.
	 * @param folderItems - The resources on which edit operation has to be performed.
	 * @param depth - The depth used when a folder is checked out.
	 * @param activity - The activity on which checkout command has to be performed.
	 * @param exclusive - The checkout type. Exclusive or shared.
	 * @param forceOperation - Whether the forced checkout is used.
	 */
	public VfsEditOperation(IVfsActivityRecordedFolderItem[] folderItems,int depth, IVfsActivity activity, boolean exclusive, boolean forceOperation)
	{
		super(folderItems, activity, OperationType.EDIT_OPERATION,forceOperation);
		m_exclusive = exclusive;
		m_depth = depth;
	}

	/**
	 * Returns if the checkoutType is exclusive or shared.
	 */
	public boolean getExclusive()
	{
		return m_exclusive;
	}

	public void perform() throws VfsException
	{
		// Each item is macro-locked before its checkout. A VfsException from one item stops the
		// loop, so later items are neither locked nor checked out.
		for(int i = 0; i < m_folderItems.length;i++){
			IVfsActivityRecordedFolderItem folderItem = m_folderItems[i];
			((VfsActivityRecordedFolderItem)folderItem).setMacroLock(true,this);
			// The forced path uses one call for files and folders alike, always passing depth and
			// the exclusive flag.
			if(m_forceOperation){
				((VfsActivityRecordedFolderItem)folderItem).checkOutForEditForced(m_activity,m_depth,m_exclusive);
			}else{
				// Folders are checked out with depth. Files use the overload without depth.
				if(folderItem.asFolder()!=null){
					((IVfsFolder)folderItem).checkOutForEdit(m_activity,m_depth,m_exclusive);
				}else{
					folderItem.checkOutForEdit(m_activity,m_exclusive);
				}
			}
		}
		
	}
}
