package com.dranero.dtr.client.lib.vfs.impl;

import com.sap.tc.logging.Location;
import com.sap.tc.logging.Severity;
import com.dranero.dtr.client.lib.deltavlib.ICollection;
import com.dranero.dtr.client.lib.deltavlib.IResource;
import com.dranero.dtr.client.lib.deltavlib.IResourceFactory;
import com.dranero.dtr.client.lib.deltavlib.IVersion;
import com.dranero.dtr.client.lib.deltavlib.IVersionControlledResource;
import com.dranero.dtr.client.lib.deltavlib.PathEncodingFlag;
import com.dranero.dtr.client.lib.deltavlib.VcmFailure;
import com.dranero.dtr.client.lib.deltavlib.factory.ResourceFactoryManager;
import com.dranero.dtr.client.lib.exceptions.ExceptionCategory;
import com.dranero.dtr.client.lib.exceptions.ExceptionSeverity;
import com.dranero.dtr.client.lib.protocol.util.LogUtil;
import com.dranero.dtr.client.lib.util.PathUtilities;
import com.dranero.dtr.client.lib.vfs.IVersionedFileSystemManager;
import com.dranero.dtr.client.lib.vfs.IVfsActivityRecordedFolderItem;
import com.dranero.dtr.client.lib.vfs.IVfsAmbiguousFolder;
import com.dranero.dtr.client.lib.vfs.IVfsContext;
import com.dranero.dtr.client.lib.vfs.IVfsFile;
import com.dranero.dtr.client.lib.vfs.IVfsFolder;
import com.dranero.dtr.client.lib.vfs.IVfsFolderItem;
import com.dranero.dtr.client.lib.vfs.IVfsGenericFolder;
import com.dranero.dtr.client.lib.vfs.IVfsProperty;
import com.dranero.dtr.client.lib.vfs.IVfsRemoteLocator;
import com.dranero.dtr.client.lib.vfs.IVfsRootFolder;
import com.dranero.dtr.client.lib.vfs.IVfsWorkspace;
import com.dranero.dtr.client.lib.vfs.IVfsWorkspaceFolder;
import com.dranero.dtr.client.lib.vfs.VfsActionOnFolderItem;
import com.dranero.dtr.client.lib.vfs.VfsActionStatus;
import com.dranero.dtr.client.lib.vfs.VfsActionType;
import com.dranero.dtr.client.lib.vfs.VfsException;
import com.dranero.dtr.client.lib.vfs.VfsExceptionCategory;
import com.dranero.dtr.client.lib.vfs.VfsFilterType;
import com.dranero.dtr.client.lib.vfs.VfsFolderItemCategory;
import com.dranero.dtr.client.lib.vfs.VfsFolderItemLocationState;
import com.dranero.dtr.client.lib.vfs.VfsRuntimeException;
import com.dranero.dtr.client.lib.vfs.fileservice.IVirtualFile;
import com.dranero.dtr.client.lib.vfs.fileservice.LocalFileService;
import com.dranero.dtr.client.lib.vfs.syncdb.SyncDB;
import com.dranero.dtr.client.lib.vfs.syncdb.SyncEntry;

import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/**
 * Base of every VFS folder item. The DeltaV resource and the local file stay null when unknown;
 * the KEEP_ and NULL_ constants are markers recognised only by reference identity and are never
 * stored in the fields.
 */
abstract class VfsFolderItem implements IVfsFolderItem {

	/** The Constant REFRESH_DELTAV_RESOURCE. */
	static final boolean REFRESH_DELTAV_RESOURCE = true; // mnemonic
	
	/** The Constant DONT_REFRESH_DELTAV_RESOURCE. */
	static final boolean DONT_REFRESH_DELTAV_RESOURCE = false; // mnemonic

	/**
	 * Contains the DeltaV resource which represents this folder item as it is
	 * currently known to this session; null if no resource is available.
	 */
	IResource m_dvVcr;

	/** The local file. */
	IVirtualFile m_localFile;

	/** The location state. */
	VfsFolderItemLocationState m_locationState;

	/** The Constant NULL_LOCAL_FILE. */
	static final IVirtualFile NULL_LOCAL_FILE = new LocalFileService()
			.constructFile("/NULL_LOCAL_FILE");

	/** The Constant KEEP_LOCAL_FILE. */
	static final IVirtualFile KEEP_LOCAL_FILE = new LocalFileService()
			.constructFile("/KEEP_LOCAL_FILE");

	/** The Constant DEFAULT_CONNECTION_TEMPLATE_ID. */
	static final int DEFAULT_CONNECTION_TEMPLATE_ID = 0;

	/** The Constant NULL_DELTAV_RESOURCE. */
	static IVersionControlledResource NULL_DELTAV_RESOURCE = null; //Set in static initializer

	/** The Constant KEEP_DELTAV_RESOURCE. */
	static IVersionControlledResource KEEP_DELTAV_RESOURCE = null; //Set in static initializer
	
	/** The Constant FORCED_SYNC. */
	static final boolean FORCED_SYNC = true;

	/** The Constant NO_FORCED_SYNC. */
	static final boolean NO_FORCED_SYNC = false;

	/** The Constant SYNC_PREVIEW. */
	static final boolean SYNC_PREVIEW = true;

	/** The Constant NO_SYNC_PREVIEW. */
	static final boolean NO_SYNC_PREVIEW = false;

	/** The Constant ADAPT_SYNCSTATE_UPTO_LOCALROOT. */
	static final boolean ADAPT_SYNCSTATE_UPTO_LOCALROOT = true;

	/** The Constant DONT_ADAPT_SYNCSTATE_UPTO_LOCALROOT. */
	static final boolean DONT_ADAPT_SYNCSTATE_UPTO_LOCALROOT = false;

	/** The Constant NOTIFY_LISTENER. */
	static final boolean NOTIFY_LISTENER = true;
	
	/** The Constant NOT_NOTIFY_LISTENER. */
	static final boolean NOT_NOTIFY_LISTENER = false;

	/** The Constant REFRESH_ACTIVITY. */
	static final boolean REFRESH_ACTIVITY = true;

	/** The Constant DONT_REFRESH_ACTIVITY. */
	static final boolean DONT_REFRESH_ACTIVITY = false;

	/** The Constant REMOVE_FROM_CLIENT. */
	static final boolean REMOVE_FROM_CLIENT = true;

	/** The Constant DONT_REMOVE_FROM_CLIENT. */
	static final boolean DONT_REMOVE_FROM_CLIENT = false;
	
	/** The Constant LOCATION. */
	private static final Location LOCATION = Location.getLocation(VfsFolderItem.class);
	
	static {
		// The resource markers need the proxy factory, so they are created here instead of in
		// their declarations. Only their identity matters; the paths never reach a repository as
		// lookups.
		try{
			KEEP_DELTAV_RESOURCE = ResourceFactoryManager.getInstance()
			.getProxyFactory().createVCR(DEFAULT_CONNECTION_TEMPLATE_ID, "/KEEP_DELTAV_RESOURCE", PathEncodingFlag.DECODED);
			NULL_DELTAV_RESOURCE = ResourceFactoryManager.getInstance()
			.getProxyFactory().createVCR(DEFAULT_CONNECTION_TEMPLATE_ID, "/NULL_DELTAV_RESOURCE", PathEncodingFlag.DECODED);
		}catch (VcmFailure e){
			// A failure here aborts class initialisation, which leaves every folder item type
			// unusable in this class loader.
			throw new VfsRuntimeException("Internal Error: Initialization of default objects failed.", e);
		}
	}

	/**
	 * Creates a VfsFolderItem which is related to the specified workspace using
	 * a specified absolute local path of a folder in the local file system.
	 * Dependent on the workspace state it might be a workspace folder, workspace,
	 * activity recorded folder item, or null. If the local path does not specify 
	 * a folder item which is currently available for the specified workspace null is
	 * returned. Also null is returned if the specified local path does not belong to
	 * the workspace (=no remote locator can be gotten for this local path).
	 * 
	 * @param workspace			the workspace to which the folder item is related.
	 * @param absoluteLocalPath	the absolute local path.
	 * @param includeWorkspaceFolder	indicates whether a workspace folder may be returned.
	 * 
	 * @return			if possible the requested folder item otherwise null.
	 */
	static IVfsFolderItem createFolderItemRelatedToWorkspace(IVfsWorkspace workspace,
			String absoluteLocalPath, boolean includeWorkspaceFolder) throws VfsException {
		//input validation: check if a remote locator can be gotten for the specified local path
		IVfsRemoteLocator remoteLocator = workspace.getContext().getRemoteLocator(absoluteLocalPath);
		if (remoteLocator == null) {
			return null;	//has to be null because there are also situations with no ex.
		}
		//get RRPs of workspace and folder and compare
		String remoteWorkspacePath =  workspace.getAbsoluteRemotePath();
		PathUtilities.PathRelations pathRelation
			= PathUtilities.comparePaths(remoteWorkspacePath, remoteLocator.getAbsoluteRemotePath(), PathUtilities.REMOTE_FILESERVICE);
		// The workspace itself is returned before the template check below.
		if (pathRelation == PathUtilities.PathRelations.IDENTICAL) {
			return workspace;
		}
		if (pathRelation == PathUtilities.PathRelations.DIFFERENT) {
			return null;	//has to be null because there are also situations with no ex.
		}
		// Here the workspace path lies below the requested path, so only a workspace folder fits.
		// Callers can exclude those.
		if (pathRelation == PathUtilities.PathRelations.FIRST_UNDER_SECOND && !includeWorkspaceFolder) {
			return null;	//has to be null because there are also situations with no ex.
		}
		//check repository availability - same template
		if (remoteLocator.getConnectionTemplateId() != ((VfsWorkspace) workspace).m_dvVcr.getConnectionTemplID()) {
			return null;	//has to be null because there are also situations with no ex.
		}

		//from here on: - the path specifies a remote path and repository available under the workspace
		//              - the workspace is also available and requested workspace folder is valid
		
		//get folder item for local path from cache
		IVirtualFile localFile
			= workspace.getContext().getFileService().constructFile(absoluteLocalPath);
		// The cache is keyed by the file service's absolute form of the path, not by the caller's
		// string.
		VfsFolderItem folderItem = ((VersionedFileSystemManager) workspace.getVersionedFileSystemManager())
				.getFolderItemCache().getFolderItemWithLocalPath(localFile.getAbsolutePath());
		if (folderItem != null) {
			return folderItem;
		}
		
		//now: folder item is not cached
		if (pathRelation == PathUtilities.PathRelations.FIRST_UNDER_SECOND) {
			IResource dvResource = Util.createDvResourceProxy(remoteLocator);
			// A workspace folder is created only for paths that exist on the repository, whatever
			// exists locally.
			if (dvResource != null && existsOnRepository(dvResource.getConnectionTemplID(), remoteLocator.getAbsoluteRemotePath())) {
				return VfsWorkspaceFolder.getVfsWorkspaceFolder((VersionedFileSystemManager)workspace
						.getVersionedFileSystemManager(), dvResource, localFile);
			} else {
				return null;	//has to be null because there are also situations with no ex.
			}
		} else {
			//check if dv resource exists
			IResource dvResource = null;
			// When the local file exists, the KEEP marker avoids a repository lookup. A cached
			// item keeps its resource, and a new one starts without a resource.
			if (localFile.exists()) {
				dvResource = KEEP_DELTAV_RESOURCE;
			} else {
				dvResource = Util.createDvResourceProxy(remoteLocator);
				if (dvResource != null && existsOnRepository(dvResource.getConnectionTemplID(), remoteLocator.getAbsoluteRemotePath())) {
					//ok
				} else {
					return null;	//has to be null because there are also situations with no ex.					
				}
			}
			try {
				return VfsActivityRecordedFolderItem.getVfsActivityRecordedFolderItem(
							workspace, dvResource.getAsVersionControlled(), localFile);
			} catch (VcmFailure e) {
				// A VcmFailure while resolving the version-controlled resource is wrapped as a
				// VfsException.
				throw new VfsException("Check if DeltaV resource is version controlled failed", e);
			}
			
		}
		
	}

	/**
	 * Returns the virtual remote locator related to the folder item as it is currently known.
	 * The returned virtual locator may not facing a concrete remote resource, because it
	 * considers also unresolved remote resources. Please note that this method is intended
	 * for internal VFS usage, because this is the only method which constructs remote 
	 * locators for unresolved pathes. For all other purposes, the 'context.getRemoteLocator'
	 * method is available.
	 * 
	 * @return 	the virtual remote locator related to the folder item
	 */
	IVfsRemoteLocator getRemoteLocator() {
		String canonicalAbsoluteRemotePath = getAbsoluteRemotePath();
		//In case that the folder item is synced to a former version,
		//or that the vcr is deleted, we have to take the 'decoded' path (the needed path
		//for the non-existig remote resource).
		String absoluteRemotePath = canonicalAbsoluteRemotePath;
		// For these states the canonical path may not resolve on the server, so the decoded path
		// is used for the locator while the canonical path is still passed along.
		if ((getLocationState() == VfsFolderItemLocationState.SYNCED_TO_FORMER)
				|| (getLocationState() == VfsFolderItemLocationState.DELETED)) {
			absoluteRemotePath = getVcrResource().getDecodedPath();
		}
		return new VfsRemoteLocator(getConnectionTemplateId(),
				absoluteRemotePath, canonicalAbsoluteRemotePath);
	}

	/**
	 * Returns the connection template id of the related resource. If the folder
	 * item has no DeltaV resource, the connection template id of its workspace
	 * is returned.
	 * 
	 * @return the related connection template id
	 * 
	 * @throws IllegalStateException if no connection template id is available
	 */
	int getConnectionTemplateId() {
		int id = getConnectionTemplateId_noThrow();
		// The no-throw variant signals "unknown" with -1, so any negative value is treated as
		// missing.
		if (id >= 0) {
			return id;
		} else {
			throw new IllegalStateException("Internal error: no corresponding DeltaV resource available");
		}
	}

	/**
	 * Gets the connection template id w/o throwing exception if not available.
	 * 
	 * @return the connection template id or -1, if not available
	 */
	int getConnectionTemplateId_noThrow() {
		// The item's own resource wins. Without one, a workspace has no source, and other items
		// borrow the template of their workspace, or get -1 when there is none.
		if (m_dvVcr != null) {
			return m_dvVcr.getConnectionTemplID(); //direct path
		} else if (this instanceof IVfsWorkspace) {
			// a workspace without DeltaV resource has no connection template id
			return -1;
		} else {
			IVfsWorkspace workspace = getWorkspace();
			if (workspace != null) {
				return ((VfsWorkspace) workspace).getConnectionTemplateId();				
			} else {
				return -1;
			}
		}
	}

	/**
	 * Constructor for the base class.
	 * 
	 * @param resource the resource of the folder item
	 * @param localFile the local file of the folder item if mounted; may be null if not mounted
	 */
	VfsFolderItem(IResource resource, IVirtualFile localFile) {
		// Marker resources are compared by identity and dropped, so a folder item built with
		// KEEP_DELTAV_RESOURCE or NULL_DELTAV_RESOURCE starts with m_dvVcr null.
		if ((resource != KEEP_DELTAV_RESOURCE)
			    && (resource != NULL_DELTAV_RESOURCE)) {
				m_dvVcr = resource;
		}
		// The same rule holds for local files. Because only a real file is kept, isMounted() is
		// false for items created with either marker.
		if ((localFile != KEEP_LOCAL_FILE)
		    && (localFile != NULL_LOCAL_FILE)) {
			m_localFile = localFile;
		}
	}

	/**
	 * Returns the canonical remote path of the folder item; generic folders
	 * get a trailing separator, other folder items none.
	 * 
	 * @return the corresponding folder path, if it is available at repository
	 * @throws VfsException If DeltaV resource could not be initialized
	 */
	String getPath() throws VfsException {
		if (m_dvVcr == null) {
			return null;
		} else {
			String path = null;
			try {
				path = m_dvVcr.getCanonicalPath();
			} catch (VcmFailure e) {
				throw new VfsException("Get canonical path of folder item failed", e);
			}
			
			// The same separator rule as getUrl(IResource), but applied to the canonical path.
			if (this instanceof IVfsGenericFolder) {
				return PathUtilities.assureTrailingSeparator(path, PathUtilities.REMOTE_FILESERVICE);
			} else {
				return PathUtilities.preventTrailingSeparator(path, PathUtilities.REMOTE_FILESERVICE);
			}
		}
	}

	/**
	 * Returns the full url for this folder item.
	 * 
	 * @return the url is the absolute url (including the host); if folder item is not mounted
	 *        and has no DeltaV resource null is returned
	 * 
	 * @throws VfsException If getting repository url is impossible
	 */
	public String getUrl() throws VfsException {
		getVfsManager().checkState();
		if (m_dvVcr != null) {
			return getUrl(m_dvVcr);
		} else if (isMounted()) {
			IVfsRemoteLocator remoteLocator
				= getContext().getRemoteLocator(getLocalPath());
			String url = getContext().getUrl(remoteLocator);
			//Return folder url
			if (m_localFile.isDirectory()) {
				url = PathUtilities.assureTrailingSeparator(url,
						PathUtilities.REMOTE_FILESERVICE);
			}
			return url;
		} else {
			return null;
		}
	}

	/**
	 * Gets the url for a DeltaV resource.
	 * 
	 * @param dvResource the deltaV resource of the folder item
	 * 
	 * @return the full url
	 * @throws VfsException If DeltaV resource could not be initialized
	 */
	String getUrl(IResource dvResource) throws VfsException {
		String url = dvResource.getPersistentURL();
		// Generic folders always end with a separator and files never do. Other kinds keep the URL
		// as stored.
		if (this instanceof IVfsGenericFolder) {
			return PathUtilities.assureTrailingSeparator(url,
					PathUtilities.REMOTE_FILESERVICE);
		} else if (this instanceof IVfsFile) {
			return PathUtilities.preventTrailingSeparator(url,
					PathUtilities.REMOTE_FILESERVICE);
		} else {
			return url;
		}
	}

	/**
	 * A method to access the newest DeltaV resource without always generating it.
	 * 
	 * @return the newest DeltaV resource
	 */
	IResource getNewestDeltaVResource() {
		return m_dvVcr;
	}

	/**
	 * Returns absolute remote path. A trailing slash is added for directories.
	 * 
	 * @return	the absolute remote path
	 * 
	 * @see com.dranero.dtr.client.lib.vfs.IVfsFolderItem#getAbsoluteRemotePath()
	 */
	public String getAbsoluteRemotePath() {
		getVfsManager().checkState();
		if (m_dvVcr != null) {
			String absoluteRemotePath = null;
			try {
				absoluteRemotePath = m_dvVcr.getCanonicalPath();
				// If isFile() fails, the path is returned without a separator; if
				// getCanonicalPath() fails, null is returned. Both failures are only logged.
				if(!m_dvVcr.isFile()) {
					absoluteRemotePath = PathUtilities.assureTrailingSeparator(absoluteRemotePath, PathUtilities.REMOTE_FILESERVICE);
				}
			} catch (VcmFailure e) {
				LogUtil.logException(LOCATION, e);
			}
			return absoluteRemotePath;
		} else if (isMounted()) {
			IVfsContext context = getVersionedFileSystemManager()
					.getCurrentContext();
			String absoluteRemotePath = context.getRemoteLocator(
					getLocalPath()).getAbsoluteRemotePath();
			if(!m_localFile.isFile()) {
				absoluteRemotePath = PathUtilities.assureTrailingSeparator(absoluteRemotePath, PathUtilities.REMOTE_FILESERVICE);
			}

			return absoluteRemotePath;
		} else {
			return null;
		}
	}

	/**
	 * Returns the name of the servers file or folder.
	 * 
	 * @return the name of remote (or, if not available, local) resource
	 * 
	 * @see com.dranero.dtr.client.lib.vfs.IVfsFolderItem#getName()
	 */
	public String getName() {
		getVfsManager().checkState();
		// Failures yield "?" instead of an exception, because toString() relies on this method.
		final String UNKNOWN_NAME = "?";
		
		if (m_dvVcr != null) {
			try {
				return m_dvVcr.getCanonicalName();
			} catch (VcmFailure e) {
				LogUtil.logException(LOCATION, e);
				return UNKNOWN_NAME;
			}
		} else {		
			if (isMounted()) {
				return m_localFile.getName();
			} else {
				IResource resource = getNewestDeltaVResource();
				if (resource != null) {
					try {
						return resource.getCanonicalName();
					} catch (VcmFailure e) {
						LogUtil.logException(LOCATION, e);
						return UNKNOWN_NAME;
					}
				} else {
					return UNKNOWN_NAME;
				}
			}
		}
	}

	/**
	 * Gets the display name.<br>
	 * 
	 * Semantic: returns the display name vs. decoded path
	 *
	 * @return the display name of the DeltaV resource, or the local file name
	 * 
	 * @throws VfsException the vfs exception
	 */
	public String getDisplayName() throws VfsException {
		getVfsManager().checkState();
		IResource dvResource = getVcrResource();
		if (dvResource != null) {
			try {
				return dvResource.getDisplayName();
			} catch (VcmFailure e) {
				throw new VfsException("Get display name failed", e);
			}
		} else {
			if (isMounted()) {
				return m_localFile.getName();
			} else {
				throw new VfsException("Get display name failed (No VCR or local file)");
			}
		}
	}

	/**
	 * Helper method symmetric to getPath() which determines the absolute local
	 * path from a DeltaV resource.
	 * 
	 * @param localFile 			the local file (maybe null or NULL-constant)
	 * @param resource 				the whose corresponding local path should be determined
	 *        						(maybe null or NULL-constant)
	 * @param context 				the context
	 * @param folderItemCategory 	the folder item category (file or folder)
	 * 
	 * @return the local path, or null if folder item is not mounted or not instantiated
	 */
	static String getAbsoluteLocalPath(IVirtualFile localFile,
			IResource resource, IVfsContext context, VfsFolderItemCategory folderItemCategory) {
		String absoluteLocalPath = null;

		// A real local file takes precedence; the resource is used only when no local file is
		// given.
		if ((localFile != null)
				&& (localFile != KEEP_LOCAL_FILE)
				&& (localFile != NULL_LOCAL_FILE)) {
			absoluteLocalPath = localFile.getAbsolutePath();
		} else if ((resource != null)
				       && (resource != NULL_DELTAV_RESOURCE)
				       && (resource != KEEP_DELTAV_RESOURCE)) {
			// A context is required only for deriving the path from the resource.
			if (context == null) {
				throw new IllegalArgumentException("Internal error: null context and null localFile");
			}
			try {
				absoluteLocalPath = context.getAbsoluteLocalPath(
					resource.getConnectionTemplID(), resource.getCanonicalPath());
			} catch (VcmFailure e) {
				LogUtil.logCaughtException(LOCATION, e);
			}
		}
		
		if (absoluteLocalPath == null) {
			return null;
		}
		//Add trailing slash for directories
		if (folderItemCategory != VfsFolderItemCategory.FILE) {
			absoluteLocalPath = PathUtilities.assureTrailingSeparator(
					absoluteLocalPath, context.getFileService());
		}
		return absoluteLocalPath;
	}

	/**
	 * This method does as getPath(). The difference is, that the parameters to
	 * indicate the folder item may have the value null or predetermined
	 * constants which cause the resource to be determined.
	 * 
	 * @param localFile
	 *            the local file (maybe null or NULL-constant)
	 * @param dvResource
	 *            the (maybe initialized) DeltaV resource whose corresponding
	 *            local path should be determined (maybe null or NULL-constant)
	 * @param context
	 *            the context
	 * 
	 * @return the local path, or null if folder item is not mounted or not
	 *         instantiated
	 * @throws VfsException             
	 *             
	 */
	static String getAbsoluteLocalPath(IVirtualFile localFile,
			IResource dvResource, IVfsContext context) throws VfsException {
		VfsFolderItemCategory folderItemCategory = null;
		// The local file decides the category only if it exists; otherwise the resource is asked.
		// With neither, null is returned.
		if (localFile != null
				&& (localFile != NULL_LOCAL_FILE)
				&& (localFile != KEEP_LOCAL_FILE)
				&& localFile.exists()) {
			if (localFile.isDirectory()) {
				folderItemCategory = VfsFolderItemCategory.FOLDER;
			} else {
				folderItemCategory = VfsFolderItemCategory.FILE;
			}
		} else if (dvResource != null) {
			try {
				if (!dvResource.isFile()) {
					folderItemCategory = VfsFolderItemCategory.FOLDER;
				} else {
					folderItemCategory = VfsFolderItemCategory.FILE;
				}
			} catch (VcmFailure e) {
				throw new VfsException("Get category (file or folder) of DeltaV resource failed", e);
			}
		}

		if (folderItemCategory != null) {
			return getAbsoluteLocalPath(localFile, dvResource, context,
					folderItemCategory);
		}
		return null;
	}

	/**
	 * Returns absolute local path. A trailing slash is added for directories.
	 * 
	 * @return	the absolute local path if folder item is mounted and null otherwise
	 * 
	 * @see com.dranero.dtr.client.lib.vfs.IVfsFolderItem#getLocalPath()
	 */
	public String getLocalPath() {
		getVfsManager().checkState();
		if (isMounted()) {
			// Directories, including workspaces and folders, end with a separator and files do
			// not.
			if (!isFile())
				return PathUtilities.assureTrailingSeparator(m_localFile.getAbsolutePath(), getContext().getFileService());
			else
				return m_localFile.getAbsolutePath();
		} else {
			return null;
		}
	}
	
	/**
	 * Gets the sync db for the folder item.
	 * 
	 * @return the sync db
	 */
	SyncDB getSyncDB() {
		return getContext().getSyncDb(this.getLocalPath());
	}

	/**
	 * Sets the location state
	 * 
	 * @param locationState	the location state to set
	 */
	void setLocationState(VfsFolderItemLocationState locationState) {
		// some adaptions
		if ((this instanceof IVfsGenericFolder)
				&& ((locationState == VfsFolderItemLocationState.SYNCED_TO_LATEST) || (locationState == VfsFolderItemLocationState.SYNCED_TO_FORMER))) {
			locationState = VfsFolderItemLocationState.MOUNTED;
		}
		// set & fire
		if (m_locationState != locationState) {
			VfsFolderItemLocationState oldState = m_locationState;
			m_locationState = locationState;
			// The first assignment, made while the old state is still null, fires no event. Only
			// real transitions are reported.
			if (oldState != null) {
				VersionedFileSystemManager vfsManager = getVfsManager();
				vfsManager.fireEventFolderItemLocationStateChanged(this, oldState);
			}
		}
	}

	/**
	 * Returns location state.
	 * 
	 * @return	location state
	 * 
	 * @see com.dranero.dtr.client.lib.vfs.IVfsFolderItem#getLocationState()
	 * @throws IllegalStateException If location state was not set 
	 */
	public VfsFolderItemLocationState getLocationState() {
		getVfsManager().checkState();
		// The state must be set, usually by refreshLocationState(), before anything reads it.
		if (m_locationState == null) {
			String path = getLocalPath() != null ? getLocalPath()
					: getAbsoluteRemotePath();
			throw new IllegalStateException(
					"Internal error: location state is initial for resource: "
							+ path);
		}
		// For generic folder items, synced states are mapped
		// to MOUNTED.
		if ((this instanceof IVfsGenericFolder)
				&& ((m_locationState == VfsFolderItemLocationState.SYNCED_TO_FORMER) || (m_locationState == VfsFolderItemLocationState.SYNCED_TO_LATEST))) {
			return VfsFolderItemLocationState.MOUNTED;
		}
		return m_locationState;
	}

	/**
	 * Compares two folder items. The comparison uses the the folder items
	 * objectIDs, however a reasonable behavior is defined if one or both folder
	 * item(s) are not available at the repository.
	 * 
	 * @param obj
	 *            the other folder item to compare
	 * 
	 * @return true, if other folder item is the same, otherwise false
	 */
	public boolean equals(Object obj) {
		if (this == obj) { // same instance
			return true;
		}
		// Mounted items compare by instance only, even when their object IDs match. Other items
		// compare by server object ID and fall back to instance identity when there is no ID or
		// the lookup fails.
		if (!(obj instanceof VfsFolderItem)) { // here you always return false!
			return false;
		} else if (isMounted()) {
			return super.equals(obj);
		}
		// twin/sibling instances: check server identity
		try {
			if (this.pureGetObjectID() == null) {
				return super.equals(obj);
			} else {
				return this.pureGetObjectID().equals(
						((VfsFolderItem) obj).pureGetObjectID());
			}
		} catch (VfsException ex) {
			LogUtil.logCaughtException(LOCATION, ex);
			return super.equals(obj);
		}
	}

	/**
	 * Returns hash code. Hash code of server object ID is preferred but hash
	 * code of java object is used if the folder item is mounted, has no
	 * object ID, or getting the object ID fails
	 */
	public int hashCode() {
		// This follows the same rules as equals(), so items that are equal by object ID also hash
		// alike.
		if (isMounted()) {
			return super.hashCode();
		}
		// different instances: make sure equal attributes => equal hashCode()
		try {
			if (this.pureGetObjectID() == null) {
				return super.hashCode();
			} else {
				return this.pureGetObjectID().hashCode();
			}
		} catch (VfsException ex) {
			LogUtil.logCaughtException(LOCATION, ex);
			return super.hashCode();
		}
	}

	/**
	 * Returns possible actions on this VFS object instance.
	 * 
	 * @return	array of actions
	 * 
	 * @see com.dranero.dtr.client.lib.vfs.IVfsFolderItem#getActionsForCurrentState()
	 */
	public abstract VfsActionOnFolderItem[] getActionsForCurrentState();

	/**
	 * @throws VfsException  
	 * @see com.dranero.dtr.client.lib.vfs.IVfsFolderItem#getParent()
	 */
	public IVfsGenericFolder getParent() throws VfsException {
		getVfsManager().checkState();
		return getRealParent();
	}

	/** Helper method for this instance. 
	 * @throws VfsException  
	 * @see #getParent() */
	IVfsGenericFolder getRealParent() throws VfsException {
		FolderItemCache cache = getVfsManager().getFolderItemCache();
		int connectionTemplateId = getConnectionTemplateId();
		IVfsContext context = getVersionedFileSystemManager().getCurrentContext();
		// The parent is found through the browse path of the parent path. With no browse root
		// configured the item has no reachable parent, and more than one locator is rejected.
		IVfsRemoteLocator[] pathesToSearch = context.getPossibleRemoteLocators(
				connectionTemplateId,
				PathUtilities.getParentPath(getBrowsePath(connectionTemplateId),
											PathUtilities.REMOTE_FILESERVICE, false));
		// no configured browse roots for parentPath
		if (pathesToSearch.length == 0) {
			return null;
		}
		// configured but ambiguous
		else if (pathesToSearch.length != 1) {
			throw new UnsupportedOperationException(
					"Multiple remote locator for a browse path can not yet be handled");
		}
		VfsFolderItem[] foundFolders = cache.getFolderItemsWithBrowsePath(pathesToSearch[0]);
		// not found in cache
		if ((foundFolders == null) || (foundFolders.length != 1)) {
			// only a generic folder is expected here
			if (this instanceof IVfsActivityRecordedFolderItem) {
				IVfsWorkspace workspace = getWorkspace();
				//A workspace can be returned as parent because a Vfs workspace can
				//be a child of an Vfs object located under an other workspace.
				if (m_dvVcr != null) {
					//It is not a bulletproof way to check parent-child relation simply via names,
					//so use simply the url.
					String thisUrl = m_dvVcr.getPersistentURL();
					boolean onWorkspaceRoot = true;
					String parentUrl = PathUtilities.getParentPath(thisUrl, PathUtilities.REMOTE_FILESERVICE, false);
					String decodedParentPath;
					try {
						decodedParentPath = PathUtilities.getParentPath(m_dvVcr.getCanonicalPath(), PathUtilities.REMOTE_FILESERVICE, false);
					} catch (VcmFailure e) {
						throw new VfsException("Get canonical path of folder item failed", e);
					}
					// Comparing URLs avoids judging the parent relation from names alone. A direct
					// child of the workspace gets the workspace itself as parent.
					onWorkspaceRoot = workspace.getUrl().equals(parentUrl);
					if (onWorkspaceRoot) {
						return workspace;
					}
					IResourceFactory factory = ResourceFactoryManager.getInstance().getProxyFactory();
					int templateId = m_dvVcr.getConnectionTemplID();
					ICollection parentResource = null;
					try {
						parentResource = factory.createCollection(templateId, decodedParentPath, PathEncodingFlag.DECODED);
					} catch (VcmFailure createFailure) {
						LogUtil.logException(LOCATION, createFailure);
						return null;
					}
					// NULL_LOCAL_FILE marks the parent as unmounted; the constructor drops the
					// marker.
					IVirtualFile localParent = NULL_LOCAL_FILE; //default for unmounted
					if (m_localFile != null) { //actual item is mounted
						String parentAbsoluteRemotePath = PathUtilities.getParentPath(
								getAbsoluteRemotePath(), PathUtilities.REMOTE_FILESERVICE, false);
						// A local parent is used only if the client definition maps the parent's
						// remote path to a local path.
						if (getContext().getAbsoluteLocalPath(getConnectionTemplateId(),
								parentAbsoluteRemotePath) != null) { //parent path is valid under client definition
							localParent = m_localFile.getParentFile();
						}
					}
					try {
						VfsActivityRecordedFolderItem folderItem = VfsActivityRecordedFolderItem.getVfsActivityRecordedFolderItem(workspace, parentResource.getAsVersionControlled(), localParent);
						if (folderItem.asGenericFolder() == null) {
							throw new VfsException("Parent folder has name clash with local file");
						} else {
							return folderItem.asGenericFolder();
						}
					} catch (VcmFailure e) {
						throw new VfsException("Get category (versioned or not) of DeltaV resource failed", e);
					}
				} else if (this.isMounted()) {
					// folder item has no DeltaV resource but is mounted
					IVfsRemoteLocator thisLocator = workspace.getContext().getRemoteLocator(m_localFile.getAbsolutePath());
					String parentPath = PathUtilities.getParentPath(thisLocator.getAbsoluteRemotePath(), PathUtilities.REMOTE_FILESERVICE, false);
					IVfsRemoteLocator parentLocator = new VfsRemoteLocator(thisLocator.getConnectionTemplateId(), parentPath, parentPath);
					// check if on workspace level
					if (workspace.getAbsoluteRemotePath().equals(parentLocator.getAbsoluteRemotePath())) {
						return workspace;
					}
					IResource parentResource = null;
					if (getLocationState() == VfsFolderItemLocationState.LOCAL_ONLY) {
						IResourceFactory factory = ResourceFactoryManager.getInstance().getLocatorFactory();
						try {
							parentResource = factory.createCollection(getConnectionTemplateId(), parentLocator.getAbsoluteRemotePath(), PathEncodingFlag.DECODED);
						} catch (VcmFailure e) {
							// A parent missing on the repository (404) becomes the NULL marker, so
							// a local-only item can still get a parent object. Any other failure
							// aborts.
							if (e.getStatusCode() == 404) {
								parentResource = NULL_DELTAV_RESOURCE;
							} else {
								throw new VfsException("Get parent resource from repository failed", e);
							}
						}
					} else {
						parentResource = Util.createDvResourceProxy(parentLocator);
					}
					try {
						IVirtualFile localParent = NULL_LOCAL_FILE; //default for unmounted
						// A mount point's local parent lies outside the mapped tree, so the parent
						// stays unmounted.
						if (isMounted() && (context.getMountpointRelation(getAbsoluteRemotePath()) != IVfsContext.MountpointRelation.MOUNTPOINT)) { //actual item is mounted
							localParent = m_localFile.getParentFile();
						}
						VfsActivityRecordedFolderItem folderItem = VfsActivityRecordedFolderItem.getVfsActivityRecordedFolderItem(workspace, parentResource.getAsVersionControlled(), localParent);
						if (folderItem.asGenericFolder() == null) {
							throw new VfsException("Parent folder has name clash with local file");
						} else {
							return folderItem.asGenericFolder();
						}
					} catch (VcmFailure e) {
						throw new VfsException("Get category (versioned or not) of DeltaV resource failed", e);
					}
				}
			} else if (this instanceof IVfsWorkspace ||
					   this instanceof IVfsWorkspaceFolder) {
				if (m_dvVcr != null) {
					String decodedParentPath;
					try {
						decodedParentPath = PathUtilities.getParentPath(m_dvVcr.getCanonicalPath(), PathUtilities.REMOTE_FILESERVICE, false);
					} catch (VcmFailure e) {
						throw new VfsException("Get canonical path of folder item failed", e);
					}
					IResourceFactory factory = ResourceFactoryManager.getInstance().getProxyFactory();
					int templateId = m_dvVcr.getConnectionTemplID();
					ICollection parentResource = null;
					try {
						parentResource = factory.createCollection(templateId, decodedParentPath, PathEncodingFlag.DECODED);
					} catch (VcmFailure createFailure) {
						LogUtil.logException(LOCATION, createFailure);
						return null;
					}
					IVirtualFile localParent = NULL_LOCAL_FILE; //default for unmounted
					// The same rule applies to workspaces: at a mount point the local directory
					// above is not used.
					if (isMounted() && (context.getMountpointRelation(getAbsoluteRemotePath()) != IVfsContext.MountpointRelation.MOUNTPOINT)) { //actual item is mounted. Mountpoints are invisible.
						localParent = m_localFile.getParentFile();
					}
					return VfsWorkspaceFolder.getVfsWorkspaceFolder(getVfsManager(), parentResource, localParent);
				}
			}
		}
		// Only a single cache hit is returned. Every path that rebuilt nothing ends here with
		// null.
		return foundFolders == null ? null : 
			   (foundFolders.length != 1 ? 
			    null : (IVfsGenericFolder) foundFolders[0]);
	}

	/**
	 * @throws VfsException  
	 * @see com.dranero.dtr.client.lib.vfs.IVfsFolderItem#sync()
	 * @throws VfsException always, as sync is not available for this object type
	 */
	public void sync() throws VfsException {
		// This base always throws; item types that support sync override it.
		throw new VfsException("Sync is not available for this object type.");
	}

	/**
	 * @throws VfsException  
	 * @see com.dranero.dtr.client.lib.vfs.IVfsFolderItem#removeFromClient()
	 * @throws VfsException always, as remove is not available for this object type
	 */
	public void removeFromClient() throws VfsException {
		throw new VfsException("Remove not available for this object type.");
	}

	/**
	 * @throws VfsException  
	 * @see com.dranero.dtr.client.lib.vfs.IVfsFolderItem#getAllProperties()
	 */
	public IVfsProperty[] getAllProperties() throws VfsException {
		getVfsManager().checkState();
		return getVfsManager().getPropertiesFeature().getAllProperties(getNewestDeltaVResource());
	}

	/**
	 * @see com.dranero.dtr.client.lib.vfs.IVfsFolderItem#getModifiablePropertyNames()
	 */
	public String[] getModifiablePropertyNames() {
		getVfsManager().checkState();
		return getVfsManager().getPropertiesFeature().getModifiablePropertyNames(this);
	}

	/**
	 * @see com.dranero.dtr.client.lib.vfs.IVfsFolderItem#isPropertyModifiable(java.lang.String)
	 */
	public boolean isPropertyModifiable(String name) {
		getVfsManager().checkState();
		return getVfsManager().getPropertiesFeature().isPropertyModifiable(this, name);
	}

	/**
	 * @see com.dranero.dtr.client.lib.vfs.IVfsFolderItem#refreshState()
	 */
	public void refreshState() {
         int i = 0;
         i++;
	}

	/**
	 * 	Refreshes all properties of a folder item and notifies property change listeners
	 * 
	 * @throws VfsException  
	 * 
	 */
	public void refreshAllProperties() throws VfsException {
		getVfsManager().checkState();
		getVfsManager().getPropertiesFeature().refreshAllProperties(this);
	}

	/**
	 * @see com.dranero.dtr.client.lib.vfs.IVfsFolderItem#getProperty(java.lang.String)
	 */
	public IVfsProperty getProperty(String propertyName) throws VfsException {
		getVfsManager().checkState();
		return getVfsManager().getPropertiesFeature().getProperty(getNewestDeltaVResource(), propertyName);
	}

	/**
	 * @see com.dranero.dtr.client.lib.vfs.IVfsFolderItem#getProperties(String[])
	 */
	public Map getProperties(String[] propertyNames) throws VfsException {
		getVfsManager().checkState();
		return getVfsManager().getPropertiesFeature().getProperties(getNewestDeltaVResource(), propertyNames);
	}

	/**
	 * @see com.dranero.dtr.client.lib.vfs.IVfsFolderItem#getCategory()
	 */
	public VfsFolderItemCategory getCategory() {
		getVfsManager().checkState();
		if (this instanceof IVfsFile) {
			return VfsFolderItemCategory.FILE;
		} else if (this instanceof IVfsFolder) {
			return VfsFolderItemCategory.FOLDER;
		} else if (this instanceof IVfsAmbiguousFolder)  {
			return VfsFolderItemCategory.AMBIGUOUS_FOLDER;
		} else if (this instanceof IVfsWorkspace)  {
			return VfsFolderItemCategory.WORKSPACE;
		} else if (this instanceof IVfsRootFolder)  {
			return VfsFolderItemCategory.ROOT;
		} else if (this instanceof IVfsWorkspaceFolder)  {
			return VfsFolderItemCategory.WORKSPACE_FOLDER;
		} else {
			return VfsFolderItemCategory.UNKNOWN;
		}
	}

	/**
	 * Returns the context of the folder item. This node may differ from the
	 * folder item's workspace for <b>non-workspace-attached folder items</b>.
	 * 
	 * @return the context of the folder item. This is often the same like the
	 *         workspace, however for special folder items it may differ.
	 */
	public abstract IVfsContext getContext();
	
	/**
	 * Gets the VFS workspace implementation related to the folder item.
	 * 
	 * @return the VFS workspace implementation, or null if not available
	 */
	abstract IVfsWorkspace getWorkspace();

	/**
	 * Compares the related repository resources of two folder item instances.
	 * This comparison is done on several levels: the location of the
	 * resource, the category, the identity of the repository connection and - then only if those
	 * are equal so far - the identity of the resource. The differences are graded
	 * by VfsFolderItemRelation.
	 * 
	 * @param first
	 *            the folder item to compare
	 * @param secondDvResource
	 *            the second DeltaV resource to compare (may be null or a constant)
	 * @param secondCategory
	 *            the category (file or folder) of the second resource
	 * 
	 * @return the graded relation like described above
	 * @throws VfsException the vfs exception
	 */
	static VfsFolderItemRelation checkIdentityOfRepresentedResource(
			VfsFolderItem first, IResource secondDvResource,
			VfsFolderItemCategory secondCategory) throws VfsException {
		// A LOCAL_ONLY item matches only when no real resource is offered. A real resource means
		// the cache entry is out of date, and it is reported as a different location instead of an
		// error.
		if (first.getLocationState() == VfsFolderItemLocationState.LOCAL_ONLY) {
			if ((secondDvResource != null) && (secondDvResource != KEEP_DELTAV_RESOURCE) && (secondDvResource != NULL_DELTAV_RESOURCE)) {
				// invalid entry in cache -> tolerable !!!
				return VfsFolderItemRelation.DIFFERENT_LOCATION;
			}
			return VfsFolderItemRelation.IDENTITY;
		}
		// A missing resource, or the NULL marker, never matches an item that exists on the
		// repository.
		if ((secondDvResource == null) || (secondDvResource == NULL_DELTAV_RESOURCE)) {
			return VfsFolderItemRelation.DIFFERENT_LOCATION;
		}
		// in this case we do not check the resource!
		if (secondDvResource == KEEP_DELTAV_RESOURCE) {
			// locationstate==LOCAL_ONLY is handled above
			return VfsFolderItemRelation.IDENTITY;
		}

		// Checks run from cheapest to costliest. The object ID comparison last needs repository
		// data, and it is reached only when category and connection already agree.
		if (first.getCategory() != secondCategory) {
			return VfsFolderItemRelation.DIFFERENT_CATEGORY;
		}
		// second check connection
		if (secondDvResource.getConnectionTemplID() != first
				.getConnectionTemplateId()) {
			return VfsFolderItemRelation.DIFFERENT_CONNECTION;
		}
		// third check oid
		try {
			if (!secondDvResource.getXCMObjectId().equals(first.getObjectID())) {
				return VfsFolderItemRelation.DIFFERENT_OID;
			}
		} catch (VcmFailure e) {
			throw new VfsException("Get object ID of DeltaV resource failed: "
					+ secondDvResource.getDecodedPath(), e);
		}
		return VfsFolderItemRelation.IDENTITY;
	}

	/**
	 * Converts to root folder.
	 *
	 * @return this folder item as root folder; null if it is no root folder
	 */
	public IVfsRootFolder asRoot() {
		getVfsManager().checkState();
		if (this instanceof IVfsRootFolder) {
			return (IVfsRootFolder) this;
		} else {
			return null;
		}
	}

	/**
	 * Converts to workspace folder.
	 *
	 * @return this folder item as workspace folder; null if it is no
	 *         workspace folder
	 */
	public IVfsWorkspaceFolder asWorkspaceFolder() {
		getVfsManager().checkState();
		if (this instanceof IVfsWorkspaceFolder) {
			return (IVfsWorkspaceFolder) this;
		} else {
			return null;
		}
	}

	/**
	 * Converts to workspace.
	 *
	 * @return this folder item as workspace; null if it is no workspace
	 */
	public IVfsWorkspace asWorkspace() {
		getVfsManager().checkState();
		if (this instanceof IVfsWorkspace) {
			return (IVfsWorkspace) this;
		} else {
			return null;
		}
	}

	
	/** {@inheritDoc} */
	public IVfsFile asFile() {
		getVfsManager().checkState();
		if (this instanceof IVfsFile) {
			return (IVfsFile) this;
		} else {
			return null;
		}
	}
	
	/**
	 * Goes through asFile(), so this also runs the manager's state check.
	 */
	boolean isFile() {
		return this.asFile() != null;
	}

	
	/** {@inheritDoc} */
	public IVfsActivityRecordedFolderItem asActivityRecordedFolderItem() {
		getVfsManager().checkState();
		if (this instanceof IVfsActivityRecordedFolderItem) {
			return (IVfsActivityRecordedFolderItem) this;
		} else {
			return null;
		}
	}

	/**
	 * Converts to generic folder.
	 *
	 * @return this folder item as generic folder; null if it is no generic
	 *         folder
	 */
	public IVfsGenericFolder asGenericFolder() {
		getVfsManager().checkState();
		if (this instanceof IVfsGenericFolder) {
			return (IVfsGenericFolder) this;
		} else {
			return null;
		}
	}

	/**
	 * Converts to folder.
	 *
	 * @return this folder item as folder; null if it is no folder
	 */
	public IVfsFolder asFolder() {
		getVfsManager().checkState();
		if (this instanceof IVfsFolder) {
			return (IVfsFolder) this;
		} else {
			return null;
		}
	}

	/** {@inheritDoc} */
	public IVfsAmbiguousFolder asAmbiguousFolder() {
		getVfsManager().checkState();
		// This base implementation returns null for every item.
		return null;
	}

	/**
	 * @return the folder item's name
	 */
	public String toString() {
		// getName() never throws VfsException, which lets toString() work without a repository.
		return this.getName();
	}

	/**
	 * 	Returns VFS file.
	 * 
	 * @return the local file or null if folder item is not mounted
	 * 
	 * @see com.dranero.dtr.client.lib.vfs.IVfsFolderItem#getLocalFile()
	 */
	public IVirtualFile getLocalFile() {
		getVfsManager().checkState();
		return this.m_localFile;
	}

	/**
	 * check if the folder item is mounted on the local system or not.
	 * 
	 * @return true, if it is mounted, otherwise false
	 */
	boolean isMounted() {
		// Mounted means only that a local file is held; the file itself need not exist.
		return this.m_localFile != null;
	}

	/**
	 * @see com.dranero.dtr.client.lib.vfs.IVfsFolderItem#getBrowsePath()
	 * @throws VfsException If the path of the folder item cannot be determined
	 */
	public String getBrowsePath() throws VfsException {
		getVfsManager().checkState();
		// A local item without a resource takes its template from the locator of its local path.
		if (m_dvVcr != null) {
			return getBrowsePath(m_dvVcr.getConnectionTemplID());
		}
		else {
			return getBrowsePath(getContext().getRemoteLocator(getLocalPath()).getConnectionTemplateId());
		}
	}

	/**
	 * Gets the browse path.
	 *
	 * @param connectionTemplateId the connection template id
	 * @return the browse path
	 * @throws VfsException 
	 */
	String getBrowsePath(int connectionTemplateId) throws VfsException {
		IVfsRemoteLocator[] rootLocators = getContext().getBrowseRootRemoteLocators();
		for(int i=0; i<rootLocators.length; i++) {
			IVfsRemoteLocator rootLocator = rootLocators[i];
			if (rootLocator.getConnectionTemplateId() == connectionTemplateId) {
				String path = this.getPath();
				if (path == null) {
					path = getAbsoluteRemotePath();
				}
				// This is a plain string prefix test, so a root path without a trailing separator
				// would also match sibling names.
				if (path != null && path.startsWith(rootLocator.getAbsoluteRemotePath())) {
					// The substring keeps the root's trailing separator as the leading separator
					// of the result. For example, root "/ws/" and path "/ws/a/b" give "/a/b". The
					// first root with the same template and a matching prefix wins.
					return path.substring(rootLocator.getAbsoluteRemotePath().length() - 1);
				}
			}
		}
		return null;
	}

	/**
	 * Exists on repository.
	 *
	 * @param connectionTemplateId the connection template id
	 * @param remoteAbsolutePath the remote absolute path
	 * @return true, if successful
	 * @throws VfsException 
	 */
	static boolean existsOnRepository(int connectionTemplateId, String remoteAbsolutePath) throws VfsException {
		IResourceFactory factory = ResourceFactoryManager.getInstance().getLocatorFactory();
		IResource dvResource = null;
		try {
			dvResource = factory.createResource(connectionTemplateId, remoteAbsolutePath, PathEncodingFlag.DECODED);
		} catch (VcmFailure e) {
			// Only 404 means the path is absent; every other failure propagates.
			if (e.getStatusCode() == 404) {
				return false;
			} else {
				throw new VfsException("Checking path on repository failed (" +e.getMessage()+ ").", e);
			}
		}
		if (dvResource == null) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Gets the vcr resource.
	 *
	 * @return the vcr resource
	 */
	IResource getVcrResource() {
		return m_dvVcr;
	}

	/**
	 * Sets the vcr resource.
	 *
	 * @param resource the new vcr resource
	 */
	void setVcrResource(IResource resource) {
		m_dvVcr = resource;
	}

	/**
	 * Returns the server object ID of the folder item's DeltaV resource.
	 * 
	 * @return the server object id, or null if no DeltaV resource is available
	 * @throws VfsException             
	 */
	private String pureGetObjectID() throws VfsException {
		// Both lookups read m_dvVcr. The first takes it only when already initialised, and the
		// fallback takes it in any state.
		IResource dvResource = getAnyInitializedDvResource();
		if (dvResource == null) {
			dvResource = getNewestDeltaVResource();
		}
		if (dvResource == null) {
			return null;
		}
		try {
			return dvResource.getXCMObjectId();
		} catch (VcmFailure e) {
			throw new VfsException("Get object id of folder item failed: " + this.getPath(), e);
		}
	}

	
	/** {@inheritDoc} */
	public String getObjectID() throws VfsException {
		getVfsManager().checkState();
		return pureGetObjectID();
	}

	/**
	 * Returns DeltaV resource, if initialized.
	 *
	 * @return the dv resource
	 */
	IResource getAnyInitializedDvResource() {
		// An uninitialised resource counts as unavailable here, even though it is present.
		if ((m_dvVcr != null) && m_dvVcr.isInitialized()) {
			return m_dvVcr;
		} else {
			return null;
		}
	}

	/**
	 * Removes a property from a DeltaV resource.
	 * 
	 * @param dvResource            
	 * @param propertyName
	 *            the name of the property which has to be removed
	 * @throws VfsException             
	 */
	void internalRemoveProperty(IResource dvResource, String propertyName) throws VfsException {
		try {
			dvResource.removeProperties(new String[] { propertyName });
		} catch (VcmFailure ex) {
			String cause;
			// 404 and 403 get specific messages; other codes keep the server's message.
			if (ex.getStatusCode() == 404) {
				cause = "Property was not found";
			} else if (ex.getStatusCode() == 403) {
				cause = "Not allowed to remove property";
			} else {
				cause = ex.getMessage();
			}
			throw new VfsException(cause, ex);
		}
	}

	/** {@inheritDoc} */
	public void syncForce() throws VfsException {
		throw new VfsException("Method syncForce is not available for this object type.");
	}

	/** {@inheritDoc} */
	public void syncToDate(Calendar date) throws VfsException {
		throw new VfsException("Method syncToDate(calendar) is not available for this object type.");
	}

	/** {@inheritDoc} */
	public void syncPreview() throws VfsException {
		throw new VfsException("Sync with preview is not available for this object type.");
	}

	/**
	 * Internal operation for sync methods.
	 * 
	 * @param doForcedSync whether a forced sync should be done
	 * @param doSyncPreview whether a sync preview should be done
	 * 
	 * @throws VfsException the vfs exception
	 */
	void internalSync(boolean doForcedSync, boolean doSyncPreview)
			throws VfsException { 
		// This base always throws; sync-capable subtypes provide the implementation.
		throw new VfsException("Internal sync is not available for this object type.");
	}

	/**
	 * Gets the vfs manager.
	 *
	 * @return the vfs manager
	 */
	VersionedFileSystemManager getVfsManager() {
		return (VersionedFileSystemManager) getVersionedFileSystemManager();
	}

	/** {@inheritDoc} */
	public abstract IVersionedFileSystemManager getVersionedFileSystemManager();

	/**
	 * Determines the location state of the folder item from its DeltaV
	 * resource, its local file and its SyncDB entry, and sets it.
	 * 
	 * @throws VfsException             
	 */
	void refreshLocationState() throws VfsException {
		// Location state rules. An unmounted item is NOT_MOUNTED. A mounted item without a
		// resource is SYNCED_TO_FORMER or LOCAL_ONLY, depending on its SyncDB entry. A generic
		// folder with a resource is MOUNTED. Activity recorded items are compared against the
		// SyncDB.
		if (!isMounted()) {
			setLocationState(VfsFolderItemLocationState.NOT_MOUNTED);
			return;
		}
		SyncDB syncDB = getVersionedFileSystemManager()
				.getCurrentContext().getSyncDb(getLocalPath());
		SyncEntry syncEntry = syncDB == null ? null : syncDB
				.getEntry(getLocalPath());
		
		// status check: item without resource
		if (getVcrResource() == null) {
			// A missing local file is only logged, so the state is still derived from the SyncDB
			// entry.
			if (!getLocalFile().exists()) {
				VfsException warnEx = new VfsException("Local only folder item (maybe added to repository), but local file/folder does not exist: " + getLocalPath());
				VfsActionRecorder.log(VfsActionType.UNSPECIFIED, VfsActionStatus.WARN_LOG, this, warnEx.getMessage());				
			}			
			// item without resource but synced entry: synced to a former state
			if (syncEntry != null && syncEntry.isSynced()) {
				setLocationState(VfsFolderItemLocationState.SYNCED_TO_FORMER);
			} else {
				setLocationState(VfsFolderItemLocationState.LOCAL_ONLY);
			}
			return;
		}
		// A generic folder with a resource needs no sync comparison and always ends as MOUNTED.
		if (this.asActivityRecordedFolderItem() == null) {
			// final state for generic folders
			setLocationState(VfsFolderItemLocationState.MOUNTED);
			return;
		}
		// handling for activity recorded folder items
		// status check: local entry is synced
		if (syncEntry != null && syncEntry.isSynced()) {
			if (this.asActivityRecordedFolderItem() == null
					&& !getLocalFile().exists()) {
				// resolve this inconsistent situation
				syncDB.removeEntry(getLocalPath());
				setLocationState(VfsFolderItemLocationState.SERVER_ONLY);
				return;
			}
			// compare sync time with remote modification time (0 if unavailable)
			long referredTime = 0;
			try {
				referredTime = getVcrResource().getAsVersionControlled()
						.lastModified().getTime();
			} catch (VcmFailure e) {
				VfsException wrapEx = new VfsException(
						"Get lastModified for DeltaV resource failed: "
								+ getLocalPath(), e);
				VfsActionRecorder.log(VfsActionType.UNSPECIFIED, VfsActionStatus.WARN_LOG, this, wrapEx.getMessage());				
			}
			// The entry counts as latest only when its sync time matches the repository's
			// modification time; otherwise the item is SYNCED_TO_FORMER.
			if (syncEntry.isSynced(referredTime)) {
				setLocationState(VfsFolderItemLocationState.SYNCED_TO_LATEST);
			} else {
				setLocationState(VfsFolderItemLocationState.SYNCED_TO_FORMER);
			}
			return;
		} else {
			// folder item is not in SyncDb - or there is no SyncDb
			// status check: untracked local directory
            if (getLocalFile().exists()) {
                // An existing local directory without an entry gets its entry rebuilt from the
                // active version. It is SYNCED_TO_LATEST even if the rebuild fails.
                if (!this.isFile() && syncDB != null) {
                    if (syncEntry == null) {
                        syncEntry = syncDB.createEntry(getLocalPath(), getObjectID());
                    }                    
                    try {
                        syncEntry.setVersionUrlAndRemoteSyncTime(
                            getVcrResource().getAsVersionControlled()
                                .getActiveVersion().getPersistentURL(),
                            getVcrResource().lastModified().getTime());
                        VfsActionRecorder.log(VfsActionType.UNSPECIFIED, VfsActionStatus.INFO_LOG, this, "Reconstructed missed SyncDB entry");
                    } catch (VcmFailure e) {
                        VfsException wrapEx =
                            new VfsException(
                                "Reconstructing SyncDB entry failed, because get active version of DeltaV resource failed",
                                e);
                        VfsActionRecorder.log(VfsActionType.UNSPECIFIED, VfsActionStatus.WARN_LOG, this, wrapEx.getMessage());				
                    }
                    setLocationState(VfsFolderItemLocationState.SYNCED_TO_LATEST);
                    return;
                } else {
                    //Exists remotely and locally, but no syncdb entry -> wrong state of file and syncdb
                    VfsException wrapEx = new VfsException("Internal error: no SyncDB entry for folder item which remote and locally exists: "  + getLocalPath());
                    VfsActionRecorder.log(VfsActionType.UNSPECIFIED, VfsActionStatus.WARN_LOG, this, wrapEx.getMessage());	
                    
                    throw wrapEx;
                }
            }
			// status check: remote resource not synced yet
			setLocationState(VfsFolderItemLocationState.SERVER_ONLY);
			return;
		}
	}

	/**
	 * Adapts the sync state for the path from this folder item's parent up to
	 * the local root: each mounted parent gets location state MOUNTED and a
	 * synced SyncDB entry, recursively up the hierarchy.
	 */
	void adaptSyncStateForPathToLocalRoot() throws VfsException {
		// Recursion stops at the first item without a parent.
		IVfsGenericFolder parent = getRealParent();
		if (parent == null) {
			return; // local root was reached
		}
		VfsAmbiguousFolder ambiguousParent = (VfsAmbiguousFolder) parent.asAmbiguousFolder();
		VfsFolderItem parentFolder = null;
		if (ambiguousParent == null) {
			parentFolder = (VfsFolderItem) parent;
			if (parentFolder != null) {
				if (!parentFolder.isMounted()) {
					parentFolder = null;
				}
			}
		} else {
			parentFolder = ambiguousParent.getUnambiguousMountedFolder();
		}
		if (parentFolder != null) {			
			// Parents get MOUNTED first; their SyncDB entries are adapted afterwards.
			parentFolder.setLocationState(VfsFolderItemLocationState.MOUNTED);
			SyncDB syncDB = parentFolder.getContext().getSyncDb(parentFolder.getLocalPath());
			SyncEntry syncEntry = syncDB.getEntry(parentFolder.getLocalPath());
			if (syncEntry == null) {
				syncEntry = syncDB.createEntry(parentFolder.getLocalPath(), "UNKNOWN_OBJECT_ID");
			}
			// only adapt entries which are not synced yet
			if (!syncEntry.isSynced()) {
				try {
					IResource dvVcr = parentFolder.getVcrResource();
					if (dvVcr != null) {
						if (parentFolder.asWorkspace() != null) {
							// Workspaces get fixed values instead of a real version. Folders get
							// their active version, stored both on the folder and in the entry.
							// Other generic folders keep their entry unchanged.
							syncEntry.setVersionUrlAndRemoteSyncTime("UNKNOWN_VERSION_URL", 1);
						} else if (parentFolder.asFolder() != null) {
							IVersion dvVersion = dvVcr.getAsVersionControlled().getActiveVersion();
							VfsFolder folder = (VfsFolder) parentFolder;
							folder.setSyncedVersion(new VfsVersion(
									getVfsManager(), dvVersion));
		  					syncEntry.setVersionUrlAndRemoteSyncTime(folder.getSyncedVersion().getUrl(), folder.getSyncedVersion().getLastModifiedDate().getTime());
						}
					} else {
						VfsException wrapEx = new VfsException(
								"Internal error: adapt SyncDB failed, because DeltaV resource is not available for: "
								+ parentFolder.getLocalPath());
						VfsActionRecorder.log(VfsActionType.UNSPECIFIED, VfsActionStatus.WARN_LOG, parentFolder, wrapEx.getMessage());
					}
				} catch (VcmFailure e) {
					VfsException wrapEx = new VfsException(
							"Adapt SyncDB failed, because get active version failed: "
							+ parentFolder.getLocalPath(), e);
					VfsActionRecorder.log(VfsActionType.UNSPECIFIED, VfsActionStatus.WARN_LOG, parentFolder, wrapEx.getMessage());
				}
			}
			// The parent repeats the walk for its own ancestors.
			parentFolder.adaptSyncStateForPathToLocalRoot();
		}
		else if (parent.asWorkspace() != null || parent.asWorkspaceFolder() != null) {
			if (((VfsFolderItem) parent).isMounted()) {
				String parentAbsoluteLocalPath = parent.getLocalPath();
				SyncDB syncDB = getVersionedFileSystemManager()
					.getCurrentContext().getSyncDb(parentAbsoluteLocalPath);
				if (syncDB != null) {
						SyncEntry syncEntry = syncDB.getEntry(parentAbsoluteLocalPath);
						if (syncEntry == null) {
							syncEntry = syncDB.createEntry(
								parentAbsoluteLocalPath,
								"UNKNOWN_OBJECT_ID");
						}
						syncEntry.setVersionUrlAndRemoteSyncTime("UNKNOWN_VERSION_URL", 1);
						((VfsFolderItem) parent).adaptSyncStateForPathToLocalRoot();
				}
			}
		}
	}

	/**
	 * Checks if a remote path is a successor, by comparing path prefixes.
	 * @param absoluteRemotePath	absolute remote path
	 * @return	true if it is a successor, otherwise false
	 */
	boolean isSuccessorOf(String absoluteRemotePath) {
		// This is a plain prefix test, so an equal path counts as a successor. Passing "/a" would
		// also match "/ab/"; folder paths carry a trailing separator, so pass "/a/".
		return getAbsoluteRemotePath().startsWith(absoluteRemotePath);
	}

	/**
	 * Determines possible error states of cached objects and adapts the object.
	 * 
	 * @param folderItem the folder item
	 * @param dvResource the initialized deltaV resource
	 * @param absoluteLocalPath the absolute local path
	 * @param category the category
	 * @throws VfsException the vfs exception
	 */
	static void checkAndAdaptCachedFolderItem(VfsFolderItem folderItem, IResource dvResource,
			String absoluteLocalPath, VfsFolderItemCategory category) throws VfsException {
		// security checks for configured localFiles
		VfsFolderItemRelation relation = checkIdentityOfRepresentedResource(folderItem,
				dvResource, category);
		// A cached item with the same identity takes the new resource unless KEEP was passed, and
		// its state is then recomputed. DIFFERENT_CONNECTION and DIFFERENT_OID match no branch and
		// leave the cached item unchanged.
		if (relation == VfsFolderItemRelation.IDENTITY) {
			//Set the deltaV resource only if it is not the KEEP constant
			if (dvResource != KEEP_DELTAV_RESOURCE) {
				folderItem.m_dvVcr = dvResource;
			}
			folderItem.refreshLocationState();
		} else if (relation == VfsFolderItemRelation.DIFFERENT_CATEGORY) {
			throw new VfsException(
					"Internal error: invalid folder item found in cache with local path: "
							+ absoluteLocalPath );
		} else if (relation == VfsFolderItemRelation.DIFFERENT_LOCATION) {
			// only accepted for local only non-file items which are not activity recorded;
			// the cached folder item is set to the new resource.
			if ((folderItem.asActivityRecordedFolderItem() != null)
					|| (folderItem.getLocationState() != VfsFolderItemLocationState.LOCAL_ONLY)) {
				throw new VfsException(
						"Internal error: invalid folder item found in cache with local path: "
								+ absoluteLocalPath);
			} else if (folderItem.asFile() != null) {
				throw new VfsException(
						"Internal error: invalid folder item found in cache with local path: "
								+ absoluteLocalPath);
			} else {
				folderItem.m_dvVcr = dvResource;
				folderItem.refreshLocationState();
			}
		}
	}

	/**
	 * Checks if the folder item is modifiable. If not and the folder item is manipulated the 
	 * related operation will fail at server side. In early stages this problem may be
	 * given to GUI. For this, this method may raise up the exception at modifying actions.
	 * 
	 * @throws VfsException the vfs exception
	 */
	void checkIsModifiable() throws VfsException {
		// Modifying actions report a read-only filter with INFO severity by default.
		checkIsModifiable(ExceptionSeverity.INFO);
	}

	/**
	 * Check is modifiable.
	 *
	 * @param severity the severity
	 * @throws VfsException 
	 */
	void checkIsModifiable(ExceptionSeverity severity) throws VfsException {
		VfsFilterType filterType;
		// Activity recorded items are filtered by their workspace's context. Other items use their
		// own context.
		if (asActivityRecordedFolderItem() != null) {
			filterType = getWorkspace().getContext().getFilterType(getRemoteLocator());
		} else {
			filterType = getContext().getFilterType(getRemoteLocator());
		}
		// Only READONLY raises an error. The check order puts workspace before workspace folder,
		// then file, and everything else is reported as a folder.
		if (filterType == VfsFilterType.READONLY) {
			String msg;
			if (asWorkspace() != null) {
				msg = "Workspace '" + getDisplayName() + "' is set read-only by filter in client definition";				
			} else if (asWorkspaceFolder() != null) {
				msg = "Workspace folder '" + getDisplayName() + "' is set read-only by filter in client definition";				
			} else if (asFile() != null) {
				msg = "File '" + getDisplayName() + "' is set read-only by filter in client definition";				
			} else {
				msg = "Folder '" + getDisplayName() + "' is set read-only by filter in client definition";				
			}
			throw new VfsException(severity, 
				  	ExceptionCategory.ONE_ARGUMENT_PLACEHOLDER,
				  	new Object[] { msg },
				  	null);
		}
	}

	/**
	 * Check is visible. Checks if a folder is excluded by filter
	 * definition
	 * 
	 * @param affectedContext
	 *            the context whose filters are checked
	 * @param remoteLocator
	 *            remote locator of the folder to check
	 * @param folderName
	 *            display name of the folder to use in case of exception
	 * 
	 * @throws VfsException
	 */
	
	static void checkIsVisible(IVfsContext affectedContext, IVfsRemoteLocator remoteLocator, String folderName)
			throws VfsException {
		// Without defined filters, nothing is excluded. Otherwise only EXCLUDE raises an error;
		// READONLY items stay visible.
		if(affectedContext.areFiltersDefined()) {
			VfsFilterType filterType = affectedContext.getFilterType(remoteLocator);
			if (filterType == VfsFilterType.EXCLUDE) {
				throw new VfsException(ExceptionSeverity.INFO,
						VfsExceptionCategory.FOLDER_IS_EXCLUDED_BY_FILTER_IN_CLIENT_DEFINITION,
						new Object[] { folderName },
						null);
						}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	
	
	public boolean isModifiable() {
		try {
			checkIsModifiable();
		} catch (VfsException ex) {
			// Any VfsException, including one raised while building the message, reports the item
			// as not modifiable.
			LogUtil.traceCaughtException(LOCATION, ex, Severity.INFO);
			return false;
		}
		return true;
	}

	/**
	 * Removes deleted folder items from their parents, unless a parent is deleted itself.
	 * @param parentsAndDeletedItems
	 */
	static void refreshParentsOfDeletedItems(Map parentsAndDeletedItems) {
		Iterator i = parentsAndDeletedItems.entrySet().iterator();
		HashMap deletedItems;
		IVfsGenericFolder parent;
		while (i.hasNext()) {
			Map.Entry currentParentEntry = (Map.Entry)i.next();
			parent = (IVfsGenericFolder)currentParentEntry.getKey();
			// Parents that are deleted themselves are skipped. Each value must be a HashMap, or
			// the cast fails.
			if (parent.getLocationState() != VfsFolderItemLocationState.DELETED) { //finally deleted
				deletedItems = (HashMap)currentParentEntry.getValue();
				if (parent.asFolder() != null) {
					((VfsFolder)parent).removeFolderItems(deletedItems);
				} else if (parent.asWorkspace() != null) {
					((VfsWorkspace)parent).removeFolderItems(deletedItems);
				} else if (parent.asWorkspaceFolder() != null) {
					((VfsWorkspaceFolder)parent).removeFolderItems(deletedItems);
				}
			}
		}
	}

	/**
	 * Helper method
	 * @param parentFolder
	 * @param folderItems
	 */
	static void removeFolderItemsFromParent(IVfsGenericFolder parentFolder, Map folderItems) {
		// Only folders, workspaces and workspace folders hold children here; other parent kinds
		// are left unchanged.
		if (parentFolder.asFolder() != null) {
			((VfsFolder)parentFolder).removeFolderItems(folderItems);
		} else if (parentFolder.asWorkspace() != null) {
			((VfsWorkspace)parentFolder).removeFolderItems(folderItems);
		} else if (parentFolder.asWorkspaceFolder() != null) {
			((VfsWorkspaceFolder)parentFolder).removeFolderItems(folderItems);
		}
	}

	/**
	 * Sorts the folder items by absolute remote path and removes all items
	 * whose path starts with the path of a preceding item, so that only the
	 * topmost items remain. Items with identical paths are kept only once.
	 * @param folderItems the folder items to condense
	 * @return the condensed folder items
	 */
	static Collection condenseFolderItems(IVfsFolderItem[] folderItems) {		
		// Items are keyed by absolute remote path. When two items share a path, the later array
		// entry replaces the earlier one.
		TreeMap sortedFolderItems = new TreeMap();
		for (int i = 0; i < folderItems.length; i++) {
			IVfsFolderItem folderItem = folderItems[i];
			sortedFolderItems.put(folderItem.getAbsoluteRemotePath(), folderItem);
		}
		Iterator i = sortedFolderItems.keySet().iterator();
		String lastPath = null;
		while (i.hasNext()) {
			String absoluteRemotePath = (String)i.next();
			// Keys are visited in sorted order, so an item is dropped when an earlier kept path is
			// a prefix of it. Folder paths end with a separator, so "/a/" removes "/a/b.txt" but
			// not "/ab/". lastPath moves only when an item is kept, which means descendants are
			// measured against the topmost ancestor.
			if (lastPath == null ||
					!absoluteRemotePath.startsWith(lastPath)) {
				lastPath = absoluteRemotePath;
			} else {
				i.remove();
			}
		}
		return sortedFolderItems.values();
	}

	/**
	 * Gets an easily legible string for the folder item, for diagnostic purposes.
	 * It is the browse path, or if that fails, the local path, the absolute
	 * remote path or the name.
	 * @return a String encoding a path for the folder item
	 */
	String getIdentifyingString() {
		String identifyingString;
		try {
			// getBrowsePath() can return null without throwing, and then null is returned. The
			// fallbacks apply only when it throws.
			identifyingString = getBrowsePath();
		} catch (VfsException e) {
			LogUtil.logException(LOCATION, e);
			if (isMounted()) {
				identifyingString = getLocalPath();
			} else {
				identifyingString = getAbsoluteRemotePath();
				// A missing or empty remote path falls back to the name, which is "?" when
				// unknown.
				if (identifyingString == null || identifyingString.length() == 0) {
					identifyingString = getName();
				}
			}
		}
		return identifyingString;
	}
	
	/**
	 * Adapts the folder item upon deletion of its mount point: the local file
	 * is dropped and the location state is set to NOT_MOUNTED.
	 * 
	 * @throws VfsException 
	 */
	void refreshForMountPointDeletion() throws VfsException {
		// The local file is cleared before the state change, so listeners already see an unmounted
		// item.
		m_localFile = null;
		setLocationState(VfsFolderItemLocationState.NOT_MOUNTED);
	}

	/** {@inheritDoc} */
	public Object[] getChildrenObjects() throws VfsException
	{
		return getVfsManager().getPropertiesFeature().getChildrenObjects(getVcrResource());
	}

    public abstract boolean isReleased();

}
