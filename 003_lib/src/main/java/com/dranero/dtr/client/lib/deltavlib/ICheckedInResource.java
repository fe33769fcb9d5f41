package com.dranero.dtr.client.lib.deltavlib;

/**
 * Represents a static checked in resource from a workspace.
 */
public interface ICheckedInResource extends IResource
{
	/**
	 * Option for <code>checkout(activities, options)</code>. Don't check out with a reserved lock, (which is default).
	 * This means, other users may also check out the resource, unless they are checking out with a reserved lock. 
	 */
	public static final int CHECKOUT_UNRESERVED = 1;
	
	/**
	 * Option for <code>checkout(activities, options)</code> and 
	 * <code>checkout(activities, baseState, options)</code>. Apply checked in contents to represented version,
	 * instead of creating a new version containing those contents. Opposite of <code>CHECKOUT_FORK_OK</code>.
	 * <p>
	 * This option is only respected, if the resource is currently checked in. If it is checked out by the same remote-client, 
	 * the "fork&#47;checkin to new version" behavior is automatically triggered.
	 */
	public static final int CHECKOUT_APPLY_TO_VERSION = 2;
	
	/**
	 * Option for <code>checkout(activities, options)</code> and 
	 * <code>checkout(activities, baseState, options)</code>. If set, a new version is 
	 * automatically created on checkin if the represented version is shared among several
	 * workspaces. Opposite of <code>CHECKOUT_APPLY_TO_VERSION</code>
	 */
	public static final int CHECKOUT_FORK_OK = 4;	
	
	/**
	 * Option for <code>checkout(activities, options)</code> and 
	 * <code>checkout(activities, baseState, options)</code>. Create a new 
	 * activity for the checked out resource and assign it to the checkout.
	 */
	public static final int CHECKOUT_CREATE_NEW_ACTIVITY = 8;

	/**
	 * Option for <code>checkout(activities, options)</code> and 
	 * <code>checkout(activities, baseState, options)</code>. Its purpose is to influence the URI of the working resource if checked out to the XCM resource tree.
	 */
	public static final int CHECKOUT_XCM_EXLUSIVE = 16;
	

	/**
	 * Returns the version represented by this DTR resource
	 * in the underlying workspace.
	 * @return The version represented by this
	 * DTR resource in the underlying workspace.
	 * @throws VcmFailure in case of communication error.
	 */
	public IVersion getCheckedIn() throws VcmFailure;

	/**
	 * Checks out this resource into given activity.
	 * @param activities Activities into which this resource
	 * should be checked out.
	 * @param options Options for checkout (see <code>CHECKOUT_</code> constants)
	 * @return The working resource.
	 * @throws VcmFailure in case of communication error.
	 */
	public ICheckedOutResource checkout(IActivity[] activities, int options) throws VcmFailure;
	
	/**
	 * Checks out this resource into given activity. The new working resource is
	 * not based on the current head version, but on the supplied version being 
	 * part of the version history of the represented version.
	 * @param activities Activities into which this resource
	 * should be checked out.
	 * @param baseState supplied version being part of the version history of the 
	 * represented version.
	 * @param options Options for checkout (see <code>CHECKOUT_</code> constants)
	 * @return The working resource.
	 * @throws VcmFailure in case of communication error.
	 */
	public ICheckedOutResource checkout(IActivity[] activities, IVersion baseState, int options) throws VcmFailure;
	
	/**
	 * Updates this resource with the contents of the given version.
	 * @param target The version to update this resource with.
	 * @throws VcmFailure generic library exception.
	 */
	public void update(IVersion target) throws VcmFailure;
}
