package com.dranero.dtr.client.lib.vfs.actions;

import com.dranero.dtr.client.lib.vfs.IVersionedFileSystemManager;
import com.dranero.dtr.client.lib.vfs.VfsException;

/**
 * The <code>IVfsAction</code> represents an action to be
 * performed on the DTR by the {@link IVfsActionManager}.
 *
 */
public interface IVfsAction 
{
	/**
	 * The actions shown here catch their own exceptions and report them to their progress monitor
	 * instead of throwing.
	 */
	void execute() throws VfsException;
	boolean hasFinished();
	IVersionedFileSystemManager getVersionedFileSystemManager();
}
