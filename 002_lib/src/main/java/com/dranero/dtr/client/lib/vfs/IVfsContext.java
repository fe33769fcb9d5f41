package com.dranero.dtr.client.lib.vfs;

import com.dranero.dtr.client.lib.vfs.fileservice.IFileService;
import com.dranero.dtr.client.lib.vfs.syncdb.SyncDB;

import java.net.URL;

public interface IVfsContext {
    /**
     * Gets an IVfsRemoteLocator for the given absolute local path.
     * 
     * @param absoluteLocalPath
     */
    IVfsRemoteLocator getRemoteLocator(String absoluteLocalPath);
    
    /**
     * Get all possible IVfsRemoteLocators for the given absolute local path 
     * and a hint of the connection template id.
     * @param connectionTemplateId a hint of the connection template id (so that the local path can be checked faster)
     * @param absoluteLocalPath
     */
    IVfsRemoteLocator[] getPossibleRemoteLocators(int connectionTemplateId, String absoluteLocalPath);
    
    /**
     * If the given browse url matches exactly one mountpoint (returned by getRootRemoteLocators()),
     * a remote locator containing the absolute remote path is returned. Otherwise null is returned.
     */
    IVfsRemoteLocator getRemoteLocator(URL browseUrl);
    
    /**
     * String form of the URL, unlike getRemoteLocator(URL) above.
     */
    IVfsRemoteLocator getRemoteLocatorFromUrl(String url);
        
    /**
     * Gets the browse path for given IVfsRemoteLocator.
     * {@link #getRootRemoteLocators()}.
     * 
     * @param locator
     * @return null if no browse path could be calculated
     */
    String getBrowsePath(IVfsRemoteLocator locator);
    
    /**
     * Gets the url for an remote locator.
     * 
     * @param locator
     * @return url if locator is known, if the locator is unknown then the absolute url calculated from the absolute remote path
     */
    String getUrl(IVfsRemoteLocator locator);
    
    /**
     * Returns all the remote locators for all mountpoints of the current user.
     */
    IVfsRemoteLocator[] getRootRemoteLocators();
    
    /**
     * Returns all the browse remote locators for all mountpoints of the current user.
     */
    IVfsRemoteLocator[] getBrowseRootRemoteLocators();
    
    /**
     * Gets the absolute local path for an remote locator.
     * @param connectionTemplateId the connection template id as reference
     * @param absoluteRemotePath
     * @return the absolute local path
     */
    String getAbsoluteLocalPath(int connectionTemplateId, String absoluteRemotePath);
    
    /**
     * Returns the SyncDb for the given absolute local path.
     * If no matching SyncDb registered, null is returned.
     *
     * @param absoluteLocalPath
     */
    SyncDB getSyncDb(String absoluteLocalPath);
    
    /**
     * Checks if the context has a SyncDb for the given absolute local path.
     */
    boolean hasSyncDb(String absoluteLocalPath);
    
    /**
     * Filter type that applies to the given locator.
     */
    VfsFilterType getFilterType(IVfsRemoteLocator locator);
    
    /**
     * Returns all the absolute local paths of the mountpoints of the current user.
     */
    String[] getAbsoluteLocalPathsOfMountPoints();
    
    /**
     * Returns all the remote locators for all mountpoints of the current user.
     */
    IVfsRemoteLocator[] getRemoteLocatorsOfMountPoints();
    
    /**
     * Returns the user name for the given connection template id.
     * @param connectionTemplateId the connection template id.
     */
    String getUserName(int connectionTemplateId);
    
    /**
     * Returns the web locator base (everything after the system string) for the given connection template id.
     * @param connectionTemplateId the connection template id.
     */
    String getWebLocator(int connectionTemplateId);
    
    /**
     * Returns the name of the client.
     */
    String getClientName();
    
    /**
     * Returns the configured client filter.
     */
    String getClientFilter();
    
    /**
     * Tells where the given local path lies relative to the user's mountpoints: above one, at one,
     * or below one.
     */
    MountpointRelation getMountpointRelation(String absoluteLocalPath);
    
    /**
     * Pings the a host to find out if it connectable.
     * @param locator the locator with the host which to ping.
     * @param connectTimeoutMs the connectTimeout in milliseconds.
     * @param maximumRetries the number of maximum retries.
     * @param remainingCyclesBeforeRetryMs the remaining time before find out if it is connectable.
     */
    boolean ping(IVfsRemoteLocator locator, int connectTimeoutMs, int maximumRetries, int remainingCyclesBeforeRetryMs);
    
    /**
     * Resets the last set ping state. This has to be done to force the ping.
     * @param locator the remote locator whose ping state is reset.
     */
    void resetlastPingSate(IVfsRemoteLocator locator);
    
    /**
     * Pings the host to find out the http response code.
     * @param locator the locator with the host which to ping.
     * @param connectionTimeoutMs the connection time out in milliseconds.
     * @param maximumRetries the maximum number of retries.
     * @param remainingCyclesBeforeRetryMs the remaining time before find out if it is connectable and retry.
     * @return the http response code for the given locator.
     */
    int httpPing(IVfsRemoteLocator locator, int connectionTimeoutMs, int maximumRetries, int remainingCyclesBeforeRetryMs);
    
    /**
     * Returns true if any file filtering is active.
     */
    boolean areFiltersDefined();
    
    /**
     * Single lower bound, but several upper bounds and excluded versions given as arrays.
     */
    void setAllowedClientVersions(String clientName, String lower, String[] upper, String[] excludedVersion) throws VfsException;
    
    IFileService getFileService();
    
    /**
     * Looks up a path mapping that was recorded with storeWrongAbsoluteLocalFolderpath.
     */
    String resolveWrongAbsoluteLocalFolderpath(String wrongAbsoluteLocalFolderpath);
    
    /**
     * Records which correct folder path should be used in place of a wrong one.
     */
    void storeWrongAbsoluteLocalFolderpath(String wrongAbsoluteLocalFolderpath, String correctAbsoluteLocalFolderpath);
    
    /**
     * Asks the server behind the given locator for one named property. Failures surface as
     * VfsException.
     */
    String getServerProperty(IVfsRemoteLocator page, String propertyName) throws VfsException;
    
    /**
     * Workspace filters that apply to the given locator, returned as locators.
     */
    IVfsRemoteLocator[] getWorkspaceFilters(IVfsRemoteLocator locator);
    
    
    /**
     * Enum-like type. The private constructor limits instances to the three constants below, so
     * compare values with ==.
     */
    public static class MountpointRelation {
        /**
         * Package-private and not final. Outside the package it is visible only through toString.
         */
        String m_name;
        
        private MountpointRelation ( String name )
        {
            m_name = name;
        }
        
        public String toString(){ return m_name; }
   
        public static final MountpointRelation ABOVE_MOUNTPOINT = new MountpointRelation("ABOVE_MOUNTPOINT");
        public static final MountpointRelation MOUNTPOINT = new MountpointRelation("MOUNTPOINT");
        public static final MountpointRelation BELOW_MOUNTPOINT = new MountpointRelation("BELOW_MOUNTPOINT");
    }
}
