package com.dranero.dtr.client.lib.deltavlib.lock;

/**
 * Defines the characteristics of a WebDAV resource lock.
 * 
 */
public interface ILock {
    /**
     * Returns the path of the locked resource.
     * 
     * @return the path of the locked resource.
     */
    public String getResourcePath();

    /**
     * Returns the identification of the owner of this lock.
     * 
     * @return the identification of the owner of this lock.
     */
    public String getOwner();

    /**
     * Returns the scope of this lock.
     * 
     * @return the scope of this lock.
     */
    public LockScope getScope();

    /**
     * Returns the type of this lock.
     * 
     * @return the type of this lock.
     */
    public LockType getType();

    /**
     * Returns the identification token for this lock.
     * 
     * @return the identification token for this lock.
     */
    public String getToken();

    /**
     * Returns the time out value for this lock.
     * 
     * @return the time out value for this lock.
     */
    public TimeOutVal getTimeout();

    /**
     * Determines if this lock is recursive regarding the hierarchy of resources under the resource path. If the locked
     * resource is a file, the lock does not imply a locking of other resources being in the same hierarchy.
     * 
     * @return <code>true</code>, if this lock is recursive, otherwise <code>false</code>.
     */
    public boolean isRecursive();

}
