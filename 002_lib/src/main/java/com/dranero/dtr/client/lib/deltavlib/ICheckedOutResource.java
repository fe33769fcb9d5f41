package com.dranero.dtr.client.lib.deltavlib;

/**
 * Checkin flags combine with bitwise OR: CHECKIN_KEEP_CHECKOUT | CHECKIN_FORK_OK = 3. Their values
 * 1 and 2 equal CHECKOUT_UNRESERVED and CHECKOUT_APPLY_TO_VERSION in ICheckedInResource, so a
 * value from one flag set means something else in the other. Checkin and checkout fork settings
 * are plain ints here rather than ForkPolicy objects. Predecessor sets are replaced as a whole by
 * setPredecessorSet, and confirmMerge also clears them.
 */
public interface ICheckedOutResource extends IResource {

	/**
	 * option flag for checkin request
	 * Specifies that the resource should remain checked out after checkin operation is completed
	 */
	public final static int CHECKIN_KEEP_CHECKOUT = 1;
	/** 
	 * option flag for checkin request
	 * Specifies that checkin operation may create a fork if it considers necessary
	 */
	public final static int CHECKIN_FORK_OK = 2;

	/**
	 * Checks in the resource. This closes the VCR checkout handle
	 * 
	 * @param checkinFlags	<code>int</code> checkin option flags
	 */
	public void checkin(int checkinFlags) throws VcmFailure;
	
	/**
	 * @return <code>IVersion</code>	the checked-out version belonging to this VCR
	 */
	public IVersion getCheckedOut() throws VcmFailure;

	/**
	 * @return <code>IVersion[]</code> the list of predecessor versions of this checked-out resource
	 */
	public IVersion[] getPredecessorSet() throws VcmFailure;

	/**
	 * Sets the predecessor set for the checked out resource
	 * This method replaces all existing predecessors
	 * 
	 * @param preds <code>IVersion[]</code> the new predecessor list
	 */
	public void setPredecessorSet(IVersion[] preds) throws VcmFailure;

	/** Much like the DepthProperty in WebDAV determines whether a checkin should propagate depth
	 * 
	 * @return <code>int</code> the fork setting in this checked out resource
	 */
	public int getCheckinFork() throws VcmFailure;

	/**
	 * Sets the checkin fork policy.
	 * 
	 * @param forkPolicy <code>int</code> the new policy
	 */
	public void setCheckinFork(int forkPolicy) throws VcmFailure;
	
	/**
	 * Gets the value of checkout-fork header
	 * @return <code>int</code> the type of checkout-fork policy
	 */
	public int getCheckoutFork() throws VcmFailure;

	/**
	 * @return <code>IVersions[]</code> the workspace's selected versions
	 */
	public IVersion[] getMergeSet() throws VcmFailure;

	/**
	 * @return <code>IVersion[]</code> the versions that can be deselected (optional)
	 */
	public IVersion[] getAutoMergeSet() throws VcmFailure;

	/**
	 * Indicates that the automatic merge is done and causes deletion of the autoMergeSet and clearing of the predecessorSet
	 */
	public void confirmMerge() throws VcmFailure;

	/**
	 * @return <code>IActivity[]</code> the activity set of an activity-based workspace
	 */
	public IActivity[] getActivitySet() throws VcmFailure;

	/**
	 * Sets whether the current checked out resource should have activity association
	 * @param flag <code>boolean</code> indicates whether to associate the checked out resource
	 * with activity
	 */
	public void setUnreserved(boolean flag) throws VcmFailure;
	/**
	 * determines whether the current checked out resource should have activity association
	 * @return <code>boolean</code> indicates whether the checked out resource
	 * is associated with activity
	 */
	public boolean getUnreserved() throws VcmFailure;
	
	/**
	 * Causes the removal of a checked-out resource without checking-in any changes to it
	 */
	public void uncheckout() throws VcmFailure;
	
	/** 
	 * Determines whether this resource is working resource
	 * @return <code>boolean</code> true if this is working resource
	 */
	public boolean isWorkingResource() throws VcmFailure;
	
	/**
	 * Returns the current resource as an apropriate working resource interface
	 */
	public IWorkingResource getAsWorkingResource() throws VcmFailure;

}
