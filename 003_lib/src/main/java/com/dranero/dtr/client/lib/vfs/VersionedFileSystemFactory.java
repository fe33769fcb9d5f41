package com.dranero.dtr.client.lib.vfs;

import com.dranero.dtr.client.lib.vfs.impl.VFSOperationsManager;
import com.dranero.dtr.client.lib.vfs.impl.VersionedFileSystemManager;

/**
 * Static entry point over the impl package: every call goes straight to VersionedFileSystemManager
 * or VFSOperationsManager, so callers depend only on the IVfs interfaces.
 */
public class VersionedFileSystemFactory
{

  /** <p>Checks whether the version file system manager for the given context
    *  already exists.</p>
    *
    *  @param context the context for the client
    */
  public static boolean hasVersionedFileSystemManager( IVfsContext context )
   {    return VersionedFileSystemManager.hasVersionedFileSystemManager( context );
   }



 /** <p>Gets an instance of the version file system manager for the given client
   *  context if it already exists, otherwise first creates it.</p>
   *
   *  @param context the context for the client,
   *  @throws VfsException if the manager cannot be acquired
   *  @return the instance of the version file system manager.
   */
  public static IVersionedFileSystemManager getVersionedFileSystemManager(
    IVfsContext context )
    throws VfsException
  {
    // Returns the existing manager for this context or creates one. A VfsException from creation
    // reaches the caller unchanged.
    return VersionedFileSystemManager.getVersionedFileSystemManager( context );
  }



  /** <p>Releases the given version file system manager.</p>
   */
  public static void releaseVersionedFileSystemManager(
    IVersionedFileSystemManager vfsManager )
   {
     // Managers obtained above are handed back here rather than discarded.
     VersionedFileSystemManager.releaseVersionedFileSystemManager(
       vfsManager );
   }



 /** <p>Adds a new VFS manager listener.</p>
   *
   *  @param listener the listener for the notification
   *  @see VersionedFileSystemManager
   */
  public static void addVfsManagerListener( IVfsManagerListener listener )
   {
     VersionedFileSystemManager.addVfsManagerListener( listener );
   } // end addVfsManagerListener



  /** <p>Removes the given listener of Version File System Manager events.</p>
    */
  public static void removeVfsManagerListener(
    IVfsManagerListener listener )
   {
     VersionedFileSystemManager.removeVfsManagerListener( listener );
   } // end removeVfsManagerListener



 /** <p>Gets an instance of the VFS Operations Manager.
   *
   */
  public static IVfsOperationsManager getOperationsManager()
   {
     // The cast throws ClassCastException if getInstance() returns an object not implementing
     // IVfsOperationsManager.
     return (IVfsOperationsManager)( VFSOperationsManager.getInstance() );
   } // end getOperationsManager
} // END of class VersionedFileSystemFactory
