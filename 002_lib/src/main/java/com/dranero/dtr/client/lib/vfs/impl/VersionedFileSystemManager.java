package com.dranero.dtr.client.lib.vfs.impl;

import com.sap.tc.logging.Location;
import com.dranero.dtr.client.lib.deltavlib.ConnectionPool;
import com.dranero.dtr.client.lib.deltavlib.ICollection;
import com.dranero.dtr.client.lib.deltavlib.IResource;
import com.dranero.dtr.client.lib.deltavlib.IResourceFactory;
import com.dranero.dtr.client.lib.deltavlib.IVersionControlledResource;
import com.dranero.dtr.client.lib.deltavlib.IWorkspace;
import com.dranero.dtr.client.lib.deltavlib.PathEncodingFlag;
import com.dranero.dtr.client.lib.deltavlib.VcmFailure;
import com.dranero.dtr.client.lib.deltavlib.factory.ResourceFactoryManager;
import com.dranero.dtr.client.lib.exceptions.ExceptionSeverity;
import com.dranero.dtr.client.lib.protocol.util.LogUtil;
import com.dranero.dtr.client.lib.util.EnvironmentVariables;
import com.dranero.dtr.client.lib.util.PathUtilities;
import com.dranero.dtr.client.lib.util.StringUtilities;
import com.dranero.dtr.client.lib.util.BaseEnum;
import com.dranero.dtr.client.lib.util.IEventRelatedObjects;
import com.dranero.dtr.client.lib.util.IVetoEventHandler;
import com.dranero.dtr.client.lib.util.IVetoListener;
import com.dranero.dtr.client.lib.util.IVetoListenerManager;
import com.dranero.dtr.client.lib.util.factory.ListenerAndEventManagerFactory;
import com.dranero.dtr.client.lib.vfs.IVersionedFileSystemManager;
import com.dranero.dtr.client.lib.vfs.IVfsActivity;
import com.dranero.dtr.client.lib.vfs.IVfsActivityListener;
import com.dranero.dtr.client.lib.vfs.IVfsActivityRecordedFolderItem;
import com.dranero.dtr.client.lib.vfs.IVfsCheckinCollision;
import com.dranero.dtr.client.lib.vfs.IVfsCollision;
import com.dranero.dtr.client.lib.vfs.IVfsCollisionListener;
import com.dranero.dtr.client.lib.vfs.IVfsCollisionQuery;
import com.dranero.dtr.client.lib.vfs.IVfsContext;
import com.dranero.dtr.client.lib.vfs.IVfsEventManager;
import com.dranero.dtr.client.lib.vfs.IVfsFolder;
import com.dranero.dtr.client.lib.vfs.IVfsFolderItem;
import com.dranero.dtr.client.lib.vfs.IVfsFolderItemListener;
import com.dranero.dtr.client.lib.vfs.IVfsFolderItemListener2;
import com.dranero.dtr.client.lib.vfs.IVfsGenericFolder;
import com.dranero.dtr.client.lib.vfs.IVfsManagerListener;
import com.dranero.dtr.client.lib.vfs.IVfsRemoteLocator;
import com.dranero.dtr.client.lib.vfs.IVfsRepository;
import com.dranero.dtr.client.lib.vfs.IVfsRootFolder;
import com.dranero.dtr.client.lib.vfs.IVfsVersion;
import com.dranero.dtr.client.lib.vfs.IVfsVersionGraph;
import com.dranero.dtr.client.lib.vfs.IVfsVersionHistory;
import com.dranero.dtr.client.lib.vfs.IVfsVersionListener;
import com.dranero.dtr.client.lib.vfs.IVfsWorkspace;
import com.dranero.dtr.client.lib.vfs.IVfsWorkspaceContext;
import com.dranero.dtr.client.lib.vfs.VfsActivityState;
import com.dranero.dtr.client.lib.vfs.VfsException;
import com.dranero.dtr.client.lib.vfs.VfsExceptionCategory;
import com.dranero.dtr.client.lib.vfs.VfsFolderItemActivityState;
import com.dranero.dtr.client.lib.vfs.VfsFolderItemLocationState;
import com.dranero.dtr.client.lib.vfs.VfsRuntimeException;
import com.dranero.dtr.client.lib.vfs.fileservice.IVirtualFile;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;

/**
 * <pre>
 * <b>Usage Scenario:</b><br>
 * 
 *   //one instance for each context
 *   public static IVersionedFileSystemManager vfsManagerA;
 *   public static IVersionedFileSystemManager vfsManagerB;
 *   public static IVfsContext contextA;
 *   public static IVfsContext contextB;
 * 
 * 
 *   //initialize versioned file system manager for context A
 *   vfsManagerA = VersionedFileSystemManager.getVersionedFileSystemManager(contextA);
 *   
 *   //get workspaces under mount point for context A
 *   IVfsWorkspace[] workspacesA = vfsManagerA.getWorkspaces();
 *   
 *   //initialize versioned file system manager for context B
 *   vfsManagerB = VersionedFileSystemManager.getVersionedFileSystemManager(contextB);
 *   
 *   //get workspaces under mount point for context B
 *   IVfsWorkspace[] workspacesB = vfsManagerB.getWorkspaces();
 *  
 *   //dispose versioned file system manager for context B 
 *   VersionedFileSystemManager.releaseVersionedFileSystemManager(vfsManagerB);
 *   vfsManagerB = null;
 *   
 *   //dispose versioned file system manager for context A
 *   VersionedFileSystemManager.releaseVersionedFileSystemManager(vfsManagerA);
 *   vfsManagerA = null;
 * 
 * </pre>
 */
public class VersionedFileSystemManager implements IVersionedFileSystemManager {

	//----------------------------------------------------------------------------
	//-------------------------------instance attributes--------------------------
	//----------------------------------------------------------------------------

	//if the vfs manager is released then all the objects controlled by it are invalid
	//some methods will throw an illegal state exception if the manager is invalid
	private boolean m_invalid;

	// the context to be used by the versioned file system manager
	private IVfsContext m_context; 
	
	// this attribute is true only after the vfs manager has been completely initialized
	private boolean m_initialized;

	// the repositories accessible via the remote locators of this context
	// keys are the repository URLs,
	// values are instances of VfsRepository
	private HashMap m_repositories; 

	// the workspaces in the repositories
	// keys are the workspace URLs,
	// values are instances of IVfsWorkspace
	private HashMap m_workspaces; 

	//faster access to all folder items in the hierarchy under the mount points
	private FolderItemCache m_folderItemCache;

	//the root folder of the virtual file system that initially maps to the mount points
	private IVfsGenericFolder m_rootFolder;

	//provides the information whether an action is allowed at the moment for a given resource or not
	private final AllowedActionsFeature _allowedActionsFeature = new AllowedActionsFeature();

	// storage place and access point for WebDav properties, manages namespaces
	private final PropertiesFeature _propertiesFeature = new PropertiesFeature();

	//----------------------------------------------------------------------------
	//------------------------static attributes-----------------------------------
	//----------------------------------------------------------------------------
	
	//one single instance for each context
	private static HashMap m_vfsManagers;

	//fallback for (IVfsRepository[])m_repositories.values().toArray();
	private static final IVfsRepository[] EMPTY_REPOSITORY_ARRAY;

	//fallback for (IVfsWorkspace[])m_workspaces.values().toArray();
	private static final IVfsWorkspace[] EMPTY_WORKSPACE_ARRAY;

	//arguments for some method calls
	private static final boolean INCLUDE_WORKSPACE_FOLDER = true;
	private static final boolean NOT_INCLUDE_WORKSPACE_FOLDER = false;
	private static final boolean DO_REFRESH = true;
	private static final boolean DONT_REFRESH = false;


	private static final Location LOCATION = Location.getLocation(VersionedFileSystemManager.class);

	//----------------------------------------------------------------------------
	//------------------------------constants-------------------------------------
	//----------------------------------------------------------------------------
	
	public static final String CLIENT_VERSION;

	private final VfsListenerHandler m_listenerHandler;
	private final VfsEventManager m_eventManager;

	/** Veto listeners per vetoable operation, and the handler that asks them before an operation. */
	private final IVetoListenerManager m_vetoListenerManager;
	private final IVetoEventHandler m_vetoEventHandler;
	
	static {

		// The exception is thrown while the class is being initialized. Any use of this class then
		// fails, so the VFS cannot be used with a multithreaded default connection pool.
		if (ConnectionPool.isMultiThreadingModeForDefaultPoolProvider()) {
			throw new IllegalStateException("VFS does not support multithreaded mode.");
		}

		// Managers are keyed by context using equals and hashCode, with one manager per distinct
		// context.
		m_vfsManagers = new HashMap();

		EMPTY_REPOSITORY_ARRAY = new IVfsRepository[0];
		EMPTY_WORKSPACE_ARRAY = new IVfsWorkspace[0];

		Properties properties = new Properties();
		// getResourceAsStream looks up vfs.properties in this class's package and returns null if
		// the file is missing. Properties.load(null) then throws a NullPointerException, which the
		// catch below logs. CLIENT_VERSION then falls back to "~DEV DIRTY~".
		InputStream inputStream = VersionedFileSystemManager.class.getResourceAsStream("vfs.properties");
		try {
			properties.load(inputStream);
		} catch (Exception ex) {
			LogUtil.logException(LOCATION, ex);
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException ex) {
					LogUtil.logException(LOCATION, ex);
				}
			}
		}
		CLIENT_VERSION = properties.getProperty("dtr.client.version", "~DEV DIRTY~");
	}


	private Object _delayedListeningStopper;
	
	//----------------------------------------------------------------------------
	//------------------------------constructors----------------------------------
	//----------------------------------------------------------------------------
	private VersionedFileSystemManager() {


		m_invalid = false;
		m_initialized = false;
		m_repositories = new HashMap();
		m_workspaces = new HashMap();
		// The cache stays null until a context is set, so every method that uses it needs a
		// context first.
		m_folderItemCache = null;
		m_rootFolder = null;

		m_listenerHandler = new VfsListenerHandler();
		m_eventManager = new VfsEventManager(m_listenerHandler);
		m_vetoListenerManager = ListenerAndEventManagerFactory.getVetoListenerManager();
		m_vetoEventHandler = ListenerAndEventManagerFactory.getVetoEventHandler(m_vetoListenerManager);
		
		
	}

	
	//----------------------------------------------------------------------------
	//------------------------------static (class) methods------------------------
	//----------------------------------------------------------------------------
	
	/**
	 * checks whether a VFS manager for the specified context has already been
	 * instantiated.
	 */
	public static boolean hasVersionedFileSystemManager(IVfsContext context) {
		if (context == null)
			return false;
		// The answer can change right after it is returned.
		synchronized (m_vfsManagers) {
			return m_vfsManagers.get(context) != null;
		}
	}

	/**
	 * <UL>
	 * <LI>single instance per context
	 * <LI>separates instances for different contexts of same client
	 * <LI>enables access to mount points specified in context
	 * <LI>see Usage Scenario
	 * </UL>
	 */
	public static IVersionedFileSystemManager getVersionedFileSystemManager(
		IVfsContext context) throws VfsException {
		if (context == null) {
			throw new IllegalArgumentException("'context' must be non-null");
		}

		// A manager is put into this map before it is initialized, so finding an uninitialized one
		// means another thread is still inside this method for the same context. The caller gets a
		// PARALLEL_THREAD_ACCESS exception instead of a half-built manager.
		VersionedFileSystemManager vfsManager;
		synchronized (m_vfsManagers) {
			vfsManager = (VersionedFileSystemManager) m_vfsManagers.get(context);
		}
		if (vfsManager != null) {
			if (! vfsManager.isInitialized()) { 
				throw new VfsException(
					ExceptionSeverity.ERROR,
					VfsExceptionCategory.PARALLEL_THREAD_ACCESS_DURING_INITIALIZATION_OF_VFS_MANAGER,
					new Object[] { context.getClientName()}, null);
			}
		}

		if (vfsManager == null) {

			final long start= System.currentTimeMillis();
			pingCheck(context);

			clientVersionCheck(context);

			// This flag is cleared only after pureSetCurrentContext returns normally. The finally
			// block below relies on it to undo the registration.
			boolean exceptionOccured = true;
			vfsManager = new VersionedFileSystemManager();

			// double check to handle concurrency on m_vfsManagers
			VersionedFileSystemManager existingVfsManager = null;
			// Double check under the lock: the ping and version checks above run unlocked and can
			// take seconds. Only the first thread to get here registers its instance. A later
			// thread either returns the finished manager or fails if that manager is still being
			// set up.
			synchronized (m_vfsManagers) {
				existingVfsManager = (VersionedFileSystemManager) m_vfsManagers.get(context);
				if (existingVfsManager == null) {
					m_vfsManagers.put(context, vfsManager);
				}
			}

			if (existingVfsManager != null) {
				if (! existingVfsManager.isInitialized()) {
					throw new VfsException(
						ExceptionSeverity.ERROR,
						VfsExceptionCategory.PARALLEL_THREAD_ACCESS_DURING_INITIALIZATION_OF_VFS_MANAGER,
						new Object[] { context.getClientName()}, null);
				} else {
					return existingVfsManager;
				}
			}	


			Throwable savedException = null;
			try {
				// On a fresh manager m_context is null, so pureSetCurrentContext always takes its
				// full initialization branch here.
				vfsManager.pureSetCurrentContext(context);
				exceptionOccured = false;
			} catch (VfsRuntimeException ex) {
				// Rethrowing from here still runs the finally block below, which removes the map
				// entry. savedException stays null there, so this exception is not wrapped a
				// second time.
				throw new VfsException(ex.getMessage(), ex);
			} catch (VfsException ex) {
				
				// This category is passed to the caller unchanged. All other VfsExceptions are
				// wrapped with the client name in the finally block.
				if (ex.getCategory() == VfsExceptionCategory.NO_MOUNTPOINT_FOR_ADDED_FILE)
				{
					throw ex;
				}
				savedException = ex;
			} catch (Throwable ex) {

				savedException = ex;
			} finally {
				final long elapsed = System.currentTimeMillis() - start;
				LogUtil.logElapsedTime(elapsed, "VersionedFileSystemManager.getVersionedFileSystemManager("+context+")");
				// On any failure the half-built manager is taken out of the map so that a later
				// call can try again. When savedException is null, the exception that is already
				// propagating, such as the wrapped runtime exception or the NO_MOUNTPOINT
				// exception, is the one that leaves this method.
				if (exceptionOccured) {
					synchronized (m_vfsManagers) {
						m_vfsManagers.remove(context);
					}
					if (savedException !=  null) {
						throw new VfsException(
							"Getting VFS manager for client " + context.getClientName()
								+ " failed: "
								+ savedException.getMessage(),
							savedException);
					}
				}
			}

			// The manager is marked initialized only after pureSetCurrentContext succeeds. Until
			// then, concurrent callers for the same context fail instead of using it.
			vfsManager.setInitialized();
			fireEventVfsManagerCreated(vfsManager);
		}
		return vfsManager;
	}

	private boolean isInitialized() {
		return m_initialized;
	}

	private void setInitialized() {
		m_initialized = true;

	}
	private static void clientVersionCheck(IVfsContext context)
		throws VfsException {

		final String MIN_VERSION = VfsXcmClientProperty.MIN_CLIENT_VERSION.getCompletePropertyName();
		final String MAX_VERSION = VfsXcmClientProperty.MAX_CLIENT_VERSION.getCompletePropertyName();

		final String EXCLUDE_LIST = VfsXcmClientProperty.EXCLUDED_CLIENT_VERSIONS.getCompletePropertyName();
		final String INCLUDE_LIST = VfsXcmClientProperty.INCLUDED_CLIENT_VERSIONS.getCompletePropertyName();

		final IVfsRemoteLocator[] locators = context.getRootRemoteLocators();

		for (int i = 0; i < locators.length; i++) {

			final long start = System.currentTimeMillis();
			final IVfsRemoteLocator rootLocator = locators[i];
			try {

				String minVersion = context.getServerProperty(rootLocator, MIN_VERSION);
				if (minVersion == null) 
					minVersion = "";
				
				String maxVersion = context.getServerProperty(rootLocator, MAX_VERSION);
				if (maxVersion == null) 
					maxVersion = "~";
				
				String excludeList = context.getServerProperty(rootLocator, EXCLUDE_LIST);
				Set excludedVersions = new HashSet();
				if (excludeList != null) {
					// Each line of the property value is one version pattern. Reading from a
					// StringReader does not do real I/O, so the catch only logs.
					BufferedReader r = new BufferedReader(new StringReader(excludeList));
					try {
						String excludedversion = null;
						while((excludedversion = r.readLine()) != null) {
							excludedVersions.add(excludedversion);
						}
					} catch (IOException ex) {

						LogUtil.logException(LOCATION, ex);
					}
				}

				String includeList = context.getServerProperty(rootLocator, INCLUDE_LIST);
				Set includedVersions = new HashSet();
				if (includeList != null) {
					BufferedReader r = new BufferedReader(new StringReader(includeList));
					try {
						String includedversion = null;
						while((includedversion = r.readLine()) != null) {
							includedVersions.add(includedversion);
						}
					} catch (IOException ex) {

						LogUtil.logException(LOCATION, ex);
					}
				}
				
				// an explicitly included (and not excluded) version ends the check for all servers
				if (containsRegardingWildcards(includedVersions, CLIENT_VERSION) && ! containsRegardingWildcards(excludedVersions, CLIENT_VERSION)) {
					return;
				}
				// Versions are compared lexicographically with String.compareTo, not numerically.
				// For example, "7.10" sorts before "7.9". A missing minimum of "" never blocks,
				// because every string compares >= "". A missing maximum of "~" sorts after ASCII
				// letters and digits.
				if (CLIENT_VERSION.compareTo(minVersion) < 0 || CLIENT_VERSION.compareTo(maxVersion) > 0 || containsRegardingWildcards(excludedVersions, CLIENT_VERSION)) {
					throw new VfsException(
						"DTR client (" + CLIENT_VERSION + ") is locked out for DTR server " + context.getUrl(rootLocator)
						+ (minVersion.length() != 0 ? (" (try using " + minVersion + ").") : ".")
					);					
				}
 				
			} finally {
				final long elapsed = System.currentTimeMillis() - start;
				LogUtil.logElapsedTime(elapsed,"VersionedFileSystemManager.clientVersionCheck for " + context.getWebLocator(rootLocator.getConnectionTemplateId()));
			}
		}
	}

	/**
	 * Checks whether 'specimen' matches any of the patterns 
	 * out of 'patterns'. The matching is based on 
	 * {@link StringUtilities#matchesWithAtmostOneStar(String, String)}, i.e. '*'
	 * can be used as wildcard marker (and must not be used with other meaning). 
	 */
	private static boolean containsRegardingWildcards(Set patterns, String specimen) {

		for (Iterator it = patterns.iterator(); it.hasNext(); ) {

			String pattern = (String) it.next();
			if (StringUtilities.matchesWithAtmostOneStar(pattern, specimen)) {
				return true;
			}
		}
		return false;
	}
	
	private static void pingCheck(IVfsContext context) throws VfsException {
		
		IVfsRemoteLocator[] locators = context.getRootRemoteLocators();
		for (int i = 0; i < locators.length; i++) {

			IVfsRemoteLocator locator = locators[i];

			final long start= System.currentTimeMillis();
			try {
				final int readTimeout = 5000;
				int status = context.httpPing(locator, 2, readTimeout, 20000);
				// A 401 on the first ping triggers one more ping that differs only in the last
				// argument, 0. Only HTTP 200 on that retry is accepted as authorized.
				if (status == HttpURLConnection.HTTP_UNAUTHORIZED) {
					status = context.httpPing(locator, 2, readTimeout, 0);
					if(status != HttpURLConnection.HTTP_OK) {
						throw new VfsException(
							"User not authorized for server " + context.getWebLocator(locator.getConnectionTemplateId()) + locator.getAbsoluteRemotePath());
					}
				} else if (status != HttpURLConnection.HTTP_OK) {
					throw new VfsException(
						"The server " + context.getWebLocator(locator.getConnectionTemplateId()) + locator.getAbsoluteRemotePath() + " is unavailable");
				}
			} finally {
				final long elapsed = System.currentTimeMillis() - start;
				LogUtil.logElapsedTime(elapsed,"VersionedFileSystemManager.pingCheck for " + context.getWebLocator(locator.getConnectionTemplateId()));
			}
		}
	}
	
	
	//----------------------------------------------------------------------------
	//------------------------------public (instance) methods----------------------
	//----------------------------------------------------------------------------
	SyncRemoveFeature getSyncRemoveFeature() {
		if (EnvironmentVariables.FORCE_CLASSIC_SYNC)
			return new SyncRemoveFeatureClassic();

		// The mget-based feature is used only if every repository supports mget. With no
		// repositories at all, the mget variant is returned.
		IVfsRepository[] repositories = getRepositories();
		for (int i = 0; i < repositories.length; i++) {
			VfsRepository repository = (VfsRepository) repositories[i];
			if (!repository.supportsMget())
				return new SyncRemoveFeatureClassic();
		}
		return new SyncRemoveFeatureMget();		
	}

	AllowedActionsFeature getAllowedActionsFeature() {
		return _allowedActionsFeature;
	}

	PropertiesFeature getPropertiesFeature() {
		return _propertiesFeature;
	}

	/**
	 * creates possibility for the vm to reclaim memory
	 */
	public static void releaseVersionedFileSystemManager(IVersionedFileSystemManager vfsManager) {
		VersionedFileSystemManager manager = (VersionedFileSystemManager)vfsManager;
		
		
		//check if instance is valid
		manager.checkState();
		
		// The context and client name are read before setInvalid, because getCurrentContext calls
		// checkState and would throw afterwards.
		IVfsContext context = vfsManager.getCurrentContext();
		String clientName = context.getClientName();
		manager.setInvalid();
		// The map entry is removed before reset, so a new getVersionedFileSystemManager call for
		// this context builds a fresh manager instead of returning this released one.
		synchronized (m_vfsManagers) {
			m_vfsManagers.remove(manager.m_context);
		}
		
		//release all
		manager.reset();		
		// Static manager listeners are notified after the instance state is cleared. The
		// per-instance listener handler is reset only after that notification.
		fireEventVfsManagerReleased(manager);
		manager.m_listenerHandler.reset();

		// The exception is created only to log the stack trace of the release call at debug level.
		// It is never thrown.
		LogUtil.debugLogException(LOCATION, new Exception("Stack trace: Vfs Manager for client definition '" + clientName + "' has been released"));
	}

	private void setInvalid() {
		m_invalid = true;
	}
	
	public boolean isReleased() {
		return m_invalid;
	}

	/*package*/ void checkState() {
		if (m_invalid) {
			throw new IllegalStateException (
				"Versioned file system manager " + "for client \"" + getClientName() + "\" was released");
		}
	}

	private void checkParameterState(IVfsWorkspace workspace) {
		// Workspaces belonging to another manager are rejected, because items from different
		// managers must not be mixed.
		if (workspace.getVersionedFileSystemManager() != this) {
			throw new IllegalArgumentException(
				"Internal error: parameter with different versioned file system manager");
		}
	}

	/**
	 * The manager will cache all folder items in the hierarchy under mount points
	 * for faster accesses. The cache is initialized by a call to {@link #setCurrentContext(IVfsContext)}, which
	 * must be done first.
	 */
	FolderItemCache getFolderItemCache() {
		checkState();

		return m_folderItemCache;
	}

	void setFolderItemCache(FolderItemCache folderItemCache) {
		checkState();

		m_folderItemCache = folderItemCache;
	}

	/**
	 * <PRE>
	 * The context provides server locators, local path helper service ,
	 * enables advanced features
	 * </PRE>
	 */
	public IVfsContext getCurrentContext() {
		checkState();

		return m_context;
	}

	/**
	 * <UL>
	 * <LI>One singleton instance per distinct context (equals)
	 * <LI>Separates instances for different contexts of same client
	 * <LI>enables access to mount points specified in context
	 * </UL>
	 * 
	 * @see IVfsContext
	 */
	public void setCurrentContext(IVfsContext context) throws VfsException {
		checkState();

      if (context == null) {
         throw new IllegalArgumentException("Context must be non-null.");
      }
		
		// an equal context keeps its caches, as pureSetCurrentContext rebuilds none for it
		if (! context.equals(m_context)) {
			reset();
		}
		pureSetCurrentContext(context);
		
	}


	private void reset() {
		m_rootFolder = null;
		m_repositories = new HashMap();
		m_workspaces = new HashMap();
		m_folderItemCache.release();
		m_folderItemCache = null;

		
	}

	/**
	 * gets name of client
	 * @return name of client
	 * @see com.dranero.dtr.client.lib.vfs.IVfsContext#getClientName()
	 */
	public String getClientName() {
		return (m_context == null) ? null : m_context.getClientName(); 
	}
	
	private void pureSetCurrentContext(IVfsContext context) throws VfsException {
		
			
		final long start= System.currentTimeMillis();
		try {
		
			IVfsContext currentContext =  getCurrentContext();
			// If the context is the same object or equal to the current one, no caches are
			// rebuilt. Only the map registration below is done.
			if (context != currentContext && ! context.equals(currentContext)) {
	
	
				// the previous context no longer maps to this manager
				if (currentContext != null) {
					synchronized (m_vfsManagers) {
						m_vfsManagers.remove(currentContext);
					}
				}

				//set current context
				m_context = context;
	
				//invalidate cached root folder
				m_rootFolder = null;
	
				
				//refresh folder item cache
				FolderItemCache.refreshFolderItemCache(this, m_repositories, m_workspaces, context);
	
				//refresh repositories
				refreshRepositories(m_context);
	
				//this call updates m_workspaces
				m_workspaces.clear();
				getWorkspacesFromRepositories();
			}
	
			//put this VFS manager in the map
			synchronized (m_vfsManagers) {
				m_vfsManagers.put(context, VersionedFileSystemManager.this);
			}
			
		} finally {
			final long elapsed = System.currentTimeMillis() - start;
			LogUtil.logElapsedTime(elapsed,"VersionedFileSystemManager.pureSetCurrentContext for " + context);
		}
	}

	/**
	 * store workspace in cache
	 * */
	
	void addWorkspaceToCache(VfsWorkspace workspace)
		throws VfsException {
		m_workspaces.put(workspace.getUrl(), workspace);
	}

	/**
	 * Creates the VFS root folder for the collection at the given remote locator,
	 * linked to its local file if the locator has a local path.
	  */
	IVfsRootFolder createRootFolder(IVfsRemoteLocator locator)
		throws VfsException {

		//instantiate the corresponding collection
		IResourceFactory factory = ResourceFactoryManager.getInstance().getProxyFactory();
		ICollection collection = null;
		try {
			collection =
				factory.createCollection(
					locator.getConnectionTemplateId(),
					locator.getAbsoluteRemotePath(),
					PathEncodingFlag.DECODED
					);
		} catch (VcmFailure vcmFailure) {
			// Any VcmFailure while creating the collection is wrapped as an internal error.
			throw new VfsException("Unexpected Internal Error: createCollection failed", vcmFailure);
		}

		//get local file, maybe NULL_FILE
		String absoluteLocalPath = getCurrentContext().getAbsoluteLocalPath(locator.getConnectionTemplateId(), locator.getAbsoluteRemotePath());
		
		// A locator without a local path is backed by NULL_LOCAL_FILE rather than null.
		IVirtualFile localFile = (absoluteLocalPath == null) 
			? VfsFolderItem.NULL_LOCAL_FILE
			: getCurrentContext().getFileService().constructFile(absoluteLocalPath);
		

		return VfsWorkspaceFolder.getVfsWorkspaceFolder(this, collection, localFile).asRoot();
	}

	/**	 
	 * @see com.dranero.dtr.client.lib.vfs.IVersionedFileSystemManager#getRootFolder() 
	 * @return null, if a failure occurs 
	 */
	public IVfsGenericFolder getRootFolder() {
		checkState();

		// The root folder is built lazily and cached. After a failure the method returns null and
		// the field stays null, so the next call tries again.
		if (m_rootFolder == null) {
			try {
				m_rootFolder = getRootFolder(m_context.getBrowseRootRemoteLocators());
			} catch (VfsException ignoreAlreadyLogged) {

				LogUtil.logCaughtException(LOCATION, ignoreAlreadyLogged);
				return null;
			}
		}

		return m_rootFolder;
	}
	
	IVfsGenericFolder getRootFolder(IVfsRemoteLocator[] locators) throws VfsException {
		
		// Once a root folder is set, the locators argument is ignored until the cached root is
		// cleared.
		if (m_rootFolder == null) {

			
			if (locators.length != 1) {

				if (locators.length == 0) {
					throw new VfsException("Root folder not found");
				}
				
				IVfsRootFolder[] rootFolders = new IVfsRootFolder[locators.length]; 
				int num = 0;
				int lastFound = 0;
				for (int i = 0; i < locators.length; i++) {

					IVfsRemoteLocator locator = locators[i]; 
					IVfsRootFolder rootFolder = createRootFolder(locator);
					if (rootFolder != null) {
						rootFolders[i] = rootFolder;
						++num;
						lastFound = i;
					}
				}
				
				// Only with more than one root folder does the result become a VfsAmbiguousFolder.
				// Otherwise it is the single root folder that was found.
				if (num > 1) {
					m_rootFolder = new VfsAmbiguousFolder(this, rootFolders);
				} else {
					m_rootFolder = rootFolders[lastFound];
				}
				
			} else {
				m_rootFolder = createRootFolder(locators[0]);
			}
		}
		
		return m_rootFolder;
	}
	
	/**
	 * @see com.dranero.dtr.client.lib.vfs.IVersionedFileSystemManager#getRepositories()
	 */
	public IVfsRepository[] getRepositories() {
		checkState();

		// Collection.toArray returns the shared EMPTY_REPOSITORY_ARRAY itself when the map is
		// empty, and a new, correctly typed array otherwise.
		return (IVfsRepository[])(m_repositories.values().toArray(EMPTY_REPOSITORY_ARRAY));
	}

	/**
	 * @see com.dranero.dtr.client.lib.vfs.IVersionedFileSystemManager#getWorkspaces
	 */

	public IVfsWorkspace[] getWorkspaces() {
		checkState();

		// This has the same toArray contract: an empty map yields the shared
		// EMPTY_WORKSPACE_ARRAY.
		return (IVfsWorkspace[])(m_workspaces.values().toArray(EMPTY_WORKSPACE_ARRAY));
	}

	/**
	 * creates a repository for each root remote locator of the context
	 */
	private void refreshRepositories(IVfsContext context) throws VfsException {
		IVfsRemoteLocator[] serverRoots = context.getRootRemoteLocators();
		m_repositories.clear();
		// Repositories are keyed by URL, so two root locators with the same URL leave only the
		// last repository.
		for (int i = 0; i < serverRoots.length; i++) {

			VfsRepository repository = new VfsRepository(serverRoots[i], this, m_folderItemCache);
			m_repositories.put(repository.getUrl(), repository);
		}
	}

	/**
	 * 
	 * @throws VfsException if refreshing the workspaces of any repository failed
	 */
	void refreshWorkspaces()
		throws VfsException {

		VfsException exception = null;
		
		// for each repository refresh workspaces
		Iterator repositoryIterator = m_repositories.values().iterator();
		while (repositoryIterator.hasNext()) {

			VfsRepository vfsRepository = (VfsRepository) repositoryIterator.next();

			//refresh workspaces
			IVfsRemoteLocator serverRoot =
				new VfsRemoteLocator(
				vfsRepository.getConnectionTemplateId(),
				vfsRepository.getAbsoluteRemotePath(),
				vfsRepository.getAbsoluteRemotePath());
			try {
				vfsRepository.refreshWorkspacesFromRepository(serverRoot);
			} catch (VfsException e) {
				exception = new VfsException("Refresh workspaces from repository failed:" + vfsRepository.getAbsoluteRemotePath(), e);
			}
		}
		if (exception != null) {
			throw exception;
		}
	}

	/**
	 * Purpose: When initializing the manager the workspaces are instaniated and stored in the workspace cache.
	 * @throws VfsException */

	private void getWorkspacesFromRepositories()
		throws VfsException {
		// go through repositories to get list of workspaces
		Iterator repositoryIterator = m_repositories.values().iterator();
		while (repositoryIterator.hasNext()) {
			VfsRepository repository = (VfsRepository) repositoryIterator.next();
			IVfsWorkspace[] workspacesInRepository = repository.getWorkspaces();

			for (int i = 0; i < workspacesInRepository.length; i++) {

				IVfsWorkspace iVfsWorkspace = workspacesInRepository[i];
				// Workspaces are keyed by URL, so a workspace from a later repository replaces an
				// earlier one with the same URL.
				m_workspaces.put(iVfsWorkspace.getUrl(), iVfsWorkspace);
			}
		}
	}

	/**
	 * Not implemented.
	 * */
	
	public String findLocalPath(
		String reference,
		IVfsWorkspace[] workspaces,
		String pathPrefix,
		String pathSeparator) {

		checkState();

		String message = "Not yet implemented. Do we need this?";
		throw new UnsupportedOperationException(message);
	}

	private void specialRefreshMountedFolderItem(VfsFolderItem folderItem)
		throws VfsException {

		throw new UnsupportedOperationException();

		
	}

	IVfsFolderItem getFolderItem(String absoluteLocalPath, boolean doRefresh)
		throws VfsException {
					
			throw new UnsupportedOperationException();
			
	}

	/**
	 * @param absoluteLocalPath - absolute localPath of existing folder item 
	 */

	public IVfsFolderItem getFolderItem(String absoluteLocalPath)
		throws VfsException {

		checkState();
		
		// normalize the local path
		IVirtualFile virtualFile = getCurrentContext().getFileService().constructFile(absoluteLocalPath);
		// The cache is keyed by the resolved local path, so the path must be normalized before any
		// lookup.
		absoluteLocalPath = WrongCaseOfFolderPathUtil.getResolvedAbsoluteLocalPath(getCurrentContext(), virtualFile);
		
		//first try to get the folder from the folder item hash map
		IVfsFolderItem folderItem = getFolderItemFromCache(absoluteLocalPath);
		if (folderItem != null) {

			return folderItem;
		}

		//second search the first workspace whose remote path is a prefix of the given path's remote path
		IVfsWorkspace workspace = getWorkspaceForLocalPath(absoluteLocalPath);
		if (workspace != null) {
		
			//the folder is below mount point or this mount point
			String decodedAbsoluteRemoteParentPath = getCurrentContext().getRemoteLocator(absoluteLocalPath).getCanonicalAbsoluteRemotePath() ;//*should* be the same
			decodedAbsoluteRemoteParentPath = PathUtilities.getParentPath(decodedAbsoluteRemoteParentPath, PathUtilities.REMOTE_FILESERVICE, false);

			//this call will now initialize parent folder and store its children in the flat hashmap
			VfsRepository repository = (VfsRepository)workspace.getRepository();
			// Initializing the parent folder fills the cache with its children, so the second
			// cache lookup below can succeed where the first one failed.
			FolderUtil.getFolderAndInitializeChildren(repository, decodedAbsoluteRemoteParentPath);
	
			//return from cache
			folderItem = getFolderItemFromCache(absoluteLocalPath);
			if (folderItem != null)
				return folderItem;

			
			//still not in cache - it must be a local folder or resource
			folderItem = VfsFolderItem.createFolderItemRelatedToWorkspace(workspace, absoluteLocalPath, true);
						
		} else {

			//result to which folder item to be returned
			folderItem = null;

			//first check if there is _any_ remote locator for this
			//it might be a non-dtr-part, e.g. SDM, SLD, ...
			IVfsContext context = getCurrentContext();
			IVfsRemoteLocator locator = context.getRemoteLocator(absoluteLocalPath);
			if (locator == null) {

				// The path is not under any mount point, so null is returned.
				folderItem = null;
			} else {

				// check for user authorization of path below the mount point
				try {

					// for a local file we have to check the rules of
					// parent folder
					String localPathToCheck = absoluteLocalPath; 
					IVfsRemoteLocator locatorToCheck = locator;
					IVirtualFile localFile = context.getFileService().constructFile(absoluteLocalPath);
					// For a file, visibility is checked against its parent folder's locator and
					// name.
					if (localFile.isFile()) {

						localPathToCheck = PathUtilities.getParentPath(absoluteLocalPath, localFile.getFileService(), false);
						locatorToCheck = context.getRemoteLocator(localPathToCheck);
						
					}//end of file->folder

					VfsFolderItem.checkIsVisible(context, locatorToCheck, PathUtilities.getName(localPathToCheck, getCurrentContext().getFileService()));
				} catch (VfsException ignoreAlreadyLogged) {

					LogUtil.logCaughtException(LOCATION, ignoreAlreadyLogged);
					return null;
				}
		
				// file/folder is not under any workspace,
				// but maybe still on the server
				IResourceFactory factory = ResourceFactoryManager.getInstance().getProxyFactory();
				IResource resource = null;
				try {
					resource =
						factory.createCollection(
							locator.getConnectionTemplateId(),
							locator.getAbsoluteRemotePath(),
							PathEncodingFlag.DECODED
						);
				} catch (VcmFailure vcmFailure) {

					// A 404 means the path is not on the server, so null is returned. Other
					// failures are logged and rethrown.
					if (vcmFailure.getStatusCode() == HttpURLConnection.HTTP_NOT_FOUND) {
						
						folderItem = null;
					} else {

						LogUtil.logException(LOCATION, vcmFailure);
						throw new VfsException(
							"Cannot get resource for local path \"" + absoluteLocalPath + "\": " + vcmFailure.getMessage(),
							vcmFailure
							);
					}
				}
		
				// create the folder item
				if (resource != null) {
					folderItem =
						VfsWorkspaceFolder.getVfsWorkspaceFolder(
							this,
							resource,
							getCurrentContext().getFileService().constructFile(absoluteLocalPath));


				}				
			}
		}
		
		return folderItem;
	}

	
	/**
	 * Returns the cached folder item for the local path unless it is marked as deleted.
	 */
	private VfsFolderItem getFolderItemFromCache(String absoluteLocalPath) {
		
		// Items in the DELETED location state are treated as absent. Every other cached item is
		// returned.
		final VfsFolderItem folderItem = getFolderItemCache().getFolderItemWithLocalPath(absoluteLocalPath);
		if (folderItem != null) {
			if(folderItem.getLocationState() == VfsFolderItemLocationState.LOCAL_ONLY
				&& folderItem.getLocalFile().exists()) {
				return folderItem;
			}
			else if (folderItem.getLocationState() != VfsFolderItemLocationState.DELETED) {

				return folderItem;
			}
		}
		return null;
	}

	/**
	 * @return false if status is HttpURLConnection.HTTP_NOT_FOUND, otherwise true
	 */
	static boolean exists(IResource resource) throws VfsException {
		// refresh() is used as an existence probe. Only a 404 means absent, and every other
		// failure is wrapped.
		try {
			resource.refresh();
			return true;
		} catch (VcmFailure vcmFailure) {

			if (vcmFailure.getStatusCode() == HttpURLConnection.HTTP_NOT_FOUND) {

				return false;
			} else {

				throw new VfsException("Refresh DeltaV resource failed", vcmFailure);
			}
		}
	}

	VfsRepository getRepositoryByConnectionTemplateId(int connectionTemplateId) {

		Iterator it = m_repositories.values().iterator();
		while(it.hasNext()) {

			VfsRepository repository = (VfsRepository)it.next();
			// The first repository with a matching connection template id is returned, or null if
			// none matches.
			if (repository.getConnectionTemplateId() == connectionTemplateId) {

				return repository;
			}
		}
		return null;
	}

	IVfsFolderItem getFolderItemByBrowsePath(String browsePath, boolean doRefresh) throws VfsException {

		throw new UnsupportedOperationException();
		
	}
	
	public IVfsFolderItem getFolderItemByBrowsePath(String browsePath) throws VfsException {

		checkState();
		
		if (browsePath == null) {

			IllegalArgumentException e = 
				new IllegalArgumentException("Null browsePath as argument for get folder by browse path");
			LogUtil.logException(LOCATION, e);
			throw e;
		}

		//remove leading extra "/"
		if (browsePath.startsWith("//")) {

			browsePath = browsePath.substring(1);
		}
		
		IVfsRemoteLocator[] browseRoots = m_context.getBrowseRootRemoteLocators();
		ArrayList existingFolderItems = new ArrayList();
		
		IResourceFactory factory = ResourceFactoryManager.getInstance().getProxyFactory();
		for (int i = 0; i < browseRoots.length; i++) {

			
			IVfsRemoteLocator browseRoot = browseRoots[i];
			VfsRepository repository = getRepositoryByConnectionTemplateId(browseRoot.getConnectionTemplateId());
			if (repository == null) {

				throw new IllegalStateException("Invalid configuration: no VfsRepository for connection template id.");
			}

			IVfsFolderItem foundFolderItem = null;
			
			try {
			
				//the path is relative for a 1:1 mapping of browse path to remote path
				String absoluteRemotePath = browseRoot.getAbsoluteRemotePath() + browsePath.substring(1);
				
				//CASE 1: if there is a local file return the folder item from cache
				IVirtualFile localFile = 
					Util.getLocalFile(
						m_context, 
						null, 
						PathUtilities.getName(absoluteRemotePath, PathUtilities.REMOTE_FILESERVICE), 
						browseRoot.getConnectionTemplateId(), 
						PathUtilities.getParentPath(absoluteRemotePath, PathUtilities.REMOTE_FILESERVICE, false));
				if (localFile == null) {

					localFile = VfsFolderItem.NULL_LOCAL_FILE;
				} else {
	
					VfsFolderItem folderItem = getFolderItemCache().getFolderItemWithLocalPath(localFile.getAbsolutePath());
					if (folderItem != null) {

						// A cached item for the local file is returned at once, and the remaining
						// browse roots are not searched.
						return folderItem;
					}
				}

				//CASE 2: else look up the resource on the server:
				
				// fetch the DeltaV resource for the path
				IResource dvResource = factory.createResource(
					browseRoot.getConnectionTemplateId(),
					absoluteRemotePath,
					PathEncodingFlag.DECODED
					);
				if (!exists(dvResource)) {

					dvResource = VfsFolderItem.NULL_DELTAV_RESOURCE;
				}
				
				
				//find the corresponding workspace, maybe null
				IVfsWorkspace foundWorkspace = null;
				if (dvResource == VfsFolderItem.NULL_DELTAV_RESOURCE) {

					//rather slow search if item is not in server at the moment
					IVfsWorkspace[] workspaces = getWorkspaces();
					for (int j = 0; j < workspaces.length; j++) {

						IVfsWorkspace workspace = workspaces[j];
						String workspaceBrowsePath = workspace.getBrowsePath();
						if (workspaceBrowsePath != null) { 

							// The first workspace whose browse path prefixes browsePath is taken,
							// in the order returned by getWorkspaces().
							if (browsePath.startsWith(workspaceBrowsePath)) {

								foundWorkspace = workspace;
								//there may be overlapping, e.g. ws paths /dev/foo, /dev/bar and folderPath=dev
								break;
							}
						}
					}					
				} else {

					IWorkspace dvWorkspace = dvResource.getWorkspace();
					if (dvWorkspace != null) {

						// The workspace is looked up by path first and by object id only if the
						// path lookup finds nothing.
						foundWorkspace = repository.getWorkspaceByPathFromCache(dvWorkspace.getDecodedPath());
						if (foundWorkspace == null) {
							
							foundWorkspace = repository.getWorkspaceByOIDFromCache(dvWorkspace.getXCMObjectId());
						}
					}
				}
				LOCATION.debugT("foundWorkspace={0}", new Object[]{foundWorkspace});
				

				//handle special cases
				foundFolderItem = null;
				if (dvResource != VfsFolderItem.NULL_DELTAV_RESOURCE && dvResource.isCollection()) {

					if (dvResource.getAsCollection().isWorkspace()) {

						
						//case 3: DeltaV workspace (specialization of VfsWorkspaceFolder)
						foundFolderItem = VfsWorkspace.getVfsWorkspace(repository, dvResource, localFile);
						if (foundFolderItem != null) {
							existingFolderItems.add(foundFolderItem);
						}
						//ws is unique
						break;
					} else if (!dvResource.isVersioned()) {

						//case 4: DeltaV collection (which is not a version)
						foundFolderItem = VfsWorkspaceFolder.getVfsWorkspaceFolder(this, dvResource, localFile);
						if (foundFolderItem != null) {
							existingFolderItems.add(foundFolderItem);
						}
						//ws is unique
						break;
					}
					//else case 5: handle version of collection
				}
		
				//case 5, 6, 7:  folder item instance for an non-workspace, non-collection item
	
				if (foundWorkspace != null && (localFile != VfsFolderItem.NULL_LOCAL_FILE || dvResource != VfsFolderItem.NULL_DELTAV_RESOURCE)) {

					//find the activity recorded folder item for the resource and local file
					IVersionControlledResource dvVersionedResource = (dvResource == VfsFolderItem.NULL_DELTAV_RESOURCE)
						? VfsFolderItem.NULL_DELTAV_RESOURCE
						: dvResource.getAsVersionControlled();
						
					try {
						foundFolderItem =
							VfsActivityRecordedFolderItem.searchVfsActivityRecordedFolderItem(
								foundWorkspace,
								dvVersionedResource,
								localFile);
					} catch (VfsException e) {

						if (e.getCategory() == VfsExceptionCategory.NOTFOUND_LOCAL_FILE_AND_RESOURRCE_ON_REPOSITORY) {

							LOCATION.debugT(e.getMessage());
							// Neither a local file nor a server resource was found under this
							// root, so the search moves on to the next browse root.
							continue;
						} else {

							throw e;
						}
					}
					LOCATION.debugT("foundFolderItem={0}", new Object[]{foundFolderItem});
					existingFolderItems.add(foundFolderItem);
				} //else not in any mount point found
				
			} catch (VcmFailure vcmFailure) {
				// A 404 from the server only skips this browse root. Any other status aborts the
				// whole lookup.
				if (vcmFailure.getStatusCode() != HttpURLConnection.HTTP_NOT_FOUND) {

					throw new VfsException("Could not get DeltaV resource", vcmFailure);
				}
			}
		}
		
		IVfsFolderItem result = null;
		switch (existingFolderItems.size()) {

			case 0:

				result = null;
				break;
			case 1:

				result = (IVfsFolderItem)existingFolderItems.get(0);
				break;
			default:

				// Finding items under more than one browse root is rejected rather than resolved.
				throw new UnsupportedOperationException("Can't yet handle ambiguous folder items.");			
		}
		return result;
	}
	
	/**
	 * @return array of workspaces with the folder item corresponding to the given local path
	 */

	 
	public IVfsWorkspace[] getWorkspacesForLocalPath(String absoluteLocalPath) {

		checkState();
		
		// normalize the local path
		try {
			absoluteLocalPath = getCurrentContext().getFileService().constructFile(absoluteLocalPath).getCanonicalPath();
		} catch (IOException x) {

			LogUtil.logException(LOCATION, new VfsException("Could not get canonical filename.", x));
			return new IVfsWorkspace[0];
		}

		IVfsWorkspace workspace = getWorkspaceForLocalPath(absoluteLocalPath);

		if (workspace == null) {

			// The result always has zero or one element.
			return new IVfsWorkspace[0];
		} else {

			return new IVfsWorkspace[]{workspace};
		}
	}		
				
	/**
	 * @param canonicalAbsoluteLocalPath the absolute, canonical local path
	 */
	 
	IVfsWorkspace getWorkspaceForLocalPath(String canonicalAbsoluteLocalPath) {

		IVfsWorkspace[] workspaces = getWorkspaces();
		
		//return the first workspace whose remote path is a prefix of the given remote path
		IVfsRemoteLocator locator = m_context.getRemoteLocator(canonicalAbsoluteLocalPath);
		// A path outside every mount point has no remote locator, so it has no workspace.
		if (locator == null) {

			//not under mount point (or context is not yet specified)
			return null;
		}
		// A trailing separator is added so that a path equal to a workspace root also matches a
		// workspace path that ends in a separator. The first workspace in getWorkspaces() order
		// whose remote path is a prefix wins.
		final String absoluteRemotePath = PathUtilities.assureTrailingSeparator(locator.getAbsoluteRemotePath(), PathUtilities.REMOTE_FILESERVICE);
		
		IVfsWorkspace workspace = null;
		for (int i = 0; i < workspaces.length; i++) {

			IVfsWorkspace w = workspaces[i];
			if (absoluteRemotePath.startsWith(w.getAbsoluteRemotePath())) {

				workspace = w;
				break;
			}
		}

		return workspace;
	}

	/**
	 * <pre>
	 * @param workspace - is one of the elements of this.getWorkspaces
	 * @param absoluteLocalPath - absolute local path
	 * </pre>
	 */

	
	public IVfsFolderItem getFolderItem(IVfsWorkspace workspace, String absoluteLocalPath)
		throws VfsException {

		checkState();
		checkParameterState(workspace);
		
		// normalize the local path
		IVirtualFile virtualFile = getCurrentContext().getFileService().constructFile(absoluteLocalPath);
		absoluteLocalPath = WrongCaseOfFolderPathUtil.getResolvedAbsoluteLocalPath(getCurrentContext(), virtualFile);
		
		return VfsFolderItem.createFolderItemRelatedToWorkspace(workspace, absoluteLocalPath, false);
	}

	public IVfsWorkspaceContext getWorkspaceContext() {

		checkState();
		return new IVfsWorkspaceContext() {
			public IVfsWorkspace getItemByUrl(String workspaceUrl) {
				return getWorkspaceByUrl(workspaceUrl);
			}
		};
	}

	/**
	 * The repositories of the context are asked in turn; "" (the current user) and "*" (all users)
	 * are no user names and stay as they are.
	 */
	public String translateToInternalUserName(String userName) throws VfsException {

		checkState();
		if (userName.length() == 0 || userName.equals("*")) {
			return userName;
		}
		IVfsRepository[] repositories = getRepositories();
		String internalUserName = userName;
		for (int i = 0; i < repositories.length; i++) {
			internalUserName = ((VfsRepository) repositories[i]).getInternalUserName(userName);
			if (!internalUserName.equals(userName.toUpperCase())) {
				// the repository knows the user under a user-management name
				return internalUserName;
			}
		}
		return internalUserName;
	}

	public IVfsWorkspace getWorkspaceByUrl(String url) {

		checkState();
		// The key gets a trailing separator before the lookup, so only workspace URLs stored with
		// one can match.
		IVfsWorkspace workspace = (IVfsWorkspace) m_workspaces.get(PathUtilities.assureTrailingSeparator(url, PathUtilities.REMOTE_FILESERVICE));
		if (workspace == null) {

			LOCATION.debugT("No workspace found for " + url);
		}
		return workspace;
	}

	/**
	 * @param workspace - the workspace that is searched for the stable object id
	 * @param objectId - stable object id relative to the given workspace
	 */
	
	public IVfsFolderItem getFolderItemByObjectId(IVfsWorkspace workspace, String objectId) throws VfsException {

		String browsePath = VfsSpecialPaths.getBrowsePath(workspace, objectId);
		return getFolderItemByBrowsePath(browsePath);
		
		
	}

	public IVfsActivity getActivityByName(String name) throws VfsException {
		checkState();

		Iterator repositoryIterator = m_repositories.values().iterator();
		while (repositoryIterator.hasNext()) {
			IVfsRepository vfsRepository = (IVfsRepository) repositoryIterator.next();
			// Repositories are searched in map order, and the first one that knows the activity
			// name wins.
			IVfsActivity activity = vfsRepository.getActivityByName(name);

			if (activity != null) {

				return activity;
			}
		}
		return null;
	}


	VfsListenerHandler getListenerHandler() {
		return m_listenerHandler;
	}


	/**
	 * <p>
	 * This listener will become called when a {@link VersionedFileSystemManager} was created, or the last time before it 
	 * gets released.
	 * <p>
	 * Prior to using a VFS manager instance it must be created via the static method {@link #getVersionedFileSystemManager(IVfsContext)}.
	 * When all the modification on underlying resources are done, then the VFS manager
	 * must be released (via the static method {@link #releaseVersionedFileSystemManager(IVersionedFileSystemManager)})
	 * so that the memory allocated by it can be reclaimed by the VM.
	 */

	public static void addVfsManagerListener(IVfsManagerListener listener) {
		VfsListenerHandler.addVfsManagerListener(listener);
	}


	public static void removeVfsManagerListener(IVfsManagerListener listener) {
		VfsListenerHandler.removeVfsManagerListener(listener);
	}


	public void addActivityListener(IVfsActivityListener listener) {
		checkState();
		
		getListenerHandler().addActivityListener(listener);
	}


	public void removeActivityListener(IVfsActivityListener listener) {
		// Removing a listener after release is a silent no-op instead of an IllegalStateException,
		// so cleanup code can run after the manager is gone.
		if (isReleased()) {
			return;
		}
		
		getListenerHandler().removeActivityListener(listener);
	}


	public void addFolderItemListener(IVfsFolderItemListener listener) {
		checkState();
		
		getListenerHandler().addFolderItemListener(listener);
	}


	public void removeFolderItemListener(IVfsFolderItemListener listener) {
		if (isReleased()) {
			return;
		}
		
		getListenerHandler().removeFolderItemListener(listener);
	}


	public void addVersionListener(IVfsVersionListener listener) {
		checkState();

		getListenerHandler().addVersionListener(listener);
	}


	public void removeVersionListener(IVfsVersionListener listener) {
		if (isReleased()) {
			return;
		}
				
		getListenerHandler().removeVersionListener(listener);
	}


	public void addCollisionListener(IVfsCollisionListener listener) {
		checkState();
		
		 getListenerHandler().addCollisionListener(listener);
	}


	public void removeCollisionListener(IVfsCollisionListener listener) {
		if (isReleased()) {
			return;
		}
		
		 getListenerHandler().removeCollisionListener(listener);
	}
	
	/** 
	 * Notifies ChangeObservers of modifications per event notifier 
	 */

	static void fireEventVfsManagerCreated(VersionedFileSystemManager vfsManager) {
		
		 VfsListenerHandler.fireEventVfsManagerCreated(vfsManager);
	}	


	/** 
	 * Notifies ChangeObservers of modifications per event notifier 
	 */

	static void fireEventVfsManagerReleased(VersionedFileSystemManager vfsManager) {
		
		 VfsListenerHandler.fireEventVfsManagerReleased(vfsManager);
	}	


	/** 
	 * Notifies ChangeObservers of modifications per event notifier
	 */

	void fireEventActivityCreated(IVfsActivity activity) {
		
		 getListenerHandler().fireEventActivityCreated(activity);
	}	


	/** 
	 * Notifies ChangeObservers of modifications per event notifier
	 */

    void fireEventActivityDeleted(IVfsActivity activity, VfsActivityState oldState) {
		
		 getListenerHandler().fireEventActivityDeleted(activity, oldState);
	}


	void fireEventActivityItemsAddedOrRemoved(IVfsActivity activity) {
		
		 getListenerHandler().fireEventActivityItemsAddedOrRemoved(activity);
	}

	void fireEventBeforeCheckingInActivity(IVfsActivity activity) {
		
		getListenerHandler().fireEventBeforeCheckingInActivity(activity);
	}

	void fireEventActivityStateChanged(IVfsActivity activity, VfsActivityState oldState) {
		
		 getListenerHandler().fireEventActivityStateChanged(activity, oldState);
	}	


	void fireEventActivityNameOrDescriptionChanged(IVfsActivity activity) {
		
		 getListenerHandler().fireEventActivityNameOrDescriptionChanged(activity);
	}


	void fireEventFolderItemContentChanged(String absoluteLocalPath, IVfsFolderItemListener2.ContentChangeReasons reason) {

		getListenerHandler().fireEventFolderItemContentChanged(absoluteLocalPath, this, reason);
	}
	
	void fireEventFolderItemLocationStateChanged(IVfsFolderItem folderItem, VfsFolderItemLocationState oldState) {
		getListenerHandler().fireEventFolderItemLocationStateChanged(folderItem, oldState);
	}
	
	void fireEventFolderItemActivityStateChanged(IVfsActivityRecordedFolderItem folderItem, VfsFolderItemActivityState oldState) {
		getListenerHandler().fireEventFolderItemActivityStateChanged(folderItem, oldState);
	}


	void fireEventFolderItemsAddedOrRemoved(IVfsGenericFolder parentFolder) {
		getListenerHandler().fireEventFolderItemsAddedOrRemoved(parentFolder);
	}
	
	void fireEventVersionChanged(IVfsActivityRecordedFolderItem folderItem, IVfsVersion oldVersion) {
		getListenerHandler().fireEventVersionChanged(folderItem, oldVersion);
	}
	
	void fireEventVersionDiscarded(IVfsActivityRecordedFolderItem folderItem, IVfsCollision collision, IVfsVersion discardedVersion) {
		getListenerHandler().fireEventVersionDiscarded(folderItem, collision, discardedVersion);
	}
	
	void fireEventActiveVersionAccepted(IVfsActivityRecordedFolderItem folderItem, IVfsCheckinCollision collision) {
		getListenerHandler().fireEventActiveVersionAccepted(folderItem, collision);
	}


	void fireEventLocalVersionAccepted(IVfsActivityRecordedFolderItem folderItem, IVfsCheckinCollision collision) {
		getListenerHandler().fireEventLocalVersionAccepted(folderItem, collision);
	}


	void fireEventMergeVersionCreated(IVfsActivityRecordedFolderItem folderItem, IVfsCollision collision) {
		getListenerHandler().fireEventMergeVersionCreated(folderItem, collision);
	}

	void fireEventActivityElementStateChanged(VfsActivityElement activityElement) {
		getListenerHandler().fireEventActivityElementStateChanged(activityElement);
	}

	/**
	 * Asks the veto listeners registered for the operation; the first veto is returned, otherwise
	 * IVetoListener.IVetoDescriptor.NO_VETO_FOR_OPERATION.
	 */
	IVetoListener.IVetoDescriptor fireEventBeforeOperation(BaseEnum operation, IEventRelatedObjects relatedObjects) {
		return m_vetoEventHandler.fireEventBeforeOperation(operation, relatedObjects);
	}


	public boolean isSomethingCheckedOutUnderFolder(IVfsFolder folder) 	throws VfsException {
		return folder.hasCheckedOutFolderItems();
	}


	/**
	 *
	 * executes a "checkout+delete" not in an activity but immediately.
	 */

	public void immediateHierarchicalDelete(IVfsActivityRecordedFolderItem folderItem) throws VfsException {

		VfsFolder folder = (VfsFolder)folderItem.asFolder();
		// Only folders are accepted, and the deletion runs immediately rather than inside an
		// activity.
		if (folder == null) {
			throw new IllegalArgumentException("Internal error: hierarchical checkout and delete is only applicable to folders");
		}

		IVfsWorkspace workspace = folder.getWorkspace();
		String activityName = "Immediate hierarchical deletion";
		String description = "Immediate hierarchical deletion: " + folder.getAbsoluteRemotePath();
		// Local-only items under the folder are left in place.
		boolean deleteLocalOnlyItems = false;
		workspace.immediateMassDelete(new IVfsActivityRecordedFolderItem[]{folder}, deleteLocalOnlyItems, activityName, description);
	}


	/**
	 * returns the currently known prefix corresponding to a namespace (if there is one).
	 * @param namespaceUri
	 * @return the prefix for the namespace
	 */

	public String getPrefixForNamespaceUri(String namespaceUri) {
		
		return getPropertiesFeature().getPrefixForNamespaceUri(namespaceUri);
	}


		
	/**
	 * If you have defined certain properties with this namespace beforehand, the the behaviour is undefined.  
	 * @param namespacePrefix
	 * @param namespaceUri
	 * @throws VfsException
	 */

	public void registerNamespace(String namespacePrefix, String namespaceUri) throws VfsException {
		
		getPropertiesFeature().registerNamespace(namespacePrefix, namespaceUri);
	}


	/**
	 * Returns true iff VFS internal "delayed listening" has been turned on. 
	 */
	public boolean isVfsInternalDelayedListeningTurnedOn() {

		return getListenerHandler().isVfsInternalDelayedListeningTurnedOn();
	}

	/**
	 * The first time this is called, "delayed listening" is turned on: all events sent from now on are not sent immediately to registered listeners but rather queued for later bundled processing:

	  
If the method startDelayedListening() called for the second (or more) time, then this invocation has no effect. Consequently, a single call to method {@link #stopDelayedListening(Object)} is enough to turn it off again (in such a situation).
 
	  @see #stopDelayedListening(Object)
	  @see #willCallStopDelayedListening(Object)
	 */
	public void startDelayedListening() {

		final String METHOD = "startDelayedListening";
		LOCATION.pathT(METHOD);

		getListenerHandler().startVfsInternalDelayedListening();
	}

	


	/**
	 * Turns off "delayed listening", including sending the queued events to all registered listeners. 
	 * An event object is not removed from the queue when the event is sent to the first listener 
	 * (this in order to handle the buffered events correctly, even if a listener removes himself
	 * from the list of listeners while processing an event); the event is instead removed when 
	 * the event has been processed by all listeners. So it is guaranteed that all listeners will "see"
	 * the events in the correct order.
	 * 
	 * <p> The calling object <i>must</i> have called method {@link #willCallStopDelayedListening(Object)} before calling this method. If it has not done so, the call to this method is ignored and a warning is logged.
	 * <p>If the method startListening() has not been turned on (see {@link #startDelayedListening()}), this is ignored.
	 */
	public void stopDelayedListening(Object caller) {

		final String METHOD = "stopDelayedListening";
		LOCATION.pathT(METHOD, "caller={0}", new Object[]{caller});
		
		// Stopping works only for the object registered by willCallStopDelayedListening. Every
		// other case is logged and ignored, and the registration is cleared only after a real
		// stop.
		if (_delayedListeningStopper == null) {

			LogUtil.infoLogException(LOCATION, new IllegalStateException("Method stopDelayedListening() can only be called if method willCallStopDelayedListening() was called before - ignoring."), false);
			return;
		}

		if (_delayedListeningStopper != caller) {

			LogUtil.infoLogException(LOCATION, new IllegalStateException("Method stopDelayedListening() was called by " + caller + " (expected: " + _delayedListeningStopper + ") - ignoring."), false);
			return;
		}

		// While batched eventing holds delayed listening, the request to stop is ignored and the
		// registered stopper is kept.
		if (getVfsEventManager().isEventNoficationBlockedByBrackets()) {

			LogUtil.infoLogException(LOCATION, new IllegalStateException("Method stopDelayedListening() called by " + caller + " is ignored because delayed listening is in use by batched eventing."), false);
			return;
		}
		
		getListenerHandler().stopVfsInternalDelayedListening();

		_delayedListeningStopper = null;
	}

	/**
	 * <pre>
	 * Indicate that the caller object will eventually call {@link #stopDelayedListening(Object)} on the {@link VersionedFileSystemManager} associated with this {@link IVfsContext}. 
	 * 
	 * If method willCallStopDelayedListening() is called for the second (or more) time, then this invocation has no effect. Consequently, a single call to method {@link #stopDelayedListening(Object)} is enough to turn it off again (in such a situation).
	 * 
	 * @see #startDelayedListening()
	 * @see #stopDelayedListening(Object)
	 * 
	 */
	public void willCallStopDelayedListening(Object caller) {

		final String METHOD = "willCallStopDelayedListening";
		LOCATION.pathT(METHOD, "caller={0}", new Object[]{caller});

		if (getVfsEventManager().isEventNoficationBlockedByBrackets()) {

			LogUtil.infoLogException(LOCATION, new IllegalStateException("Method willCallStopDelayedListening() called by " + caller + " is ignored because delayed listening is in use by batched eventing."), false);
			return;
		}

		// The first registered caller wins. Later callers are ignored until that caller stops
		// delayed listening.
		if (_delayedListeningStopper != null) {

			LogUtil.infoLogException(LOCATION, new IllegalStateException("Method willCallStopDelayedListening() called by " + caller + " was already called by " + _delayedListeningStopper + " - ignoring."), false);
			return;
		}

		_delayedListeningStopper = caller;
	}


	/**
	 * <pre>
	 * Informs the VFS manager that a mount point has been created in the underlying system.
	 * 
	 * For each {@link IVfsWorkspace} that has a local path, its local file is set
	 * and its location state is refreshed.
	 * </pre>
	 */
	public void mountPointCreated(String absoluteLocalPath) throws VfsException {

		IVfsWorkspace[] workspaces = getWorkspaces();
		for (int i = 0; i < workspaces.length; i++) {
			VfsWorkspace workspace = (VfsWorkspace)workspaces[i];
			IVfsRemoteLocator locator = workspace.getRemoteLocator();
			String absoluteLocalPathForWorkspace = getCurrentContext().getAbsoluteLocalPath(locator.getConnectionTemplateId(), locator.getAbsoluteRemotePath());
			// Every workspace that has a local path gets its local file reset and its location
			// state refreshed.
			if (absoluteLocalPathForWorkspace != null) {
			
				// the workspace is mounted locally
				IVirtualFile file = getCurrentContext().getFileService().constructFile(absoluteLocalPathForWorkspace);
				workspace.m_localFile = file;
				workspace.refreshLocationState();
			}
		}
	}
	
	
	/**
	 * @return the class name, identity hash code and client name of this VFS manager
	 */
	public String toString() {

		// getClientName does not call checkState, so toString still works after release.
		return getClass().getName() + "@" + Integer.toHexString(System.identityHashCode(this)) + '[' + getClientName() + ']';
	}

	public IVfsEventManager getEventManager() {

		return m_eventManager;
	}
	
	VfsEventManager getVfsEventManager() {

		return m_eventManager;
	}

	/**
	 * The progress monitor of the innermost batched run of the event manager; outside any run a
	 * monitor that reports nowhere.
	 */
	VfsInternalProgressMonitor getCurrentProgressMonitor() {
		return m_eventManager.getCurrentProgressMonitor();
	}

	/**
	 * <pre>
	 * Prepares the actions related to the removal of a mount point: Invalidates all the in-memory items linked somehow to this mount point, after notifying listeners 
	 * that the corresponding concrete on-disk resources have been removed (must be done *before* the in-memory counterpart is removed).
	 * 
	 * This method must be called prior to the steps that effectively remove the mount point folder and all the files under it: Doing it the other
	 * way round will lead to the impossibility to know which descendant resources need to be removed from the in-memory data structure
	 * (as these descendants are not on the disk anymore).
	 * 
	 * @param localPathOfMountPoint the absolute local path of the mount point 
	 * 
	 * */
	public void prepareActionsForMountPointDeletion(String localPathOfMountPoint) throws VfsException {

		if (EnvironmentVariables.FORCE_CLASSIC_DELETE_MOUNTPOINT) {

			throw new VfsException("Fallback solution for deleting mount points is turned on.");
		}
		
		final VfsListenerHandler listenerHandler = getListenerHandler();
		final boolean wasInternalDelayedListeningTurnedOn = listenerHandler.isVfsInternalDelayedListeningTurnedOn();
		// Delayed listening is started only if it was not already on, and the finally block stops
		// it only in that case. A caller that had already turned it on keeps it on.
		if (! wasInternalDelayedListeningTurnedOn) {
			listenerHandler.startVfsInternalDelayedListening();
		}
		try {
		
			//retrieve all the items under localPathOfMountPoint in the in-memory rep of the VFS manager.
			final TreeMap folderItemTreeMap = getFolderItemCache().getFolderItemTreeWithLocalRoot(localPathOfMountPoint);

			//----------------
			//scan the items and fail if any of them is still checked out
			//----------------
			for (Iterator it = folderItemTreeMap.values().iterator(); it.hasNext();) {
				VfsFolderItem folderItem = (VfsFolderItem)it.next();
				
				if (folderItem.asActivityRecordedFolderItem() != null 
					&& folderItem.asActivityRecordedFolderItem().getActivityState() != VfsFolderItemActivityState.NOT_CHECKED_OUT) {
					
					throw new VfsRuntimeException(VfsExceptionCategory.CANT_DELETE_MOUNTPOINT_IF_THERE_ARE_STILL_CHECKED_OUT_RESOURCES, new Object[]{folderItem.getIdentifyingString()}, null);
				}
			}
			
			//refresh each item for the mount point deletion
			for (Iterator it = folderItemTreeMap.values().iterator(); it.hasNext();) {

				VfsFolderItem folderItem = (VfsFolderItem)it.next();
				folderItem.refreshForMountPointDeletion();
			}
			
			
			//----------------
			//remove the items from the folder item cache of VFS manager.
			//----------------
			getFolderItemCache().removeFolderItemsWithLocalPath(folderItemTreeMap);
		
					
		} finally {
			if (! wasInternalDelayedListeningTurnedOn) {
				listenerHandler.stopVfsInternalDelayedListening();
			}
		}
	}

	/**
	 * 
	 * @return boolean depending on whether the folderItem associated with the specified localPath is available in {@link FolderItemCache}.
	 */
	public boolean isFolderItemAvailableFor(String absoluteLocalPath) {

		VfsFolderItem item = getFolderItemCache().getFolderItemWithLocalPath(absoluteLocalPath);
		return item != null;
	}
	
	public IVfsVersionGraph getVersionGraph(IVfsVersionHistory vfsVersionHistory) {
		return new VfsVersionGraph(vfsVersionHistory);
	}

	/**
	 * Each call returns a new query object.
	 */
	public IVfsCollisionQuery getCollisionQuery() {
		return new VfsCollisionQuery();	
	}

}
