package com.dranero.dtr.client.lib.vfs;

import com.dranero.dtr.client.lib.vfs.fileservice.IVirtualFile;

import java.util.Calendar;

/**
 * NO_ITEMS is shared and has zero length. It cannot be changed, so returning it instead of a new
 * empty array is harmless.
 */
public interface IVfsFolderItem extends IVfsImmutablePropertySupport {
    /** Empty array of folder items. */
    IVfsFolderItem[] NO_ITEMS = new IVfsFolderItem[0];

    /**
     * Returns the URL of the folder item.
     */
    String getUrl() throws VfsException;

    /**
     * Returns a canonical, absolute path if workspace name, system string, repository
     * name etc. are stripped.
     */
    String getAbsoluteRemotePath();

    /**
     * Returns the name of the file of the folder item.
     */
    String getName();

    /**
     * Returns the display name of the folder item.
     */
    String getDisplayName() throws VfsException;

    /**
     * Returns the objectiD of this folder item.
     */
    String getObjectID() throws VfsException;

    /**
     * Returns the absolute local path of this folder item.
     */
    String getLocalPath();
    
    /**
     * The actions offered below depend on the location state returned here.
     */
    VfsFolderItemLocationState getLocationState();
    VfsActionOnFolderItem[] getActionsForCurrentState();
    
    
    
    /**
     * The parent is typed as IVfsGenericFolder, the common base of the folder kinds, and may throw
     * VfsException.
     */
    IVfsGenericFolder getParent() throws VfsException;

    /**
     * Synchronizes the folder item with the server.
     */
    void sync() throws VfsException;
    
    /**
     * Variants of sync(). Each may throw VfsException.
     */
    void syncPreview() throws VfsException;
    
    void syncForce() throws VfsException;
    
    /**
     * Recursively synchronizes the workspace below this folder to the
     * specified point in time.
     *
     * @param syncDate the date to which to synchronize
     * @see #sync()
     */
    void syncToDate(Calendar syncDate) throws VfsException;

    /**
     * Removes this folder item and its children from the client.
     */
    void removeFromClient() throws VfsException;

    /**
     * Refreshes the local status of the item: it forces to find out about
     * file system status modifications. (Needed only in exceptional cases).
     */
    void refreshState();
    
    /**
     * Category of this item. The as... accessors below give typed views of it.
     */
    VfsFolderItemCategory getCategory();
    
    /////////////////////////////////////
    // ACCESS TO INTERFACES /////////////
    /////////////////////////////////////
    
    IVfsRootFolder asRoot();
    /**
     * Typed views of this item. Which ones apply depends on the kind of item.
     */
    IVfsWorkspaceFolder asWorkspaceFolder();
    IVfsWorkspace asWorkspace();
    IVfsFile asFile();
    IVfsActivityRecordedFolderItem asActivityRecordedFolderItem();
    IVfsGenericFolder asGenericFolder();
    IVfsFolder asFolder();
    IVfsAmbiguousFolder asAmbiguousFolder();
    
    
    /**
     * Local file in the file service abstraction, not java.io.File.
     */
    IVirtualFile getLocalFile();
    
    
    /**
     * Returns the browse path for this remote folder item.
     *
     * @return the path where this file or folder can be found 
     * in the browse view
     */
    String getBrowsePath() throws VfsException;
    
    /**
     * Context and manager this item belongs to.
     */
    IVfsContext getContext();

    IVersionedFileSystemManager getVersionedFileSystemManager();
    
    /**
     * Released and modifiable are independent flags.
     */
    boolean isReleased();
    
    boolean isModifiable();
    
}
