package com.dranero.dtr.client.lib.deltavlib;

/**
 * Result of a merge with three separate queues: conflicts, ignores and updates. Each has its own
 * has and getNext method, and isEmpty holds only when all three queues are empty.
 */
public interface IMerge {

	/**
	 * Determines whether there are conflicts
	 * @return <code><b>true</b></code> if there are conflicts
	 */
	public boolean hasConflicts();

	/**
	 * Determines whether there are updates
	 * @return <code><b>true</b></code> if there are updates
	 */
	public boolean hasUpdates();

	/**
	 * Determines whether there are ignores
	 * @return <code><b>true</b></code> if there are ignores
	 */
	public boolean hasIgnores();

	/**
	 * @return <code><b>true</b></code> if there are no conflicts no ignores and no changes
	 */
	public boolean isEmpty();

	/**
	 * Gets the next conflict from the merge set
	 * @return next conflict
	 */
	public IMergeConflict getNextConflict();

	/**
	 * Gets the next ignore from the list of ignored changes
	 * @return next ignore
	 */
	public IVersion getNextIgnore();

	/**
	 * Gets the next update from the list of versions that will update their checked-out versions
	 * @return <code>IMergeUpdate</code>
	 */
	public IMergeUpdate getNextUpdate();
}
