/*
 * Presents several same-named generic folders, held in m_unambiguousFolders, as one folder item
 * and forwards most queries to them. Name, context, workspace, browse path and category come from
 * the first entry. Workspace lists, location state, sync and removal walk every entry.
 * refreshFolderItems refreshes each underlying folder, joins their children and passes them
 * through compactAmbiguousFolders. That method groups child folders by name and keeps files as
 * they are. Every public method here except isReleased and getVersionedFileSystemManager first
 * calls getVfsManager().checkState(), and getFolderItems refreshes lazily on first use, as tracked
 * by m_isRefreshedOnce.
 */
package com.dranero.dtr.client.lib.vfs.impl;

import com.sap.tc.logging.Location;
import com.sap.tc.logging.Severity;
import com.dranero.dtr.client.lib.protocol.util.LogUtil;
import com.dranero.dtr.client.lib.util.MultiMap;
import com.dranero.dtr.client.lib.vfs.IVersionedFileSystemManager;
import com.dranero.dtr.client.lib.vfs.IVfsAmbiguousFolder;
import com.dranero.dtr.client.lib.vfs.IVfsContext;
import com.dranero.dtr.client.lib.vfs.IVfsFolder;
import com.dranero.dtr.client.lib.vfs.IVfsFolderItem;
import com.dranero.dtr.client.lib.vfs.IVfsGenericFolder;
import com.dranero.dtr.client.lib.vfs.IVfsRootFolder;
import com.dranero.dtr.client.lib.vfs.IVfsWorkspace;
import com.dranero.dtr.client.lib.vfs.IVfsWorkspaceFolder;
import com.dranero.dtr.client.lib.vfs.VfsActionOnFolderItem;
import com.dranero.dtr.client.lib.vfs.VfsException;
import com.dranero.dtr.client.lib.vfs.VfsFolderItemCategory;
import com.dranero.dtr.client.lib.vfs.VfsFolderItemLocationState;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;

class VfsAmbiguousFolder extends VfsFolderItem implements IVfsAmbiguousFolder {
    private final static Location LOCATION = Location.getLocation(VfsAmbiguousFolder.class);

    VersionedFileSystemManager m_vfsManager = null;
    /**
     * Children from the last refresh, after compaction; it stays NO_ITEMS until a refresh finds
     * items, so getItemCount returns 0 before the first refresh.
     */
    IVfsFolderItem[] m_folderItems = NO_ITEMS;
    /**
     * getContext, getWorkspace and getBrowsePath read index 0 without a length check, so they need
     * this array to be non-empty; getName and getCategory fall back when it is empty.
     */
    IVfsGenericFolder[] m_unambiguousFolders;
    /**
     * Set only at the end of a refresh that succeeded; if refreshFolderItems throws before that,
     * it stays false and the next getFolderItems call tries again.
     */
    boolean m_isRefreshedOnce = false;
    
    VfsAmbiguousFolder(VersionedFileSystemManager ambiguousManager, IVfsGenericFolder[] unambiguousFolders) {
        super((unambiguousFolders.length > 0) ? ((VfsFolderItem)unambiguousFolders[0]).m_dvVcr : null, null);
        throw new UnsupportedOperationException("Ambiguous folders are not yet supported");
    }

    /**
     * Returns an ambiguous folder already in the cache for the given folders, or adds a newly
     * built one. The lookup uses the absolute local path of the first folder that has a local
     * file. If no folder has one, it scans the cached items that share each folder's remote
     * locator and takes the first that converts through asAmbiguousFolder. An empty array throws
     * VfsException.
     */
    static VfsAmbiguousFolder not_finished_yet_getVfsAmbiguousFolder(IVfsGenericFolder[] unambiguousFolders) throws VfsException {
        if (unambiguousFolders.length == 0 ) {
            throw new VfsException("Internal error: no unambiguous folders");
        }
        VersionedFileSystemManager vfsManager = (VersionedFileSystemManager) unambiguousFolders[0].getVersionedFileSystemManager();
        FolderItemCache folderItemCache = vfsManager.getFolderItemCache();
        if (unambiguousFolders.length == 0) {
            throw new VfsException("Internal error: creation of ambiguous folder item failed");
        }
        String absoluteLocalPath = null;
        // Only the first folder with a local file decides the lookup path; any later local files
        // are ignored.
        for (int i=0; i<unambiguousFolders.length; i++) {
            IVfsGenericFolder unambiguousFolder = unambiguousFolders[i];
            if (unambiguousFolder.getLocalFile() != null) {
                absoluteLocalPath = unambiguousFolder.getLocalFile().getAbsolutePath();
                break;
            }
        }
        VfsFolderItem folderItem = null;
        VfsAmbiguousFolder ambiguousFolder = null;
        if (absoluteLocalPath == null) {
            for (int i=0; i<unambiguousFolders.length; i++) {
                VfsFolderItem unambiguousFolderItem = (VfsFolderItem) unambiguousFolders[i];
                VfsFolderItem[] folderItems = folderItemCache.getFolderItemsWithBrowsePath(unambiguousFolderItem.getRemoteLocator());
                // The inner loop condition also checks ambiguousFolder == null, so after the first
                // hit no later iteration of the outer loop reassigns it, and the first match
                // across all folders wins.
                for (int j=0; j<folderItems.length && ambiguousFolder == null; j++) {
                    ambiguousFolder = (VfsAmbiguousFolder) folderItems[j].asAmbiguousFolder();
                }
            }
        } else {
            folderItem = folderItemCache.getFolderItemWithLocalPath(absoluteLocalPath);
            if (folderItem != null) {
                ambiguousFolder = (VfsAmbiguousFolder) folderItem.asAmbiguousFolder();
            }
        }
        if (ambiguousFolder != null) {
            return ambiguousFolder;
        }
        VfsAmbiguousFolder newFolderItem = new VfsAmbiguousFolder(vfsManager, unambiguousFolders);
        try {
            boolean doOverwrite = true;
            folderItemCache.addFolderItem(newFolderItem, doOverwrite);
        } catch (VfsException e) {
            // A cache failure is wrapped in a new VfsException, with the original exception kept
            // as its cause.
            throw new VfsException("Internal error: Add ambiguous folder item to cache failed", e);
        }
        return newFolderItem;
    }

    public IVfsContext getContext() {
        getVfsManager().checkState();
        
        return m_unambiguousFolders[0].getContext();
    }

    IVfsWorkspace getWorkspace() {
        return ((VfsFolderItem)m_unambiguousFolders[0]).getWorkspace();
    }

    /**
     * Always throws IllegalStateException, so callers must not ask this item for a connection
     * template id.
     */
    int getConnectionTemplateId() {
        throw new IllegalStateException("Internal error: No unambiguous connection template id available");
    }

    public String getName() {
        getVfsManager().checkState();

        if (m_unambiguousFolders.length > 0 ) {
            return m_unambiguousFolders[0].getName();
        }
        // With no underlying folders, a fixed placeholder text is returned instead of reading
        // index 0.
        return "? (ambiguous folder with no unambiguous folders!)";
    }

    public VfsActionOnFolderItem[] getActionsForCurrentState() {
        getVfsManager().checkState();
        
        return getVfsManager().getAllowedActionsFeature().getAllowedActionsForCurrentState(this);
    }

    /**
     * Collects the workspace of each underlying item that converts to an IVfsFolder. Items whose
     * asFolder is null add nothing, so the result can be shorter than m_unambiguousFolders.
     */
    public IVfsWorkspace[] getWorkspaces() {
        getVfsManager().checkState();
        
        ArrayList unambiguousFolders = new ArrayList();
        IVfsFolder folder;
        for (int i=0; i<m_unambiguousFolders.length; i++) {
            folder = m_unambiguousFolders[i].asFolder();
            if (folder != null) {
                unambiguousFolders.add(folder.getWorkspace());
            }
        }
        IVfsWorkspace[] workspaces = new IVfsWorkspace[unambiguousFolders.size()];
        unambiguousFolders.toArray(workspaces);
        return workspaces;
    }

    /**
     * Workspaces are matched by identity, and the first match is returned, else null;
     * checkParameterState first rejects a workspace owned by a different manager.
     */
    public IVfsFolder getFolderForWorkspace(IVfsWorkspace workspace) {
        getVfsManager().checkState();
        
        checkParameterState(workspace);
        IVfsFolder folder;
        for (int i=0; i<m_unambiguousFolders.length; i++) {
            folder = m_unambiguousFolders[i].asFolder();
            if (folder != null && folder.getWorkspace() == workspace) {
                return folder;
            }
        }
        return null;
    }

    public IVfsFolder createSubfolderForWorkspace(String name, IVfsWorkspace workspace) {
        getVfsManager().checkState();
        
        checkParameterState(workspace);
        return null;
    }

    public int getItemCount() {
        getVfsManager().checkState();
        
        return m_folderItems.length;
    }

    /**
     * Refreshes every underlying folder in order and concatenates their children. For example,
     * folder A holding subfolder x, and folder B holding subfolder y and file f, give three raw
     * items; compaction keeps x, y and f, since no names repeat. The new array is then compared
     * with the previous one, and at most one added-or-removed event is fired on the manager.
     */
    public IVfsFolderItem[] refreshFolderItems() throws VfsException {
        getVfsManager().checkState();
        
        ArrayList allItems = new ArrayList();
        for (int i=0; i<m_unambiguousFolders.length; i++) {
            IVfsGenericFolder unambiguousFolder = m_unambiguousFolders[i].asGenericFolder();
            unambiguousFolder.refreshFolderItems();
            IVfsFolderItem[] folderItems = unambiguousFolder.getFolderItems();
            Collection asCollection = Arrays.asList(folderItems);
            allItems.addAll(asCollection);
        }
        IVfsFolderItem[] folderItems = new IVfsFolderItem[allItems.size()];
        allItems.toArray(folderItems);
        // Snapshot of the previous items, compared through equals and hashCode to detect additions
        // and removals.
        HashSet oldFolderItems = new HashSet(Arrays.asList(m_folderItems));
        // Compaction is skipped for an empty list, because compactAmbiguousFolders throws on an
        // empty array.
        m_folderItems = (folderItems.length == 0) ? NO_ITEMS : compactAmbiguousFolders(folderItems);
        m_isRefreshedOnce = true;
        
        // Find out if we have to fire a folder item added/removed event on vfs
        // manager level:
        IVfsFolderItem folderItem;
        // Each current item is removed from the old set. The first item that is not found counts
        // as an addition: it fires the event and returns early, skipping the removal check below.
        for (int i=0; i<m_folderItems.length; i++) {
            folderItem = m_folderItems[i];
            if (!oldFolderItems.remove(folderItem)) {
                // A new one
                getVfsManager().fireEventFolderItemsAddedOrRemoved(this);
                return m_folderItems;
            }
        }
       
        // Reached only when every current item was already present; anything left in the old set
        // was removed.
        if (!oldFolderItems.isEmpty()) {
            // Some item got lost
            getVfsManager().fireEventFolderItemsAddedOrRemoved(this);
        }
        return m_folderItems;
    }

    public IVfsFolderItem[] getFolderItems() {
        getVfsManager().checkState();
        
        // Lazy first refresh. A VfsException is logged rather than thrown, and the array as it
        // stands (possibly NO_ITEMS) is returned.
        if (!m_isRefreshedOnce) {
            try {
                refreshFolderItems();
            } catch (VfsException x) {
                LogUtil.traceCaughtExceptionWithStackTrace(LOCATION, x, Severity.ERROR);
            }
        }
        return m_folderItems;
    }

    /**
     * Category comes from the type of the first folder only. The instanceof checks run in order,
     * so a folder that implements several of these interfaces gets the first matching category.
     */
    public VfsFolderItemCategory getCategory() {
        getVfsManager().checkState();
        
        if (m_unambiguousFolders.length == 0) {
            return VfsFolderItemCategory.UNKNOWN;
        }
        IVfsGenericFolder folder = m_unambiguousFolders[0].asGenericFolder();
        if (folder instanceof IVfsFolder) {
            return VfsFolderItemCategory.AMBIGUOUS_FOLDER;
        } else if (folder instanceof IVfsWorkspace) {
            return VfsFolderItemCategory.AMBIGUOUS_WORKSPACE;
        } else if (folder instanceof IVfsWorkspaceFolder) {
            return VfsFolderItemCategory.AMBIGUOUS_WORKSPACE_FOLDER;
        } else if (folder instanceof IVfsRootFolder) {
            return VfsFolderItemCategory.AMBIGUOUS_ROOT;
        } else {
            return VfsFolderItemCategory.UNKNOWN;
        }
    }

    /**
     * Any underlying folder that is neither DELETED nor NOT_MOUNTED makes the result
     * PARTLY_MOUNTED at once. Otherwise the result is DELETED only if every folder is deleted, and
     * NOT_MOUNTED if not. Example: states DELETED and NOT_MOUNTED give deletedCount 1 of 2, so
     * NOT_MOUNTED. An empty array gives 0 == 0, so DELETED.
     */
    public VfsFolderItemLocationState getLocationState() {
        getVfsManager().checkState();
        
        int deletedCount = 0;
        for (int i=0; i<m_unambiguousFolders.length;i++) {
            IVfsGenericFolder unambiguousFolder = m_unambiguousFolders[i];
            if (unambiguousFolder.getLocationState() == VfsFolderItemLocationState.DELETED) {
                deletedCount++;
            } else if (unambiguousFolder.getLocationState() == VfsFolderItemLocationState.NOT_MOUNTED) {
                // Keep looking
            } else {
                setLocationState(VfsFolderItemLocationState.PARTLY_MOUNTED);
                return m_locationState;
            }
        }
        
        if (deletedCount == m_unambiguousFolders.length) {
            setLocationState(VfsFolderItemLocationState.DELETED);
        } else {
            setLocationState(VfsFolderItemLocationState.NOT_MOUNTED);
        }
        return m_locationState;
    }

    /**
     * Syncs each folder in order. An exception from any folder ends the loop and leaves the
     * location state unchanged, so SYNCED_TO_LATEST is set only after every folder has synced.
     */
    public void sync() throws VfsException {
        getVfsManager().checkState();

        for (int i=0; i<m_unambiguousFolders.length; i++) {
            IVfsGenericFolder unambiguousFolder = m_unambiguousFolders[i];
            unambiguousFolder.sync();
        }
        setLocationState(VfsFolderItemLocationState.SYNCED_TO_LATEST);
        
    }

    public void syncToDate(Calendar calendar) throws VfsException {
        
        throw new UnsupportedOperationException("Not yet supported");
    }

    /**
     * Tries to remove every folder even after one fails, logging each failure. The state becomes
     * SERVER_ONLY only when no removal threw.
     */
    public void removeFromClient() {
        getVfsManager().checkState();

        boolean allUnambiguousFoldersRemoved = true;
        for (int i=0; i<m_unambiguousFolders.length; i++) {
            IVfsGenericFolder unambiguousFolder = m_unambiguousFolders[i];
            try {
                unambiguousFolder.removeFromClient();
            } catch (VfsException e) {
                allUnambiguousFoldersRemoved = false;
                LogUtil.traceCaughtExceptionWithStackTrace(LOCATION, e, Severity.ERROR);
            }
        }
        if (allUnambiguousFoldersRemoved) {
            setLocationState(VfsFolderItemLocationState.SERVER_ONLY);
        }
    }

    /**
     * Reports released when no manager is set or when the manager says it is released; unlike
     * getVersionedFileSystemManager, it never throws.
     */
    public boolean isReleased() {
        return m_vfsManager == null || m_vfsManager.isReleased();
    }

    public IVfsGenericFolder[] getUnambiguousFolders() {
        getVfsManager().checkState();
        
        return m_unambiguousFolders;
    }

    /**
     * Groups folder items by name in a MultiMap. A name held by several folders gets all of them
     * passed to the VfsAmbiguousFolder constructor, and a single folder passes through unchanged.
     * Items whose asGenericFolder is null are appended after all folders, in input order. The
     * order among folders follows the MultiMap's key set.
     */
    static IVfsFolderItem[] compactAmbiguousFolders(IVfsFolderItem[] folderItems) throws VfsException {
        if (folderItems.length == 0 ) {
            throw new VfsException("Internal error: no unambiguous folders");
        }
        VersionedFileSystemManager vfsManager = (VersionedFileSystemManager) folderItems[0].getVersionedFileSystemManager();
        ArrayList unambiguousFiles = new ArrayList();
        MultiMap bindingNames = new MultiMap();
        for (int i=0; i<folderItems.length; i++) {
            IVfsGenericFolder folder = folderItems[i].asGenericFolder();
            if (folder != null) {
                bindingNames.put(folder.getName(), folder);
            } else {
                 unambiguousFiles.add(folderItems[i]);
            }
        }
        // Sized for the worst case, where no names repeat, and trimmed to count at the end.
        IVfsFolderItem[] compacted = new IVfsFolderItem[folderItems.length];
        Collection values;
        IVfsFolderItem folderItem;
        int count = 0;
        for(Iterator keys = bindingNames.keySet().iterator(); keys.hasNext(); ) {
            String key = (String) keys.next();
            values = bindingNames.getAll(key);
            if (values.size() > 1) {
                IVfsGenericFolder[] items = new IVfsGenericFolder[values.size()];
                values.toArray(items);
                compacted[count++] = new VfsAmbiguousFolder(vfsManager, items);
            } else {
                compacted[count++] = (IVfsFolderItem) values.iterator().next();
            }
        }
        for (int i=0; i<unambiguousFiles.size(); i++) {
            folderItem = (IVfsFolderItem) unambiguousFiles.get(i);
            compacted[count++] = folderItem;
        }
        // Example: folders x, x, y and file f give keys x and y plus one file, so count is 3 and
        // the array shrinks from 4 to 3.
        folderItems = new IVfsFolderItem[count];
        System.arraycopy(compacted, 0, folderItems, 0, count);
        return folderItems;
    }

    public IVersionedFileSystemManager getVersionedFileSystemManager() {
        if (m_vfsManager == null || m_vfsManager.isReleased()) {
            throw new IllegalStateException("Versioned file system manager was released");
        }
        return m_vfsManager;
    }

    /**
     * Compares managers by identity. A workspace from another manager throws
     * IllegalArgumentException, and a released manager here throws IllegalStateException through
     * getVersionedFileSystemManager.
     */
    private void checkParameterState(IVfsWorkspace workspace) {
        if (workspace.getVersionedFileSystemManager() != getVersionedFileSystemManager()) {
            throw new IllegalArgumentException("Internal error: parameter with different versioned file system manager");
        }
    }

    /**
     * Refreshes only when no items are held, so a non-empty array answers false without touching
     * the underlying folders.
     */
    public boolean isEmpty() throws VfsException {
        getVfsManager().checkState();
        
        if (m_folderItems.length == 0) {
            refreshFolderItems();
            if (m_folderItems.length == 0) {
                return true;
            }
        }
        return false;
    }
    
    public String getBrowsePath() throws VfsException {
        getVfsManager().checkState();
        
        return m_unambiguousFolders[0].getBrowsePath();
    }

    /**
     * Returns the first underlying item that converts to a folder and is mounted, or null; the
     * cast relies on asFolder returning a VfsFolder.
     */
    VfsFolder getUnambiguousMountedFolder() {
        VfsFolder folder;
        for (int i=0; i<m_unambiguousFolders.length; i++) {
            folder = (VfsFolder) m_unambiguousFolders[i].asFolder();
            if (folder != null) {
                if (folder.isMounted()) {
                    return folder;
                }
            }
        }
        return null;
    }

}
