/*
 * Keeps one client's configuration: its canonical local root, its logical system, its mount points
 * keyed by complete local root, and a small most-recently-used cache of mount points. New mount
 * points are checked against existing ones for overlapping local and remote paths before they are
 * registered, and an existing versioned file system manager is told about each new one. Deletion
 * first checks the inputs, then takes one of two paths. Either it deletes the mount points
 * directly and releases the managers, or it groups them by manager and deletes each group inside a
 * batched event run. Local path lookups try the cache first, then scan the map. setCredentials
 * writes credentials into the session context of every server in the logical system.
 */
package com.dranero.dtr.client.lib.vfs.config.impl;

import com.sap.tc.logging.Location;
import com.sap.tc.logging.Severity;
import com.dranero.dtr.client.lib.protocol.session.SessionContext;
import com.dranero.dtr.client.lib.protocol.util.LogUtil;
import com.dranero.dtr.client.lib.util.EnvironmentVariables;
import com.dranero.dtr.client.lib.vfs.IVersionedFileSystemManager;
import com.dranero.dtr.client.lib.vfs.IVfsBasicProgressMonitor;
import com.dranero.dtr.client.lib.vfs.IVfsBatchedEventRunnable;
import com.dranero.dtr.client.lib.vfs.IVfsContext;
import com.dranero.dtr.client.lib.vfs.VersionedFileSystemFactory;
import com.dranero.dtr.client.lib.vfs.VfsException;
import com.dranero.dtr.client.lib.vfs.VfsExceptionCategory;
import com.dranero.dtr.client.lib.vfs.VfsRuntimeException;
import com.dranero.dtr.client.lib.vfs.config.ConfigurationException;
import com.dranero.dtr.client.lib.vfs.config.IClient;
import com.dranero.dtr.client.lib.vfs.config.IConfiguration;
import com.dranero.dtr.client.lib.vfs.config.ILogicalSystem;
import com.dranero.dtr.client.lib.vfs.config.IMountPoint;
import com.dranero.dtr.client.lib.vfs.config.IRepositoryServer;
import com.dranero.dtr.client.lib.vfs.fileservice.IFileService;
import com.dranero.dtr.client.lib.vfs.fileservice.LocalFileService;
import com.dranero.dtr.client.lib.vfs.impl.Util;
import com.dranero.dtr.client.lib.vfs.impl.VersionedFileSystemManager;
import com.dranero.dtr.client.lib.vfs.syncdb.SyncDB;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

/**
 * Instances are created only through the package-private constructor, which validates every
 * argument and rejects a local root that overlaps another client's root in the same configuration.
 */
final class Client implements IClient {

  ////////////////////////////////////////////////////////////
  // constants
  
	private static Location LOCATION = Location.getLocation(Client.class);

  //Values for the doReleaseManager parameter of deleteMountPoints.
  static final boolean DO_RELEASE_MANAGER   = true;
  /**
   * Every public deleteMountPoint(s) overload passes this value. Those calls take the batched,
   * per-manager path unless EnvironmentVariables.FORCE_CLASSIC_DELETE_MOUNTPOINT is set.
   */
  static final boolean DONT_RELEASE_MANAGER = false;
    
  /**
   * Passed to toArray as the type template. When the map is empty this shared zero-length array
   * itself is returned; otherwise a new array of the right size is allocated.
   */
  static final MountPoint[] EMPTY_MOUNT_POINTS = new MountPoint[0];
	
  /**
   * Upper bound enforced by checkClientFilter; a filter of exactly 255 characters is accepted.
   */
  static final int MAX_CLIENT_ID_LENGTH = 255;

  ////////////////////////////////////////////////////////////
  // members

	private IConfiguration _configuration;
	
  /**
   * Never null after construction; used in error messages and toString.
   */
  private String _name;
  
 	/**
 	 * Canonical path that always ends with File.separator, so "/work/a" is stored as "/work/a/".
 	 * The trailing separator makes the prefix checks stop at directory boundaries: "/work/a/" is
 	 * not a prefix of "/work/ab/".
 	 */
 	private String _absoluteLocalRoot;
 	
  /**
   * Never null after construction; supplies the repository and build servers whose sessions
   * setCredentials updates.
   */
  private ILogicalSystem     _logicalSystem;


	/**
	 * Holds every registered mount point. The LRU cache is only a shortcut into these entries.
	 */
	private Map _mountPointsByCompleteLocalRoot = new HashMap();  //COMPLETE-LOCAL-ROOTs are unique within a client
  									
  /**
   * Holds at most EnvironmentVariables.NUMBER_OF_OPEN_SYNCDBS entries. Leaving the cache closes
   * the mount point's sync DB.
   */
  private LruMountPointCache _lruMountPointCache = new LruMountPointCache();  //a cache for a recently used mount points
  
  /**
   * Created on the first getContext call and reused afterwards. All mount points of this client
   * share it, so they share one manager.
   */
  private IVfsContext    _context = null;

  /**
   * May be null; when set, its length has been checked by setClientFilter or by callers of
   * pureSetClientFilter.
   */
  private String _clientFilter;

  /**
   * Returns the client filter, or null if none is set.
   */
  public String getClientFilter() {
    return _clientFilter;
  }

  /**
   * @see getClientFilter()
   */
  public void setClientFilter(String clientFilter) throws ConfigurationException {
    // The check runs before the store, so a too-long filter throws ConfigurationException and the
    // old value stays in place.
    checkClientFilter(clientFilter);
    pureSetClientFilter(clientFilter);
  }
  
  /**
   * @see setClientFilter(String)
   */
  void pureSetClientFilter(String clientFilter) {
    // Performs no length check; callers must have validated the value with checkClientFilter.
    _clientFilter = clientFilter;   
  }
  
  static void checkClientFilter(String clientFilter) throws ConfigurationException {
    // Null passes the check, as does an empty string. A 256-character string throws.
    if (clientFilter != null && clientFilter.length() > Client.MAX_CLIENT_ID_LENGTH) {
      throw new ConfigurationException("Try to set client filter with "+clientFilter.length()+" characters (max. "+Client.MAX_CLIENT_ID_LENGTH+" allowed).");
    }
  }
  
  ////////////////////////////////////////////////////////////
  // construction etc.
	
  Client(IConfiguration configuration, String name, String absoluteLocalRoot, ILogicalSystem logicalSystem) {

    // The constant is always true, so every argument is always validated.
    final boolean VERIFY = true;

    if (VERIFY) {
      // Order matters. Configuration must be set before the root check, which iterates
      // getConfiguration().clients(). The name must be set before it, because the overlap error
      // message calls getName().
      _initConfiguration(configuration);
      _initName(name);
      _initAbsoluteLocalRoot(absoluteLocalRoot);
      _initLogicalSystem(logicalSystem);
    }

  }

  private void _initLogicalSystem(ILogicalSystem logicalSystem) {
    if (logicalSystem == null) 
       throw new IllegalArgumentException("Parameter 'logicalSystem' must be non-null.");
       
    _logicalSystem = logicalSystem;
  }

  private void _initAbsoluteLocalRoot(String absoluteLocalRoot) {
    
    // Rejects null, empty and relative paths before any file system access.
    if (absoluteLocalRoot == null || absoluteLocalRoot.length() <= 0 || ! new File(absoluteLocalRoot).isAbsolute()) {
      throw new IllegalArgumentException("Parameter 'absoluteLocalRoot'='"+absoluteLocalRoot+"' is invalid.");
    }
    File file = new File(absoluteLocalRoot);

    try {
			// getCanonicalPath resolves "." and ".." segments, so differently spelled paths to the
			// same directory compare equal in the prefix checks below.
			_absoluteLocalRoot = Util.assureTrailingFileSeparator(file.getCanonicalPath(),File.separator);
			
			// Prefix comparison in both directions against every client's root. A root that is
			// equal to, inside, or above another client's root is rejected. This
			// IllegalArgumentException is not caught below, because the catch handles only
			// IOException.
			if (isAbsoluteLocalRootCoveredByOtherClientsAbsoluteLocalRoot(_absoluteLocalRoot)) {
      	throw new IllegalArgumentException("Client "+getName()+": absoluteLocalRoot (='"+absoluteLocalRoot
      		+"') is already used by another client.");
      }
    
    } catch (IOException x) {
			final String METHOD = "_initAbsoluteLocalRoot"; 
      // An IOException from getCanonicalPath is logged as a warning and reported as the same
      // invalid-argument error used for malformed input.
      LOCATION.warningT(METHOD,"Could not get canonical path for {0}", new Object[] {absoluteLocalRoot} );    	
    	throw new IllegalArgumentException("Parameter 'absoluteLocalRoot'='"+absoluteLocalRoot+"' is invalid.");
    }
  }
 
  
  private void _initName(String name) {
    if (name == null) 
       throw new IllegalArgumentException("Parameter 'name' must be non-null.");
       
    _name = name;
  }


  private void _initConfiguration(IConfiguration configuration) {
    if (configuration == null) 
       throw new IllegalArgumentException("Parameter 'configuration' must be non-null.");
       
    _configuration = configuration;
  }

  public String toString() {
    // Safe to dereference getLogicalSystem(), since the constructor rejects a null logical system.
    return "Client<"+getName()+">["+getAbsoluteLocalRoot()+", "+getLogicalSystem().getName()+"]";
  }
  
	////////////////////////////////////////////////////////////
  // mount point management etc.

  public synchronized IMountPoint createMountPoint(
		
		IRepositoryServer	repositoryServer, 
		String relativeRemoteRoot, 
		String relativeLocalRoot
		
	) {
    final boolean VERIFY = true;

    
    // The MountPoint constructor derives the complete local and remote roots that the checks below
    // compare.
    MountPoint mountPoint = new MountPoint(this, repositoryServer, relativeRemoteRoot, relativeLocalRoot);

    String completeLocalRoot = mountPoint.getCompleteLocalRoot();
    if (VERIFY) {
      // Rejects an exact duplicate of the complete local root. The next check would also catch
      // this, but this one gives a more specific message.
      if (_mountPointsByCompleteLocalRoot.containsKey(completeLocalRoot)) {
        throw new IllegalStateException("Cannot create mount point. Another mount point with the same complete local root '"
          +completeLocalRoot+"' already exists.");
      }
      
      // Rejects nesting in either direction, such as a new "/w/a/b/" when "/w/a/" exists, or a new
      // "/w/a/" when "/w/a/b/" exists.
      if (isMountPointCoveredByExistingMountPointRegardingLocalPath(mountPoint)) {
        throw new IllegalStateException(
            "Cannot create mount point. Another mount point that covers the same local path '"
          +completeLocalRoot+"' already exists.");
      }

      // Same nesting rule for remote roots, limited to mount points whose servers share a
      // connection template id.
      if (isMountPointCoveredByExistingMountPointRegardingRemotePath(mountPoint)) {
        throw new IllegalStateException(
            "Cannot create mount point. Another mount point that covers the same remote path '"
          +mountPoint.getCompleteRemoteRoot()+"' on same repository server '"
          +mountPoint.getRepositoryServer()+"' already exists.");
      }
    }
    
    // Registration happens only after all three checks pass, so a rejected mount point leaves the
    // map unchanged.
    _mountPointsByCompleteLocalRoot.put(completeLocalRoot, mountPoint);
    
    IVfsContext context = getContext();
    // The manager is notified only if one already exists for this client's context. A VfsException
    // is logged, and the mount point stays registered and is returned anyway.
    if (VersionedFileSystemFactory.hasVersionedFileSystemManager(context)) {
      VersionedFileSystemManager fsMgr = null;
      try {
        fsMgr = (VersionedFileSystemManager)VersionedFileSystemFactory.getVersionedFileSystemManager(context);
        fsMgr.mountPointCreated(mountPoint.getCompleteLocalRoot());
      } catch (VfsException x) {
        LogUtil.logCaughtException(LOCATION,x);
      }
    }
    
    return mountPoint;
  }

  
	public void deleteMountPoint(IMountPoint mountPoint) {
    // Single-element overloads wrap the argument so all variants share the array-based checks.
    checkNullMountPoints(new IMountPoint[]{mountPoint});
		checkForeignMountPoints(new IMountPoint[]{mountPoint});
		// false selects the checked mode: deletion is refused while the sync DB lists a path that
		// still exists as a regular file.
		internalDeleteMountPoints(new IMountPoint[]{mountPoint}, false, DONT_RELEASE_MANAGER);
	}

	public void deleteMountPoints(IMountPoint[] mountPoints) {
    checkNullMountPoints(mountPoints);
    checkForeignMountPoints(mountPoints);
    internalDeleteMountPoints(mountPoints, false, DONT_RELEASE_MANAGER);
	}

  public void deleteMountPoint(IMountPoint mountPoint, boolean forcedWithNoMercy) {
    checkNullMountPoints(new IMountPoint[]{mountPoint});
    checkForeignMountPoints(new IMountPoint[]{mountPoint});
    internalDeleteMountPoints(new IMountPoint[]{mountPoint}, forcedWithNoMercy, DONT_RELEASE_MANAGER);
  }

  public void deleteMountPoints(IMountPoint[] mountPoints, boolean forcedWithNoMercy) {
    checkNullMountPoints(mountPoints);
    checkForeignMountPoints(mountPoints);
    internalDeleteMountPoints(mountPoints, forcedWithNoMercy, DONT_RELEASE_MANAGER);
  }
  
	/**
	 * Package-private variant that lets callers in this package request the classic path with
	 * manager release.
	 */
	void deleteMountPoints(IMountPoint[] mountPoints, boolean forcedWithNoMercy, boolean doReleaseManager) {
    checkNullMountPoints(mountPoints);
    checkForeignMountPoints(mountPoints);
		internalDeleteMountPoints(mountPoints, forcedWithNoMercy, doReleaseManager);
	}

  /**
   * A null array or a null element throws; an empty array passes and deletes nothing.
   */
  private void checkNullMountPoints(IMountPoint[] mountPoints) {
    if (mountPoints == null) {
      throw new IllegalArgumentException("Illegal argument: mount point array is null, for details see trace file.");
    }
    for (int i = 0; i < mountPoints.length; i++) {
      if (mountPoints[i] == null) {
        throw new IllegalArgumentException("Illegal argument: null value in mount point array, for details see trace file.");
      }
    }
	}

	private void checkForeignMountPoints(IMountPoint[] mountPoints) throws VfsRuntimeException {
		// The ownership check is skipped entirely when the classic deletion flag is set.
		if (!EnvironmentVariables.FORCE_CLASSIC_DELETE_MOUNTPOINT) {
			for (int i = 0; i < mountPoints.length; i++) {
				IMountPoint mp = mountPoints[i];
				// Each mount point must report this client as its owner; the first foreign one
				// aborts the call before anything is deleted.
				if (!mp.getClient().equals(this)) {
					throw new VfsRuntimeException(
					   VfsExceptionCategory.MOUNTPOINT_BELONGS_TO_DIFFERENT_CLIENT,
					   new Object[]{
						      '"' + mp.getRelativeRemoteRoot() + '"',
					     	  '"' + this.getName() + '"'
						},
						null);
				}
			}
		}
	}

	/**
	 * Static synchronized, so deletions across all clients are serialized on Client.class. Each
	 * per-client delete also locks the client instance.
	 */
	private static synchronized void internalDeleteMountPoints(
		IMountPoint[] mountPoints,
		boolean forcedWithNoMercy,
    boolean doReleaseVfsManager
	) throws VfsRuntimeException {
		
		VfsRuntimeException caughtException = null;
		
		// Classic path: delete one by one, then release the manager of every context touched.
		if (doReleaseVfsManager || EnvironmentVariables.FORCE_CLASSIC_DELETE_MOUNTPOINT) {
      Set contexts = new HashSet();
			try {
				// The first VfsRuntimeException stops the loop. Mount points deleted before it
				// stay deleted, and the exception is held back until the managers are released.
				for (int i = 0; i < mountPoints.length; i++) {
					IMountPoint mp = mountPoints[i];
					((Client)mp.getClient()).internalDeleteMountPointWithoutReleasingManager(mp, forcedWithNoMercy);
					// A context is recorded only after its mount point was deleted, so the failing
					// mount point's context is released only if an earlier one from the same
					// client succeeded.
					contexts.add(mp.getClient().getContext());
				}
			} catch (VfsRuntimeException x) {
			 	caughtException = x;
			}
      Iterator iter = contexts.iterator();
      while (iter.hasNext()) {
        IVfsContext context = (IVfsContext)iter.next();
        if (VersionedFileSystemFactory.hasVersionedFileSystemManager(context)) {
          IVersionedFileSystemManager vfsm = null;
          try {
            vfsm = VersionedFileSystemFactory.getVersionedFileSystemManager(context);
            // Errors from getting or releasing a manager are ignored, so a release failure cannot
            // hide the deletion outcome.
            VersionedFileSystemFactory.releaseVersionedFileSystemManager(vfsm);
          } catch (VfsException x) {
          }
        }
      }
		} else {
			// Batched path: group mount points by the manager of their client's context.
			final Map vfsManagersForMountPoints = getVfsManagersFor(mountPoints);
			try {
				internalDeleteMountPointsWithAdaptingVfsManagers(vfsManagersForMountPoints, forcedWithNoMercy);
			} catch (VfsRuntimeException x) {
			  caughtException = x;
			}
		}		
    // Rethrown only after the cleanup above, so callers see the first deletion failure.
    if (caughtException != null) {
      throw caughtException;
    }
	}

	private static Map getVfsManagersFor(
		IMountPoint[] mountPoints
	) {

		// Keyed by manager; each value is an ArrayList of the MountPoints that manager handles.
		HashMap vfsManagers = new HashMap(mountPoints.length);
		for (int i = 0; i < mountPoints.length; i++) {
			MountPoint mp = (MountPoint)mountPoints[i];
			IVfsContext context = mp.getClient().getContext();
			try {
				// Mount points whose context has no manager are not added to the map, so the
				// batched path does not delete them. A VfsException while looking up a manager
				// likewise leaves that mount point out.
				if (VersionedFileSystemFactory.hasVersionedFileSystemManager(context)) {
					IVersionedFileSystemManager vfsm = VersionedFileSystemFactory.getVersionedFileSystemManager(context);
					ArrayList mountPointsForVfsManager = (ArrayList)vfsManagers.get(vfsm);
					if (mountPointsForVfsManager == null) {
						mountPointsForVfsManager = new ArrayList();
					}
					mountPointsForVfsManager.add(mp);
					// Re-putting an existing list is harmless; for a new list this is the only
					// insertion.
					vfsManagers.put(vfsm, mountPointsForVfsManager);
				}
			} catch (VfsException x) {
			}
		}
		return vfsManagers;
	}

	/**
	 * Runs one batched event run per manager. A VfsException that does not wrap a
	 * VfsRuntimeException is rethrown as a VfsRuntimeException of the same category, so managers
	 * later in the iteration are not processed.
	 */
	private static void internalDeleteMountPointsWithAdaptingVfsManagers(
		final Map vfsManagersForMountPoints,
		final boolean forcedWithNoMercy
	) throws VfsRuntimeException {

		// HashMap key order decides which manager runs first. When one manager fails, any manager
		// not yet reached is not processed.
		Iterator vfsManagerIterator = vfsManagersForMountPoints.keySet().iterator();
		while (vfsManagerIterator.hasNext()) {
			final VersionedFileSystemManager vfsManager = (VersionedFileSystemManager)vfsManagerIterator.next();
			final ArrayList mountPoints = (ArrayList)vfsManagersForMountPoints.get(vfsManager);		
			try {
				// Runs the whole deletion for one manager as a single batched event run with a
				// basic progress monitor adaptor.
				vfsManager.getEventManager().run(
					new IVfsBatchedEventRunnable() {
						public void run(
							IVfsBasicProgressMonitor vfsProgressMonitor
						) throws InvocationTargetException {
							try {
								internalDeleteMountPointsWithAdaptingVfsManager(
									mountPoints, vfsManager,
									forcedWithNoMercy
								);
							} catch (VfsRuntimeException x) {
                // Runtime failures are traced inside the run and rethrown so they surface through
                // the event manager.
                LogUtil.traceCaughtException(LOCATION,x,Severity.ERROR);
								throw x;
							} catch (InvocationTargetException x) {
                LogUtil.traceCaughtExceptionWithStackTrace(LOCATION,x,Severity.ERROR);
								throw x;
							}
						}
					},
					IVfsBasicProgressMonitor.BasicProgressMonitorAdaptor
				);
			} catch (VfsException x) {
        LogUtil.traceCaughtExceptionWithStackTrace(LOCATION,x,Severity.ERROR);
				// When the run was aborted by a VfsRuntimeException, the original exception is
				// unwrapped and rethrown unchanged, keeping its category, e.g. the
				// still-synced-files category.
				if (
					   x.getCategory() == VfsExceptionCategory.OPERATION_ABORTED_BY_EXCEPTION
					&& x.getCause() instanceof VfsRuntimeException
				) {
					throw (VfsRuntimeException)x.getCause();
				} else {
					// Any other failure is rewrapped as a runtime exception of the same category,
					// with the checked exception attached as the cause.
					throw new VfsRuntimeException(x.getCategory(), new Object[]{ x.getMessage() }, new Throwable[]{ x });
				}
			}
		}
	}

	private static void internalDeleteMountPointsWithAdaptingVfsManager(
		ArrayList mountPoints,
		VersionedFileSystemManager vfsManager,
		boolean forcedWithNoMercy
	) throws VfsRuntimeException, InvocationTargetException {

		// Two passes. Every precondition is checked before any mount point is deleted, so one
		// mount point with synced files stops the whole group intact.
		for (int i = 0; i < mountPoints.size(); i++) {
			MountPoint mp = (MountPoint)mountPoints.get(i);
			checkPreconditionsForDeleteMountPoint(mp, forcedWithNoMercy);
		}
		for (int i = 0; i < mountPoints.size(); i++) {
			MountPoint mp = (MountPoint)mountPoints.get(i);
			try {
				// The manager prepares for the deletion before the client removes the mount point
				// and its sync DB.
				vfsManager.prepareActionsForMountPointDeletion(mp.getCompleteLocalRoot());
				((Client)mp.getClient()).
					internalDeleteMountPointWithoutReleasingManager(mp, forcedWithNoMercy);
			} catch (VfsException x) {
        LogUtil.traceCaughtException(LOCATION,x,Severity.ERROR);
				try {
					// On a VfsException the manager is released first. If the release itself
					// fails, that failure is what leaves the run; otherwise the original exception
					// leaves as an InvocationTargetException.
					VersionedFileSystemFactory.releaseVersionedFileSystemManager(vfsManager);
				} catch (Exception y) {
          LogUtil.traceCaughtExceptionWithStackTrace(LOCATION,y,Severity.ERROR);
					throw new InvocationTargetException(y,y.getMessage());
				}
				throw new InvocationTargetException(x,x.getMessage());
			} catch (VfsRuntimeException x) {
        LogUtil.traceCaughtException(LOCATION,x,Severity.ERROR);
        // Only the still-synced-files category triggers a manager release; other runtime failures
        // are rethrown without one.
        if (x.getCategory() == VfsExceptionCategory.CANT_DELETE_MOUNTPOINT_IF_THERE_ARE_STILL_FILES_SYNCED) {
          try {
            VersionedFileSystemFactory.releaseVersionedFileSystemManager(vfsManager);
          } catch (Exception y) {
            LogUtil.traceCaughtExceptionWithStackTrace(LOCATION,y,Severity.ERROR);
            throw new InvocationTargetException(y,y.getMessage());
          }
        }
				throw x;
			}
		}
	}

  /**
   * Locks this client while its map, cache and sync DB change; the logged method name is the
   * public one.
   */
  private synchronized void internalDeleteMountPointWithoutReleasingManager(IMountPoint mountPoint, boolean forcedWithNoMercy) {

    final String METHOD = "deleteMountPoint";
    LOCATION.infoT(METHOD,"mountpoint=\"{0}\", mode={1}",
      new Object[] {mountPoint, (forcedWithNoMercy ? "forced" : "withChecks")} );
      
    // Checked again here because the classic path reaches this method without a prior check. In
    // forced mode the check does nothing.
    checkPreconditionsForDeleteMountPoint(mountPoint, forcedWithNoMercy);
    
    // Removal order: map entry, cache entry (closing a cached sync DB), then the sync DB is
    // deleted and detached from the mount point.
    _mountPointsByCompleteLocalRoot.remove(((MountPoint)mountPoint).getCompleteLocalRoot());
    _lruMountPointCache.removeMountPointFromCache(mountPoint);
    SyncDB syncDb = mountPoint.getSyncDb();
    if (syncDb != null) {
      syncDb.delete();
      ((MountPoint)mountPoint).detachSyncDb();
    }
    
  }

  /**
   * In checked mode, any sync DB resource path that exists locally as a regular file blocks
   * deletion. Missing paths and directories do not block it. Forced mode, or a mount point without
   * a sync DB, skips the scan.
   */
  private static void checkPreconditionsForDeleteMountPoint(IMountPoint mountPoint, boolean forcedWithNoMercy) {
    SyncDB syncDb = mountPoint.getSyncDb();

    if (! forcedWithNoMercy && syncDb != null) {
      IFileService fsService = new LocalFileService();

      Iterator it = syncDb.resourcePaths();
      while (it.hasNext()) {
        String resourcePath = (String)it.next();
        if (fsService.constructFile(resourcePath).isFile()) {
          throw new VfsRuntimeException(
            VfsExceptionCategory.CANT_DELETE_MOUNTPOINT_IF_THERE_ARE_STILL_FILES_SYNCED,
            new Object[]{ resourcePath },
            null
          );
        }
      }
    }
  }

	public String getAbsoluteLocalRoot() {
		return _absoluteLocalRoot;
	}

  public IConfiguration getConfiguration() {
  	return _configuration;
  }
  
  public IVfsContext getContext() {
    // Lazily built with this client. The same instance is returned afterwards, so managers looked
    // up by context stay matched to this client.
    if (_context == null) {
      _context = new VfsContext(this);
    }
    return _context;
  }
  
  public ILogicalSystem getLogicalSystem() {
  	return _logicalSystem;
  }
  
  public synchronized IMountPoint getMountPointForLocalPath(String absoluteLocalPath) {
    // The cache uses this client's map as a fallback, and both hits and fallbacks move the result
    // to the front.
    return _lruMountPointCache.getMountPoint(absoluteLocalPath,this);
  }
	
  /**
   * Case-insensitive variant. Unlike getMountPointForLocalPath, it neither reorders the cache nor
   * updates its statistics.
   */
  synchronized MountPoint getMountPointForMaybeWrongCasedLocalPath(String maybeWrongCasedAbsoluteLocalPath) {
    
    //Performance: first search within lru cache
    for (Iterator it = _lruMountPointCache.m_lruMountPoints.iterator(); it.hasNext();) {
      MountPoint mountPoint = (MountPoint)it.next();
      if (isResponsibleForMaybeWrongCasedLocalPath(mountPoint, maybeWrongCasedAbsoluteLocalPath)) {
        return mountPoint;
      }
    }

    
    //Search by linear search if necessary...
    for (Iterator it = _mountPointsByCompleteLocalRoot.values().iterator(); it.hasNext();) {
      MountPoint mountPoint = (MountPoint)it.next();
			if (isResponsibleForMaybeWrongCasedLocalPath(mountPoint, maybeWrongCasedAbsoluteLocalPath)) {
		    return mountPoint;
			}
    }
    return null;
  }
  private boolean isResponsibleForMaybeWrongCasedLocalPath(MountPoint mountPoint, String maybeWrongCasedAbsoluteLocalPath) {
    
    String mountPointLocalPath = mountPoint.getCompleteLocalRoot();

    // Guards the substring below; a path shorter than the root cannot lie under it.
    if (maybeWrongCasedAbsoluteLocalPath.length() < mountPointLocalPath.length()) {
      return false;
    }
    
    // Example: root "C:\Work\" and path "c:\work\src\A.java" give the prefix "c:\work\", which
    // equalsIgnoreCase accepts.
    String truncatedAbsoluteLocalPath = maybeWrongCasedAbsoluteLocalPath.substring(0,mountPointLocalPath.length());
    if (! mountPointLocalPath.equalsIgnoreCase(truncatedAbsoluteLocalPath)) {
      return false;
    } 
    
    return true;
    
  }
  
  /**
   * Two roots overlap when either is a prefix of the other, including equality. Each call costs
   * one scan over all mount points.
   */
  private boolean isMountPointCoveredByExistingMountPointRegardingLocalPath(MountPoint mountPoint) {

    LOCATION.debugT("O(n): isMountPointCoveredByExistingMountPointRegardingLocalPath using mount point ''{0}''",
      new Object[] {mountPoint});

    Iterator it = mountPoints();
    while (it.hasNext()) {
      MountPoint it_mountPoint = (MountPoint)it.next();

      // The longer root is always tested against the shorter one, so the order of the roots does
      // not matter.
      if (it_mountPoint.getCompleteLocalRoot().length() > mountPoint.getCompleteLocalRoot().length()) {
        if (it_mountPoint.getCompleteLocalRoot().startsWith(mountPoint.getCompleteLocalRoot())) {
          return true;
        }
      } else {

        if (mountPoint.getCompleteLocalRoot().startsWith(it_mountPoint.getCompleteLocalRoot())) {
          return true;
        }
      }
    }
    
    return false;
  }

  private boolean isMountPointCoveredByExistingMountPointRegardingRemotePath(MountPoint mountPoint) {

    LOCATION.debugT("O(n): isMountPointCoveredByExistingMountPointRegardingRemotePath using mount point ''{0}''",
      new Object[] {mountPoint});

    Iterator it = mountPoints();
    while (it.hasNext()) {
      MountPoint it_mountPoint = (MountPoint)it.next();

      // Remote roots are compared only between mount points whose servers have the same connection
      // template id; otherwise identical remote paths are allowed.
      if (it_mountPoint.getRepositoryServer().
            getConnectionTemplateId() == mountPoint.getRepositoryServer().
            getConnectionTemplateId()) {
          
        if (it_mountPoint.getCompleteRemoteRoot().length() > mountPoint.getCompleteRemoteRoot().length()) {
          if (it_mountPoint.getCompleteRemoteRoot().startsWith(mountPoint.getCompleteRemoteRoot())) {
            return true;
          }
        } else {

          if (mountPoint.getCompleteRemoteRoot().startsWith(it_mountPoint.getCompleteRemoteRoot())) {
            return true;
          }
        }
      }
    }
    
    return false;
  }

	/**
	 * Same two-way prefix rule as for mount points, applied to every client the configuration
	 * lists.
	 */
	private boolean isAbsoluteLocalRootCoveredByOtherClientsAbsoluteLocalRoot(String absoluteLocalRoot) {

    LOCATION.debugT("O(n): isAbsoluteLocalRootCoveredByOtherClientsAbsoluteLocalRoot using absoluteLocalRoot ''{0}''",
      new Object[] {absoluteLocalRoot});

    Iterator it = getConfiguration().clients();
    while (it.hasNext()) {
      Client it_client = (Client)it.next();

      if (it_client.getAbsoluteLocalRoot().length() > absoluteLocalRoot.length()) {
        if (it_client.getAbsoluteLocalRoot().startsWith(absoluteLocalRoot)) {
          return true;
        }
      } else {

        if (absoluteLocalRoot.startsWith(it_client.getAbsoluteLocalRoot())) {
          return true;
        }
      }
    }
    
    return false;

	}

  public String getName() {
   	return _name;
  }
  
  MountPoint[] getMountPoints() {
  	// Returns a snapshot array; later map changes do not affect it.
  	return (MountPoint[])_mountPointsByCompleteLocalRoot.values().toArray(EMPTY_MOUNT_POINTS);
  }
	
	public Iterator mountPoints() {
    // Read-only view over the live map values; remove through the iterator is rejected.
    return Collections.unmodifiableMap(_mountPointsByCompleteLocalRoot).values().iterator(); 
	}

  public void setCredentials(String username, String password, KeyStore serverCerts, KeyStore clientCerts)
      throws KeyStoreException {

    // Client credentials cannot be set while the configuration is in master-login mode.
    if (getConfiguration().isMasterLogin()) {
      throw new IllegalStateException("VFS currently operates in master-login mode. " +
                                      "Use IConfiguration.setMasterLogin().");
    }

    ((Configuration)getConfiguration()).m_isClientLoginMode = true;
    
    // Gathers the session contexts of all repository and build servers of the logical system, so
    // every server gets the same credentials.
    ArrayList sessionContext = new ArrayList();
    for (Iterator iter = getLogicalSystem().repositoryServers(); iter.hasNext();) {
      Server server = (Server) iter.next();
      sessionContext.add(server.getConnectionTemplate().getSessionContext());
    }
    for (Iterator iter = getLogicalSystem().buildServers(); iter.hasNext();) {
      Server server = (Server) iter.next();
      sessionContext.add(server.getConnectionTemplate().getSessionContext());
    }
    
    boolean changedCredentials = false;
    // First pass only detects a change in user, password or server certificates. Client
    // certificates are not compared.
    for (Iterator iter = sessionContext.iterator(); iter.hasNext(); ) {
      
      SessionContext tmpContext = (SessionContext)iter.next();
      boolean sameUser = LogicalSystem.sameStrings(username, tmpContext.getUser());
      boolean samePwd = LogicalSystem.sameStrings(password, tmpContext.getPassword());
      // KeyStore does not override equals, so a server certificate store counts as unchanged only
      // when it is the same instance or both are null.
      boolean sameServerCerts =
          ((serverCerts == null && tmpContext.certificates().getServerCertificates() == null) ||
           (serverCerts != null && serverCerts.equals(tmpContext.certificates().getServerCertificates())));
      if (!sameUser || !samePwd || !sameServerCerts) {
        changedCredentials = true;
        break;
      }
      
    }
    
    // Second pass always overwrites user and password. Null certificate stores leave the existing
    // certificates and authentication flags as they are.
    for (Iterator iter = sessionContext.iterator(); iter.hasNext(); ) {
      
      SessionContext tmpContext = (SessionContext)iter.next();
      tmpContext.setUser(username);
      tmpContext.setPassword(password);
      if (serverCerts != null) {
        tmpContext.certificates().setServerCertificates(serverCerts);
        tmpContext.certificates().setAuthenticateThem(true);
      }
      if (clientCerts != null) {
        // The password doubles as the key password for the client certificate store.
        tmpContext.certificates().setClientCertificates(clientCerts, password);
        tmpContext.certificates().setAuthenticateMe(true);
      }
    }
    
    // The manager is released only when something changed and a user name is given, so the next
    // manager works with the new credentials.
    if (changedCredentials && username != null) {
      //release VFS if possible for changing the server credentials
      try {
        if (VersionedFileSystemFactory.hasVersionedFileSystemManager(getContext())) {
          IVersionedFileSystemManager fsm = VersionedFileSystemFactory.getVersionedFileSystemManager(getContext());
          VersionedFileSystemFactory.releaseVersionedFileSystemManager(fsm);
        }
      } catch (VfsException x) {
        LogUtil.logException(LOCATION, x);
      }
    }
  }
  
  ////////////////////////////////////////////////////////////
  // private helper classes
  
  private static class LruMountPointCache {
    /**
     * Most recently used first; the tail is evicted.
     */
    private LinkedList m_lruMountPoints = new LinkedList();  //a cache for a recently used mount points
    /**
     * Capacity comes from the allowed number of open sync DBs, since eviction closes a mount
     * point's sync DB.
     */
    private final int CACHE_SIZE = EnvironmentVariables.NUMBER_OF_OPEN_SYNCDBS;
    /**
     * Slot i counts hits at cache position i; the final slot CACHE_SIZE counts misses.
     */
    private int [] m_statistics = new int[CACHE_SIZE+1];
    private int _mountPointAccesses;
    
    private void putToFront(IMountPoint mountPoint) {
      m_lruMountPoints.addFirst(mountPoint);
      // Eviction closes the sync DB of the least recently used mount point, keeping open sync DBs
      // within the limit.
      if (m_lruMountPoints.size() > CACHE_SIZE) {
        MountPoint removedMp = (MountPoint)m_lruMountPoints.removeLast();
        removedMp.closeSyncDb();
      }
    }
    
    private void updateStatistics(int i) {
      ++m_statistics[i];
      
      ++_mountPointAccesses;
      // Every 1024 accesses the counts are written to the debug trace. Only the access counter
      // resets; the per-slot counts keep growing.
      if ( _mountPointAccesses % 1024 == 0) {
        _mountPointAccesses = 0;
        StringBuffer msg = new StringBuffer("MP-Cache statistics: ");
        for (int j = 0; j < m_statistics.length; j++) {
          msg.append(m_statistics[j]);
          msg.append(" ");
        }
        LOCATION.debugT(msg.toString());
      }
    }
  
    /**
     * A hit is moved to the front. Example: with [A,B,C] and a path under C, slot 2 is counted and
     * the list becomes [C,A,B].
     */
    IMountPoint getMountPoint(String absoluteLocalPath, Client client) {
      //Performance: first search within lru cache
      int i = 0;
      for (Iterator it = m_lruMountPoints.iterator(); it.hasNext();) {
        MountPoint mountPoint = (MountPoint)it.next();
        if (MountPoint.isResponsibleForLocalPath(mountPoint, absoluteLocalPath)) {
          it.remove();
          updateStatistics(i);
          
          putToFront(mountPoint);

          return mountPoint;
        }
        ++i;
      }
      
      // A cache miss is counted before the linear scan, whether or not the scan finds a mount
      // point.
      updateStatistics(CACHE_SIZE);
      
      //Search by linear search if necessary...
      for (Iterator it = client._mountPointsByCompleteLocalRoot.values().iterator(); it.hasNext();) {
        MountPoint mountPoint = (MountPoint)it.next();
        
        // The cache scan uses the same responsibility test, so a mount point found here is not yet
        // in the list, and putToFront adds no duplicate.
        if (MountPoint.isResponsibleForLocalPath(mountPoint, absoluteLocalPath)) {
          putToFront(mountPoint);
          return mountPoint;
        }
      }

      // Null means no mount point of this client covers the path.
      return null;
    }
    
    void removeMountPointFromCache(IMountPoint mountPointToRemove) {
      
      for (Iterator it = m_lruMountPoints.iterator(); it.hasNext();) {
        MountPoint mountPoint = (MountPoint)it.next();
        // Only the first equal entry is removed. Its sync DB is closed here, before the caller
        // deletes it.
        if (mountPoint.equals(mountPointToRemove)) {
          it.remove();
          mountPoint.closeSyncDb();
          return;
        }
      }

    }
  }
}
