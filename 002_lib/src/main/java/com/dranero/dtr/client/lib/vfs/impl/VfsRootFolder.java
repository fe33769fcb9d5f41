/*
 * A workspace folder that acts as a root of the VFS tree. A top-level root reports its context's
 * string as its name, and every root reports "/" as its browse path. pureUnsecuredGetVfsRootFolder
 * is the factory. With the folder item cache enabled, it reuses the cached item for the computed
 * local path and adapts it to the root category, or else creates and registers a new root. Without
 * the cache, it always builds a fresh instance.
 */
package com.dranero.dtr.client.lib.vfs.impl;

import com.dranero.dtr.client.lib.deltavlib.IResource;
import com.dranero.dtr.client.lib.vfs.IVfsRepository;
import com.dranero.dtr.client.lib.vfs.IVfsRootFolder;
import com.dranero.dtr.client.lib.vfs.VfsActionStatus;
import com.dranero.dtr.client.lib.vfs.VfsActionType;
import com.dranero.dtr.client.lib.vfs.VfsException;
import com.dranero.dtr.client.lib.vfs.VfsFolderItemCategory;
import com.dranero.dtr.client.lib.vfs.fileservice.IVirtualFile;

final class VfsRootFolder extends VfsWorkspaceFolder
    implements IVfsRootFolder
{

    /**
     * When true, getName returns the context's string instead of the inherited folder name.
     */
    boolean m_isTopLevelRoot;

    private VfsRootFolder(VersionedFileSystemManager vfsManager, IResource resource, IVirtualFile localFile, boolean isTopLevelRoot)
    {
        super(vfsManager, resource, localFile);
        m_isTopLevelRoot = isTopLevelRoot;
    }

    static VfsRootFolder pureUnsecuredGetVfsRootFolder(VersionedFileSystemManager vfsManager, IResource dvResource, IVirtualFile localFile, boolean topLevelRoot, boolean useFolderItemCache)
        throws VfsException
    {
        VfsFolderItem folderItem = null;
        if(useFolderItemCache)
        {
            FolderItemCache folderItemCache = vfsManager.getFolderItemCache();
            // The path is computed with the workspace-folder category. A null path skips the cache
            // lookup and forces a new instance.
            String absoluteLocalPath = VfsFolderItem.getAbsoluteLocalPath(localFile, dvResource, vfsManager.getCurrentContext(), VfsFolderItemCategory.WORKSPACE_FOLDER);
            if(absoluteLocalPath != null)
                folderItem = folderItemCache.getFolderItemWithLocalPath(absoluteLocalPath);
            // A cached item is checked and adapted to the ROOT category before reuse.
            if(folderItem != null)
                VfsFolderItem.checkAndAdaptCachedFolderItem(folderItem, dvResource, absoluteLocalPath, VfsFolderItemCategory.ROOT);
            if(folderItem == null)
            {
                // The KEEP_LOCAL_FILE marker is replaced by a file built from the computed path,
                // or by NULL_LOCAL_FILE when there is no path.
                if(localFile == VfsFolderItem.KEEP_LOCAL_FILE)
                    if(absoluteLocalPath != null)
                        localFile = vfsManager.getCurrentContext().getFileService().constructFile(absoluteLocalPath);
                    else
                        localFile = VfsFolderItem.NULL_LOCAL_FILE;
                folderItem = new VfsRootFolder(vfsManager, dvResource, localFile, topLevelRoot);
                try
                {
                    boolean doOverwrite = true;
                    // Overwrite is on, so the new root replaces any entry already registered for
                    // it. A failure is recorded as a failed action and rethrown.
                    folderItemCache.addFolderItem(folderItem, doOverwrite);
                }
                catch(VfsException e)
                {
                    VfsActionRecorder.log(VfsActionType.UNSPECIFIED, VfsActionStatus.FAILED, folderItem, "Internal error");
                    throw new VfsException("Internal error: Add file to cache failed", e);
                }
            }
        } else
        {
            folderItem = new VfsRootFolder(vfsManager, dvResource, localFile, topLevelRoot);
        }
        // Both a reused cached item and a new instance go through asRoot before the cast.
        return (VfsRootFolder)folderItem.asRoot();
    }

    public String getName()
    {
        // Every public getter calls checkState on the manager before reading.
        getVfsManager().checkState();
        if(m_isTopLevelRoot)
            return m_context.toString();
        else
            return super.getName();
    }

    public String getBrowsePath()
    {
        getVfsManager().checkState();
        return "/";
    }

    public IVfsRepository[] getRepositories()
    {
        getVfsManager().checkState();
        return getVfsManager().getRepositories();
    }
}
