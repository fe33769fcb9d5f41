package com.dranero.dtr.client.eclipse.automerge;

import com.dranero.dtr.client.lib.vfs.IVfsCollision;

/**
 * This interface is implemented by all the classes who want
 * to be notified if an IVfsCollision is resolved.
 */
public interface ICollisionListener {
	
	/**
	 * Invoked when the given collision has been resolved.
	 * 
	 * @see #mergeFileChanged(IVfsCollision) 
	 *  
	 * @param collision The resolved collision
	 */
	void collisionResolved( IVfsCollision collision );
	
	/**
	 * Invoked when the merge file of the given collision has changed.
	 * 
	 * @param collision The collision which contains the changed merge file
	 */
	void mergeFileChanged( IVfsCollision collision );

}
