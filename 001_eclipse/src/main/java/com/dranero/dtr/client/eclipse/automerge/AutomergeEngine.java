package com.dranero.dtr.client.eclipse.automerge;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Manages a set of collisions and runs the automerge on them, either for real
 * or as a preview.
 */
public class AutomergeEngine {

	/**
	 * Add a collision to the engine.
	 * 
	 * @param collision The collision to add.
	 */
	public void addCollision( Collision collision ) {
		// The differencer runs before the collision is stored. If it throws, the collision is not
		// registered.
		collision.executeDifferencer();
		fAllCollision.add( collision );
	}
	
	/**
	 * Remove a collision from the engine.
	 * @param collision The collision to remove.
	 */
	public void removeCollision( Collision collision ) {
		// Removing a collision that is not registered has no effect.
		fAllCollision.remove( collision );
	}
	
	/**
	 * Update a collision. Collision.executeDifferencer() is called to update the collision structure for the
	 * automerge call, unless the collision is already resolved.
	 * 
	 * @param collision collision to update
	 */
	public void updateCollision( Collision collision ) {
		// A resolved collision keeps its last computed structure.
		if( !collision.isResolved() ) {
			collision.executeDifferencer();
		}
	}
	
	/**
	 * Updates all this engines collisions. Collision.executeDifferencer() is called on every unresolved
	 * collision to update the structure for the automerge call.
	 */
	public void updateAllCollisions() {
		Iterator iter = fAllCollision.iterator();
		while (iter.hasNext()) {
			Collision col = (Collision)iter.next();
			if( !col.isResolved() ) {
				col.executeDifferencer();	
			}
		}
	}
	
	/**
	 * Returns all collisions registered to this engine.
	 * @return An array containing all collisions registered in the engine.  
	 */
	public Collision[] getCollisions() {
		// This is a copy, so changing the array does not alter the engine's list.
		return (Collision[])fAllCollision.toArray( new Collision[fAllCollision.size()] );
	}

	/**
	 * Runs the automerge algorithm on a collision.
	 * 
	 * @param collision Collision to resolve.
	 * @param resolve Passed on to the collision's automerge.
	 * @param forceIntersecting If true, even intersecting differences are merged resulting in a file that might be erroneous.
	 * 
	 * @throws AutomergeException is thrown if the automerge fails.
	 */
	public void runAutomerge( Collision collision, boolean resolve, boolean forceIntersecting ) throws AutomergeException {
		// The first argument selects the mode: false performs a real merge, and the preview
		// variants pass true.
		collision.runAutomerge( false, resolve, forceIntersecting );
	}
	
	/**
	 * Runs an automerge on every registered collision.
	 * 
	 * @param resolve Passed on to each collision's automerge.
	 * @param forceIntersecting If true, even intersecting differences are merged resulting in a file that might be erroneous.
	 */ 
	public void runAutomerge( boolean resolve, boolean forceIntersecting ) throws AutomergeException {
		// The first AutomergeException stops the loop. Later collisions are not merged, and
		// earlier ones stay merged.
		Iterator i = fAllCollision.iterator();
		while ( i.hasNext() ) {
			Collision collision = (Collision)i.next();
			collision.runAutomerge( false, resolve, forceIntersecting );
		}
	}

	/**
	 * Runs the automerge on a collision in preview mode.
	 * 
	 * @param collision Collision to preview.
	 * @param resolve Passed on to the collision's automerge.
	 * @param forceIntersecting If true, even intersecting differences are merged.
	 * @throws AutomergeException
	 */
	public void runAutomergePreview( Collision collision, boolean resolve, boolean forceIntersecting ) throws AutomergeException {
		collision.runAutomerge( true, resolve, forceIntersecting );
	}

	/**
	 * Runs the automerge in preview mode on every registered collision.
	 * 
	 * @param resolve Passed on to each collision's automerge.
	 * @param forceIntersecting If true, even intersecting differences are merged resulting in a file that might be erroneous.
	 * 
	 * @throws AutomergeException
	 */
	public void runAutomergePreview( boolean resolve, boolean forceIntersecting ) throws AutomergeException {
		Iterator i = fAllCollision.iterator();
		while ( i.hasNext() ) {
			Collision collision = (Collision)i.next();
			// As with the real run, the first exception ends the loop for all remaining
			// collisions.
			collision.runAutomerge( true, resolve, forceIntersecting );
		}
	}

	/**
	 * Returns the preview of the automerge result of the given collision.
	 * 
	 * @param collision The collision to get the preview for.
	 * @param forceIntersecting If true, even intersecting differences are merged.
	 * @return The preview result.
	 */
	public String getPreviewResult( Collision collision, boolean forceIntersecting ) throws AutomergeException {
		return collision.getPreviewResult( forceIntersecting );
	}

	/**
	 * Notifies all registered collisions that the work with the engine is finished.
	 */
	public void finish() {
		// Iterating a copy lets the list change during finish without disturbing the loop.
		Collision[] collisions = getCollisions();
		for (int i = 0; i < collisions.length; i++) {
			collisions[i].finish();	
		}
	}

	/**
	 * Keeps insertion order and allows duplicates, so a collision added twice is processed twice.
	 */
	private List fAllCollision = new ArrayList();

}
