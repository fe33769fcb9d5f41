package com.dranero.dtr.client.lib.deltavlib;

/**
 * No method declares VcmFailure. membersOfCurrent applies to the member most recently returned by
 * nextMember.
 */
public interface IMemberIterator {

	/**
	 * @return <code>boolean</code> if a member exists or not
	 */
	public boolean hasNext();
	/**
	 * Gets the next member iterated
	 * @return <code>IResource</code> the next iterated member
	 */
	public IResource nextMember();

	/**
	 * Gets an iterator of current member's children
	 * @return <code>IMemberIterator</code> an iterator which permits one-level traversal in asynchronous manners
	 */
	public IMemberIterator membersOfCurrent();

	/**
	 * Gets the total number of children
	 * @return <code>int</code>  the number of children
	 */
	public int memberCount();
}
