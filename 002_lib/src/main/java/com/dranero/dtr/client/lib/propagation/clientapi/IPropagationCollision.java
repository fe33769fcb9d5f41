package com.dranero.dtr.client.lib.propagation.clientapi;

/**
 * Represents a collision as returned by
 * {@link IPropagator#getCollisions(String[], String)}.
 */
public interface IPropagationCollision {

	/**
	 * Returns the resource version which is part of the collision.
	 * 
	 * @return the target version
	 */
	public String getActiveVersion();

	/**
	 * Returns the resource version which caused the conflict.
	 * 
	 * @return the source version
	 */
	public String getCollidingVersion();

	/**
	 * Returns the collision type.
	 * 
	 * @return the collision type
	 */
	public int getType();

	/**
	 * Returns the collision state.
	 * 
	 * @return collision state
	 */
	public int getState();
}
