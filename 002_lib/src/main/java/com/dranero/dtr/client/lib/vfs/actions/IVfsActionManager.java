package com.dranero.dtr.client.lib.vfs.actions;

/**
 * The <code>IVfsActionManager</code> executes {@link IVfsAction}s
 * and informs registered {@link IVfsActionListener}s.
 * <p>
 * Synchronous and asynchronous actions can be executed.
 *
 */
public interface IVfsActionManager 
{
	/**
	 * Actions in this package report failure only through their progress monitor, not by throwing
	 * to the caller.
	 */
	void doAsynchronously(IVfsAction action);
	void doSynchronously(IVfsAction action);
	boolean idle();
	void interrupt();
	void addActionListener(IVfsActionListener actionListener);
	void removeActionListener(IVfsActionListener actionListener);
}
