package com.dranero.dtr.client.lib.vfs;

/**
 * encapsulates the version history of a versioned object. An optional workspace can be set to filter just the corresponding
 * part of the history.
 * 
 * @see IVfsVersionedFolderItem#getVersionHistory()
 * @see IVfsVersionHistory#getActiveVersion(IVfsWorkspace)
 * @see IVfsVersionHistory#getRootVersion()
 * @see IVfsVersionHistory#getVersionSet()
 * 
 * @see IVfsWorkspace#getIntegrateCollisions()
 * @see IVfsVersionSet#getElementsFromVersionSet()
 * 
 * 
 * 
 * 
 */
public interface IVfsVersionHistory
{
  /**
   * for each version of this history this method returns the corresponding version set. It is recommended to activate
   * AbstractVfsVersion.PREFETCH_CLOSED of the supporting repository to suppress unnecessary server activities to determine
   * closed versions
   * 
   * @see IVfsRepository#setPropertyPrefetchOptions(long)
   * @see AbstractVfsVersion#PREFETCH_CLOSED
   * @return version set array
   */
  IVfsVersion[] getVersionSet();

  /**
   * returns the root version of this history or null. A version history can be specified by its object ID and, optionally, by
   * a PathVersion, i.e. the version of a particular folder of the object's containment path. If no path version is given, the
   * default path and version are used.
   * 
   * @see #getVersionSet()
   * @see IVfsWorkspace#getIntegrateCollisions()
   * 
   * @return root version
   */
  IVfsVersion getRootVersion();

  /**
   * returns the active version of the corresponding version history (file or folder) in the given workspace. If the given
   * workspace is the AdministrationWorkspace, the active version of the default workspace of the folder item containing the
   * file or folder corresponding to this version is returned.
   * <p>
   * If there is no version of this version history in the workspace, null is returned.
   * 
   * @param wsToSearch workspace that possesses the version to search
   * @see #getVersionInClientWorkspace
   * @see #getActiveVersion(String)
   * @return active version or null
   */
  IVfsVersion getActiveVersion( IVfsWorkspace wsToSearch );

  /**
   * returns the active version of the corresponding version history (file or folder) in the given workspace. If the given
   * workspace is the AdministrationWorkspace, the active version of the default workspace of the folder item containing the
   * file or folder corresponding to this version is returned.
   * <p>
   * If there is no version of this version history in the workspace, null is returned.
   * 
   * @param workspaceUrl workspace URL that possesses the version to search
   * @see #getVersionInClientWorkspace
   * @see #getActiveVersion(IVfsWorkspace)
   * @return active version or null
   */
  IVfsVersion getActiveVersion( String workspaceUrl );

  /**
   * returns the path of the corresponding version history.
   * 
   * @return version history path
   */
  String getPath();

  /**
   * resets the internal cache to the corresponding version set.
   */
  void refreshVersionSet();

  /**
   * returns the most recent version created by the given activity or the default activity, if activity is <code>null</code>.
   * This method requires the creator to be set as property of the versions.
   * 
   * @param activity activity or <code>null</code> version creation activity
   * @return most recent version
   * 
   * @see #getVersion(String)
   */
  IVfsVersion getLatestVersion( IVfsActivity activity );

  /**
   * returns the version with the given ID in this history, if it exists, <code>null</code> otherwise.
   * 
   * @param idAsString ID of the searched version as String
   * @see #getActiveVersion(IVfsWorkspace)
   * @see #getLatestVersion(IVfsActivity)
   * @return searched version
   */
  IVfsVersion getVersion( String idAsString );

  /**
   * returns the version with the highest version number of this history which is included in the given workspace. If the
   * given workspace is a user's default workspace <code>null</code> is returned.
   * 
   * @param workspace workspace, which has to contain the wanted version
   * @see #getVersionInClientWorkspace(IVfsWorkspace)
   * @return highest version
   */
  IVfsVersion getVersionInClientWorkspace( IVfsWorkspace workspace );

  /**
   * returns the closed version with the highest version number of this history which is included in the given workspace or in
   * the default workspace. This method is fast because it does not refresh lines of decent. It is only safe to call this
   * method if the version to search with highest sequence number is closed.
   * 
   * @param workspace workspace, which has to possess the wanted closed version
   * @return closed version with maximum sequence in specified workspace or null
   */
  IVfsVersion getClosedVersionWithMaxSequenceNumber( IVfsWorkspace workspace );

  /**
   * returns the management object for the versioned file system corresponding to the repository of this version.
   * 
   * @return VFS manager
   */
  IVersionedFileSystemManager getVersionedFileSystemManager();

  /**
   * returns the ordered set of all versions which are provided to the given workspace by this version history
   * 
   * @param workspaceUrl URL of the workspace, which has to contain the wanted versions
   * @return ordered set of versions
   */
  IVfsVersion[] getVersionsInWorkspace( String workspaceUrl );

  /**
   * returns the ordered set of all revisions which are provided to the given workspace by this version history
   * 
   * @param workspaceUrl URL of the workspace, which has to contain the wanted revisions
   * @return ordered set of revisions
   */
  IVfsRevision[] getRevisionsInWorkspace( String workspaceUrl );

  /**
   * returns the revision number of the given version in the given workspace.
   * 
   * @param version version
   * @param workspaceUrl URL of the workspace, which has to contain the given version
   * @return revision number
   */
  int getRevisionNumber( IVfsVersion version, String workspaceUrl );

}
