package com.dranero.dtr.client.lib.vfs.impl;

import com.sap.tc.logging.Location;
import com.dranero.dtr.client.lib.protocol.util.LogUtil;
import com.dranero.dtr.client.lib.util.MultiMap;
import com.dranero.dtr.client.lib.util.PathUtilities;
import com.dranero.dtr.client.lib.vfs.IVfsContext;
import com.dranero.dtr.client.lib.vfs.IVfsRemoteLocator;
import com.dranero.dtr.client.lib.vfs.VfsException;
import com.dranero.dtr.client.lib.vfs.fileservice.IFileService;
import com.dranero.dtr.client.lib.vfs.fileservice.LocalFileService;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * This cache contains all FolderItems necessary for the VFS. It swaps the entries which are not
 * accessed often with weak references into another storage area to free space.
 */
final class FolderItemCache {

    /**
     * The location for tracing / logging.
     */
    private static final Location LOCATION = Location.getLocation(FolderItemCache.class);

    /**
     * Configure maximal size of cache. Default is 10000.
     */
    private static final Integer CONFIG_MOUNTED_ITEMS_CACHE_SIZE = Integer.getInteger("vfs.cache.mounted_items.size");

    /**
     * Use this as fallback value for the size of the mounted items cache.
     */
    private long m_mountedItemsCacheSize = 10000;

    /**
     * Configure swapping number of cache. Default is 1000.
     */
    private static final Integer CONFIG_MOUNTED_ITEMS_CACHE_SWAPPING_NUMBER =
        Integer.getInteger("vfs.cache.mounted_items.swapping_number");

    /**
     * Use this as fallback value for the swapping number of the mounted items cache.
     */
    private long m_mountedItemsCacheSwappingNumber = 1000;

    /**
     * Configure expired time of shadow cache. Default is 1800000 millis == 30min.
     */
    private static final Integer CONFIG_MOUNTED_ITEMS_SHADOW_CACHE_EXPIRED_TIME =
        Integer.getInteger("vfs.cache.mounted_items.shadow_expired_time");

    /**
     * Use this as fallback value for the expired time of shadow cache. Default is 30 minutes.
     */
    private long m_mountedItemsShadowCacheExpiredTime = 1800000;

    /**
     * Configure consistency checking of cache. If the property is set to true this is
     * an expensive operation.
     */
    private static final boolean CONFIG_MOUNTED_ITMES_CACHE_CHECKING =
        Boolean.getBoolean("vfs.cache.consistency.check");

    /**
     * Use this as fallback value for consistency checking of cache. Default is off.
     */
    private static boolean m_mountedItemsCacheChecking = false;

    /**
     * The context from which we get remote locators.
     */
    private IVfsContext m_context = null;

    /**
     * The mounted repositories of the current vfs.
     */
    private HashMap m_repositories = null;

    /**
     * The set of mounted vfs items from this vfs manager.
     */
    private HashMap m_workspaces = null;

    /**
     * The collection of vfs items which are locally available. The collection consists of
     * Entry objects containing a vfs item and as key absolute local path. The collection is
     * accessible by the path as well as sorted by the access time.
     */
    private CacheWithWeakShadow m_itemsWithLocalPath = null;

    /**
     * The collection of vfs items which are only accessible by their browse path.
     */
    private MultiMap m_itemsOnlyWithBrowsePath = new MultiMap();

    /**
     * Initializes new instance of FolderItemCache.
     */
    private FolderItemCache(HashMap repositories, HashMap workspaces, IVfsContext context) {
        // The three Integer settings are read from system properties once, when the class loads;
        // later changes to those properties have no effect. A missing or non-numeric value gives
        // null and keeps the field default. A configured size of zero or less is stored as 0,
        // which turns swapping off in CacheWithWeakShadow.
        if (CONFIG_MOUNTED_ITEMS_CACHE_SIZE != null) {
            if (CONFIG_MOUNTED_ITEMS_CACHE_SIZE.longValue() <= 0) {
                m_mountedItemsCacheSize = 0;
            } else {
                m_mountedItemsCacheSize = CONFIG_MOUNTED_ITEMS_CACHE_SIZE.longValue();
            }
        }
        
        if (CONFIG_MOUNTED_ITEMS_CACHE_SWAPPING_NUMBER != null 
            && CONFIG_MOUNTED_ITEMS_CACHE_SWAPPING_NUMBER.longValue() > 0) {
            m_mountedItemsCacheSwappingNumber = CONFIG_MOUNTED_ITEMS_CACHE_SWAPPING_NUMBER.longValue();
        }
        
        if (CONFIG_MOUNTED_ITEMS_SHADOW_CACHE_EXPIRED_TIME != null
            && CONFIG_MOUNTED_ITEMS_SHADOW_CACHE_EXPIRED_TIME.longValue() > 0) {
            m_mountedItemsShadowCacheExpiredTime = CONFIG_MOUNTED_ITEMS_SHADOW_CACHE_EXPIRED_TIME.longValue();
        }     
        
        m_mountedItemsCacheChecking = CONFIG_MOUNTED_ITMES_CACHE_CHECKING;
        
        m_context = context;
        m_repositories = repositories;
        m_workspaces = workspaces;
        
        m_itemsWithLocalPath = new CacheWithWeakShadow(
            m_mountedItemsCacheSize, m_mountedItemsCacheSwappingNumber, m_mountedItemsShadowCacheExpiredTime);
        m_itemsWithLocalPath.setCacheChecking(m_mountedItemsCacheChecking);
    }

    /**
     * Refreshes the folder item cache in the passed vfs manager and in all
     * VfsRepositories.
     * @param vfsManager  The vfs manager to set the new folder item cache in.
     * @param repositories  The map of mounted repositories to get all repositories in which
     *                      the folder item cache is to be refreshed.
     * @param workspaces    The map of mounted workspaces for the created folder item cache.
     * @param context   The vfs context for the created folder item cache.
     */
    static void refreshFolderItemCache(VersionedFileSystemManager vfsManager,
                                       HashMap repositories, HashMap workspaces, IVfsContext context) {
        // The new cache is set in the manager before the repositories, and each repository is
        // switched to the same instance. The previous cache is not released here.
        FolderItemCache folderItemCache = new FolderItemCache(repositories, workspaces, context);
        vfsManager.setFolderItemCache(folderItemCache);
        for (Iterator repositoryIterator = repositories.values().iterator(); repositoryIterator.hasNext(); ) {
            VfsRepository nextRepository = (VfsRepository)repositoryIterator.next();
            nextRepository.setFolderItemCache(folderItemCache);
        }
    }

    /**
     * Unregisters this folder item cache in all VfsRepositories and clears its contents.
     */
    void release() {
        // The repositories are unregistered first, while m_repositories is still set. The maps
        // cleared below are the same instances passed to the constructor, so the caller's
        // repository and workspace maps are emptied too. Any later call on this instance fails on
        // the nulled fields.
        for (Iterator repositoryIterator = m_repositories.values().iterator(); repositoryIterator.hasNext(); ) {
            VfsRepository nextRepository = (VfsRepository)repositoryIterator.next();
            nextRepository.setFolderItemCache(null);
        }
        m_context = null;
        m_itemsOnlyWithBrowsePath.clear();
        m_itemsOnlyWithBrowsePath = null;
        m_itemsWithLocalPath.clear();
        m_itemsWithLocalPath = null;
        m_repositories.clear();
        m_repositories = null;
        m_workspaces.clear();
        m_workspaces = null;
    }

    /**
     * Returns the entry found for the passed local path, or null if there is no such entry in the
     * cache.
     * @param absoluteLocalPath  Local path for which the entry has to be returned.
     */
    private VfsFolderItem getItemFromCacheWithLocalPath(String absoluteLocalPath) {
        return (VfsFolderItem)m_itemsWithLocalPath.get(absoluteLocalPath);
    }

    /**
     * Adds the passed folder item to the cache with local path.
     */
    private void addItemToCacheWithLocalPath(VfsFolderItem folderItem) {
        // The key uses the item's own context separator, while lookups use m_context's separator.
        // Both sides must strip the trailing separator the same way, or lookups will miss the
        // entry.
        String unifiedLocalPath = Util.preventTrailingFileSeparator(folderItem.getLocalPath(),
                                                                    folderItem.getContext().
                                                                        getFileService().getSeparator());
        m_itemsWithLocalPath.put(unifiedLocalPath, folderItem);
    }

    /**
     * Removes the entry with the passed local path from this cache. If there is no such entry,
     * an error is logged.
     */
    void removeFolderItem(String absoluteLocalPath) {
        m_itemsWithLocalPath.remove(absoluteLocalPath);
    }

    /**
     * Returns the workspace found for the passed url, or null if there is no workspace for
     * this url.
     * @param url  Browse path for which the mounted workspace should be returned.
     * @return Return value is an instance of VfsWorkspace, or null if the mounted item could not be
     *         found.
     */
    private VfsWorkspace getItemFromWorkspaceCache(String url) {
        // Lookups add a trailing slash, but entries are stored under workspace.getUrl() unchanged.
        // A workspace is found here only if its URL already ends with a slash.
        return (VfsWorkspace)m_workspaces.get(Util.assureTrailingSlash(url));
    }

    /**
     * Returns all mounted workspaces from the workspace cache whose url starts with the passed url.
     * Returns an empty list if there are no items in the workspace cache with the passed url.
     * @param fromUrl  Url prefix of the workspaces to be returned.
     * @return Return value is a list that contains VfsWorkspaces, or an empty list if there are
     *         no such items in the workspace cache.
     */
    private List getItemsFromWorkspaceCacheStartingWithUrl(String fromUrl) {
        Iterator urlIterator = m_workspaces.keySet().iterator();
        List workspaces = new ArrayList();
        while (urlIterator.hasNext()) {
            String url = (String)urlIterator.next();
            // The map is a HashMap, so keys come back in no fixed order. All keys are scanned,
            // and every prefix match is returned.
            if (url.startsWith(fromUrl)) {
                workspaces.add(m_workspaces.get(url));
            }
        }
        return workspaces;
    }

    /**
     * Adds the passed workspace to the mounted workspaces. If there is already an item
     * in the cache with the same url, the item is replaced by the passed item.
     * @throws VfsException  If there is a connectivity problem.
     */
    private void addItemToWorkspaceCache(VfsWorkspace workspace) throws VfsException {
        m_workspaces.put(workspace.getUrl(), workspace);
    }

    /**
     * Returns the folder item found for the passed local path by this folder item cache. If the
     * folder item was not found, null is returned.
     * @param absoluteLocalPath  Local path of the requested folder item.
     * @return Return value is the found folder item or null if the folder item was not found.
     */
    VfsFolderItem getFolderItemWithLocalPath(String absoluteLocalPath) {
        String unifiedLocalPath =
            Util.preventTrailingFileSeparator(absoluteLocalPath, m_context.getFileService().getSeparator());
        VfsFolderItem folderItem = getItemFromCacheWithLocalPath(unifiedLocalPath);
        // The workspace cache is consulted only when the local-path cache has no entry. The remote
        // locator is resolved from the path as passed, not from the unified path.
        if (folderItem == null) {
            IVfsRemoteLocator remoteLocator = m_context.getRemoteLocator(absoluteLocalPath);
            if (remoteLocator == null) {
                return null;
            }
            // The trailing separator is stripped here, and getItemFromWorkspaceCache adds a
            // trailing slash back before the lookup.
            String url = Util.preventTrailingFileSeparator(m_context.getUrl(remoteLocator),
                                                           m_context.getFileService().getSeparator());
            folderItem = getItemFromWorkspaceCache(url);
        }
        return folderItem;
    }

    /**
     * Returns the workspace whose URL is <code>url</code>.
     * @param url URL of an existing workspace.
     * @return the workspace whose URL is <code>url</code> or null if the workspace is not found.
     */
    VfsWorkspace getWorkspace(String url) {
        return getItemFromWorkspaceCache(url);
    }

    /**
     * Returns the folder item found for the passed browse path by this folder item cache. If the
     * folder items was not found, null is returned. The following is checked: The path name is
     * transformed into a local path by the vfs context. After that it is checked if a folder item
     * for this local path exists in the cache.
     * @param remoteLocator  Remote locator of the requested folder item.
     * @return Return value is an array of VfsFolderItems or null if no folder item was found by
     *         this cache.
     */
    VfsFolderItem[] getFolderItemsWithBrowsePath(IVfsRemoteLocator remoteLocator) {
        // The result is null, never an empty array, when nothing is found. It holds at most one
        // item.
        VfsFolderItem result[] = null;
        String absoluteLocalPath = m_context.getAbsoluteLocalPath(remoteLocator.getConnectionTemplateId(),
                                                                  remoteLocator.getAbsoluteRemotePath());
        if (absoluteLocalPath != null) {
            VfsFolderItem folderItem = getFolderItemWithLocalPath(absoluteLocalPath);
            if (folderItem != null) {
                result = new VfsFolderItem[] { folderItem };
            }
        }
        return result;
    }

    /**
     * Adds a folder item to the cache. Workspaces are added to the workspace cache, other mounted
     * folder items are added with their local path.
     * @param folderItem  Folder item to be added to the cache.
     * @param doOverwrite  Not evaluated; an existing entry is always replaced.
     * @throws VfsException  If the workspace url or the local path can not be retrieved.
     */
    void addFolderItem(VfsFolderItem folderItem, boolean doOverwrite) throws VfsException {
        // Workspaces go only to the workspace cache. Mounted non-workspace items are keyed by
        // local path. Items that are neither are not cached at all.
        VfsWorkspace workspace = (VfsWorkspace)folderItem.asWorkspace();
        if (workspace != null) {
            addItemToWorkspaceCache(workspace);
        } else if (folderItem.isMounted()) {
            addItemToCacheWithLocalPath(folderItem);
        }
    }

    /**
     * Updates the timestamp of the cached item for the passed folder item. Performance
     * optimization for workspaces and versionable folders to increase the cache hit ratio of
     * the folder item.
     * @param folderItem  The folder item whose timestamp shall be updated.
     * @throws VfsException  If the local path of the folder item can not be retrieved.
     */
    void touchFolderItemWithLocalPath(VfsFolderItem folderItem) throws VfsException {
        VfsWorkspace workspace = (VfsWorkspace)folderItem.asWorkspace();
        // Workspaces are kept only in the workspace map, so they have no timestamp to touch.
        if (workspace != null) {
            // workspaces are not kept in the cache with local path
        } else if (folderItem.isMounted()) {
            String unifiedLocalPath =
                Util.preventTrailingFileSeparator(folderItem.getLocalPath(),
                                                  m_context.getFileService().getSeparator());
            m_itemsWithLocalPath.touch(unifiedLocalPath, folderItem);
        }
    }

    /**
     * Returns a TreeMap containing all folder items found in the cache which have the passed 
     * path as prefix. The returned TreeMap is sorted by the absolute local paths of the items. If
     * no items are found, an empty TreeMap is returned.
     * @param absoluteLocalPathOfTreeRoot  Prefix of all returned folder items.
     * @return Returns the TreeMap containing the found folder items which are nested under the
     *         local path. The objects in the map are instances of VfsFolderItem.
     */
    TreeMap getFolderItemTreeWithLocalRoot(String absoluteLocalPathOfTreeRoot) {
        TreeMap folderItemTree = new TreeMap();
        // Add the item to the resulting map that has its path equal to it's local path.
        IFileService localFileService = new LocalFileService();
        String fromPathWithoutTrailingSeparator =
            PathUtilities.preventTrailingSeparator(absoluteLocalPathOfTreeRoot, localFileService);
        VfsFolderItem folderItem = (VfsFolderItem)m_itemsWithLocalPath.get(fromPathWithoutTrailingSeparator);
        if (folderItem != null) {
            // A file root returns at once, without children and without the workspace lookup
            // below.
            if (folderItem.asFile() != null) {
                // a file has no children
                folderItemTree.put(fromPathWithoutTrailingSeparator, folderItem);
                return folderItemTree;
            }
            // add all children
            String fromPathWithTrailingSeparator =
                PathUtilities.assureTrailingSeparator(absoluteLocalPathOfTreeRoot, localFileService);
            String toPath = new StringBuffer().append(fromPathWithTrailingSeparator).append('\uFFFF').toString();
            folderItemTree = m_itemsWithLocalPath.getEntrySubTree(fromPathWithTrailingSeparator, toPath);
            // The root key has no trailing separator, so it falls outside the range above. It is
            // therefore added on its own.
            folderItemTree.put(fromPathWithoutTrailingSeparator, folderItem);
        } else {
            // add all children
            String fromPathWithTrailingSeparator =
                PathUtilities.assureTrailingSeparator(absoluteLocalPathOfTreeRoot, localFileService);
            String toPath = new StringBuffer().append(fromPathWithTrailingSeparator).append('\uFFFF').toString();
            folderItemTree = m_itemsWithLocalPath.getEntrySubTree(fromPathWithTrailingSeparator, toPath);
        }

        // add workspaces whose url starts with the url of the tree root
        String canonicalFromPath = null;
        // If the path cannot be made canonical, or it has no remote locator, the items found so
        // far are returned without workspaces.
        try {
            canonicalFromPath = new File(fromPathWithoutTrailingSeparator).getCanonicalPath();
        } catch (IOException ex) {
            return folderItemTree;
        }
        IVfsRemoteLocator fromRemoteLocator = m_context.getRemoteLocator(canonicalFromPath);
        if (fromRemoteLocator == null) {
            return folderItemTree;
        }
        String fromUrl = m_context.getUrl(fromRemoteLocator);
        
        List workspaces = getItemsFromWorkspaceCacheStartingWithUrl(fromUrl);
        Iterator workspacesIterator = workspaces.iterator();
        while (workspacesIterator.hasNext()) {
            VfsWorkspace workspace = (VfsWorkspace)workspacesIterator.next();
            // Workspaces are keyed by their local path here. A workspace whose local path equals a
            // key already in the map replaces that entry.
            folderItemTree.put(workspace.getLocalPath(), workspace);
            
        }
        return folderItemTree;
    }

    /**
     * Removes from this cache the folder items for the passed local paths. Workspaces are skipped.
     * For local paths which could not be found in the cache an error is logged.
     * @param folderItemMap  Map containing local paths as keys and folder items as values which
     *                       have to be removed from this cache.
     */
    void removeFolderItemsWithLocalPath(Map folderItemMap) {
        Set folderItemKeySet = new HashSet();
        for (Iterator folderItemIterator = folderItemMap.keySet().iterator(); folderItemIterator.hasNext(); ) {
            String absoluteLocalPath = (String)folderItemIterator.next();
            // Workspaces are skipped because they are never in the local-path cache, and removing
            // them there would log an error. Every value must be a non-null VfsFolderItem, or the
            // cast or the call fails.
            if (((VfsFolderItem)folderItemMap.get(absoluteLocalPath)).asWorkspace() == null) {
                folderItemKeySet.add(absoluteLocalPath);
            }
        }
        m_itemsWithLocalPath.removeEntriesWithKey(folderItemKeySet);
    }
    
    /**
     * The internal cache combination with a weak referenced shadow cache. The cache consists of
     * a cache map, a tree map ordered by access time which is kept in sync with the cache map,
     * and a shadow cache map holding weak references.
     */
    private class CacheWithWeakShadow {

        /**
         * Collection of CacheEntryWithTimestamp objects. The key of the entries
         * is an object of class comparable.
         */
        private HashMap m_cache = new HashMap();

        /**
         * Collection of CacheEntryWithTimestamp objects. The collection is 
         * ordered by the timestamp (primary sort key) of the objects and as secondary
         * sort key by the keys of the objects.
         * @see CacheEntryWithTimestamp#compareTo(Object)
         */
        private TreeMap m_invertedCache = new TreeMap();
       
        /**
         * Collection of WeakCacheEntry objects. The key of the entries
         * is an object of class comparable.
         */
        private HashMap m_shadowCache = new HashMap();
        
        /**
         * The timestamp of the shadow cache.
         */
        private long m_shadowCacheTimestamp = 0;
        
        /**
         * The maximum number of objects in the cache. Zero turns the swapping off.
         */
        private long m_cacheSize = 10000;
        
        /**
         * The number of objects from the front of the inverted cache that are 
         * moved to the shadow cache if the cache is full.
         */
        private long m_cacheSwappingNumber = 1000;
        
        /**
         * The time span after which released entries are removed from the shadow cache.
         */
        private long m_shadowCacheExpiredTime = 1800000;
        
        /**
         * Flag if the checking of the caches is turned on.
         */
        private boolean m_cacheCheckingOn = false;
        
        /**
         * Sets the cache checking flag. If the flag is on, consistency checks are done if implemented.
         */
        void setCacheChecking(boolean cacheCheckingOn) {
            m_cacheCheckingOn = cacheCheckingOn;
        }
        
        /**
         * Returns the cache checking flag. If the flag is on, consistency checks are done if implemented.
         */
        boolean isCacheCheckingOn() {
            return m_cacheCheckingOn;
        }
        
        /**
         * Creates a new instance of CacheWithWeakShadow with the passed limit for the cache size, the number of swappings
         * from cache to shadow cache and the time span for the expiration of the shadow cache.
         * @param cacheSize  The maximum size of the cache. If an overflow is detected, entries are moved to the shadow
         *                   cache. A zero or negative value for the cacheSize means, that the swapping is switched off.
         *                   Only a positive cacheSize turns on the swapping between cache and shadow cache.
         * @param cacheSwappingNumber  The number of entries moved from the cache to the shadow cache in one shot.
         * @param shadowCacheExpiredTime  The time after which released entries are removed from the shadow cache.
         */
        CacheWithWeakShadow(long cacheSize, long cacheSwappingNumber, long shadowCacheExpiredTime) {
            m_cacheSize = cacheSize;
            m_cacheSwappingNumber = cacheSwappingNumber;
            m_shadowCacheExpiredTime = shadowCacheExpiredTime;
            // The shadow cache timestamp starts at construction time, so the first cleanup can
            // happen only one full expiry interval later.
            m_shadowCacheTimestamp = System.currentTimeMillis();
        }
        
        /**
         * Combines the entries of Comparable key and value with the timestamp of the last access of these entries. The timestamp is
         * set on creation and can then be modified by method calls to touchEntry() and getValueAndTouchTimestamp(). A comparison
         * of two entries will compare the timestamp before it compares the keys.
         */
        private class CacheEntryWithTimestamp implements Comparable {
            /**
             * The key of the entry.
             */
            private Comparable m_key;
            
            /**
             * The value of the entry.
             */
            private Object m_value;
            
            /**
             * The timestamp of the entry.
             */
            private Long m_timestamp;
            
            /**
             * Creates a new instance of the CacheEntryWithTimestamp and initializes the timestamp as the last access time.
             * @param key  Key of the entry.
             * @param object  Value of the entry.
             */
            CacheEntryWithTimestamp(Comparable key, Object object) {
                m_key = key;
                m_value = object;
                m_timestamp = new Long(System.currentTimeMillis());
            }
            
            /**
             * Compares this object with the specified object for order. Returns a negative integer, zero,
             * or a positive integer as this object is less than, equal to, or greater than the specified
             * object. The CacheEntryWithTimestamp objects are ordered first by the timestamp of the access
             * and as secondary key by the key compared with the compareTo()-method of the key.
             * @see java.lang.Comparable#compareTo(Object) 
             */
            public int compareTo(Object o) {
                CacheEntryWithTimestamp entry = (CacheEntryWithTimestamp)o;
                if (this == entry) {
                    return 0;
                }
                // Entries are ordered by access time, and that timestamp can change. An entry's
                // timestamp must not change while the entry is in the inverted cache, or the
                // TreeMap can no longer find or remove it. Equal timestamps fall back to comparing
                // keys, so two entries touched in the same millisecond stay separate keys.
                if (this.getTimestamp() < entry.getTimestamp()) {
                    return -1;
                } else if (this.getTimestamp() > entry.getTimestamp()) {
                    return 1;
                } // now return compare on key
                return this.getKey().compareTo(entry.getKey());
            }
            
            /**
             * Returns the key of the entry.
             */
            Comparable getKey() {
                return m_key;
            }
            
            /**
             * Returns the value of the entry.
             */
            Object getValue() {
                return m_value;
            }
            
            /**
             * Returns the timestamp of the last access of this entry.
             */
            Long getTimestamp() {
                return m_timestamp;
            }
            
            /**
             * Updates the timestamp of the entry with the actual timestamp.
             */
            void touchEntry() {
                m_timestamp = new Long(System.currentTimeMillis());
            }
            
            /**
             * Returns the value of the last access of this entry. The timestamp is updated at the same time
             * with the actual timestamp.
             */
            Object getValueAndTouchTimestamp() {
                touchEntry();
                return getValue();
            }
        }
        
        /**
         * Combines the key of an entry with a weak reference to its value.
         */
        private class WeakCacheEntry {
            
            /**
             * The key of the entry.
             */
            private Comparable m_key = null;
            
            /**
             * The WeakReference for the cache entry.
             */
            private WeakReference m_weakReference = null;
            
            /**
             * Creates a new instance of the weak cache entry.
             * @param key  The key of the entry.
             * @param value  The value of the entry.
             */
            WeakCacheEntry(Comparable key, Object value) {
                m_key = key;
                // Only a weak reference is kept, so a swapped-out item can be collected once
                // nothing else holds it.
                m_weakReference = new WeakReference(value);
            }
            
            /**
             * Returns the value associated with the weak reference. If the garbage collector has removed
             * the reference in the meanwhile, the null object is returned. 
             */
            Object getValue() {
                return m_weakReference.get();
            }
            
            /**
             * Returns the key of the entry.
             */
            Comparable getKey() {
                return m_key;
            }
            
            /**
             * Returns true if the reference was already released.
             */
            boolean isReferenceReleased() {
                return m_weakReference.get() == null;
            }
        }
        
        /**
         * Returns the value associated with the passed key of the entry. If the value can't be found in
         * the cache, null is returned.
         * @return Returns the entry that is found in the cache for the passed key, or null if there is
         *         no such entry in the cache.
         */
        CacheEntryWithTimestamp getEntryFromCache(Comparable key) {
            return (CacheEntryWithTimestamp)m_cache.get(key);
        }
        
        /**
         * Puts an entry into the cache.
         */
        void putEntryIntoCache(Comparable key, CacheEntryWithTimestamp entry) {
            m_cache.put(key, entry);
        }
        
        /**
         * Removes an entry given by its key from cache. Returns true if the remove operation was successful,
         * and otherwise false.
         */
        boolean removeEntryFromCache(Comparable key) {
            return m_cache.remove(key) != null;
        }
        
        /**
         * Puts an entry into the TreeMap of the inverted cache.
         * @param entry  Entry to be added in the inverted cache.
         */
        void putEntryIntoInvertedCache(CacheEntryWithTimestamp entry) {
            m_invertedCache.put(entry, entry);
        }
        
        /**
         * Removes an entry from the TreeMap of the inverted cache.
         * @return Returns true if the remove operation was successful, and otherwise false.
         */
        boolean removeEntryFromInvertedCache(CacheEntryWithTimestamp entry) {
            return m_invertedCache.remove(entry) != null;
        }
        
        /**
         * Returns the value associated with the passed key of the entry. If the value can't be found in
         * the shadow cache, null is returned.
         * @return Returns the entry that is found in the shadow cache for the passed key, or null if
         *         there is no such entry in the shadow cache.
         */
        WeakCacheEntry getEntryFromShadowCache(Comparable key) {
            return (WeakCacheEntry)m_shadowCache.get(key);
        }
        
        /**
         * Puts an entry into the shadow cache.
         */
        void putEntryIntoShadowCache(Comparable key, WeakCacheEntry entry) {
            m_shadowCache.put(key, entry);
        }
        
        /**
         * Removes an entry given by its key from shadow cache. Returns true if the remove operation was successful,
         * and otherwise false.
         */
        boolean removeEntryFromShadowCache(Comparable key) {
            return m_shadowCache.remove(key) != null;
        }
        
        /**
         * Checks if swapping is turned on.
         */
        private boolean isSwappingTurnedOn() {
            // A cache size of zero or less turns off the inverted cache, the shadow cache and the
            // overflow handling together.
            return m_cacheSize > 0;
        }
        
        /**
         * Checks if there are more numbers of objects in the cache than the maximum number of objects allowed.
         */
        private boolean isCacheOverflow() {
            if (isSwappingTurnedOn()) {
                return m_cache.size() > m_cacheSize;
            }
            return false;
        }
        
        /**
         * Checks if the expired time is exceeded and if the shadow cache has to be cleaned up.
         */
        private boolean isShadowCacheExpired() {
            if (isSwappingTurnedOn()) {
                // Example: timestamp 0 and expiry 1800000 ms mean the shadow cache counts as
                // expired once the clock passes 1800000.
                return m_shadowCacheTimestamp + m_shadowCacheExpiredTime < System.currentTimeMillis();
            }
            return false;
        }
        
        /**
         * Reorganizes the internal structure of the weak reference based cache. If the cache is full,
         * then the agreed number of objects are moved from the front of the inverted cache to the shadow cache
         * which uses weak reference.
         */
        private void reorganizeCache() {
            if (isCacheOverflow()) {
                try {
                    // The consistency check runs before and after the swap, and failures are only
                    // logged, so a broken invariant never stops the reorganization. The check does
                    // nothing unless cache checking is on.
                    checkConsistencyOfCaches();
                } catch (IllegalStateException ex) {
                    LogUtil.logException(LOCATION, ex);
                }
                // The inverted cache iterates from the oldest access time to the newest, so the
                // least recently used entries are swapped out first. Removing through this
                // iterator also drops them from the TreeMap, which keeps the cache and the
                // inverted cache the same size.
                Iterator iterator = m_invertedCache.values().iterator();
                // With the defaults, size 10000 and swapping number 1000, the 10001st entry
                // triggers a swap of the 1000 oldest entries. That leaves 9001 entries in the
                // cache. A swapped value survives only while something outside the cache still
                // holds it.
                for (int i = 0; i < m_cacheSwappingNumber && iterator.hasNext(); i++) {
                    CacheEntryWithTimestamp cacheEntry = (CacheEntryWithTimestamp)iterator.next();
                    // add entry to shadow cache
                    putEntryIntoShadowCache(cacheEntry.getKey(), new WeakCacheEntry(cacheEntry.getKey(),
                                                                                    cacheEntry.getValue()));
                    // remove from cache
                    if (!removeEntryFromCache(cacheEntry.getKey())) {
                        IllegalStateException ex = new IllegalStateException(
                            new StringBuffer("Reorganization of cache failed: remove item failed: ").append(
                                cacheEntry.getKey().toString()).toString());
                        LogUtil.logException(LOCATION, ex);
                    }
                    iterator.remove();
                }
                try {
                    checkConsistencyOfCaches();
                } catch (IllegalStateException ex) {
                    LogUtil.logException(LOCATION, ex);
                }
            }
        }
        
        /**
         * Reorganizes the shadow cache. If the shadow cache is expired, all entries whose values were
         * already garbage collected are removed and the timestamp of the shadow cache is reset.
         */
        private void reorganizeShadowCache() {
            // Cleanup runs at most once per expiry interval: with the default 1800000 ms, once
            // every 30 minutes, triggered by get or put. Only entries whose referent was collected
            // are dropped. Entries still referenced elsewhere stay in the shadow cache.
            if (isShadowCacheExpired()) {
                // remove all garbage collected entries
                for (Iterator iterator = m_shadowCache.values().iterator(); iterator.hasNext(); ) {
                    WeakCacheEntry cacheEntry = (WeakCacheEntry)iterator.next();
                    if (cacheEntry == null || cacheEntry.isReferenceReleased()) {
                        iterator.remove();
                    }
                }
                m_shadowCacheTimestamp = System.currentTimeMillis();
            }
        }
        
        /**
         * Checks the consistency of cache, inverted cache and shadow cache. If the consistency is 
         * not provided an IllegalStateException is thrown.
         * @throws IllegalStateException  If the caches are not consistent. This is the case when the caches
         *                                contain different entries, or the entries were inserted with different
         *                                keys.
         */
        private void checkConsistencyOfCaches()
            throws IllegalStateException {
            if (!isCacheCheckingOn()) {
                return;
            }
            // check inverted and forward cache (map and treemap)
            if (isSwappingTurnedOn()) {
                if (m_cache.size() != m_invertedCache.size()) {
                    throw new IllegalStateException(new StringBuffer(
                        "Internal error: size of cache is: ").append(m_cache.size()).append(
                        " != size of inverted cache: ").append(m_invertedCache.size()).toString());
                }
                for (Iterator iterator = m_cache.entrySet().iterator(); iterator.hasNext(); ) {
                    Map.Entry mapEntry = (Map.Entry)iterator.next();
                    CacheEntryWithTimestamp cacheEntry = (CacheEntryWithTimestamp)mapEntry.getValue();
                    if (!mapEntry.getKey().equals(cacheEntry.getKey())) {
                        throw new IllegalStateException(new StringBuffer(
                            "Internal error: inconsistent key found in cache, key in map: ").append(
                            mapEntry.getKey().toString()).append(", key in map entry: ").append(
                            cacheEntry.getKey()).toString());
                    }
                    if (m_invertedCache.get(mapEntry.getValue()) == null) {
                        throw new IllegalStateException(new StringBuffer(
                            "Internal error: cache contains mapEntry which is not contained in inverted cache:").append(
                            mapEntry.getKey().toString()).toString());
                    }
                }
            } else {
                if (m_invertedCache.size() != 0) {
                    throw new IllegalStateException("Internal error: Cache swapping is turned off, but inverted cache is not empty");
                }
            }
            // check inverted and shadow cache
            if (isSwappingTurnedOn()) {
                for (Iterator iterator = m_shadowCache.entrySet().iterator(); iterator.hasNext(); ) {
                    Map.Entry mapEntry = (Map.Entry)iterator.next();
                    WeakCacheEntry cacheEntry = (WeakCacheEntry)mapEntry.getValue();
                    if (!mapEntry.getKey().equals(cacheEntry.getKey())) {
                        throw new IllegalStateException(new StringBuffer(
                            "Internal error: inconsistent key found in shadow cache, key in map: ").append(
                            mapEntry.getKey().toString()).append(", key in map entry: ").append(
                            cacheEntry.getKey()).toString());
                    }
                    if (m_cache.get(mapEntry.getKey()) != null) {
                        throw new IllegalStateException(new StringBuffer(
                            "Internal error: shadow cache contains entry which is still in cache: ").append(
                            mapEntry.getKey().toString()).toString());
                    }
                }
            } else {
                if (m_shadowCache.size() != 0) {
                    throw new IllegalStateException("Internal error: Cache swapping is turned off, but shadow cache is not empty");
                }
            }
        }
        
        /**
         * Returns the value associated with the passed key of the entry. If the value can't be found in
         * the cache, null is returned. The most recent access to this entry is stored with the accessed object.
         * @return Returns the entry that is found in the cache for the passed key, or null if there is
         *         no such entry in the cache.
         */
        Object get(Comparable key) {
            Object value = null;
            CacheEntryWithTimestamp entry = getEntryFromCache(key);
            if (!isSwappingTurnedOn()) {
                if (entry != null) {
                    value = entry.getValueAndTouchTimestamp();
                }
            } else if (entry != null) {
                // remove from order in inverted cache and reorganize
                removeEntryFromInvertedCache(entry);
                // The entry was taken out of the inverted cache just above, before its timestamp
                // changed, and it goes back in right after. The TreeMap finds the entry by its
                // timestamp, so touching it while it is still in the tree would leave a stale node
                // there.
                value = entry.getValueAndTouchTimestamp();
                putEntryIntoInvertedCache(entry);
            } else {
                // search in shadow cache and eventually touch and re-insert into cache
                WeakCacheEntry weakEntry = getEntryFromShadowCache(key);
                if (weakEntry != null) {
                    // The referent may already have been collected. In that case the weak entry
                    // stays in the shadow cache until the next expiry cleanup, and null is
                    // returned.
                    value = weakEntry.getValue();
                    // A value found in the shadow cache goes back into the cache and the inverted
                    // cache and leaves the shadow cache. This keeps the key sets of the cache and
                    // the shadow cache disjoint. reorganizeCache is not called here, so the cache
                    // can exceed m_cacheSize until the next put.
                    if (value != null) {
                        entry = new CacheEntryWithTimestamp(key, value);
                        // insert into cache and inverted cache
                        putEntryIntoCache(key, entry);
                        putEntryIntoInvertedCache(entry);
                        // remove from shadow cache
                        removeEntryFromShadowCache(key);
                    }
                }
            }
            // Shadow cache cleanup runs on reads as well, so expired weak entries are pruned even
            // when no puts happen.
            if (isSwappingTurnedOn()) {
                // periodically clean up the shadow cache if it is expired
                reorganizeShadowCache();
            }
            
            try {
                checkConsistencyOfCaches();
            } catch (IllegalStateException ex) {
                LogUtil.logException(LOCATION, ex);
            }
            return value;
        }
        
        /**
         * Puts the key with its value into the cache. Then if the swapping is turned on and the cache is
         * full, the agreed number of objects is moved to the shadow cache.
         * @param key  Key of the entry.
         * @param value  Value of the entry.
         */
        void put(Comparable key, Object value) {
            CacheEntryWithTimestamp entry = new CacheEntryWithTimestamp(key, value);
            // When swapping is off, no timestamp order or shadow copy is kept, and the cache grows
            // without limit.
            if (!isSwappingTurnedOn()) {
                putEntryIntoCache(key, entry);
                
                try {
                    checkConsistencyOfCaches();
                } catch (IllegalStateException ex) {
                    LogUtil.logException(LOCATION, ex);
                }
            } else {
                // remove old entry from cache and inverted cache
                CacheEntryWithTimestamp cacheEntry = getEntryFromCache(key);
                // An existing entry must leave both the cache and the inverted cache before the
                // new one is inserted. Otherwise the inverted cache would keep an orphan with the
                // old timestamp that can never be removed by key.
                if (cacheEntry != null) {
                    // remove from common cache
                    removeEntryFromCache(key);
                    // remove from order in inverted cache and reorganize
                    removeEntryFromInvertedCache(cacheEntry);
                } else {
                    // Dropping the shadow entry keeps a key from being in the cache and the shadow
                    // cache at the same time. The consistency check treats that overlap as an
                    // error.
                    WeakCacheEntry shadowEntry = getEntryFromShadowCache(key);
                    if (shadowEntry != null) {
                        // remove from shadow cache
                        removeEntryFromShadowCache(key);
                    }
                }
                
                putEntryIntoCache(key, entry);
                putEntryIntoInvertedCache(entry);

                // Overflow is checked only after the new entry is inserted. The new entry has the
                // newest timestamp, so it is never among the entries swapped out, unless the
                // swapping number is at least the cache size.
                reorganizeCache();
                reorganizeShadowCache();
            }
        }
        
        /**
         * Removes the value associated with the passed key from the cache. If there is
         * no such entry in the cache, an error is logged.
         * @param key  Key of the entry.
         */
        void remove(Comparable key) {
            // When swapping is off, only m_cache is ever filled, so only m_cache is searched. In
            // either mode, a key that is not found is logged, not thrown.
            if (!isSwappingTurnedOn()) {
                if (!removeEntryFromCache(key)) {
                    IllegalStateException ex = new IllegalStateException(new StringBuffer(
                        "Internal error: Remove entry from cache failed: ").append(key.toString()).toString());
                    LogUtil.logException(LOCATION, ex);
                }
            } else {
                // remove old entry from cache and inverted cache
                CacheEntryWithTimestamp cacheEntry = getEntryFromCache(key);
                if (cacheEntry != null) {
                    // remove from common cache
                    if (!removeEntryFromCache(key)) {
                        IllegalStateException ex = new IllegalStateException(new StringBuffer(
                            "Internal error: Remove entry from cache failed: ").append(key.toString()).toString());
                        LogUtil.logException(LOCATION, ex);
                    }
                    // remove from order in inverted cache and reorganize
                    if (!removeEntryFromInvertedCache(cacheEntry)) {
                        IllegalStateException ex = new IllegalStateException(new StringBuffer(
                            "Internal error: Remove entry from cache failed: ").append(key.toString()).toString());
                        LogUtil.logException(LOCATION, ex);
                    }
                } else {
                    // remove from shadow cache
                    if (!removeEntryFromShadowCache(key)) {
                        IllegalStateException ex = new IllegalStateException(new StringBuffer(
                            "Internal error: Remove entry from cache failed: ").append(key.toString()).toString());
                        LogUtil.logException(LOCATION, ex);
                    }
                }
            }
            
            try {
                checkConsistencyOfCaches();
            } catch (IllegalStateException ex) {
                LogUtil.logException(LOCATION, ex);
            }
        }
        
        /**
         * Removes all entries from the cache. The swapping is turned off, the number of swapped
         * objects and the expired time of the shadow cache are reset to the defaults.
         */
        void clear() {
            m_cache.clear();
            m_invertedCache.clear();
            m_shadowCache.clear();
            m_shadowCacheTimestamp = 0;
            // After clear the cache size is 0, so swapping stays off. If this object is used
            // again, it behaves as an unbounded map with no inverted or shadow cache.
            m_cacheSize = 0;
            m_cacheSwappingNumber = 1000;
            m_shadowCacheExpiredTime = 1800000;
        }
        
        /**
         * Touches the entry in the cache or inserts the passed key and object into the cache.
         * Only done if the swapping is turned on.
         * @param key  Key of the entry.
         * @param value  Value of the entry.
         */
        void touch(Comparable key, Object value) {
            // When swapping is off, touch does nothing, even for keys that are not cached. get
            // moves an existing entry to the newest position. A missing key is inserted, and a
            // cached value that is a different instance is replaced with the passed one.
            if (isSwappingTurnedOn()) {
                Object cachedValue = get(key);
                if (cachedValue == null) {
                    new VfsException("Internal error: Touch object which was not in cache -> inserted object into cache");
                    put(key, value);
                } else if (cachedValue != value) {
                    new VfsException(
                        "Internal error: Touch object which was in cache but with different value -> exchanged value in cache");
                    // The old entry is removed first, so put sees no existing entry and only
                    // inserts the new one.
                    remove(key);
                    put(key, value);
                }
            }
        }
        
        /**
         * Returns a TreeMap containing all entries with keys between the passed keys in the cache
         * and the shadow cache. The returned TreeMap is sorted by the keys and has the first key as
         * an inclusive lower bound and the last key as an exclusive upper bound.
         * @param fromKey  Lowest key of all returned entries.
         * @param toKey  Exclusive upper bound of all returned entries.
         * @return Returns a TreeMap containing all found entries of the cache. The objects 
         * in the map are the values of the entries.
         */
        TreeMap getEntrySubTree(Comparable fromKey, Comparable toKey) {
            TreeMap entrySubTree = new TreeMap();
            
            for (Iterator iterator = m_cache.values().iterator(); iterator.hasNext(); ) {
                CacheEntryWithTimestamp cacheEntryWithTimestamp = (CacheEntryWithTimestamp)iterator.next(); 
                // This is a linear scan over both maps, because m_cache is hashed and
                // m_invertedCache is ordered by time, not by key. The cost grows with the total
                // number of cached and shadowed entries.
                if (cacheEntryWithTimestamp.getKey().compareTo(fromKey) >= 0
                    && cacheEntryWithTimestamp.getKey().compareTo(toKey) < 0) {
                    entrySubTree.put(cacheEntryWithTimestamp.getKey(), cacheEntryWithTimestamp.getValue());
                }
            }
            
            // search for object also in shadow cache if they are not in the original cache
            for (Iterator iterator = m_shadowCache.values().iterator(); iterator.hasNext(); ) {
                WeakCacheEntry weakEntry = (WeakCacheEntry)iterator.next();
                // Null weak entries and collected referents are tolerated here and skipped.
                Object value = (weakEntry == null) ? null : weakEntry.getValue();
                Comparable key = (weakEntry == null) ? null : weakEntry.getKey();
                if (key != null && value != null && key.compareTo(fromKey) >= 0 && key.compareTo(toKey) < 0) {
                    entrySubTree.put(key, value);
                }
            }
            
            return entrySubTree;
        }
        
        /**
         * Removes the entries with its keys from the cache. For keys which could not be found in
         * the cache an error is logged.
         * @param keySet  Keys of the entries to be removed from the cache.
         */
        void removeEntriesWithKey(Set keySet) {
            for (Iterator iterator = keySet.iterator(); iterator.hasNext(); ) {
                Comparable key = (Comparable)iterator.next();
                // Each key is removed on its own, so a missing key logs an error and the remaining
                // keys are still processed.
                remove(key);
            }
        }
    }
}
