package com.dranero.dtr.client.lib.deltavlib;

import com.dranero.dtr.client.lib.deltavlib.xcm.VersionRelation;

/**
 * The WorkingResource is a RFC 3253 Workingresource interface used for
 * checked-out resources.
 * 
 * 
 */
public interface IWorkingResource extends ICheckedOutResource {

        /**
         * Returns the target of the UpdatedResource link
         * 
         * @return the target of the UpdatedResource link
         */
        public IVersionControlledResource getUpdatedResource() throws VcmFailure;

        /**
         * Returns the decoded path of the UpdatedResource link
         * 
         * @return the decoded path of the specified VCR
         */
        public String getUpdatedResourceDecodedPath() throws VcmFailure;

        /**
         * The method getPredecessorRelationSet will retrieve the set of predecessors.
         * This is used in cases where a WorkingResourceis being checked in.
         * 
         * @return the set of versions being the predecessors of this version
         * @throws VcmFailure Thrown in case an error occurs
         */
        public VersionRelation[] getPredecessorRelationSet() throws VcmFailure;

        /**
         * Convenience function for getPropertiesByNames(IProperty.XCM_PATH).
         * @return encoded Path to log XCM document that was used to restore the
         *   collection
         * @throws VcmFailure Thrown in case an error occurs
         */
        public String getXCMPath() throws VcmFailure;

        /**
         * Convenience function for getPropertiesByNames(IProperty.XCM_PATH), decode result.
         * @return decoded Path to log XCM document that was used to restore the
         *   collection
         * @throws VcmFailure Thrown in case an error occurs
         */
        public String getXCMDecodedPath() throws VcmFailure;

        /**
         * Convenience function for getPropertiesByNames(IProperty.XCM_PATH path, property name XCM path).
         * @return encoded Path to log XCM document that was used to restore the
         *   collection
         * @throws VcmFailure Thrown in case an error occurs
         */
        public String getXCMEncodedPath() throws VcmFailure;

        /**
         * The method markedForDeletion checks if the Resource is discarded
         * 
         * @return true if resource is discarded, false otherwise
         * @throws VcmFailure Thrown in case an error occurs
         */
        public boolean markedForDeletion() throws VcmFailure;

        /**
         * Will set the LOCK_MERGE lock if param set to true. Checking in such a
         * resource will cause the merge process to be activated. Forces an immediate
         * lock of the resource for <b>all</b> other sessions. Any other lock is
         * replaced by a write lock.
         * 
         * @param exclusiveLock specify if a exclusive checkout is desired
         * @throws VcmFailure Thrown in case an error occurs
         */
        public void setExclusiveCheckout(boolean exclusiveLock) throws VcmFailure;

        /**
         * Checks if the checkout-fork-header was set and a lock-merge is active
         * 
         * @return true if a lock-merge is active, false otherwise
         * @throws VcmFailure Thrown in case an error occurs
         */
        public boolean hasExclusiveCheckout() throws VcmFailure;

        /**
         * Returns appropriate IVersion resource that is behind updated resource. Saves
         * one roundtrip.
         * 
         * @return an IVersion resource
         * @throws VcmFailure Thrown in case an error occurs
         */
        public IVersion getAsOpenVersion() throws VcmFailure;

        /**
         * Returns the path of the version that was checked out.
         * 
         * @return path of the checked out version
         * @throws VcmFailure Thrown in case an error occurs
         */
        public String getCheckedOutVersionPath() throws VcmFailure;

    } // Interface IWorkingResource
