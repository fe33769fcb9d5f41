package com.dranero.dtr.client.lib.vfs;

import com.dranero.dtr.client.lib.vfs.impl.VersionedFileSystemManager;

/**
 * main class managing entries of the Versioned File System (VFS) API. An VFS entry acts as an Entry Point to access the API.
 * 
 * The methods {@link #getVersionedFileSystemManager(IVfsContext)}/
 * {@link #releaseVersionedFileSystemManager(IVersionedFileSystemManager)}
 * 
 * enables client access to the VFS instance. The context implies server coordination.
 * 
 * 
 * 
 * 
 */
public class VersionedFileSystemFactory
{

  /**
   * determines whether a versioned file system manager exists for <code>context</code> or not. It also returns true, if such
   * a manager has been created and not yet released (see {@link #releaseVersionedFileSystemManager(IVersionedFileSystemManager)}
   * ), otherwise false.
   * 
   * @param context context of repository server
   * @return true if a versioned file system manager exists
   */
  public static boolean hasVersionedFileSystemManager( IVfsContext context )
  {
    // Every method here is a static delegation to the implementation class, which holds the
    // managers, so this facade keeps no state of its own.
    return VersionedFileSystemManager.hasVersionedFileSystemManager( context );
  }

  /**
   * returns the management object for the versioned file system corresponding to the repository at the given context.
   * <p>
   * This object needs to be created once per repository, and it is released with
   * {@link #releaseVersionedFileSystemManager(IVersionedFileSystemManager)}
   * <p>
   * Versions and other version historic data may be cached inside the VFS as long as this manager exists. Each local working
   * copy represents a workspace
   * 
   * @param context context of repository server
   * @return versioned file system manager
   * @throws VfsException
   */
  public static IVersionedFileSystemManager getVersionedFileSystemManager( IVfsContext context ) throws VfsException
  {
    // Pair every manager obtained here with a call to releaseVersionedFileSystemManager. Until
    // that call, hasVersionedFileSystemManager reports true for the context.
    return VersionedFileSystemManager.getVersionedFileSystemManager( context );
  }

  /**
   * removes a {@link IVfsManagerListener} from an internal list of listeners
   * 
   * @param listener
   */
  public static void removeVfsManagerListener( IVfsManagerListener listener )
  {
    VersionedFileSystemManager.removeVfsManagerListener( listener );
  }

  /**
   * adds a {@link IVfsManagerListener} to an internal list of listeners
   * 
   * @param listener the listener to add
   */
  public static void addVfsManagerListener( IVfsManagerListener listener )
  {
    VersionedFileSystemManager.addVfsManagerListener( listener );
  }

  /**
   * releases resources of the versioned file system corresponding to the repository associated with versionedFileSystemManager.
   * 
   * @param versionedFileSystemManager versioned file system manager
   */
  public static void releaseVersionedFileSystemManager(
      IVersionedFileSystemManager versionedFileSystemManager )
  {
    // After release, hasVersionedFileSystemManager for the same context reports false unless
    // another manager has been obtained since.
    VersionedFileSystemManager.releaseVersionedFileSystemManager( versionedFileSystemManager );
  }

}
