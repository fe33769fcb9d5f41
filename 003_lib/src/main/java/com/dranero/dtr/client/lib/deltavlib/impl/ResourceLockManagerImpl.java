/*
 * Lock handling for one resource path over a DeltaV/WebDAV connection: each public method builds a
 * PROPFIND, LOCK or UNLOCK request, sends it through DeltavCommand.execute with the stored
 * connection identifier and, for reads, turns the multistatus reply into LockSupport or ILock
 * objects. Acquiring and refreshing send a LOCK and then call discoverActiveLocks to read the lock
 * state back, returning the first lock the server lists. The path and connection are fixed at
 * construction. Parsing errors surface as IllegalArgumentException and are rethrown as VcmFailure
 * after logging.
 */
package com.dranero.dtr.client.lib.deltavlib.impl;

import com.dranero.dtr.client.lib.protocol.IResponse;
import com.dranero.dtr.client.lib.protocol.entities.Element;
import com.dranero.dtr.client.lib.protocol.entities.MultiStatusEntity;
import com.dranero.dtr.client.lib.protocol.entities.PropertyElement;
import com.dranero.dtr.client.lib.protocol.entities.ResourceElement;
import com.dranero.dtr.client.lib.protocol.requests.dav.Depth;
import com.dranero.dtr.client.lib.protocol.requests.dav.LockRequest;
import com.dranero.dtr.client.lib.protocol.requests.dav.LockTimeout;
import com.dranero.dtr.client.lib.protocol.requests.dav.PropfindRequest;
import com.dranero.dtr.client.lib.protocol.requests.dav.UnlockRequest;
import com.dranero.dtr.client.lib.protocol.util.Encoder;
import com.sap.tc.logging.Location;
import com.dranero.dtr.client.lib.deltavlib.VcmFailure;
import com.dranero.dtr.client.lib.deltavlib.connection.IConnectionIdentifier;
import com.dranero.dtr.client.lib.deltavlib.lock.ILock;
import com.dranero.dtr.client.lib.deltavlib.lock.IResourceLockManager;
import com.dranero.dtr.client.lib.deltavlib.lock.LockScope;
import com.dranero.dtr.client.lib.deltavlib.lock.LockSupport;
import com.dranero.dtr.client.lib.deltavlib.lock.LockType;
import com.dranero.dtr.client.lib.deltavlib.lock.TimeOutVal;

/**
 * This class delivers lock functions for a resource.
 *
 * @see ILock
 * @see IResourceLockManager
 */
public class ResourceLockManagerImpl implements IResourceLockManager
{
    /**
     * Logger for the error messages written before a VcmFailure is thrown.
     */
    private static final Location LOC = Location.getLocation(ResourceLockManagerImpl.class);
    private String resourcePath;
    private IConnectionIdentifier connectionID;

    /**
     * The path is stored unencoded: the PROPFIND requests pass it through Encoder.encodePath,
     * while the LOCK and UNLOCK requests receive it as stored.
     */
    ResourceLockManagerImpl(IConnectionIdentifier connectionID, String resourcePath)
    {
        this.connectionID = connectionID;
        this.resourcePath = resourcePath;
    }


    /**
     * Builds one LockSupport per child of the supportedlock property, reading each child's
     * locktype and lockscope elements. The array is sized by countChildren, so index i follows the
     * sibling order. A lock type or scope name that is not recognised gives a null inside the
     * LockSupport rather than an error.
     */
    private LockSupport[] createLockSupportEntries(PropertyElement supportedLock)
    {
        LockSupport[] supportedLocks = new LockSupport[supportedLock.countChildren()];

        LockSupport lockSupport = null;
        LockScope scope = null;
        LockType type = null;

        Element child = supportedLock.firstChild();
        for (int i=0;child!= null; i++, child = child.next())
        {
            type    = getLockType(child.getChild("locktype", null));
            scope   = getLockScope(child.getChild("lockscope", null));
            supportedLocks[i] = new LockSupport(type,scope);
        }
        return supportedLocks;
    }


    /**
     * Converts each child of lockdiscovery into a LockImpl by matching its sub-elements by name;
     * sub-elements with other names are ignored. A timeout of "Infinite" becomes
     * TimeOutVal.INFINITE and "Second-600" becomes createInSeconds(600). Any other text, such as
     * "Second-abc" or "Minute-5", throws IllegalArgumentException, which the callers turn into
     * VcmFailure. An empty lockdiscovery gives a zero-length array.
     */
    private ILock[] createActiveLocks(PropertyElement lockDiscovery)
    {
        Element activeLock  = lockDiscovery.firstChild();
        if (activeLock==null) return new ILock[0];
        ILock[] locks = new ILock[lockDiscovery.countChildren()];
        for (  int i=0;activeLock!= null; i++)
        {
            Element current = null;
            LockImpl lock = new LockImpl();
            // Every lock is tagged with this manager's path, not with any path reported inside the
            // lock element.
            lock.path = resourcePath;
            for ( current = activeLock.firstChild();
                  current!=null;
                  current = current.next())
            {
                if ("locktype".equals(current.getName()))
                    lock.type  = getLockType(current);
                else if ("lockscope".equals(current.getName()))
                    lock.scope = getLockScope(current);
                else if ("owner".equals(current.getName()))
                    lock.owner = current.firstChild() != null ? current.firstChild().getValue() : current.getValue();
                else if ("timeout".equals(current.getName()))
                {
                    String timeoutVal = current.getValue();
                    // This match is case-sensitive, unlike the depth check below, which ignores
                    // case.
                    if ("Infinite".equals(timeoutVal))
                        lock.timeout = TimeOutVal.INFINITE;
                        else if (timeoutVal.startsWith("Second-"))
                    {
                        String seconds = timeoutVal.substring("Second-".length());
                        try
                        { lock.timeout = TimeOutVal.createInSeconds(Long.parseLong(seconds));}
                        catch (NumberFormatException ne)
                        { throw new IllegalArgumentException("invalid timeout format");}
                    }
                    else throw new IllegalArgumentException("invalid timeout format");
                }
                else if ("locktoken".equals(current.getName()))
                    lock.token = current.firstChild().getValue();
                else if ("depth".equals(current.getName()))
                    if ("Infinity".equalsIgnoreCase(current.getValue()))
                        lock.isRecursive = true;
            }
            locks[i] = lock;
            activeLock = activeLock.next();
        }

        return locks;
    }


    /**
     * Maps the name of the first child of a locktype element to a LockType; only the write type is
     * recognised and any other name returns null.
     */
    private LockType getLockType(Element type)
    {
        String typeName = type.firstChild().getName();
        if (LockType.WRITE.getName().equals(typeName))
            return LockType.WRITE;
        return null;
    }

    /**
     * Maps the name of the first child of a lockscope element to exclusive or shared; any other
     * name returns null.
     */
    private LockScope getLockScope(Element scope)
    {
        String scopeName = scope.firstChild().getName();
        if (LockScope.EXCLUSIVE.getName().equals(scopeName))
            return LockScope.EXCLUSIVE;
        if (LockScope.SHARED.getName().equals(scopeName))
            return LockScope.SHARED;
        return null;
    }

    /**
     * Returns the locks which are established for the associated resource.
     *
     * @return an empty array, if no locks are existent at this time. Otherwise all active locks
     * 			for the resource are provided.
     * @throws VcmFailure if the server response is invalid.
     */
    public ILock[] discoverActiveLocks() throws VcmFailure
    {
        // Depth 0 limits the reply to the resource itself, so resource 0 of the multistatus is the
        // one asked about.
        PropfindRequest pfind = new PropfindRequest(Encoder.encodePath(resourcePath),Depth.DEPTH_0);
        pfind.addPropertyGet("lockdiscovery");
        IResponse response = DeltavCommand.execute(connectionID, pfind);
        // A response that is not a multistatus, or one with no first resource, falls through to
        // the generic failure below.
        if (response.getEntityType().equals("MultiStatusEntity"))
        {
            MultiStatusEntity entity = (MultiStatusEntity)response.getEntity();
            ResourceElement resourceElement = entity.getResource(0);
            if (resourceElement!=null)
            {
                PropertyElement lockDiscovery = resourceElement.getProperty("lockdiscovery");
                try
                { return createActiveLocks(lockDiscovery); }
                catch(IllegalArgumentException e)
                {
                    // Malformed lock data is logged and wrapped, so callers see only VcmFailure.
                    LOC.errorT(e.toString());
                    throw new VcmFailure("invalid server response",e);
                }
            }
        }
        String errorMsg = "invalid server response";
        LOC.errorT(errorMsg);
        throw new VcmFailure(errorMsg);
    }

    /**
     * Refreshes the lock of the associated resource.
     *
     * @param lockToken token associated to the established lock.
     * @return the refreshed lock if the refresh was successful.
     * @exception NullPointerException if lockToken is <code>null</code>.
     * @throws VcmFailure if the server response is invalid or no active lock was found.
     */
    public ILock refreshLock(String lockToken) throws VcmFailure
    {
        // A null token is rejected before any request is built or sent.
        if (lockToken==null) throw new NullPointerException();

        LockRequest lock = new LockRequest(resourcePath,true);
        // The token is placed in the If header wrapped in angle brackets unless it already starts
        // with "<"; for example "tok1" becomes "(<tok1>)".
        lock.setHeader("If", "(" + (lockToken.startsWith("<") ? lockToken : "<" + lockToken + ">") + ")");
        DeltavCommand.execute(connectionID,lock);
        // The LOCK response is not parsed; the state is read back with a PROPFIND instead. The
        // lock returned is whichever the server lists first, and its token is not compared with
        // lockToken.
        ILock[] locks = discoverActiveLocks();
        // return the first active lock
        if (locks.length>0)  return locks[0];

        LOC.errorT("no active lock found");
        throw new VcmFailure("client internal error");
    }



    /**
     * Releases the lock identified by the given token.
     *
     * @param lockToken token associated to the established lock.
     * @throws NullPointerException if lockToken is <code>null</code>.
     * @throws VcmFailure if the unlock request fails.
     */
    public void releaseLock(String lockToken) throws VcmFailure
    {
        if (lockToken==null) throw new NullPointerException();
        // The token is passed unchanged, without the bracket handling that refreshLock applies.
        UnlockRequest unlock = new UnlockRequest(resourcePath,lockToken);
        // The response is not inspected here.
        DeltavCommand.execute(connectionID,unlock);
    }

    /**
     * Acquires a lock:
     *
     * @param scope 	type of the lock, that is exclusive or shared.
     * @param timeout	timeout of the lock.
     *
     * @return the lock, if acquiring the lock was successful.
     * @throws VcmFailure if the lock could not be acquired.
     */
    public ILock acquireLock(LockScope scope, TimeOutVal timeout) throws VcmFailure
    {
        // Translates the API scope into the protocol enum; any other value, including null, leaves
        // protocolScope null and it is passed on as is.
        com.dranero.dtr.client.lib.protocol.requests.dav.LockScope protocolScope = null;
        if (LockScope.EXCLUSIVE == scope) {
            protocolScope = com.dranero.dtr.client.lib.protocol.requests.dav.LockScope.EXCLUSIVE;
        }
        else if (LockScope.SHARED == scope) {
            protocolScope = com.dranero.dtr.client.lib.protocol.requests.dav.LockScope.SHARED;
        }
        LockRequest lock = new LockRequest(resourcePath,protocolScope);
        // INFINITE is detected by identity. A finite timeout is sent as int seconds, so a count
        // above Integer.MAX_VALUE wraps. A null timeout reaches getSeconds and throws
        // NullPointerException.
        if (TimeOutVal.INFINITE != timeout) {
            lock.addTimeout(LockTimeout.SECONDS,(int)timeout.getSeconds());
        }
        else
        {
            // An infinite timeout is sent with the value -1.
            lock.addTimeout(LockTimeout.INFINITE,-1);
        }
        DeltavCommand.execute(connectionID,lock);

        ILock[] locks = null;
        // All current locks are read back after the LOCK, and the first one listed is treated as
        // the lock just acquired.
        try { locks = discoverActiveLocks(); }
        catch(IllegalArgumentException e)
        {
            LOC.errorT(e.toString());
            throw new VcmFailure("invalid server response",e);
        }
        // return the first active lock
        if (locks.length>0)  return locks[0];

        LOC.errorT("no active lock received");
        throw new VcmFailure("client internal error");
    }




    /**
     * Returns the lock types supported by the resource.
     *
     * @return a list of all locks, which are supported by the resource.
     * @throws VcmFailure
     *     if the server response is invalid
     */
    public LockSupport[] getSupportedLocks() throws VcmFailure
    {
        // Uses the same depth-0 PROPFIND as discoverActiveLocks, but asks for supportedlock and
        // checks the reply with isMultiStatus.
        PropfindRequest pfind = new PropfindRequest(Encoder.encodePath(resourcePath), Depth.DEPTH_0);
        pfind.addPropertyGet("supportedlock");
        IResponse response = DeltavCommand.execute(connectionID,pfind);
        if (response.isMultiStatus())
        {
            MultiStatusEntity entity = (MultiStatusEntity)response.getEntity();
            ResourceElement resourceElement = entity.getResource(0);
            if (resourceElement!=null)
            {
                PropertyElement supportedLock = resourceElement.getProperty("supportedlock");
                try { return createLockSupportEntries(supportedLock); }
                catch(IllegalArgumentException e)
                {
                    LOC.errorT(e.toString());
                    throw new VcmFailure("invalid server response",e);
                }
            }
        }
        String errorMsg = "invalid server response";
        LOC.errorT(errorMsg);
        throw new VcmFailure(errorMsg);
    }

    /**
     * Mutable holder whose fields createActiveLocks assigns directly; any element the server
     * leaves out stays null, or false for isRecursive.
     */
    static class LockImpl implements ILock
    {
        String owner;
        String path;
        String token;
        LockScope scope;
        LockType type;
        TimeOutVal timeout;
        boolean isRecursive;

        public String getOwner()
        { return owner;}

        public String getResourcePath()
        { return path;    }

        public LockScope getScope()
        { return scope;  }

        public TimeOutVal getTimeout()
        { return timeout;  }

        public String getToken()
        {return token;}

        public LockType getType()
        { return type;   }

        public boolean isRecursive()
        {return isRecursive;}
    }

}
