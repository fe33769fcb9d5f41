package com.dranero.dtr.client.lib.vfs.actions;

import com.dranero.dtr.client.lib.vfs.IVersionedFileSystemManager;

/**
 * The <code>IVfsActionListener</code> is notified when action
 * processing becomes busy or idle.
 *
 */
public interface IVfsActionListener 
{
	/**
	 * onIdle receives an array of managers, onBusy a single one.
	 */
	void onIdle(IVersionedFileSystemManager[] managers);
	void onBusy(IVersionedFileSystemManager manager);
}
