package com.dranero.dtr.client.lib.deltavlib;

/**
 * Checkout flags are distinct powers of two and combine with bitwise OR. For example,
 * CHECKOUT_UNRESERVED | CHECKOUT_FORK_OK = 5, and adding CHECKOUT_CREATE_NEW_ACTIVITY gives 13.
 * CHECKOUT_XCM_EXLUSIVE keeps its spelling as declared.
 */
public interface ICheckedInResource extends IResource {

	/**
	 * option flag for checkout request
	 * Specifies that no locks are created during checkout
	 */
	public final static int CHECKOUT_UNRESERVED = 1;
	/**
	 * option flag for checkout request
	 * Specifies that the VCR the checked out resource directly refers applies to
	 * if VCR does not exist then nothing happens
	 */
	public final static int CHECKOUT_APPLY_TO_VERSION = 2;
	/**
	 * option flag for checkout request
	 * Specifies that checkout may proceed also if server considers a fork operation necessary
	 */
	public final static int CHECKOUT_FORK_OK = 4;
	/**
	 * option flag for checkout request
	 * Specifies that if the current workspace has no active activity then a new activity should be 
	 * created automatically
	 */
	public final static int CHECKOUT_CREATE_NEW_ACTIVITY = 8;
	/**
	 * option flag for checkout request
	 * Specifies that the resource needs to be checked out with XCM Exclusve checkout mode
	 */
	public final static int CHECKOUT_XCM_EXLUSIVE = 16;
	

	/**
	 * @return <code>IVersion</code> the checked-in version belonging to this VCR
	 * May return null if there is no checked-in version.
	 */
	public IVersion getCheckedIn() throws VcmFailure;

	/**
	 * Performs a checkout operation
	 * 
	 * @param checkoutActivities <code>IActivity[]</code> the list of activities to use for the checkout
	 * @param flags <code>int</code> checkout option flags
	 * @return <code>ICheckedOutResource</code> the resulting checked-out resource - kind of a checkout handle
	 */
	public ICheckedOutResource checkout(IActivity[] checkoutActivities, int flags) throws VcmFailure;
	
	/**
	 * Updates the checked-in resource selecting a version from it's version tree.
	 * @param selectedVersion the selected version
	 */
	
	public void update(final IVersion selectedVersion) throws VcmFailure;
}
