package com.dranero.dtr.client.lib.deltavlib;

import com.dranero.dtr.client.lib.deltavlib.xcm.VersionRelation;

/**
 * Interface of DeltaV Version
 * 
 * 
 */
public interface IVersion extends IResource {

        /**
         * FORK_OK for CheckinFork attribute
         */
        int FORK_OK = 1;

        /**
         * FORK_DISCOURAGED for CheckinFork attribute
         */
        int FORK_DISCOURAGED = 2;

        /**
         * FORK_FORBIDDEN for CheckinFork attribute
         */
        int FORK_FORBIDDEN = 4;

        /**
         * Retrieves the name of the version. The method will return
         * the last name segement of the version URI.
         * 
         * @return The name of the version
         * @throws VcmFailure Thrown in case an error occurs
         */
        public String getVersionName() throws VcmFailure;

        /**
         * Sets the label for the version; moves existing labels to predeseccors.
         * 
         * @param aLabelName Name of the label
         * @param removeOld if false and label already exists to this version then the
         *                label is not changed. <br>
         *                If true and label already exists to this version then the
         *                label is not changed.<br>
         *                If true and the label is set for a different version then
         *                the label is set to this version
         * @throws VcmFailure Thrown in case an error occurs
         */
        public void setLabel(String aLabelName, boolean removeOld) throws VcmFailure;

        /**
         * Adds a version label; may be at most one label with the same name else a
         * VcmFailure is thrown.
         * 
         * @param aLabelName Name of the label
         * @param removeOld if false and label already exists to this version then the
         *                label is not changed.<br>
         *                If true and label already exists to this version then the
         *                label is not changed.<br>
         *                If true and the label is set for a different version then
         *                the label is deleted and set to this version
         * @throws VcmFailure Thrown in case an error occurs
         */
        public void addLabel(String aLabelName, boolean removeOld) throws VcmFailure;

        /**
         * Removes a version label
         * 
         * @param aLabelName Name of the label
         * @param removeAll if true all labels to this version are removed by the
         *                specified labels are ignored, else only the speciifed labels
         *                are removed.<br>
         * @throws VcmFailure Thrown in case an error occurs
         */
        public void removeLabel(String aLabelName, boolean removeAll) throws VcmFailure;

        /**
         * Retrieves a list of Labels which are set for the current version.
         * 
         * @return String[] Set of current Labels. Labels can not be changed.
         * @throws VcmFailure Thrown in case an error occurs
         */
        public String[] getLabelNameSet() throws VcmFailure;

        /**
         * Retrieves the list of predecessors of the actual version
         * 
         * @return predecessor-set of the actual version
         * @throws VcmFailure Thrown in case an error occurs
         */
        public IVersion[] getPredecessorSet() throws VcmFailure;

        /**
         * Retrieves the list of successors of the actual version
         * 
         * @return successor-set of the succesor version
         * @throws VcmFailure Thrown in case an error occurs
         */
        public IVersion[] getSuccessorSet() throws VcmFailure;

        /**
         * Retrieves the list of CheckedOutResources which are checked out for the
         * actual version, can be empty
         * 
         * @return checkout-set of the actual version
         * @throws VcmFailure Thrown in case an error occurs
         */
        public ICheckedOutResource[] getCheckoutSet() throws VcmFailure;

        /**
         * Retrieves the predecessor fork state of the actual version
         * 
         * @return int The predecessor fork
         * @throws VcmFailure Thrown in case an error occurs
         */
        public int getCheckinFork() throws VcmFailure;

        /**
         * Sets the predecessor fork state of the actual version
         * 
         * @param fork predecessor fork
         * @throws VcmFailure Thrown in case an error occurs
         */
        public void setCheckinFork(int fork) throws VcmFailure;

        /**
         * Retrieves the checkout fork state of the actual version
         * 
         * @return int checkout fork
         * @throws VcmFailure Thrown in case an error occurs
         */
        public int getCheckoutFork() throws VcmFailure;

        /**
         * Sets the checkout fork state of the actual version
         * 
         * @param fork checkout fork
         * @throws VcmFailure Thrown in case an error occurs
         */
        public void setCheckoutFork(int fork) throws VcmFailure;

        /**
         * Retrieves the list of activities which have updated this Version
         * 
         * @return activity-set of the actual version
         * @throws VcmFailure Thrown in case an error occurs
         */
        public IActivity[] getActivitySet() throws VcmFailure;

        /**
         * @return Returns the VersionHistory of this version
         */
        public IVersionHistory getVersionHistory() throws VcmFailure;
        
        /**
         * @return Returns the VersionHistory of this version (with expire state check)
         */
        public IVersionHistory getVersionHistoryWithRefresh() throws VcmFailure;

        /**
         * @return Returns the VersionHistory URL of this version
         */
        public String getVersionHistoryPath() throws VcmFailure;

        /**
         * @return Returns the (decoded) path of the Version history, e.g. "C:/myRes/version-history1/("
         * @throws VcmFailure Thrown in case an error occurs
         */
        public String getVersionHistoryDecodedPath() throws VcmFailure;

        /**
         * @return Returns the (encoded) path of the version history, e.g. "C%3A/myRes/version-history1/("
         * @throws VcmFailure Thrown in case an error occurs
         */
        public String getVersionHistoryEncodedPath() throws VcmFailure;

        /**
         * The method checkout will checkout a version from the actual resource.
         * 
         * @param anActivitySet the activities in which this working resource is
         *                used
         * @param checkoutFork FORK_DISCOURED, FORK_OK or FORK_FORBIDDEN
         * @return newly created working resource
         * @throws VcmFailure Thrown in case an error occurs
         */
        public IWorkingResource checkout(IActivity[] anActivitySet, int checkoutFork)
                        throws VcmFailure;

        /**
         * Get this version for a selected workspace
         * 
         * @return the VCR to which the current version belongs
         * @param selectedWorkspace the workspace to look up the VCR in
         */
        public IVersionControlledResource getVersionSelector(IWorkspace selectedWorkspace)
                        throws VcmFailure;

        /**
         *Discards the version from version history and replaces successor predecessor relation
         * correctly. Version is permanently deleted.
         * 
         * @param newPredSet the new predecessor set replacing the successor-predecessor
         *                link, null not allowed
         * @param anActivity unchanged activity is specified version not
         *                available anymore
         * @param aWorkspace workspace which is used for resulting configuration of
         *                successors; or null
         * @throws VcmFailure Thrown in case an error occurs
         */
        public void discard(IVersion newPredSet, IActivity anActivity, IWorkspace aWorkspace)
                        throws VcmFailure;

        /**
         * The method undoDiscard will undo a previous discard operation and
         * restores predecessor successor relations from the specified versions
         * 
         * @param formerPredSet the formerPredSet set restoring the
         *                successor-predecessor link. All versions in set must be
         *                successors to specified version. Set can be null.
         * @param anActivity unchanged activity is specified version not
         *                available anymore
         * @throws VcmFailure Thrown in case an error occurs
         */
        public void undoDiscard(IVersion formerPredSet, IActivity anActivity) throws VcmFailure;

        /**
         * The method getPredecessorRelationSet will retrieve the set of predecessors.
         * 
         * @return the set of versions being the predecessors of this version
         * @throws VcmFailure Thrown in case an error occurs
         */
        public VersionRelation[] getPredecessorRelationSet() throws VcmFailure;

        /**
         * The method getSuccessorRelationSet will retrieve the set of successors.
         * 
         * @return the set of successors of this version
         * @throws VcmFailure Thrown in case an error occurs
         */
        public VersionRelation[] getSuccessorRelationSet() throws VcmFailure;

        /**
         * @return the serial number for the version, e.g. "15"
         */
        public String getSequenceNumber() throws VcmFailure;

        /**
         * the method getCreatorWorkspacePath will fetch the creator-workspace from
         * the locator and parses the real path
         * 
         * @return The creator-workspace path
         * @throws VcmFailure Thrown in case an error occurs
         */
        String getCreatorWorkspacePath() throws VcmFailure;

        /**
         * the method getCreatorWorkspaceEncodedPath will fetch the creator-workspace from
         * the locator and parses the real path and encodes it for a Depth: 0 PROPFIND
         * 
         * return The encoded creator-workspace path
         * @throws VcmFailure Thrown in case an error occurs
         */
        String getCreatorWorkspaceEncodedPath() throws VcmFailure;

        /**
         * the method getCreatorWorkspaceDecodedPath will fetch the creator-workspace from
         * the locator and parses the real path and decodes it if needed for a Depth: 0 PROPFIND
         * 
         * return The decoded creator-workspace path
         * @throws VcmFailure Thrown in case an error occurs
         */
        String getCreatorWorkspaceDecodedPath() throws VcmFailure;

        /**
         * @return True if the version is already deleted or marked for deletion,
         *         False otherwise
         * @throws VcmFailure Thrown in case an error occurs
        */
        boolean isVirtual() throws VcmFailure;
        
        /**
         * @return True if this version is discarded (i.e. marked for deletion)
         * @throws VcmFailure Thrown in case an error occurs
         */
        public boolean markedAsDeleted() throws VcmFailure;

        /**
         * Convenience function for getPropertiesByNames(IProperty.XCM_PATH).
         * @return encoded Path to log XCM document that was used to restore the
         *   collection
         * @throws VcmFailure in case of error
         */
        public String getXCMPath() throws VcmFailure;

        /**
         * Convenience function for getPropertiesByNames(IProperty.XCM_PATH), decode result.
         * @return decoded Path to log XCM document that was used to restore the
         *   collection
         * @throws VcmFailure in case of error
         */
        public String getXCMDecodedPath() throws VcmFailure;

        /**
         * Convenience function for getPropertiesByNames(IProperty.XCM_PATH path, property name XCM path).
         * @return encoded Path to log XCM document that was used to restore the
         *   collection
         * @throws VcmFailure in case of error
         */
        public String getXCMEncodedPath() throws VcmFailure;
        

        /**
         * Fetches the VersionId from the version history (DAV_VHAS_VERSION_ID url)
         * @return versionId or null if not found
         * @throws VcmFailure Thrown in case an error occurs
         */
        String getVersionId() throws VcmFailure;
    }
