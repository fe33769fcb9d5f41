package com.dranero.dtr.client.lib.deltavlib;

/**
 * Interface for versionControlled Resources.
 * 
 */
public interface IVersionControlledResource extends com.dranero.dtr.client.lib.deltavlib.IResource
{

	/**
	 * Indicates that auto-version is disabled.
	 */
	public final static int AUTO_VERSION_DISABLED = 0;

	/**
	 * Indicates that auto-version is enabled and a checkout/checkin sequence of
	 * operations will be performed at every (write) change of the resource.
	 */
	public final static int AUTO_VERSION_CHECKOUT_CHECKIN = 1;

	/**
	 * Indicates that auto-version is enabled and at every (write) change of the
	 * resource, only a checkout will be performed.
	 */
	public final static int AUTO_VERSION_CHECKOUT = 2;

	/**
	 * Indicates that auto-version is enabled and a sequence of operations of
	 * checking out the target of the change and then checking it back in unlocked
	 * will be performed at every (write) change of the resource.
	 */
	public final static int AUTO_VERSION_CHECKOUT_UNLOCKED_CHECKIN = 3;

	/**
	 * Indicates that auto-version will be done in locked checkout state.
	 */
	public final static int AUTO_VERSION_LOCKED_CHECKOUT = 4;

	/**
	 * Merge option: the merge result must not be checked out.
	 */
	public final static int MERGE_NO_CHECKOUT = 0x01;

	/**
	 * Merge option: the auto merge must not be performed.
	 */
	public final static int MERGE_NO_AUTO_MERGE = 0x02;

	/**
	 * @return how resource version control is set
	 * @see IVersionControlledResource#AUTO_VERSION_DISABLED
	 * @see IVersionControlledResource#AUTO_VERSION_CHECKOUT_CHECKIN
	 * @exception com.dranero.dtr.client.lib.deltavlib.VcmFailure
	 */
	public int getAutoVersion() throws VcmFailure;

	/**
	 * @param tp how resource version control will be set
	 * @exception com.dranero.dtr.client.lib.deltavlib.VcmFailure
	 */
	public void setAutoVersion(int tp) throws VcmFailure;

    /**
     * @return Path to the version history.
     */
    public String getVersionHistoryPath() throws VcmFailure;
    
    /**
     * @return Encoded path to the version history.
     */
    public String getVersionHistoryEncodedPath() throws VcmFailure;
    
    /**
     * @return Decoded path to the version history.
     */
    public String getVersionHistoryDecodedPath() throws VcmFailure;
    
    /**
     * Get the Version History
     * 
     * @return an object representing this resource's version history
     */
    public com.dranero.dtr.client.lib.deltavlib.IVersionHistory getVersionHistory() throws VcmFailure;
    
    /**
     * Performs the merge preview operation on the resource.
     * 
     * @param srcResource the source resource
     * @return the resulting merge preview bag
     */
    public IMergePreview mergePreview(IResource srcResource) throws VcmFailure;
    
    /**
     * Performs the merge operation on the resource.
     * 
     * @param srcResource the source resource
     * @param theMergeOptions - MERGE_NO_CHECKOUT, MERGE_NO_AUTO_MERGE or both
     * @return the resulting collision list
     */
    public String[] merge (IResource srcResource, int theMergeOptions) throws VcmFailure;
    
    /**
     * Checkout this Resource.
     * 
     * @param activities the activities to be set for the CO resource
     * @param crOptions options used to create the new checked out resource
     * @return the CheckedOutResource
     */
    public com.dranero.dtr.client.lib.deltavlib.ICheckedOutResource checkout (IActivity[] activities, int crOptions) throws VcmFailure;
       
    /**
     * Checkout this Resource based on the given version.
     * 
     * @param activities the activities to be set for the CO resource
     * @param baseVers the base version
     * @param crOptions options used to create the new checked out resource
     * @return the CheckedOutResource
     */
    public ICheckedOutResource checkout (IActivity[] activities, IVersion baseVers, int crOptions) throws VcmFailure;
    
    /** Returns true if this resource is not checked out. */
    public boolean isCheckedIn() throws VcmFailure;
    
    /** Returns true if this resource is checked out. */
    public boolean isCheckedOut() throws VcmFailure;
    
    /** 
     * @return the CheckedOutResource representation of this resource
     */
    public ICheckedOutResource getAsCheckedOut() throws VcmFailure;
    
    /** 
     * @return the CheckedInResource representation of this resource
     */
    public ICheckedInResource getAsCheckedIn() throws VcmFailure;

    /**
     * @return the currently active Version
     */
    public com.dranero.dtr.client.lib.deltavlib.IVersion getActiveVersion() throws VcmFailure;
   
    /**
     * @return TRUE if this is checked out by a different user; FALSE in opposite case. NULL
     * if unknown/not applicable.
     */    
    public Boolean isCheckedOutByOthers() throws VcmFailure;

    
    /**
     * @return array of IPrincipal objects representing checkouters other than the current user
     * @throws VcmFailure in case of error
     */

    public IPrincipal[] getOtherCheckouters() throws VcmFailure;
    
    /**
     * @return array of String objects representing other checkouters' display names
     * @throws VcmFailure
     */
    public String[] getOtherCheckoutersDisplayNames() throws VcmFailure;
    
     /**
     * Create a new resource from the version history of this resource.
     *
     * @param ws the workspace for this resource
     * @param target the version to create the resource from
     * @return newly created resource
     */
    public IVersionControlledResource createNewFromVersionHistory(com.dranero.dtr.client.lib.deltavlib.IWorkspace ws,
    	  com.dranero.dtr.client.lib.deltavlib.IVersion target)  throws VcmFailure;
    


    /**
     * Updates the local state of this resource to the given Version.
     * @param target the version to update local copy for
     * @param forceAutocheckoutLock whether auto checkout locking should be enabled
     * @param activity if lock is requested, indicates activity to use to acquire lock
     */
    public void localUpdate(com.dranero.dtr.client.lib.deltavlib.IVersion target, boolean forceAutocheckoutLock, IActivity activity) throws VcmFailure;
    
    /**
     * Updates the local exclusive checkout state for the given workspace.
     */ 
    public void localExlusiveCheckoutUpdate(String workspacePath);
    


    /**
     * @return the path of the activity holding the exclusive checkout lock.
     */
    public String getExclusiveCheckoutActivityLockPath() throws VcmFailure;

}
