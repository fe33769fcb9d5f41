/*
 * Manages WebDAV-style locks on one resource path through one connection template, with every
 * request sent via DeltavCommand.execute. Acquiring and refreshing a lock send a LOCK request and
 * then call discoverActiveLocks, which issues a depth-0 PROPFIND for lockdiscovery and turns the
 * returned element tree into LockImpl objects; the first lock in that list is returned.
 * releaseLock sends an UNLOCK with the given token, and getSupportedLocks reads the supportedlock
 * property into LockSupport entries. Malformed timeouts surface while parsing as
 * IllegalArgumentException and are converted into VcmFailure, and responses lacking a multistatus
 * entity or a first resource also end in VcmFailure.
 */
package com.dranero.dtr.client.lib.deltavlib.impl;

import com.sap.tc.logging.Location;
import com.dranero.dtr.client.lib.deltavlib.VcmFailure;
import com.dranero.dtr.client.lib.deltavlib.lock.ILock;
import com.dranero.dtr.client.lib.deltavlib.lock.IResourceLockManager;
import com.dranero.dtr.client.lib.deltavlib.lock.LockScope;
import com.dranero.dtr.client.lib.deltavlib.lock.LockSupport;
import com.dranero.dtr.client.lib.deltavlib.lock.LockType;
import com.dranero.dtr.client.lib.deltavlib.lock.TimeOutVal;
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

public class ResourceLockManagerImpl implements IResourceLockManager {

  /**
   * Logging location used to record errors just before VcmFailures are thrown.
   */
  private static final Location LOC =
      Location.getLocation(ResourceLockManagerImpl.class);
  
  /**
   * Path of the resource all requests target; the PROPFIND calls pass it through
   * Encoder.encodePath, while the LOCK and UNLOCK requests receive it as stored. It is also copied
   * into every discovered lock.
   */
  private String resourcePath;
  
  /**
   * Connection template id handed to every DeltavCommand.execute call.
   */
  private int conTemplID;
  
  /**
   * Mutable holder filled field by field from one activelock element; anything the response omits
   * stays null, and isRecursive stays false unless a depth of infinity is seen.
   */
  static class LockImpl implements ILock {

    String owner, path, token;
    LockScope scope;
    LockType type;
    TimeOutVal timeout;
    boolean isRecursive;

    /**
     * @see com.dranero.dtr.client.lib.deltavlib.lock.ILock#getOwner()
     */
    public String getOwner() {
      return owner;
    }

    /**
     * @see com.dranero.dtr.client.lib.deltavlib.lock.ILock#getResourcePath()
     */
    public String getResourcePath() {
      return path;
    }

    /**
     * @see com.dranero.dtr.client.lib.deltavlib.lock.ILock#getScope()
     */
    public LockScope getScope() {
      return scope;
    }

    /**
     * @see com.dranero.dtr.client.lib.deltavlib.lock.ILock#getTimeout()
     */
    public TimeOutVal getTimeout() {
      return timeout;
    }

    /**
     * @see com.dranero.dtr.client.lib.deltavlib.lock.ILock#getToken()
     */
    public String getToken() {
      return token;
    }

    /**
     * @see com.dranero.dtr.client.lib.deltavlib.lock.ILock#getType()
     */
    public LockType getType() {
      return type;
    }

    /**
     * @see com.dranero.dtr.client.lib.deltavlib.lock.ILock#isRecursive()
     */
    public boolean isRecursive() {

      return isRecursive;
    }
  }

  /**
   * Package-private; both values are fixed for the manager's lifetime, so one manager serves a
   * single resource.
   */
  ResourceLockManagerImpl(int conTemplID, String resourcePath) {
    this.conTemplID = conTemplID;
    this.resourcePath = resourcePath;
  }

  /**
   * Builds one LockSupport per child of the supportedlock property, in document order; the array
   * length equals the child count. Each child must hold a locktype and a lockscope, since
   * getLockType and getLockScope read their first child.
   */
  private LockSupport[] createLockSupportEntries(PropertyElement supportedLock) {

    // Sized from the property's child count, so an empty supportedlock yields a zero-length array
    // and the loop below never runs.
    LockSupport[] supportedLocks = new LockSupport[((Element) supportedLock)
        .countChildren()];
    LockSupport lockSupport = null;
    LockScope scope = null;
    LockType type = null;

    int i = 0;
    Element child = ((Element) supportedLock).firstChild();

    while (child != null) {
      type = getLockType(child.getChild("locktype", null));
      scope = getLockScope(child.getChild("lockscope", null));
      // An unrecognised type or scope is stored as null in the entry rather than rejected, because
      // the lookup helpers return null for names they do not know.
      supportedLocks[i] = new LockSupport(type, scope);
      i++;
      child = child.next();
    }
    return supportedLocks;
  }

  private ILock[] createActiveLocks(PropertyElement lockDiscovery) {
		Element activeLock = ((Element) lockDiscovery).firstChild();

    // An empty lockdiscovery gives an empty array, which acquireLock and refreshLock turn into a
    // VcmFailure.
    if (activeLock == null)
      return new ILock[0];

    // One slot per activelock child; the outer loop fills them in response order, so index 0 is
    // whichever lock the server listed first.
    ILock[] locks = new ILock[((Element) lockDiscovery).countChildren()];
    int i = 0;
    while (activeLock != null) {
      LockImpl lock = new LockImpl();
      // The path comes from this manager, not from the response, so every lock reports the path
      // that was queried.
      lock.path = resourcePath;
      Element child = activeLock.firstChild();
      // Children are matched by name in any order; unknown names are skipped, and a repeated child
      // overwrites the earlier value.
      while (child != null) {
        // iterate over active property element
        if ("locktype".equals(child.getName())) {
          lock.type = getLockType(child);
        } else if ("lockscope".equals(child.getName())) {
          lock.scope = getLockScope(child);
        } else if ("owner".equals(child.getName())) {
          // The owner and lock token are taken from the first child of their element; an owner given
          // as text alone is taken from the element's own value.
          lock.owner = child.firstChild() != null ? child.firstChild().getValue() : child.getValue();
        } else if ("timeout".equals(child.getName())) {
          // Worked case: "Second-3600" drops the seven-character prefix, leaves "3600" and becomes
          // a 3600-second timeout; "Infinite" must match exactly, and anything else, such as
          // "Second-abc", raises IllegalArgumentException.
          String timeoutVal = child.getValue();
          if ("Infinite".equals(timeoutVal)) {
            lock.timeout = TimeOutVal.INFINITE;
          } else if (timeoutVal.startsWith("Second-")) {
            String seconds = timeoutVal.substring("Second-".length());
            try {
            	lock.timeout = TimeOutVal.createInSeconds(Long.parseLong(seconds));
            } catch(NumberFormatException e) {
            	throw new IllegalArgumentException("invalid timeout format");
            }
          } else {
          	throw new IllegalArgumentException("invalid timeout format");
          }
        } else if ("locktoken".equals(child.getName())) {
          lock.token = child.firstChild().getValue();
        } else if ("depth".equals(child.getName())
            && "infinity".equalsIgnoreCase(child.getValue())) {
          lock.isRecursive = true;
        }
        child = child.next();
      }
      locks[i] = lock;
      i++;

      activeLock = activeLock.next();
    }

    return locks;
  }

  /**
   * Reads the name of the first child of a locktype element; only the write type is recognised,
   * and any other name gives null.
   */
  private LockType getLockType(Element type) {

    String typeName = type.firstChild().getName();
    if (LockType.WRITE.getName().equals(typeName)) {
      return LockType.WRITE;
    }

    // unknown lock type
    return null;
  }

  /**
   * Same approach for lockscope: the first child's name selects exclusive or shared, and any other
   * name gives null.
   */
  private LockScope getLockScope(Element scope) {

    String scopeName = scope.firstChild().getName();

    if (LockScope.EXCLUSIVE.getName().equals(scopeName)) {
      return LockScope.EXCLUSIVE;
    }
    else if (LockScope.SHARED.getName().equals(scopeName)) {
      return LockScope.SHARED;
    }

    // unknown lock scope
    return null;
  }

  /**
   * @see com.dranero.dtr.client.lib.deltavlib.lock.IResourceLockManager#discoverActiveLocks()
   */
  public ILock[] discoverActiveLocks() throws VcmFailure {

    // Depth 0 limits the PROPFIND to the resource itself, so the multistatus is expected to
    // describe a single resource.
    PropfindRequest pfind = new PropfindRequest(Encoder.encodePath(resourcePath),
        Depth.DEPTH_0);
    pfind.addPropertyGet("lockdiscovery");

    IResponse response = DeltavCommand.execute(conTemplID, pfind);

    // The entity type is checked by its string name here, while getSupportedLocks uses
    // isMultiStatus for the same decision.
    if (response.getEntityType().equals("MultiStatusEntity")) {
      // evaluate response
      MultiStatusEntity entity = (MultiStatusEntity) response.getEntity();
      // Only the first resource in the multistatus is examined; any further entries are ignored.
      ResourceElement resourceElement = entity.getResource(0); // get
                                                               // first
                                                               // resource
      if (resourceElement != null) {
        PropertyElement lockDiscovery = resourceElement
            .getProperty("lockdiscovery");
        try {
          // A malformed timeout throws IllegalArgumentException inside the parser; it is logged
          // and rewrapped so callers only deal with VcmFailure.
          return createActiveLocks(lockDiscovery);
        } catch (IllegalArgumentException e) {
          LOC.errorT(e.toString());
          throw new VcmFailure("invalid server response", e);
        }
      }
    }

    // resource exists but has no DAV:lockdiscovery property -> should not
    // happen
    // invalid response from repository
    final String errorMsg = "invalid server response";
    // Reached when the response is not a multistatus or carries no first resource.
    LOC.errorT(errorMsg);
    throw new VcmFailure(errorMsg);
  }

  /**
   * @see com.dranero.dtr.client.lib.deltavlib.lock.IResourceLockManager#refreshLock(java.lang.String)
   */
  public ILock refreshLock(String lockToken) throws VcmFailure {

    // A null token is rejected before any request is sent.
    if (lockToken == null)
      throw new NullPointerException();

    LockRequest lock = new LockRequest(resourcePath, true);
    // Builds the If header as a parenthesised, angle-bracketed token: "t1" becomes "(<t1>)", and
    // "<t1>" is kept as is, giving the same "(<t1>)".
    lock.setHeader("If", "(" + (lockToken.startsWith("<") ? lockToken : "<" + lockToken + ">") + ")");

    DeltavCommand.execute(conTemplID, lock);
    
    // The LOCK response is not read; the refreshed lock is taken from a fresh discovery, which
    // returns the first active lock the server lists.
    ILock[] locks = discoverActiveLocks();

    if (locks.length > 0)
      return locks[0];
    else {
      String errorMsg = "no active lock found";
      LOC.errorT(errorMsg);
      // The specific reason is only logged; the thrown failure carries a generic message.
      throw new VcmFailure("client internal error");
    }
  }

  /**
   * @see com.dranero.dtr.client.lib.deltavlib.lock.IResourceLockManager#releaseLock(java.lang.String)
   */
  public void releaseLock(String lockToken) throws VcmFailure {

    if (lockToken == null)
      throw new NullPointerException();

    // Here the token is handed to UnlockRequest without the angle-bracket wrapping that
    // refreshLock applies.
    UnlockRequest unlock = new UnlockRequest(resourcePath, lockToken);

    DeltavCommand.execute(conTemplID, unlock);
  }

  /**
   * @see com.dranero.dtr.client.lib.deltavlib.lock.IResourceLockManager#acquireLock(com.dranero.dtr.client.lib.deltavlib.lock.LockScope,
   *      com.dranero.dtr.client.lib.deltavlib.lock.TimeOutVal)
   */
  public ILock acquireLock(LockScope scope, TimeOutVal timeout)
      throws VcmFailure {
      
  	// Maps the API scope onto the protocol enum; a scope that is neither exclusive nor shared,
  	// including null, leaves protocolScope null, and it is passed on as such.
  	com.dranero.dtr.client.lib.protocol.requests.dav.LockScope protocolScope = null;
  	if(LockScope.EXCLUSIVE == scope) {
  		protocolScope = com.dranero.dtr.client.lib.protocol.requests.dav.LockScope.EXCLUSIVE;
  	} else if(LockScope.SHARED == scope) {
  		protocolScope = com.dranero.dtr.client.lib.protocol.requests.dav.LockScope.SHARED;
  	}
    
    LockRequest lock = new LockRequest(resourcePath, protocolScope);
    
    // A finite timeout is sent in seconds with the long narrowed to int, so 90 seconds becomes
    // LockTimeout.SECONDS with 90; INFINITE is sent with -1 as the amount.
    if(TimeOutVal.INFINITE != timeout) {
    	lock.addTimeout(LockTimeout.SECONDS, (int) timeout.getSeconds());
    } else {
    	lock.addTimeout(LockTimeout.INFINITE, -1);
    }
    
    DeltavCommand.execute(conTemplID, lock);
    
    ILock[] locks = null;
    try {
      // As in refreshLock, the returned lock is the first one discovery lists after the LOCK
      // request.
      locks = discoverActiveLocks();
    } catch (IllegalArgumentException e) {
      LOC.errorT(e.toString());
      throw new VcmFailure("invalid server response", e);
    }
    
    if (locks.length > 0)
      return locks[0];
    else {
      final String errorMsg = "no active lock received";
      LOC.errorT(errorMsg);
      throw new VcmFailure("client internal error");
    }
  }

  /**
   * @see com.dranero.dtr.client.lib.deltavlib.lock.IResourceLockManager#getSupportedLocks()
   */
  public LockSupport[] getSupportedLocks() throws VcmFailure {
    // Same depth-0, single-resource query as discoverActiveLocks, but asking for the supportedlock
    // property.
    PropfindRequest pfind = new PropfindRequest(Encoder.encodePath(resourcePath),
        Depth.DEPTH_0);
    pfind.addPropertyGet("supportedlock");

    IResponse response = DeltavCommand.execute(conTemplID, pfind);

    if (response.isMultiStatus()) {
      // evaluate response
      MultiStatusEntity entity = (MultiStatusEntity) response.getEntity();
      ResourceElement resourceElement = entity.getResource(0); // get
                                                               // first
                                                               // resource
      if (resourceElement != null) {
        // The variable lockDiscovery here holds the supportedlock property, which
        // createLockSupportEntries turns into one entry per child.
        PropertyElement lockDiscovery = resourceElement
            .getProperty("supportedlock");
        try {
          return createLockSupportEntries(lockDiscovery);
        } catch (IllegalArgumentException e) {
          LOC.errorT(e.toString());
          throw new VcmFailure("invalid server response", e);
        }
      }
    }

    // resource exists but has no DAV:supportedlock property -> should
    // not happen
    // invalid response from repository
    final String errorMsg = "invalid server response";
    // Same fallback as discovery: a non-multistatus response or a missing first resource ends in a
    // logged VcmFailure.
    LOC.errorT(errorMsg);
    throw new VcmFailure(errorMsg);
  }
}
