package com.dranero.dtr.client.lib.deltavlib.lock;

import com.dranero.dtr.client.lib.deltavlib.VcmFailure;

/**
 * Defines the characteristics of a resource lock manager. Note: The corresponding connection of a deltav version
 * controlled resource is needed to perform the operations of this interface.
 * 
 */
public interface IResourceLockManager {

    /**
     * Obtains a lock for the resource denoted by the resource path regarding to the connection of this resource. 
     * The resource path is equal to the path of the underlying version controlled resource. 
     * The specified lock scope is used as the scope for the new lock. 
     * If a collection version controlled resource is locked, all children are locked recursively (see <code>ILock.isRecursive()</code>). 
     * The lock type for versioning is always <code>LockType.WRITE</code>.
     * 
     * @param scope the scope for the new lock.
     * @param timeout the timeout value for the new lock. This value might be adjusted by the server and if
     *            this happens the returned lock contains the adjusted value.
     * @return a resource lock for representing the new lock.
     * @exception VcmFailure in case the lock was not obtained.
     */
    public ILock acquireLock(LockScope scope, TimeOutVal timeout) throws VcmFailure;

    /**
     * Releases the lock identified by the specified lock token.
     * 
     * @param lockToken the token to identify the target lock to be released.
     * @exception VcmFailure in case the lock was not released.
     */
    public void releaseLock(String lockToken) throws VcmFailure;

    /**
     * Refreshes the lock identified by the specified lock token. 
     * If the server adjusts the timeout value then the returned lock contains the adjusted value.
     * If the timeout value specified upon acquisition of the lock was <code>TimeOutVal.INFINITE</code>, 
     * then the timeout value must not be adjusted.
     * 
     * @param lockToken the token to identify the target lock to be refreshed.
     * @return a lock instance representing the lock being refreshed. 
     * @exception VcmFailure in case the refresh operation failed.
     */
    public ILock refreshLock(String lockToken) throws VcmFailure;

    /**
     * Returns the current active locks for the resource associated with this instance. 
     * This is only supported for resources (version controlled resources) being mapped to a file system. 
     * Resource locks for all paths leading to this resource are returned. 
     * 
     * @return an array of locks which are currently active, an empty array is returned if there are no locks. 
     * @exception VcmFailure in case the resource does not support discovery of active locks. 
     */
    public ILock[] discoverActiveLocks() throws VcmFailure;

    /**
     * Returns the supported lock type and lock scope combinations.
     * 
     * @return an array, where each element of that array denotes a combination of a supported lock type and a supported
     *         lock scope. The returned array always has a length greater than 0.
     * @exception VcmFailure in case the supported lock types and scopes could not be retrieved from the resource.
     */
    public LockSupport[] getSupportedLocks() throws VcmFailure;

}
