package com.dranero.dtr.client.lib.vfs.impl;

import com.sap.tc.logging.Location;
import com.dranero.dtr.client.lib.deltavlib.IActivity;
import com.dranero.dtr.client.lib.deltavlib.ICheckedOutResource;
import com.dranero.dtr.client.lib.deltavlib.IFile;
import com.dranero.dtr.client.lib.deltavlib.IResource;
import com.dranero.dtr.client.lib.deltavlib.IResourceFactory;
import com.dranero.dtr.client.lib.deltavlib.IVersion;
import com.dranero.dtr.client.lib.deltavlib.IVersionControlledResource;
import com.dranero.dtr.client.lib.deltavlib.IVersionHistory;
import com.dranero.dtr.client.lib.deltavlib.IWorkingResource;
import com.dranero.dtr.client.lib.deltavlib.IWorkspace;
import com.dranero.dtr.client.lib.deltavlib.PathEncodingFlag;
import com.dranero.dtr.client.lib.deltavlib.VcmFailure;
import com.dranero.dtr.client.lib.deltavlib.factory.ResourceFactoryManager;
import com.dranero.dtr.client.lib.deltavlib.xcm.IEnhancedVersion;
import com.dranero.dtr.client.lib.deltavlib.xcm.IIntegration;
import com.dranero.dtr.client.lib.deltavlib.xcm.VersionRelation;
import com.dranero.dtr.client.lib.protocol.util.Encoder;
import com.dranero.dtr.client.lib.protocol.util.LogUtil;
import com.dranero.dtr.client.lib.util.PathUtilities;
import com.dranero.dtr.client.lib.vfs.IVersionedFileSystemManager;
import com.dranero.dtr.client.lib.vfs.IVfsActivity;
import com.dranero.dtr.client.lib.vfs.IVfsActivityElement;
import com.dranero.dtr.client.lib.vfs.IVfsActivityRecordedFolderItem;
import com.dranero.dtr.client.lib.vfs.IVfsContext;
import com.dranero.dtr.client.lib.vfs.IVfsFile;
import com.dranero.dtr.client.lib.vfs.IVfsFolderItem;
import com.dranero.dtr.client.lib.vfs.IVfsMergeVersion;
import com.dranero.dtr.client.lib.vfs.IVfsProperty;
import com.dranero.dtr.client.lib.vfs.IVfsRepository;
import com.dranero.dtr.client.lib.vfs.IVfsVersion;
import com.dranero.dtr.client.lib.vfs.IVfsVersionHistory;
import com.dranero.dtr.client.lib.vfs.IVfsVersionRelation;
import com.dranero.dtr.client.lib.vfs.IVfsWorkspace;
import com.dranero.dtr.client.lib.vfs.VersionedFileSystemFactory;
import com.dranero.dtr.client.lib.vfs.VfsActionStatus;
import com.dranero.dtr.client.lib.vfs.VfsActionType;
import com.dranero.dtr.client.lib.vfs.VfsException;
import com.dranero.dtr.client.lib.vfs.VfsFolderItemActivityState;
import com.dranero.dtr.client.lib.vfs.VfsFolderItemLocationState;
import com.dranero.dtr.client.lib.vfs.VfsVersionRelationType;
import com.dranero.dtr.client.lib.vfs.fileservice.IVirtualFile;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class VfsVersion implements IVfsVersion
{
	private static final String WORKING_RESOURCE = "WORKING_RESOURCE";
	/**
	 * These shared zero-length arrays are returned for "nothing found" and need no copying.
	 */
	private static final IVfsVersion[] NULL_VERSION_ARRAY = new IVfsVersion[0];
	private static final IVfsActivity[] NULL_ACTIVITY_ARRAY = new IVfsActivity[0];
	private static final IVfsVersionRelation[] NULL_VERSION_RELATION_ARRAY = new IVfsVersionRelation[0];
	
	private VersionedFileSystemManager m_vfsManager = null;
	
	// Interface with which this version was created.
	private IVersion					m_version;	
	private IEnhancedVersion    		m_enhancedVersion;
		
	private IVfsVersionHistory  m_versionHistory;
	
	private static final Location LOCATION = Location.getLocation(VfsVersion.class); 
	
	/**
	 * This constructor leaves m_enhancedVersion and m_versionHistory null. Activation, integration
	 * and visibility methods then cannot work, and getLocationInGraph(String) gives no revision.
	 */
	public VfsVersion(VersionedFileSystemManager vfsManager, IVersion version)
	{
		m_vfsManager = vfsManager;
		m_version = version;
		m_enhancedVersion = null;
		m_versionHistory = null;
	}

	public VfsVersion(VersionedFileSystemManager vfsManager, IEnhancedVersion version)
	{
		m_vfsManager = vfsManager;
		m_version = version;
		m_enhancedVersion = version;
		m_versionHistory = null;
	}	
	
	/**
	 * Only this constructor supplies a version history up front; otherwise one is set only by
	 * getLatestPredecessor.
	 */
	public VfsVersion(VersionedFileSystemManager vfsManager,
			   IEnhancedVersion version,
			   IVfsVersionHistory versionHistory)
	{
		m_vfsManager = vfsManager;
		m_version = version;
		m_enhancedVersion = version;
		m_versionHistory = versionHistory;
	}

	/**
	 * Obtains version name of this version
	 * @return version name
	 */
	public String getVersionName()
	{
		getVfsManager().checkState();
		try
		{
			return m_version.getVersionName();
		}
		catch (VcmFailure vcmFailure)
		{
			LogUtil.logCaughtException(LOCATION, vcmFailure);
			return null;
		}
	}

	/**
	 * Returns a globally unique xcm object id of this version
	 */
	public String getObjectID() throws VfsException
	{
		getVfsManager().checkState();
		try
		{
			return m_version.getXCMObjectId();
		}
		catch(VcmFailure vcmFailure)
		{
			throw new VfsException("Get object id of version failed", vcmFailure);
		}
	}
		
	/**
	 * Obtain the predecessors of the version.
	 * The predecessorSet lists the directly preceding versions.
	 * @return list of versions
	 */

	public IVfsVersion[] getPredecessorSet()
	{
		getVfsManager().checkState();
		try
		{
			IVersion[] versions = m_version.getPredecessorSet();
			if (versions != null)
			{
				IVfsVersion[] vfsVersions = new IVfsVersion[versions.length];
				for (int i = 0; i < versions.length; ++i) 
				{
					// Wrapped with the plain constructor, so predecessors carry no enhanced data
					// or version history.
					vfsVersions[i] = new VfsVersion(getVfsManager(), versions[i]);
				}
				return vfsVersions;
			}
			else
			{
				return NULL_VERSION_ARRAY;
			}
		}
		catch (VcmFailure vcmFailure)
		{
			LogUtil.logCaughtException(LOCATION, vcmFailure);
			return NULL_VERSION_ARRAY;
		}		
	}
		
	
	/**
	 * Obtain the successors of the version.
	 * @return list of versions
	 */
	public IVfsVersion[] getSuccessorSet()
	{
		getVfsManager().checkState();
		try
		{
			IVersion[] versions = m_version.getSuccessorSet();
			if (versions != null)
			{
				IVfsVersion[] vfsVersions = new IVfsVersion[versions.length];
				for (int i = 0; i < versions.length; ++i) 
				{
					vfsVersions[i] = new VfsVersion(getVfsManager(), versions[i]);
				}
				return vfsVersions;
			}
			else
			{
				return NULL_VERSION_ARRAY;
			}
		}
		catch (VcmFailure vcmFailure)
		{
			LogUtil.logCaughtException(LOCATION, vcmFailure);
			return NULL_VERSION_ARRAY;
		}		
	}
		
	/**
	 * Obtain the version history of the version.
	 * The version history provides additional information about the version within the version graph. 
	 * @return version history, or null if an error occurs
	 */	
	public IVfsVersionHistory getVersionHistory()
	{
		getVfsManager().checkState();
		try
		{
			IVersionHistory versionHistory = m_version.getVersionHistory();		
			return new VfsVersionHistory(getVfsManager(), versionHistory);
		}
		catch (VcmFailure vcmFailure)
		{
			LogUtil.logCaughtException(LOCATION, vcmFailure);
			return null;
		}
		catch (VfsException vfsException)
		{
			LogUtil.logCaughtException(LOCATION, vfsException);
			return null;
		}
	}

	/**
	 *    Obtains the version history of this version.
	 *    The method may issue a request to the repository to get the most
	 *    current version history state. The method returns null if an error occurs.
	 *
	 *    @return The version history of this version.
	 */
	public IVfsVersionHistory getVersionHistoryWithRefresh()
	{
		getVfsManager().checkState();
		try
		{
			IVersionHistory versionHistory = m_version.getVersionHistoryWithRefresh();
			return new VfsVersionHistory(getVfsManager(), versionHistory);
		}
		catch (VcmFailure vcmFailure)
		{
			LogUtil.logCaughtException(LOCATION, vcmFailure);
			return null;
		}
		catch (VfsException vfsException)
		{
			LogUtil.logCaughtException(LOCATION, vfsException);
			return null;
		}
	}
	
	/**
	 * Obtain the workspace-local working versions that are currently derived from this version.
	 * This set must not contain working versions from the local version history in another workspace even 
	 * if two workspaces share a common xcm project.
	 * @return list of versions
	 */	
	public IVfsVersion[] getCheckoutSet()
	{
		getVfsManager().checkState();
		try
		{			
			ICheckedOutResource[] checkedOutResources = m_version.getCheckoutSet();
			// Each checked-out resource is rebuilt as a version proxy from its encoded path. It
			// uses this version's connection template id, so all results are assumed to live in
			// the same repository.
			IVfsVersion[] checkedOutVersions = new IVfsVersion[checkedOutResources.length];
			int id = m_version.getConnectionTemplID();
			for (int i = 0; i < checkedOutResources.length; ++i)
			{
				IResourceFactory resFactory = ResourceFactoryManager.getInstance().getProxyFactory();
				IVersion deltavVersion = resFactory.createVersion(id,
																  checkedOutResources[i].getEncodedPath(),
																  PathEncodingFlag.ENCODED);
				checkedOutVersions[i] = new VfsVersion(getVfsManager(), deltavVersion);
			}
			return checkedOutVersions;
		}
		catch (VcmFailure vcmFailure)
		{
			LogUtil.logCaughtException(LOCATION, vcmFailure);
			return NULL_VERSION_ARRAY;
		}		
	}
	
	/**
	 * Returns a server-side URL that identifies this version.
	 * @return A server-side URL that identifies this version 
	 */
	public String getUrl() 
	{
		getVfsManager().checkState();
		return m_version.getPersistentURL();
	}
	
	/**
	 * Obtains a readable representation of this version.
	 * If the repository tells no display name for this version, the decoded path of the version is returned. 
	 * @return a readable representation of this version 
	 */	
	public String getDisplayName()
	{
		getVfsManager().checkState();
		try
		{
			String displayName = m_version.getDisplayName();
			// Whitespace-only display names count as missing and fall back to the decoded path.
			if (displayName == null || displayName.trim().length() == 0)
			{
				// if display name is not set use decoded path instead
				displayName = m_version.getDecodedPath();
			}	
			return displayName;
		}
		catch (VcmFailure vcmFailure)
		{
			LogUtil.logCaughtException(LOCATION, vcmFailure);
			return null;
		}
	}
	
	/**
	 * Returns the sequence number of this version for sorting of sequential versions.
	 * Sequential versions are identified by a change of series or by a change of activity.
	 * The sequence number of a version has to be unique within its series. The sequence number
	 * only provides the relative order of versions.
	 * It may return null, if there is no series at all, if the sequence number 
	 * is invalid or undefined.
	 * 
	 * @return sequence number of this version
	 */
	public String getSequenceNumber()
	{
		getVfsManager().checkState();
		try 
		{
			return m_version.getSequenceNumber();
		}
		catch (Exception e)
		{
			LogUtil.logCaughtException(LOCATION, e);
			return null;
		}
	}
	
	/**
	 * Returns the numeric branch sequence number
	 * @return numerical branch sequence number
	 */
	public int getBranchSequenceNumber()
	{
		getVfsManager().checkState();		
		try 
		{
			// Integer.parseInt also throws NumberFormatException for null, so a missing or
			// non-numeric sequence number gives 0. For example, "12" gives 12 and "12a" gives 0.
			return Integer.parseInt(getSequenceNumber());
		}
		catch (NumberFormatException e)
		{
			LogUtil.logException(LOCATION, e);
			return 0;
		}
	}
	
	/**
	 * Returns the workspace in which this version was created.
	 * The workspace name refers to a workspace path.
	 * @return creating workspace of version
	 */	
	public String getCreatorWorkspaceName()
	{
		getVfsManager().checkState();
		try
		{
			return PathUtilities.assureTrailingSeparator(m_version.getCreatorWorkspaceDecodedPath(), PathUtilities.REMOTE_FILESERVICE);
		}
		catch (Exception e)
		{
			LogUtil.logCaughtException(LOCATION, e);
			return null;
		}
	}
	
	/**
	 * Returns the workspace in which this version was created.
	 * @return creating workspace of version
	 */		
	public IVfsWorkspace getCreatorWorkspace()
	{
		getVfsManager().checkState();
		String wsRemotePath = getCreatorWorkspaceName();

		String webLocator = 
			getVfsManager().getCurrentContext().getWebLocator(
				m_version.getConnectionTemplID());
		
		IVfsWorkspace workspace = 
			getVfsManager().getWorkspaceByUrl(webLocator + Encoder.encodePath(wsRemotePath));
		return workspace;
	}
	
	/**
	 * Get the name of the user who created  the version.
	 * @return user name
	 */		
	public String getAuthor()
	{
		getVfsManager().checkState();
		try
		{
			return m_version.getAuthor();
		}
		catch (VcmFailure vcmFailure)
		{
			LogUtil.logCaughtException(LOCATION, vcmFailure);
			return null;
		}
	}
	
	/**
	 *      Obtains the time when this version was stored to the repository the last time.
	 *      The method returns null if an error occurs or if no date facility is supported.
	 *    
	 *      @return Last modification time as a date object.
	 */
	public Date getLastModifiedDate()
	{
		getVfsManager().checkState();
		try
		{
			return m_version.lastModified();
		}
		catch (VcmFailure vcmFailure)
		{
			LogUtil.logCaughtException(LOCATION, vcmFailure);
			return null;
		}
	}
	
	/**
	 *      Gets the last modifier of this version which is the user who stored new content in the repository or null, if not known.
	 *    
	 *      @return Last modifier.
	 */
	public String getLastModifier()
	{
		getVfsManager().checkState();
		// last modifier is not available
		return null;
	}

	/**
	 * Obtain all names of dead and live properties the version has.
	 * @return list of property names
	 */	
	public String[] getPropertyNames() throws VfsException
	{
		getVfsManager().checkState();
		return getVfsManager().getPropertiesFeature().getPropertyNames(getDvVersion());
	}
	
	/**
	 * Gets the specified property 
	 * @param propertyName name of property to obtain
	  * @exception com.dranero.dtr.client.lib.vfs.VfsException
	 */	
	public IVfsProperty getProperty(String propertyName) throws VfsException
	{
		getVfsManager().checkState();
		return getVfsManager().getPropertiesFeature().getProperty(getDvVersion(), propertyName);
	}
	
	/**
	 *   Get the values for a set of properties.
	 *   @param propertyNames array of property names to obtain.
	 *   Returns map containing the name value mapping
	 *   @exception com.dranero.dtr.client.lib.vfs.VfsException
	 */
	public Map getProperties(String[] propertyNames) throws VfsException
	{
		getVfsManager().checkState();
		return getVfsManager().getPropertiesFeature().getProperties(getDvVersion(), propertyNames);
	}
	
	/**
	 *   Get all properties of this version.
	 *      @return array of existing properties.
	 *   @exception com.dranero.dtr.client.lib.vfs.VfsException
	 */
	public IVfsProperty[] getAllProperties() throws VfsException
	{
		getVfsManager().checkState();
		return getVfsManager().getPropertiesFeature().getAllProperties(getDvVersion());
	}
	
	/**
	 * Returns the source versions of a discard that is attached to this version.
	 * The source version of a discard is a version whose content is copied to this version.
	 * 
	 * There could be more than one source version if there are multiple versions having a discard relation
	 * to this version. This may be the case from the view of multiple workspaces if the discards were
	 * performed in the other workspaces. The source versions are returned without knowing what
	 * workspace is relevant.
	 * 
	 * If there is more than one source version, the respective workspace implementation may have no
	 * simple procedure to select the right relevant source version. To obtain the relevant source version,
	 * getDiscardSourceVersions(IVfsWorkspace workspace) can be used.
	 * 
	 * @return source version of discard
	 */
	public IVfsVersion[] getDiscardSourceVersions()
	{
		getVfsManager().checkState();
		List sourceVersions = new ArrayList();
		
		IVfsVersionRelation[] relations = getPredecessorRelationSet();
		
		for (int i = 0; i < relations.length; i++)
		{
			if (relations[i].getRelationType().equals(VfsVersionRelationType.DISCARD_MERGE))
			{
				sourceVersions.add(relations[i].getSourceVersion());
			}
		}
		
		return (IVfsVersion[])sourceVersions.toArray(new IVfsVersion[sourceVersions.size()]);
	}
	
	/**
	 * Returns the source versions of a discard that is attached to this version.
	 * The source version of a discard is a version whose content is copied to this version.
	 * 
	 * There could be more than one source version if there are multiple versions having a discard relation
	 * to this version. This may be the case from the view of multiple workspaces if the discards were
	 * performed in the other workspaces. The source versions are returned depending on the
	 * workspace provided as parameter.
	 * 
	 * If using getDiscardSourceVersions(IVfsWorkspace workspace) with a certain workspace
	 * returns a source version, this source version is the relevant one for this workspace.
	 * Whenever no source version is returned then the specified workspace does not show any discard
	 * relation for this version.
	 * 
	 * @return source version of discard
	 */
	public IVfsVersion[] getDiscardSourceVersions(IVfsWorkspace workspace)
	{
		getVfsManager().checkState();
		checkParameterState(workspace);
		List sourceVersions = new ArrayList();
		
		IVfsVersionRelation[] relations = getPredecessorRelationSet();
		
		for (int i = 0; i < relations.length; i++)
		{
			// Visibility is judged by the workspace's absolute remote path, so discards done in
			// other workspaces are left out.
			if (relations[i].getRelationType().equals(VfsVersionRelationType.DISCARD_MERGE) &&
				relations[i].isVisibleInWorkspace(workspace.getAbsoluteRemotePath()))
			{
				sourceVersions.add(relations[i].getSourceVersion());
			}
		}
		
		return (IVfsVersion[])sourceVersions.toArray(new IVfsVersion[sourceVersions.size()]);		
	}
	
	public IVfsVersion getDiscardSourceVersion(IVfsWorkspace workspace,IVfsActivity activity) throws VfsException
	{
		getVfsManager().checkState();
		checkParameterState(workspace);
		checkParameterState(activity);
		IVfsVersionRelation[] relations = getPredecessorRelationSet();

		List sourceVersions = new ArrayList();
		
		// Only the workspace narrows the relations. The activity argument is checked for null and
		// owning manager, but it does not filter.
		for (int i = 0; i < relations.length; i++)
		{
			if (relations[i].getRelationType().equals(VfsVersionRelationType.DISCARD_MERGE) &&
				relations[i].isVisibleInWorkspace(workspace.getAbsoluteRemotePath()))
			{
				sourceVersions.add(relations[i].getSourceVersion());
			}
		}		
		
		// Exactly one visible discard relation is required. The message tells zero apart from
		// many, e.g. 2 gives "Unable to determine the source version of the discard (found 2
		// source versions)."
		int count = sourceVersions.size();
		if (count == 1)
		{
			return (IVfsVersion)sourceVersions.get(0);
		}
		else
		{
			String errorMessage = "Unable to determine the source version of the discard";
			if (count > 1)
			{
				errorMessage += " (found "+count+" source versions).";
			}
			throw new VfsException(errorMessage);
		}
	}	
		
	/**
	 * Returns the destination versions of a discard that is attached to this version.
	 * The destination version of a discard is a version which was overwritten, i.e. the content of
	 * this version is copied onto the destination version.
	 * 
	 * There could be more than one destination version if there are multiple versions having a discard relation
	 * from this version. This may be the case from the view of multiple workspaces if the discards were
	 * performed in the other workspaces. The destination versions are returned without knowing what
	 * workspace is relevant.
	 * 
	 * If there is more than one destination version, the respective workspace implementation may have no
	 * simple procedure to select the right relevant destination version. To obtain the relevant destination version,
	 * getDiscardDestinationVersions(IVfsWorkspace workspace) can be used.
	 * 
	 * @return destination versions of discard (currently always empty)
	 */
	public IVfsVersion[] getDiscardDestinationVersions()
	{
		getVfsManager().checkState();
		// There is no lookup; the result is always empty.
		return NULL_VERSION_ARRAY;		
	}
	
	/**
	 * Returns the destination versions of a discard that is attached to this version.
	 * The destination version of a discard is a version which was overwritten, i.e. the content of
	 * this version is copied onto the destination version.
	 * 
	 * There could be more than one destination version if there are multiple versions having a discard relation
	 * from this version. This may be the case from the view of multiple workspaces if the discards were
	 * performed in the other workspaces. The destination versions are returned depending on the
	 * workspace provided as parameter.
	 * 
	 * If using getDiscardDestinationVersions(IVfsWorkspace workspace) with a certain workspace
	 * returns a destination version, this destination version is the relevant one for this workspace.
	 * Whenever no destination version is returned then the specified workspace does not show any discard
	 * relation for this version.
	 * 
	 * @return destination versions of discard (currently always empty)
	 */
	public IVfsVersion[] getDiscardDestinationVersions(IVfsWorkspace workspace)
	{
		getVfsManager().checkState();
		checkParameterState(workspace);
		return NULL_VERSION_ARRAY;
	}
	
	/**
	 * Returns a clear text anchored at xcm project
	 * @see java.lang.Object#toString()
	 */
	public String toString()
	{
		getVfsManager().checkState();
		try
		{
			// The "..." prefix marks the path as relative to the XCM project. On failure the
			// decoded path is shown instead.
			return "..." + m_version.getXCMPath();
		}
		catch (VcmFailure vcmFailure)
		{
			LogUtil.logException(LOCATION, vcmFailure);
			return getPath();
		}
	}

	/**
	 *    Gets the path of the version.  You should not parse this path because file service does not specify a syntax.<br>
	 *    Conveniently spoken: the fileservice-path of a resource should be seen as opaque.
	 * 
	 *    @return Path of the version as String
	 */
	public String getPath()
	{
		getVfsManager().checkState();
		return m_version.getDecodedPath();
	}
	
	/**
	 * Returns a clear text anchored at a workspace
	 */
	public String toString(IVfsWorkspace workspace)
	{
		getVfsManager().checkState();
		checkParameterState(workspace);
		return getVcrPathForWorkspace(workspace);
	}
	   
	/**
	 * get WorkspaceRelativePath (without leading workspace name) (String)
	 * 
	 * @return : workspace relative path [without workspace]
	 */
	public String getWorkspaceRelativePath()
	{
		getVfsManager().checkState();
		try
		{
			// Drops the first character of the XCM path, e.g. "/src/A.java" becomes "src/A.java".
			return m_version.getXCMPath().substring(1);
		}
		catch (VcmFailure e)
		{
			LogUtil.logException(LOCATION, e);
			return null;
		}
	}		

	/**
	 * get the vcr path in given VFS Workspace (String)
	 * 
	 * @param workspace
	 * @return String VCR path of this version
	 */
	public String getVcrPathForWorkspace(IVfsWorkspace workspace)
	{
		getVfsManager().checkState();
		checkParameterState(workspace);
		String workspacePath;
		try
		{
			workspacePath = ((VfsWorkspace) workspace).m_dvVcr.getCanonicalPath();
		}
		catch (VcmFailure vcmFailure)
		{
			// On failure this falls back to the version's own decoded path, so callers may receive
			// a non-VCR path.
			LogUtil.logCaughtException(LOCATION, vcmFailure);
			return getPath();
		}
		
		try
		{
			// The workspace path gets a trailing separator, then the XCM path minus its first
			// character is appended. For example, "/ws" and "/src/A.java" give "/ws/src/A.java".
			return PathUtilities.assureTrailingSeparator(workspacePath, PathUtilities.REMOTE_FILESERVICE) + m_version.getXCMPath().substring(1);
		}
		catch (VcmFailure vcmFailure)
		{
			LogUtil.logCaughtException(LOCATION, vcmFailure);
			return getPath();
		}
	}

	/**
	 * gets the vcr path in the given workspace
	 * 
	 * @param workspace
	 * @return : vcr path in given vfs workspace
	 * @throws VfsException
	 */
	String getVcrPath(VfsWorkspace workspace) throws VfsException
	{
		try
		{
			// This asks for the version-controlled resource that selects this version in the
			// workspace; null means none does.
			IVersionControlledResource dvVCR = m_version.getVersionSelector(workspace.getDvWorkspace());
			if (dvVCR != null)
			{
				return dvVCR.getCanonicalPath();
			}
			else
			{
				return null;
			}
		}
		catch (VcmFailure vcmFailure)
		{
			throw new VfsException("Get version controlled resource corresponding to a version failed", vcmFailure);
		}
	}

	IVersion getDvVersion()
	{
		return m_version;
	}
	
	/**
	 * Returns whether this version is a working resource.
	 */
	public boolean isOpen()
	{
		getVfsManager().checkState();
		try
		{
			// Open means the resource type property equals WORKING_RESOURCE, ignoring case. If the
			// property cannot be read, the version counts as not open.
			if (getProperty(VfsXcmProperty.RESOURCE_TYPE.getCompletePropertyName()).getValue().equalsIgnoreCase(WORKING_RESOURCE))
				return true;
			else
				return false;
		}
		catch (VfsException e)
		{
			LogUtil.logCaughtException(LOCATION, e);
			return false;
		}
        
	}

	/**
	 * Returns whether this version represents a VpFile or a VpFolder.
	 *
	 * @return whether this version represents a VpFile or a VpFolder.
	 */
	public boolean isFile() throws VfsException
	{
		getVfsManager().checkState();
		try
		{
			return m_version.isFile();
		}
		catch(VcmFailure vcmFailure)
		{
			throw new VfsException("Checking whether is file version or not failed.", vcmFailure);
		}
	}

	/**
	 * Returns sign to indicate if this version has content.
	 *
	 * @return return boolean indicate the version has content, or not.
	 */
	public boolean isVirtual()
	{
		getVfsManager().checkState();
		try
		{
			return m_version.isVirtual();			
		}
		catch (VcmFailure vcmFailure)
		{
			LogUtil.logCaughtException(LOCATION, vcmFailure);	
			return false;
		}
	}

	public boolean isDeleted()
	{
		getVfsManager().checkState();
		try
		{
			if(m_version.markedAsDeleted())
				return true;
		}
		catch (VcmFailure e)
		{
			LogUtil.logCaughtException(LOCATION, e);	
		}
		return false;
	}
	
	/**
	 * Return the path length to an ancestor version. If the ancestor version does not
	 * belong to the ancestry path of this version 0 will be returned.
	 * If there are several paths, the shortest one is taken.
	 * @return length to ancestor version
	 */
	public int getLengthToAncestor(IVfsVersion ancestorVersion)
	{
		getVfsManager().checkState();
		checkParameterState(ancestorVersion);
		
		// Starts at depth 0 with the direct predecessors, so a direct predecessor yields 1, and an
		// unrelated version yields 0.
		return findAncestorLength(ancestorVersion, getPredecessorSet(), 0);		
	}
	
	/**
	 * Looks for the version in the passed list of predecessors and returns its 
	 * level if it exists, otherwise invokes itself on all predecessors.
	 */
	private int findAncestorLength(IVfsVersion version, IVfsVersion[] predecessors, 
								   int currentLength)
	{
		// 0 means "not found yet", so the comparison below treats 0 as unset rather than as a
		// length. The search has no visited set and walks every path through the graph.
		int currentShortestLength = 0;
		
		// first pass: search through all predecessors for the desired version
		for (int i = 0; i < predecessors.length; ++i)
		{
			if (predecessors[i].equals(version))
			{
				// Depth is counted in edges from the starting version. Take this -> P1 -> X and
				// this -> P2 -> Q -> X: looking for X gives 2, not 3.
				return currentLength + 1;
			} 
		}
		
		// second pass: no direct hit, take the shortest path from the length hints of the predecessors
		for (int i = 0; i < predecessors.length; ++i)
		{
			// Each level adds one to the length before it recurses. A branch that never reaches
			// the ancestor returns 0 and is ignored.
			int nextLength = findAncestorLength(version, predecessors[i].getPredecessorSet(), currentLength + 1);
			if (nextLength > 0 && (currentShortestLength == 0 || nextLength < currentShortestLength))
			{
				currentShortestLength = nextLength;
			}
		}

		return currentShortestLength;
	}


	/**
	 * Get the location of this version in the version graph, expressed by its branch sequence number and creator workspace.
	 *
	 * @return the location of this version in the version graph.
	 */
	public String getLocationInGraph ()
	{
		getVfsManager().checkState();
		// if we are asked for the location in graph (as opposed to workspace context) -> return the creator workspace as well
		return "Branch Seq No. " + String.valueOf(getSequenceNumber()) + " in workspace : " + getCreatorWorkspaceName();
	}
	
	/**
	 * Get the location of this version in the version graph, extended by its revision number in the given workspace if known.
	 *
	 * @return the location of this version in the version graph.
	 */
	public String getLocationInGraph (String workspacePath) 
	{
		getVfsManager().checkState();
		StringBuffer locationInGraph = new StringBuffer(getLocationInGraph());
		
		// The revision part is added only when a version history is known and a workspace path is
		// given.
		if (m_versionHistory != null && workspacePath != null)
		{
			locationInGraph = locationInGraph.append(" [ Rev No. ");
			locationInGraph = locationInGraph.append(m_versionHistory.getRevisionNumber(this, workspacePath));
			locationInGraph = locationInGraph.append(" in workspace ");
			locationInGraph = locationInGraph.append(workspacePath);
			locationInGraph = locationInGraph.append(" ]");
		}

		return locationInGraph.toString();
	}
	
	/**
	 * Obtain those activities which are related to this version
	 * @return activities
	 */
	public IVfsActivity[] getActivitySet()
	{
		getVfsManager().checkState();
		try
		{
			IActivity[] activities = m_version.getActivitySet();
			if (activities!=null && activities.length > 0)
			{
				IVfsActivity[] vfsActivities = new IVfsActivity[activities.length];
				// One repository, taken from the first activity's connection template id, resolves
				// every activity by name.
				IVfsRepository repository = 
					getVfsManager().getRepositoryByConnectionTemplateId(activities[0].getConnectionTemplID());
				int count = 0;
				for (int i=0; i < activities.length; i++)
				{
					IVfsActivity act = repository.getActivityByName(activities[i].getName());
					if (act != null)
					{
						vfsActivities[count++] = act;
					}
					else
					{
						System.out.println("Could not retrieve activity "+activities[i].getName());
					}
				}
				if (count < vfsActivities.length)
				{
					IVfsActivity[] foundActivities = new IVfsActivity[count];
					System.arraycopy(vfsActivities, 0, foundActivities, 0, count);
					vfsActivities = foundActivities;
				}
				return vfsActivities;
			}
			else
			{
				return NULL_ACTIVITY_ARRAY;
			}
		}
		catch (VcmFailure vcmFailure)
		{
			LogUtil.logCaughtException(LOCATION, vcmFailure);
			return NULL_ACTIVITY_ARRAY;
		}
		catch (VfsException e)
		{
			LogUtil.logCaughtException(LOCATION, e);
			return NULL_ACTIVITY_ARRAY; 
		}
	}

	/**
	 *    Obtains the activity which is related to this version.
	 *    @return The activity to which this version was checked in first. Returns null if an error occurs.
	 */
	public IVfsActivity getCreatingActivity()
	{
		IVfsActivity[] activitySet = getActivitySet();
		// No activities, including when lookup fails, gives null rather than an exception.
		if (activitySet.length == 0)
		{
			return null;
		}
		else if (activitySet.length == 1)
		{
			return activitySet[0];
		}
		else
		{
			try
			{
				// The creating activity is the one with the earliest checked-in date. On equal
				// dates the earlier array entry wins.
				IVfsActivity earliestCheckedInActivity = activitySet[0];
				// find activity that has earliest checked in datetime
				for (int i=1; i < activitySet.length; i++)
				{
					if (activitySet[i].getCheckedInDate().before(earliestCheckedInActivity.getCheckedInDate()))
					{
						earliestCheckedInActivity = activitySet[i];
					}
				}
				return earliestCheckedInActivity;
			}
			catch (VfsException e)
			{
				LogUtil.logCaughtException(LOCATION, e);
				return null;
			}
		}
	}
	
	/**
	 * Obtain the predecessors of the version with its relations. 
	 * The predecessorRelationSet lists the preceding versions which are directly related to this version with
	 * a relation (e.g. a merge or discard relation)
	 * @return list of VersionRelations
	 */
	public IVfsVersionRelation[] getPredecessorRelationSet()
	{
		getVfsManager().checkState();
		try
		{
			VersionRelation[] relations = m_version.getPredecessorRelationSet();
			if (relations != null)
			{
				int count = 0;
				IVfsVersionRelation[] vfsPredecessorRelations = new IVfsVersionRelation[relations.length];
				for (int i = 0; i < relations.length; i++)
				{
					// The source side is left null and this version is the target.
					// getSuccessorRelationSet does the opposite.
					vfsPredecessorRelations[count++] = new VfsVersionRelation(relations[i], null, this);
				}
				return vfsPredecessorRelations;
			}
			else
			{
				return NULL_VERSION_RELATION_ARRAY;
			}
		}
		catch (VcmFailure vcmFailure)
		{
			LogUtil.logCaughtException(LOCATION, vcmFailure);
			return NULL_VERSION_RELATION_ARRAY;
		}
	}

	/**
	 * Obtain the predecessor relations of a predecessor version and this version
	 * The list contains all predecessor relations which are directly related to this version and the predecessor.
	 * @return list of VersionRelations
	 */
	public IVfsVersionRelation[] getPredecessorRelations(IVfsVersion predecessor)
	{
		getVfsManager().checkState();
		checkParameterState(predecessor);
		try
		{
			IVfsVersionRelation[] relations = getPredecessorRelationSet();
			ArrayList predecessorRelations = new ArrayList();
			
			if (relations != null)
			{
				for (int i = 0; i < relations.length; i++)
				{
					// A relation belongs to the predecessor when its source version id occurs in
					// the predecessor's URL after the first character.
					if (predecessor.getUrl().indexOf(relations[i].getSourceVersionId()) > 0)
					{						
						predecessorRelations.add(relations[i]);
					}
				}
				
				return (IVfsVersionRelation[])predecessorRelations.toArray(new IVfsVersionRelation[predecessorRelations.size()]);
			}
			
		}
		catch (Exception e)
		{
			LogUtil.logCaughtException(LOCATION, e);
		}
		
		return NULL_VERSION_RELATION_ARRAY;		
	}
	
	/**
	 * Obtain the successors of the version with its relations.
	 * The successorRelationSet lists the subsequent versions which are directly related to this version with
	 * a relation (e.g. a merge or discard relation)
	 * @return list of VersionRelations
	 */
	public IVfsVersionRelation[] getSuccessorRelationSet()
	{
		getVfsManager().checkState();
		try
		{
			VersionRelation[] relations = m_version.getSuccessorRelationSet();
			if (relations != null)
			{
				int count = 0;
				IVfsVersionRelation[] vfsSuccessorRelations = new IVfsVersionRelation[relations.length];
				for (int i = 0; i < relations.length; i++)
				{
					vfsSuccessorRelations[count++] = new VfsVersionRelation(relations[i], this, null);
				}
				return vfsSuccessorRelations;
			}
			else
			{
				return NULL_VERSION_RELATION_ARRAY;
			}
		}
		catch (VcmFailure vcmFailure)
		{
			LogUtil.logCaughtException(LOCATION, vcmFailure);
			// Unlike the predecessor variant, a failure here yields null, not an empty array;
			// getSuccessorRelations tolerates that.
			return null;
		}
	}
	
	/**
	 * Obtain the successor relations of a successor version and this version
	 * The list contains all successor relations which are directly related to this version and the successor.
	 * @return list of VersionRelations
	 */
	public IVfsVersionRelation[] getSuccessorRelations(IVfsVersion successor)
	{
		getVfsManager().checkState();
		checkParameterState(successor);
		try
		{
			IVfsVersionRelation[] relations = getSuccessorRelationSet();
			ArrayList successorRelations = new ArrayList();
			
			if (relations != null)
			{
				for (int i = 0; i < relations.length; i++)
				{
					// A match is either the target id inside the successor's URL or an equal
					// version id, ignoring case.
					if (successor.getUrl().indexOf(relations[i].getTargetVersionId()) > 0 || 
						successor.getVersionId().equalsIgnoreCase(relations[i].getTargetVersionId()))
					{						
						successorRelations.add(relations[i]);
					}
				}
				
				return (IVfsVersionRelation[])successorRelations.toArray(new IVfsVersionRelation[successorRelations.size()]);
			}
			
		}
		catch (Exception e)
		{
			LogUtil.logCaughtException(LOCATION, e);
		}
		
		return NULL_VERSION_RELATION_ARRAY;		
	}
		
	/**
	 * Writes the content of this version to the given stream
	 * @param os stream receiving the version content
	 */
	public void getContent(OutputStream os)
	{
		getVfsManager().checkState();
		try
		{
			IFile versionFile = m_version.getAsFile();
			versionFile.getContent(os);			
		}
		catch (VcmFailure vcmFailure)
		{
			LogUtil.logCaughtException(LOCATION, vcmFailure);
		}
	}
	
	/**
	 * Compares this object to the specified object.  The result is <code>
	 * true</code> if and only if the argument is an <code>IVfsVersion</code>
	 * object with the same version id (ignoring case) as this object.
	 *
	 * @param	o 	the object to compare this object against
	 *
	 * @return	<code>true</code> if the objects are the same,
	 *		<code>false</code> otherwise
	 */
	public boolean equals(Object o)
	{
		// Like every public method, this throws IllegalStateException once the manager is
		// released. That includes equals and hashCode, so hashed collections of versions fail too.
		getVfsManager().checkState();
		if (this == o)
			return true;

		if (!(o instanceof IVfsVersion))
			return false;
		
		IVfsVersion version = (IVfsVersion)o;
		
		try
		{
			// Identity is the version id compared ignoring case. Wrapper type, constructor used
			// and version history do not affect equality.
			if (version.getVersionId().equalsIgnoreCase(getVersionId()))
				return true;
			else
				return false;
		}
		catch (VfsException e)
		{
			LogUtil.logException(LOCATION, e);
			return false;
		}
	}
	
	/**
	 * Calculates and returns the hash code of the object
	 */
	public int hashCode()
	{
		getVfsManager().checkState();
		try
		{
			return getVersionId().hashCode();
		}
		catch (VfsException e)
		{
			LogUtil.logException(LOCATION, e);
			// Any failure to read the version id makes the hash 0.
			return 0;
		}		
	}

	/**
	 * Returns the file or folder item that represents this version in the given workspace.
	 * This might be a new folder item or null.
	 * 
	 * @param workspace workspace in which the corresponding file has to be returned.
	 * @return file or folder item or null
	 * @throws VfsException
	 */
	public IVfsFile getRepresentingFile(IVfsWorkspace workspace) throws VfsException
	{
		getVfsManager().checkState();
		checkParameterState(workspace);
		return getFileOfThisVersion(workspace, getObjectID());		
	}

	/**
	 * Returns the file or folder item that represents this version or one of its working resources
	 * (newest version) in the given workspace.
	 * This might be a new folder item or null.
	 * 
	 * @param workspace workspace in which the corresponding file has to be returned.
	 * @param objectId object id (xcm object id)
	 * @return file or folder item or null
	 * @throws VfsException
	 */
	private IVfsFile getFileOfThisVersion(IVfsWorkspace workspace, String objectId) throws VfsException
	{
		getVfsManager().checkState();
		checkParameterState(workspace);

		// A version marked as deleted never has a representing file. This is checked before the
		// folder item lookup, which would otherwise throw.
		if (isDeleted())
		{
			return null;		
		}
		else
		{

			IVersionedFileSystemManager manager = getVfsManager();
			IVfsFolderItem folderItem = manager.getFolderItemByObjectId(workspace, objectId);
			if (folderItem != null)
			{
				IVfsFile file = folderItem.asFile();
				// A working resource matches only a checked-out file whose newest DeltaV resource
				// has this version's persistent URL, compared ignoring case.
				if (isOpen())
				{
					// is a working resource -> must be the synced object
					if (file.getActivityState() == VfsFolderItemActivityState.NOT_CHECKED_OUT)
					{
						return null;
					}
					else // check if working resource corresponds to this version
					{
						if (((VfsFile)file).getNewestDeltaVResource().getPersistentURL().equalsIgnoreCase(getUrl()))
						{
							return file;
						}
						else
						{
							return null;
						}
					}
				}
				else
				{
					// it is a version -> that's ok only if synced
					if (file.getActivityState() == VfsFolderItemActivityState.NOT_CHECKED_OUT 
						&& file.getSyncedVersion() != null 
						&& file.getSyncedVersion().equals(this))
					{
						return file;
					}
					else
					{
						return null;
					}
				}
			}
			else
			{
				// A missing folder item for the object id is an error, unlike the mismatch cases
				// above, which return null.
				throw new VfsException("Unable to get folder item for version in this workspace ");
			}
		}

	}

	public void syncToVersion(IVfsWorkspace workspace) throws VfsException
	{
		getVfsManager().checkState();
		checkParameterState(workspace);
		VfsFile file = (VfsFile)getCorrespondingFile(workspace);
		getVfsManager().getSyncRemoveFeature().syncToVersion(file, getDvVersion(), true);
	}

	/**
	 * Gets file that works local image of the file if  isFile returns true would be returned.  
	 * 
	 *   @param workspace the workspace that provides the context for this version.  
	 * 
	 *   @return The virtual file associated with this abstract pathname or null if this pathname does
	 *      not name a file.
	 *   @exception VfsException
   */
	public IVfsFile getCorrespondingFile(IVfsWorkspace workspace) throws VfsException
	{
		// Only file versions are allowed; folder versions throw. syncToVersion therefore always
		// goes through this file check.
		if (isFile())
			return getCorrespondingFolderItem(workspace).asFile();
		else
			throw new VfsException("Version does not represent a file resource ");
	}

	/**
	 * Gets local image of the file or virtual folder   
	 * 
	 * @param workspace the workspace that provides the context for this version.  
	 * @return The virtual file associated with this abstract pathname or null if this pathname does not name a file.
	 * @throws VfsException
	 */
	public IVfsFolderItem getCorrespondingFolderItem(IVfsWorkspace workspace) throws VfsException
	{
		getVfsManager().checkState();
		checkParameterState(workspace);
		// retrieve vcr path
		String remotePath = getVcrPathForWorkspace(workspace);
		
		// retrieve absolute local path for remote path
		IVfsContext context = workspace.getContext();
		String absoluteLocalPath = context.getAbsoluteLocalPath(m_version.getConnectionTemplID(), remotePath);
		
		IVfsFolderItem folderItem; 
		// The local path is tried first. Only when there is none and the workspace is not mounted
		// is the item found by browse path. Any other case throws.
		if (absoluteLocalPath != null && absoluteLocalPath.length() != 0)
		{
			folderItem = getVfsManager().getFolderItem(workspace, absoluteLocalPath);			
		}
		else if (workspace.getLocationState().equals(VfsFolderItemLocationState.NOT_MOUNTED))
		{
			String workspaceRelativePath = getWorkspaceRelativePath();
			String browsePath = workspace.getBrowsePath().concat(workspaceRelativePath);
			folderItem = getVfsManager().getFolderItemByBrowsePath(browsePath);
		}
		else
		{
			throw new VfsException("Unable to determine absolute local path of version ");
		}		
		// retrieve corresponding file
		if (folderItem != null)
		{
			return folderItem;
		}
		else
		{
			throw new VfsException("Unable to get folder item for version in this workspace ");
		}
	}
	
	/**
	 * Gets file that works local image of the file if isFile or isFolder returns true would be returned.  
	 * 
	 *   @param workspacePath path of the workspace that provides the context for this version.  
	 *   @param context the context of the versioned file system manager.
	 * 
	 *   @return The virtual file associated with this abstract pathname or null if this pathname does
	 *      not name a file.
	 *   @exception VfsException
   */
	public IVfsFile getCorrespondingFile(String workspacePath, IVfsContext context) throws VfsException
	{
		if (isFile())
			return getCorrespondingFolderItem(workspacePath, context).asFile();
		else
			throw new VfsException("Version does not represent a file resource ");
	}
	/**
	 * Gets local image of the file or virtual folder   
	 * 
	 * @param workspacePath path of the workspace that provides the context for this version.  
	 * @param context the context of the versioned file system manager.
	 * @return The virtual file associated with this abstract pathname or null if this pathname does not name a file.
	 * @throws VfsException
	 */
	public IVfsFolderItem getCorrespondingFolderItem(String workspacePath, IVfsContext context) throws VfsException
	{
		getVfsManager().checkState();
		checkParameterState(context);
		// retrieve vcr path
		String remotePath = getVcrPath(workspacePath);
		
		// retrieve absolute local path for remote path
		String absoluteLocalPath = context.getAbsoluteLocalPath(m_version.getConnectionTemplID(), remotePath);
		
		if (absoluteLocalPath != null && absoluteLocalPath.length() != 0)
		{
			IVersionedFileSystemManager manager = VersionedFileSystemFactory.getVersionedFileSystemManager(context);
			IVfsWorkspace[] workspaces = manager.getWorkspacesForLocalPath(absoluteLocalPath);
			// The local path must map to exactly one workspace; none or several both throw.
			if (workspaces != null && workspaces.length != 0)
			{
				if (workspaces.length > 1)
				{
					throw new VfsException("More than one workspace found for local path "+absoluteLocalPath);
				}
				else
				{
					IVfsWorkspace workspace = workspaces[0];
					// retrieve corresponding file
					IVfsFolderItem folderItem = manager.getFolderItem(workspace, absoluteLocalPath);

					if (folderItem != null)
					{
						return folderItem;
					}
					else
					{
						throw new VfsException("Unable to get folder item for version in this workspace ");
					}
				}
			}
			else
			{
				throw new VfsException("Unable to obtain workspaces for local path "+absoluteLocalPath);
			}
		}
		else
		{
			throw new VfsException("Unable to obtain absolute local path of version from remote path : "+remotePath);
		}
	}
	
	/**
	 * gets the absolute path of a version for a workspace.
	 * 
	 * @param workspace
	 * @return absolute path of peristent version.
	 */
	public String getAbsolutePath(IVfsWorkspace workspace)
	{
		getVfsManager().checkState();
		checkParameterState(workspace);
		// retrieve vcr path
		String remotePath = getVcrPathForWorkspace(workspace);
		
		// retrieve absolute local path for remote path
		IVfsContext context = workspace.getContext();
		String absoluteLocalPath = context.getAbsoluteLocalPath(m_version.getConnectionTemplID(), remotePath);
		
		// Null or empty when the version has no local mapping in the workspace.
		return absoluteLocalPath;
	}

	/**
	 *  Gets file that works local image of the file if isFile or isFolder returns true would be returned.  
	 *  @param workspacePath path of the workspace that provides the context for this version.  
	 *  @param context the context of the versioned file system manager.
	 *  @exception VfsException
	 */
	public IVfsFile getRepresentingFile(String workspacePath, IVfsContext context) throws VfsException
	{
		getVfsManager().checkState();
		checkParameterState(context);
		// retrieve vcr path
		String remotePath = getVcrPath(workspacePath);
		
		// retrieve absolute local path for remote path
		String absoluteLocalPath = context.getAbsoluteLocalPath(m_version.getConnectionTemplID(), remotePath);
		
		if (absoluteLocalPath != null && absoluteLocalPath.length() != 0)
		{
			IVersionedFileSystemManager manager = VersionedFileSystemFactory.getVersionedFileSystemManager(context);
			IVfsWorkspace[] workspaces = manager.getWorkspacesForLocalPath(absoluteLocalPath);
			if (workspaces != null && workspaces.length != 0)
			{
				if (workspaces.length > 1)
				{
					throw new VfsException("More than one workspace found for local path "+absoluteLocalPath);
				}
				else
				{
					IVfsWorkspace workspace = workspaces[0];
		
					// get the file of the repository object
					try
					{
						return getFileOfThisVersion(workspace, m_version.getXCMObjectId());
					}
					catch (VcmFailure vcmFailure)
					{
						throw new VfsException("Unable to get object ID of version from remote path: "+remotePath+"("+vcmFailure.getMessage()+")", vcmFailure);
					}
				}
			}
			else
			{
				throw new VfsException("Unable to obtain workspaces for local path "+absoluteLocalPath);
			}
		}
		else
		{
			throw new VfsException("Unable to obtain absolute local path of version from remote path : "+remotePath);
		}		
	}
	
	private String getVcrPath(String workspacePath)
	{
		try
		{
			return PathUtilities.assureTrailingSeparator(workspacePath, PathUtilities.REMOTE_FILESERVICE) + m_version.getXCMPath().substring(1);
		}
		catch (VcmFailure vcmFailure)
		{
			LogUtil.logCaughtException(LOCATION, vcmFailure);
			return getPath();
		}
	}

	public void syncToVersion(String workspacePath, IVfsContext context) throws VfsException
	{
		getVfsManager().checkState();
		checkParameterState(context);
		VfsFile file = (VfsFile)getCorrespondingFile(workspacePath, context);
		getVfsManager().getSyncRemoveFeature().syncToVersion(file, getDvVersion(), true);
	}
		
	/**
	 * Returns true if this version can be found on the client, either as virtual image (for versions)
	 * or as local copy (for working versions).
	 * 
	 * @param workspace The workspace that provides the context for this version.  
	 * @return true if this version can be found on the client.
	 */
	public boolean isSyncedOnClient(IVfsWorkspace workspace)
	{
		getVfsManager().checkState();
		checkParameterState(workspace);
		try
		{
			IVfsFile versionFile = getRepresentingFile(workspace);
			if (versionFile == null)
			{
				return false;
			}
			else
			{
				// Only files synced to the latest or a former version qualify. The newest DeltaV
				// resource must then have this version's decoded path, compared ignoring case.
				if (versionFile.getLocationState() == VfsFolderItemLocationState.SYNCED_TO_LATEST
					|| versionFile.getLocationState() == VfsFolderItemLocationState.SYNCED_TO_FORMER)
				{
					IResource dvResource = ((VfsActivityRecordedFolderItem)versionFile).getNewestDeltaVResource(); 
					// A working resource counts only if this version is itself open, meaning a
					// working resource as well.
					if ((dvResource instanceof IWorkingResource) && isOpen())
					{
						// TODO: we should also check dvResource.getLocalPath here to ensure it is
						// a local copy (it might be newest but not pushed to local yet)!
						// For now, we assume that virtual local copies are not possible, i.e. all
						// local copies are actual copies of some version
						// (test at least for correct name of version)
						String currentVersion = m_version.getDecodedPath();
						if (dvResource.getDecodedPath().equalsIgnoreCase(currentVersion))
						{
							return true;
						} 	
					}
					if (dvResource instanceof IVersion)
					{
						// using !isOpen() on IVersion leads to "contentIsLocal" check, which we obviously don't want here
						
						// (test at least for correct name of version)
						String currentVersion = m_version.getDecodedPath();
						if (dvResource.getDecodedPath().equalsIgnoreCase(currentVersion))
						{
							return true;
						}						
					}
					return false;
				}
				else
				{
					return false;
				}
			}
		}
		catch (VfsException e)
		{
			LogUtil.logCaughtException(LOCATION, e);
			return false;
		}
	}

	public void discard(IVfsVersion discardTarget, IVfsActivity activity, IVfsWorkspace workspace)  throws VfsException
	{
		getVfsManager().checkState();
		checkParameterState(discardTarget);
		checkParameterState(activity);
		checkParameterState(workspace);
		((VfsActivity)activity).checkWorkspace(workspace);
		
		// The cast requires the VfsWorkspace implementation. Other IVfsWorkspace types fail with
		// ClassCastException here and in getVcrPathForWorkspace.
		try
		{
        	  ((VfsWorkspace) workspace).checkIsModifiable();
		}
		catch(VfsException e)
		{
			VfsException ex = new VfsException("Changes are not allowed because workspace is not modifiable", e);
			VfsActionRecorder.log(VfsActionType.UNSPECIFIED, VfsActionStatus.FAILED, this, ex.getMessage());
			throw ex;
         }		

		
		IWorkspace deltaVWorkspace = ((VfsWorkspace)workspace).getDvWorkspace();
		
		try
		{
			m_version.discard(((VfsVersion)discardTarget).getDvVersion(), ((VfsActivity)activity).getDeltaVActivity(), deltaVWorkspace);
		}
		catch (VcmFailure e)
		{
			throw new VfsException(e.getMessage());
		}
	}
		
	
    public void undoDiscard(IVfsVersion discardTarget, IVfsActivity activity)  throws VfsException
    {
		getVfsManager().checkState();
	    checkParameterState(discardTarget);
		checkParameterState(activity);
		
        try
        {
        	  ((VfsWorkspace) activity.getWorkspace()).checkIsModifiable();
        }
        catch(VfsException e)
        {
            VfsException ex = new VfsException("Changes are not allowed because workspace is not modifiable", e);
            VfsActionRecorder.log(VfsActionType.UNSPECIFIED, VfsActionStatus.FAILED, this, ex.getMessage());
            throw ex;
        }    
		
		try
		{
			// Called on the discard source; discardTarget is the version that was overwritten. The
			// activity element is looked up by the target's URL.
			m_version.undoDiscard(((VfsVersion)discardTarget).getDvVersion(),
								  ((VfsActivity)activity).getDeltaVActivity());

			// set activity element online invalid (not by refreshing activity state)
			IVfsActivityElement activityElement =
				((VfsActivity) activity).getActivityElement(discardTarget.getUrl());
			// The element is only marked invalid here. Removing it is left to
			// undoDiscard(IVfsActivity, ...).
			if (activityElement!=null)
			{
				((VfsActivityElement) activityElement).setInvalid(true);
			}

		}
		catch (VcmFailure e)
		{
			throw new VfsException(e.getMessage());
		}	
	}
	
	
	public void undoDiscard(IVfsActivity activity) throws VfsException
	{
		undoDiscard(activity, true, true);
	}
		
	
	void undoDiscard(IVfsActivity activity,
					 boolean refreshActivityStateAfterUndo,
					 boolean notifyActivityListenerAfterUndo) throws VfsException
	{
		getVfsManager().checkState();
	    checkParameterState(activity);
	    
	    // A closed activity is rejected before the workspace check, so nothing is logged to the
	    // action recorder in that case.
	    if (!activity.isOpen())
		{
			throw new VfsException("Undo discard is not possible because activity is already closed.");
		}
	    
	    try
        {
        	  ((VfsWorkspace) activity.getWorkspace()).checkIsModifiable();    
        }
        catch(VfsException x)
        {
        	  VfsException ex = new VfsException("Changes are not allowed because workspace is not modifiable", x);
              VfsActionRecorder.log(VfsActionType.UNSPECIFIED, VfsActionStatus.FAILED, this, ex.getMessage());
              throw ex;
        }
	     
	    // This version is the discard target. The single source version visible in the activity's
	    // workspace performs the undo by calling undoDiscard(this, activity) on itself. Zero or
	    // several sources make this throw before anything changes.
	    IVfsVersion sourceVersion = getDiscardSourceVersion(activity.getWorkspace(), activity);
	    sourceVersion.undoDiscard(this, activity);
				
	    // Set activity element offline invalid.
		// We must do this also to allow the same discard again in that same 
	    // activity.
		((VfsActivity)activity).removeActivityElement(this);
		// The refresh and the listener event come after the element is removed, so both see the
		// activity without it.
		if (refreshActivityStateAfterUndo)
		{
			((VfsActivity)activity).refreshActivityWorkspaceStateAfterUncheckout();
		}

		if (notifyActivityListenerAfterUndo)
		{
			getVfsManager().fireEventActivityItemsAddedOrRemoved(activity);
	
		}
		
	}
		
	/**
	 * Obtain the ancestors of the version. All predecessors and all predecessors of them will be collected. 
	 * @return list of ancestor versions
	 */
	public IVfsVersion[] getAncestors()
	{
		getVfsManager().checkState();
		HashSet ancestors = new HashSet();
		
		IVfsVersion[] predecessors = getPredecessorSet();
		addVersionsAndPredecessors(predecessors, ancestors);
		return (IVfsVersion[]) ancestors.toArray(new IVfsVersion[ancestors.size()]);		
	}
	
	private void addVersionsAndPredecessors(IVfsVersion[] versions, HashSet ancestors)
	{
		for (int i = 0; i < versions.length; i++)
		{
			ancestors.add(versions[i]);
			addVersionsAndPredecessors(versions[i].getPredecessorSet(), ancestors);
		}		
	}
		
	/**
	 * From the list of predecessor versions get the one which belongs to the branch of the given
	 * workspace.
	 */
	public IVfsVersion getLatestPredecessor(IVfsWorkspace workspace) throws VfsException
	{
		getVfsManager().checkState();
		checkParameterState(workspace);

		IVfsVersion[] versions = getPredecessorSet();
		if (versions.length == 0)
		{
			throw new VfsException("Predecessor set is empty");
		}

		// A single predecessor is returned without consulting the version history, so it is not
		// checked against the workspace.
		if (versions.length == 1)
		{
			return versions[0];
		}

		String workspacePath = workspace.getAbsoluteRemotePath();
		IVfsVersion syncedPredecessor = null;
		
		// Side effect: this replaces m_versionHistory with a refreshed history taken from the
		// first predecessor. Later calls to getLocationInGraph(String) will then add a revision
		// number. All predecessors are ranked against this one history.
		IVfsVersionHistory refreshedHistory = versions[0].getVersionHistoryWithRefresh();
		if (refreshedHistory == null)
		{
			throw new VfsException("Unable to obtain version history of predecessor");
		}
		m_versionHistory = refreshedHistory;
		int maxRevisionNumber = 0;
		// The predecessor with the highest revision number in the workspace wins, and on a tie the
		// earlier one stays. For example, revisions 3 and 5 pick the second. If every revision
		// number is 0 or less, the result is null.
		for (int i = 0; i < versions.length; i++)
		{
			IVfsVersion version = versions[i];
			int revisionNumber = m_versionHistory.getRevisionNumber(version, workspacePath);
			if (revisionNumber > maxRevisionNumber)
			{
				maxRevisionNumber = revisionNumber;
				syncedPredecessor = version;
			}			
		}
		
		return syncedPredecessor;
	}
	
	public boolean isVisibleInWorkspace(String workspaceRemotePath) throws VfsException
	{
		// a version is always visible in its creator workspace
		if (PathUtilities.assureTrailingSeparator(workspaceRemotePath, PathUtilities.REMOTE_FILESERVICE).equalsIgnoreCase( 
				PathUtilities.assureTrailingSeparator(getCreatorWorkspaceName(), PathUtilities.REMOTE_FILESERVICE)))
		{
			return true;
		}

		// check the workspaces in which this version was activated
		if (m_enhancedVersion != null)
		{
			String[] activatedInWorkspaces = m_enhancedVersion.getActivatedInWorkspaceSet();
			for (int i = 0; i < activatedInWorkspaces.length; i++)
			{
				if (PathUtilities.assureTrailingSeparator(workspaceRemotePath, PathUtilities.REMOTE_FILESERVICE).equalsIgnoreCase(
					PathUtilities.assureTrailingSeparator(activatedInWorkspaces[i], PathUtilities.REMOTE_FILESERVICE)))
				{
					return true;
				}
			}
			return false;
		}
		else
		{
			throw new VfsException("Unable to calculate visibility in workspace : version not created through version history report");
		}
	}
	
	/**
	 * Returns true if any activity of this version is integrated in the given workspace.
	 */
	public boolean isIntegratedIntoWorkspace(String workspaceURL) throws VfsException
	{
	    IVfsActivity[] activitySet = getActivitySet();
	    for (int i = 0; i < activitySet.length; i++)
	    {
	        IVfsActivity activity = activitySet[i];
			if (activity.isIntegratedIn(workspaceURL))
			{
				return true;
			}
	    }
	    return false;
	}
		
	public String getVersionId() throws VfsException
	{
		try
		{
			return m_version.getVersionId();
		}
		catch (VcmFailure e)
		{
			throw new VfsException(e.getMessage());
		}
	}
	
	/**
	 * This requires a version built with an IEnhancedVersion. Duplicates are removed, and the set
	 * does not keep the server's order.
	 */
	public String[]	getActivatedInWorkspaceSet()
	{
		String[] activatedInWorkspaceSet = null;
		
		HashSet wsSet = new HashSet();
		activatedInWorkspaceSet = m_enhancedVersion.getActivatedInWorkspaceSet();
		
		for (int i = 0; i < activatedInWorkspaceSet.length; i++)
		{
			wsSet.add(activatedInWorkspaceSet[i]);
		}
		
		return (String[]) wsSet.toArray(new String[wsSet.size()]);
	}
	
    public int[] getISNs(String workspacePath)
    {        
        try
        {       	
            IIntegration[] activatingIntegrationSet = 
                m_enhancedVersion.getActivatingIntegrationSet(workspacePath);
            // One ISN per activating integration, in the server's order. Null, empty or failure
            // all give a zero-length array.
            if (activatingIntegrationSet != null
                && activatingIntegrationSet.length > 0)
            {
                int[] ISNs = new int[activatingIntegrationSet.length];
                for (int i = 0; i < activatingIntegrationSet.length; i++)
                    {
                        ISNs[i] = activatingIntegrationSet[i].getIsn();
                    }
                return ISNs;
            }
            return new int[0];
        }
        catch (VcmFailure e)
        {
            LogUtil.logCaughtException(LOCATION, e);
            return new int[0];
        }
    }
    
    
    public Date[] getIntegrationDates(String workspacePath)
    {        
        try
        {
            IIntegration[] activatingIntegrationSet = 
                    m_enhancedVersion.getActivatingIntegrationSet(workspacePath);
            if (activatingIntegrationSet != null
                && activatingIntegrationSet.length > 0)
            {
                // The dates line up by index with getISNs for the same workspace.
                Date[] integrationDates = new Date[activatingIntegrationSet.length];
                for (int i = 0; i < activatingIntegrationSet.length; i++)
                {
                    integrationDates[i] = activatingIntegrationSet[i].created();
                }
                return integrationDates;
            }
            return new Date[0];
        }
        catch (VcmFailure e)
        {
            LogUtil.logCaughtException(LOCATION, e);
            return new Date[0];
        }
    }

    
    // returns the activating integrations in the given workspace
    IIntegration[] getIntegrations(String workspacePath)
    {
        // This requires the enhanced version. A null integration set becomes an empty array, but
        // failures are not caught here.
        IIntegration[] activatingIntegrationSet =
            m_enhancedVersion.getActivatingIntegrationSet(workspacePath);
        if (activatingIntegrationSet != null)
        {	
        	return activatingIntegrationSet;
        }

        return new IIntegration[0];
    }
    
  
	public IVersionedFileSystemManager getVersionedFileSystemManager()
	{
		return getVfsManager();
	}
	
	public VersionedFileSystemManager getVfsManager()
	{
		// Every public entry point goes through here via checkState. A null or released manager is
		// an IllegalStateException, not a VfsException.
		if (m_vfsManager == null || m_vfsManager.isReleased())
		{
			throw new IllegalStateException("Versioned file system manager was released");
		}
		else
		{
			return m_vfsManager;
		}
	}

	/**
	 * Parameters must belong to this same manager instance, compared by identity, not equality.
	 * Null is rejected first.
	 */
	private void checkParameterState(IVfsWorkspace workspace)
	{
		if(workspace == null)
		{
			throw new IllegalArgumentException("Internal error: workspace parameter is null");
		}
		else if (workspace.getVersionedFileSystemManager() != getVfsManager())
		{
			throw new IllegalArgumentException("Internal error: parameter with different versioned file system manager");
		}		
	}

	private void checkParameterState(IVfsVersion version)
	{
		if(version == null)
		{
			throw new IllegalArgumentException("Internal error: version parameter is null");
		}
		else if (version.getVersionedFileSystemManager() != getVfsManager())
		{
			throw new IllegalArgumentException("Internal error: parameter with different versioned file system manager");
		}		
	}
	
	private void checkParameterState(IVfsContext context)
	{
		if(context == null)
		{
			throw new IllegalArgumentException("Internal error: context parameter is null");
		}
		else if ( context != getVfsManager().getCurrentContext())
		{
			throw new IllegalArgumentException("Internal error: context parameter differs from context of versioned file system manager");
		}		
	}
	
	private void checkParameterState(IVfsActivity activity)
	{
		if(activity == null)
		{
			throw new IllegalArgumentException("Internal error: activity parameter is null");
		}
		else if (activity.getVersionedFileSystemManager() != getVfsManager())
		{
			throw new IllegalArgumentException("Internal error: context parameter differs from context of versioned file system manager");
		}		
	}

	public Date getWorkspaceActivationTime(String workspacePath) throws VfsException
	{
		return null;
	}

	public int getISN(String workspacePath)
	{
		return 0;
	}
	public Date getIntegrationDate(String workspacePath)
	{
		return null;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see com.dranero.dtr.client.lib.vfs.IVfsVersion#getChildrenObjects()
	 */
	public Object[] getChildrenObjects() throws VfsException
	{
		return getVfsManager().getPropertiesFeature().getChildrenObjects(getDvVersion());
	}
	
	
	/**
	 * This is a read-only view of a version during merge. Every mutator is a no-op, and the local
	 * file comes from the working resource, not from this version.
	 */
	static class VfsMergeVersion extends VfsVersion implements IVfsMergeVersion
	{
		IVfsActivityRecordedFolderItem m_workingResource;
		
		/**
		 * Constructs an vfs merge version wrapping a vfs version and an vfs activity recorded folder item (working resource).
		 * @param version
		 * @param workingResource
		 */
		public VfsMergeVersion(VfsVersion version, IVfsActivityRecordedFolderItem workingResource)
		{
			// Only the manager and the underlying DeltaV version are taken over. Any enhanced data
			// or version history of the wrapped version is dropped.
			super(version.getVfsManager(), version.getDvVersion());
			m_workingResource = workingResource;
		}
		
		public void setContent(InputStream content)
		{
			// changes to merge versions are not supported
		}

		public String[] getModifiablePropertyNames()
		{
			// changes to merge versions are not supported
			return null;
		}

		public boolean isPropertyModifiable(String name)
		{
			// changes to merge versions are not supported
			return false;
		}

		public void setProperty(String name, String value)
		{
			// changes to merge versions are not supported
		}

		public void addProperty(String name, String value)
		{
			// changes to merge versions are not supported
		}

		public void removeProperty(String name)
		{
			// changes to merge versions are not supported
		}

		public IVirtualFile getLocalFile()
		{
			return m_workingResource.asFile().getLocalFile();
		}
		
		IVfsActivityRecordedFolderItem getActivityRecordedFolderItem()
		{
			return m_workingResource;
		}

	}
	
}
