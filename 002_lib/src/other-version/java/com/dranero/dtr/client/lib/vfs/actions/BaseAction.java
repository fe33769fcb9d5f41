/*
 * Base of the VFS actions. It keeps the manager each action is built for, refuses null with
 * IllegalArgumentException, and leaves execute and hasFinished to subclasses.
 */
package com.dranero.dtr.client.lib.vfs.actions;

import com.dranero.dtr.client.lib.vfs.IVersionedFileSystemManager;
import com.dranero.dtr.client.lib.vfs.VfsException;

public abstract class BaseAction implements IVfsAction {

    private IVersionedFileSystemManager m_manager;

    public BaseAction(IVersionedFileSystemManager manager) {
	if (manager == null) {
	    throw new IllegalArgumentException();
	}

	m_manager = manager;
    }

    public IVersionedFileSystemManager getVersionedFileSystemManager() {
	return m_manager;
    }

    public abstract boolean hasFinished();

    public abstract void execute() throws VfsException;
}
