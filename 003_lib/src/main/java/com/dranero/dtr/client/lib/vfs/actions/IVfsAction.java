package com.dranero.dtr.client.lib.vfs.actions;

import com.dranero.dtr.client.lib.vfs.IVersionedFileSystemManager;
import com.dranero.dtr.client.lib.vfs.IVfsBasicProgressMonitor;
import com.dranero.dtr.client.lib.vfs.VfsException;

/**
 * Common contract for file-system actions: call execute, then poll hasFinished. There are two
 * setters, one for a full and one for a basic progress monitor.
 */
public interface IVfsAction
{
	/**
	 * Performs the action.
	 */
	public void execute() throws VfsException;

	/**
	 * Returns true once execute() has completed.
	 */
	public boolean hasFinished();

	/**
	 * Returns the file system manager the action works on.
	 */
	public IVersionedFileSystemManager getVersionedFileSystemManager();

	/**
	 * Sets the progress monitor of the action.
	 */
	public void setProgressMonitor(IVfsProgressMonitor progressMonitor);

	/**
	 * Sets a basic progress monitor used for reporting during the action.
	 */
	public void setProgressMonitor(IVfsBasicProgressMonitor progressMonitor);
}
