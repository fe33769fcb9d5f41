package com.dranero.dtr.client.lib.deltavlib;

import com.dranero.dtr.client.lib.deltavlib.xcm.IEnhancedVersion;

/**
 * The interface definition of IVersionHistory.
 * 
 * 
 */
public interface IVersionHistory extends IResource {

        /**
         * @return Returns the rootVersion of this versionHistory
         */
        public IVersion getRootVersion() throws VcmFailure;

        /**
         * Retrieves a complete version set of all available version of the version
         * history
         * 
         * @return IVersion array
         * @throws VcmFailure Thrown if e.g. serialization fails
         */
        public IVersion[] getVersionSet() throws VcmFailure;

        /**
         * Retrieves a complete version set of all available version of the version
         * history in a single PROPFIND call
         * 
         * @return IEnhancedVersion array
         * @throws VcmFailure Thrown if e.g. serialization fails
         */
        public IEnhancedVersion[] getEnhancedVersionSet() throws VcmFailure;

        /**
         * Retrieves the latest version which is connected through activity to the
         * actual version history. It follows the successor link starting from the root
         * version.
         * 
         * @param anActivity Lookup next this activity
         * @return IVersion array
         * @throws VcmFailure Thrown if e.g. serialization fails
         */
        public IVersion getLatestVersion(IActivity anActivity) throws VcmFailure;

        /**
         * Retrieves a version from the version history based on it's name
         * 
         * @param name name of the version
         * @return the selcted version resource
         * @throws VcmFailure Thrown if e.g. the selected version is not available,
         *                 serialization fails
         */
        public IVersion getVersion(String name) throws VcmFailure;

        /**
         * Performs a refresh of the version set, forcing it to refresh
         * 
         * @throws VcmFailure Thrown if e.g. serialization fails
         */
        public void refreshVersionSet() throws VcmFailure;

        /**
         * "Releases" the version set, forcing it to disappear
         * 
         */
        public void releaseVersionSet();

    } // Interface IVersionHistory
