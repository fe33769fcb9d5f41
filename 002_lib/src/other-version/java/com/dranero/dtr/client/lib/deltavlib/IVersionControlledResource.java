package com.dranero.dtr.client.lib.deltavlib;

/**
 * The Resource is a RFC 3253 VersionControlResource.
 * 
 * 
 */
public interface IVersionControlledResource extends IResource {

        /**
         * automatic versioning disabled
         */
        int AUTO_VERSION_DISABLED = 0;

        /**
         * automatically checkout since now and checked in upon change
         */
        int AUTO_VERSION_CHECKOUT_CHECKIN = 1;

        /**
         * checked out
         */
        int AUTO_VERSION_CHECKOUT = 2;

        /**
         * checked out and automatically checked in upon unlock
         */
        int AUTO_VERSION_CHECKOUT_UNLOCKED_CHECKIN = 3;

        /**
         * checked out with lock
         */
        int AUTO_VERSION_LOCKED_CHECKOUT = 4;

        /**
         * No active checkout during merge
         */

        int MERGE_NO_CHECKOUT = 1;

        /**
         * don't apply automatic conflict resolution during merge
         */

        int MERGE_NO_AUTO_MERGE = 2;

        /**
         * fetches the Autoversion state of a resource
         */
        int getAutoVersion() throws VcmFailure;

        /**
         * Sets the Autoversion state of a resource
         */
        void setAutoVersion(int AutoversionState) throws VcmFailure;

        /**
         * Convenience function for getPropertiesByNames(IProperty.VERSION_HISTORY_URL).
         * The path is encoded for a Depth: 0 PROPFIND
         * @return Encoded Path to Version History
         * @throws VcmFailure Thrown in case an error occurs
         */
        public String getVersionHistoryPath() throws VcmFailure;

        /**
         * Convenience function for getPropertiesByNames(IProperty.VERSION_HISTORY_URL).
         * The path is encoded for a Depth: 0 PROPFIND
         * @return Encoded Path to Version History
         * @throws VcmFailure Thrown in case an error occurs
         */
        public String getVersionHistoryEncodedPath() throws VcmFailure;

        /**
         * Convenience function for getPropertiesByNames(IProperty.VERSION_HISTORY_URL).
         * @return Decoded Path to Version History
         * @throws VcmFailure Thrown in case an error occurs
         * @see #getVersionHistoryEncodedPath()
         */
        public String getVersionHistoryDecodedPath() throws VcmFailure;
        /**
         * Retrieves the version history of the current resource
         * 
         * @return Version history object
         * @throws VcmFailure Thrown in case an error occurs
         */
        public IVersionHistory getVersionHistory() throws VcmFailure;

        /**
         * The method mergePreview will return a preview of merging the given
         * source into this resource.
         * 
         * @param aVersionResource the source to merge
         * @return an object IMergePreview that contains the versions involved in
         *         the merge
         * @throws VcmFailure Thrown in case an error occurs e.g. resource serialization
         *                 fails
         */
        public IMergePreview mergePreview(IResource aVersionResource) throws VcmFailure;

        /**
         * The method merge will merge the given source into this resource.
         * 
         * @param aVersionResource the source to merge
         * @param anMergeFlag the flag required for merge
         * @return String[] an array of decoded paths to the versiones that conflict
         *                 with JCR constraints (couldn't be added to version
         *                 history).
         * @throws VcmFailure Thrown in case an error occurs
         */
        public String[] merge(IResource aVersionResource, int anMergeFlag) throws VcmFailure;

        /**
         * The method checkout will perform a checkout operation.
         * 
         * @param anActivitySet A set of activities in this resource
         * @param checkoutFork there are three possible values PredecessorFork    FORK_OK, FORK_DISCOURAGED, FORK_FORBIDDEN
         * @return the newly created ICheckedOutResource
         * @throws VcmFailure Thrown in case an error occurs
         */
        public ICheckedOutResource checkout(IActivity[] anActivitySet, int checkoutFork)
                        throws VcmFailure;

        /**
         * Checks if the current resource has a checked in version, e.g. does not
         * have a workingresource
         * 
         * @return true if checked in - false otherwise
         */
        public boolean isCheckedIn() throws VcmFailure;

        /**
         * Checks if the current resource has an open workingresource for a specified
         * version
         * 
         * @return true if checked out - false otherwise
         */
        public boolean isCheckedOut() throws VcmFailure;

        /**
         * Will return the resource in checked out state.
         * 
         * @return a checked out resource
         */
        public ICheckedOutResource getAsCheckedOut() throws VcmFailure;

        /**
         * Will return the resource in checked in state. Return value is undefined, if
         * checkedOut
         * 
         * @return a checked in resource
         */
        public ICheckedInResource getAsCheckedIn() throws VcmFailure;

        /**
         * @return the version which is selected if this resource is guarded by a
         *         version controlled resource
         */
        public IVersion getActiveVersion() throws VcmFailure;

        /**
         * Checks if the current resource is checked out by another user. The feature is
         * used for the deletion of a resource.
         * @return Boolean
         */
        public Boolean isCheckedOutByOthers() throws VcmFailure;
        
        /**
         * Checks if the current resource is checked out by another user. The feature is
         * used for the webdynpro user
         * @return IPrincipal[]
         */
        public IPrincipal[] getOtherCheckouters() throws VcmFailure;
        
        /**
         * Checks if the current resource is checked out by another user. The feature is
         * used for the webdynpro user
         * @return String[]
         */
        public String[] getOtherCheckoutersDisplayNames() throws VcmFailure;
        
        /**
         * The method createNewFromVersionHistory will create a new VCR in the workspace
         * specified
         * 
         * @param aWorkspace the workspace to create a new VCR
         * @param version version
         * @return the new resource in aWorkspace
         * @throws VcmFailure Thrown in case of an error
         */
        public IVersionControlledResource createNewFromVersionHistory(IWorkspace aWorkspace,
                        IVersion version) throws VcmFailure;

        /**
         * Performs local updates of this resource for the given version and activity.
         * 
         * @param version the version
         * @param flag update flag
         * @param activity the activity
         * @throws VcmFailure Thrown in case an error occurs
         */
        public void localUpdate(IVersion version, boolean flag, IActivity activity)
                        throws VcmFailure;

        /**
         * Performs the necessary local updates after a merge checkout was performed by
         * another workspace.
         * @param activityPath
         */
        public void localExlusiveCheckoutUpdate(String activityPath);

        
        /**
         * Retrieves the current exclusive checkout activity path from the LockDiscovery D4P property.
         * 
         * @return The activity path for exclusive checkout.
         * @throws VcmFailure Thrown if the lock is not activity exclusive or the lock's token is not saved in the locator.
         */
        public String getExclusiveCheckoutActivityLockPath() throws VcmFailure;
    } // Interface IVersionControlledResource
