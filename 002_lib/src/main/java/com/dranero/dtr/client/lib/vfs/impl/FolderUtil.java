/*
 * Static helpers that build and refresh the children of versioned folders by combining remote
 * repository resources with files on the local disk. A refresh lists the remote members and maps
 * each one to its local file. Each match is removed from a map of local files, and whatever
 * remains becomes a local-only item, so the remote pass must run before the local-only pass. In
 * mget mode, one depth-1 properties request returns a folder and its direct children, and the
 * kinds of resources in the result decide whether a workspace folder, a workspace or a plain
 * folder is wrapped and initialized. Other helpers find mount points below a folder, collect local
 * paths that are neither synced nor checked out in an open activity, and filter folder item arrays
 * by remote path.
 */
package com.dranero.dtr.client.lib.vfs.impl;

import com.sap.tc.logging.Location;
import com.dranero.dtr.client.lib.deltavlib.ICollection;
import com.dranero.dtr.client.lib.deltavlib.IResource;
import com.dranero.dtr.client.lib.deltavlib.IVersionControlledResource;
import com.dranero.dtr.client.lib.deltavlib.IWorkspace;
import com.dranero.dtr.client.lib.deltavlib.VcmFailure;
import com.dranero.dtr.client.lib.deltavlib.xcm.CollectionSynchronizerFactory;
import com.dranero.dtr.client.lib.deltavlib.xcm.CollectionSynchronizerOptions;
import com.dranero.dtr.client.lib.deltavlib.xcm.ICollectionSynchronizer;
import com.dranero.dtr.client.lib.deltavlib.xcm.IResourceResultSet;
import com.dranero.dtr.client.lib.deltavlib.xcm.ResourceCollector;
import com.dranero.dtr.client.lib.deltavlib.xcm.SelectResourcesOption;
import com.dranero.dtr.client.lib.exceptions.ExceptionCategory;
import com.dranero.dtr.client.lib.exceptions.ExceptionSeverity;
import com.dranero.dtr.client.lib.protocol.util.LogUtil;
import com.dranero.dtr.client.lib.util.Logbook;
import com.dranero.dtr.client.lib.util.PathUtilities;
import com.dranero.dtr.client.lib.vfs.IVersionedFileSystemManager;
import com.dranero.dtr.client.lib.vfs.IVfsActivity;
import com.dranero.dtr.client.lib.vfs.IVfsActivityRecordedFolderItem;
import com.dranero.dtr.client.lib.vfs.IVfsContext;
import com.dranero.dtr.client.lib.vfs.IVfsFolder;
import com.dranero.dtr.client.lib.vfs.IVfsFolderItem;
import com.dranero.dtr.client.lib.vfs.IVfsGenericFolder;
import com.dranero.dtr.client.lib.vfs.IVfsRemoteLocator;
import com.dranero.dtr.client.lib.vfs.IVfsWorkspace;
import com.dranero.dtr.client.lib.vfs.VfsActionStatus;
import com.dranero.dtr.client.lib.vfs.VfsActionType;
import com.dranero.dtr.client.lib.vfs.VfsActivityState;
import com.dranero.dtr.client.lib.vfs.VfsException;
import com.dranero.dtr.client.lib.vfs.VfsFolderItemLocationState;
import com.dranero.dtr.client.lib.vfs.VfsRuntimeException;
import com.dranero.dtr.client.lib.vfs.fileservice.IVirtualFile;
import com.dranero.dtr.client.lib.vfs.syncdb.SyncDB;
import com.dranero.dtr.client.lib.vfs.syncdb.SyncEntry;

import java.io.PrintStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * ATTENTION: This class is an INTERNAL, UNSUPPORTED class. You should not use
 * it directly. It's functionality and capability may change at any time.
 */
class FolderUtil {

    /**
     * Logging location for trace, info, warning and error output of this class; it is also passed
     * to LogUtil when the location-state check fails.
     */
    private static final Location LOCATION = Location.getLocation(FolderUtil.class);

    /**
     * Shared zero-length array handed to toArray so the result has the runtime type
     * IVfsFolderItem[]; the list allocates a correctly sized array whenever it has elements.
     */
    private static final IVfsFolderItem[] NO_FOLDER_ITEMS = new IVfsFolderItem[0];

    /**
     * Merges locally known items with remote items.
     * 
     * @param parentFolder
     *            The parent folder which must be an IVfsGenericFolder.
     * @param allowFiles
     *            Allow files besides collections.
     */
    static IVfsFolderItem[] getRefreshedFolderItems(VfsFolderItem parentFolder, boolean allowFiles) throws VfsException {
        // Runs first so the parent's location state reflects remote changes since the last sync
        // before any children are built; a VcmFailure in that step is only logged.
        adjustLocationStateBeforeRefreshingFolderItems(parentFolder);
        // m_dvVcr may be null for a folder that exists only locally, and then the remote child
        // list is empty.
        IResource[] remoteChildren = getRemoteChildren(parentFolder.m_dvVcr);
        VirtualFilesByAbsolutePath localChildrenMap = getLocalChildren(parentFolder);
        // Order matters: this call removes every local file that it matches to a remote child from
        // localChildrenMap, so afterwards the map holds only files with no remote counterpart,
        // which the next call wraps. Swapping the two calls would create items twice for files
        // present on both sides.
        IVfsFolderItem[] nonLocalOnlyItems = createFolderItemsForNonLocalOnlyItems(remoteChildren, localChildrenMap,
                parentFolder, allowFiles);
        // Local-only items are created against the parent's workspace; the cast requires
        // getWorkspace to return a VfsWorkspace.
        IVfsFolderItem[] localOnlyItems = createLocalOnlyItems(localChildrenMap,
                (VfsWorkspace) parentFolder.getWorkspace(), allowFiles);

        // Remote-backed items come first, then local-only ones: 3 remote and 2 local-only children
        // give a 5-element array whose last two entries are local-only. Slots the remote pass left
        // null for skipped files are carried over as they are.
        return (IVfsFolderItem[]) joinArrays(IVfsFolderItem.class, nonLocalOnlyItems,
                localOnlyItems);
    }

    /**
     * Concatenates two arrays into a new array whose component type is baseType, so the caller's
     * cast to that array type succeeds; a null input counts as empty.
     */
    private static Object[] joinArrays(Class baseType, Object[] firstArray, Object[] secondArray) {
        if (firstArray == null) {
            firstArray = new Object[0];
        }
        if (secondArray == null) {
            secondArray = new Object[0];
        }
        // Array.newInstance is used because a plain Object[] could not be cast to IVfsFolderItem[]
        // by the caller.
        Object[] joinedArray = (Object[]) Array.newInstance(baseType, firstArray.length + secondArray.length);
        System.arraycopy(firstArray, 0, joinedArray, 0, firstArray.length);
        // The second array starts at index firstArray.length: with lengths 3 and 2, elements land
        // at 0..2 and 3..4.
        System.arraycopy(secondArray, 0, joinedArray, firstArray.length, secondArray.length);
        return joinedArray;
    }

    /**
     * Marks a mounted parent as SYNCED_TO_FORMER when its SyncDB entry no longer matches the
     * remote side. This happens in two cases: the remote resource is gone (null or deleted) while
     * the entry still says synced, or the remote resource was modified after the recorded remote
     * sync time. Unmounted folders and folders without a sync entry are left unchanged.
     */
    private static void adjustLocationStateBeforeRefreshingFolderItems(VfsFolderItem parentFolder) {
        try {
            if (parentFolder.isMounted()) {
                IVfsContext context = parentFolder.getWorkspace().getContext();
                SyncDB syncDB = context.getSyncDb(parentFolder.getLocalPath());
                SyncEntry syncEntry = syncDB.getEntry(parentFolder.getLocalPath());
                if (syncEntry != null) {
                    if (parentFolder.m_dvVcr == null || VfsActivityRecordedFolderItem.isDvResourceDeleted(parentFolder.m_dvVcr)) {
                        // Only a synced entry is switched to SYNCED_TO_FORMER; an unsynced folder
                        // whose remote resource vanished keeps its state.
                        if (syncEntry.isSynced()) {
                            parentFolder.setLocationState(VfsFolderItemLocationState.SYNCED_TO_FORMER);
                        }
                    } else {
                        Date lastModified = parentFolder.m_dvVcr.lastModified();
                        // Both values are milliseconds: a remote sync time of 1000 and a
                        // lastModified of 1500 mean the server copy is newer, so the folder is
                        // marked; equal times leave the state unchanged.
                        if (syncEntry.getRemoteSyncTime() < lastModified.getTime()) {
                            parentFolder.setLocationState(VfsFolderItemLocationState.SYNCED_TO_FORMER);
                        }
                    }
                }
            }
        } catch (VcmFailure vcmFailure) {
            // The failure is logged and swallowed so the refresh can still go on to list children.
            LogUtil.logException(LOCATION, vcmFailure);
        }
    }

    /**
     * Lists the direct members of the remote collection. A null resource yields an empty array. A
     * resource that is not a collection is logged at info level and also yields an empty array.
     */
    private static IResource[] getRemoteChildren(IResource resource) throws VfsException {
        IResource[] remoteChildren = new IResource[0];

        if (resource != null) {
            try {
                ICollection dvCollection = resource.getAsCollection();
                if (dvCollection == null) {
                    LOCATION.infoT("Getting remote child resources failed. {0} is no collection.",
                            new Object[] { resource.getPersistentURL() });
                } else {
                    remoteChildren = dvCollection.listMembers();
                }
            } catch (VcmFailure vcmFailure) {
                // A 403 becomes a FORBIDDEN VfsException carrying the resource URL, so missing
                // permission can be told apart from other remote failures, which are wrapped with
                // a generic message.
                if (vcmFailure.getStatusCode() == 403) {
                    throw new VfsException(ExceptionSeverity.ERROR, ExceptionCategory.FORBIDDEN,
                            new Object[] { resource.getPersistentURL() }, new Throwable[] { vcmFailure });
                } else {
                    throw new VfsException("Getting remote child resources failed for " + resource.getPersistentURL(),
                            vcmFailure);
                }
            }
        }
        return remoteChildren;
    }
    
    /**
     * Builds a map of local child files keyed by absolute path. A mounted folder lists its own
     * directory. An unmounted folder instead collects mount points that sit directly under it on
     * the same connection template, and only those whose local path exists.
     */
    private static VirtualFilesByAbsolutePath getLocalChildren(VfsFolderItem parentFolder) {
        VirtualFilesByAbsolutePath localChildrenMap = new VirtualFilesByAbsolutePath();

        if (parentFolder.isMounted()) {
            IVirtualFile[] localChildren = parentFolder.m_localFile.listFiles();
            // listFiles can return null, in which case the map stays empty.
            if (localChildren != null) {
                for (int i = 0; i < localChildren.length; i++) {
                    localChildrenMap.put(localChildren[i]);
                }
            }
            
        } else {
            // Consider mounted folder items inside parent folder
            IVfsContext context = parentFolder.getContext();
            IVfsRemoteLocator[] mountPoints = context.getRemoteLocatorsOfMountPoints();
            IVfsRemoteLocator parentLocator = parentFolder.getRemoteLocator();
            for (int i = 0; i < mountPoints.length; i++) {
                IVfsRemoteLocator mountPoint = mountPoints[i];
                // Connection template ids are compared as ints, so mount points of another
                // connection never count, even when their paths match.
                if (mountPoint.getConnectionTemplateId() == parentLocator.getConnectionTemplateId()) {
                    String mountpointParent = PathUtilities.getParentPath(mountPoint.getAbsoluteRemotePath(),
                            PathUtilities.REMOTE_FILESERVICE, false);
                    // Only direct children count: the mount point's parent path must equal this
                    // folder's remote path exactly, so a mount point two levels down is not
                    // included here.
                    if (parentLocator.getAbsoluteRemotePath().equals(mountpointParent)) {
                        String absoluteLocalPath = context.getAbsoluteLocalPath(mountPoint.getConnectionTemplateId(),
                                mountPoint.getAbsoluteRemotePath());
                        IVirtualFile localChild = parentFolder.getContext().getFileService().constructFile(absoluteLocalPath);
                        // A mount point whose local directory does not exist is left out of the
                        // map, so the refresh treats it as remote-only.
                        if (localChild.exists()) {
                            localChildrenMap.put(localChild);
                        }
                    }
                }
            }
        }
        return localChildrenMap;
    }

    /**
     * Builds one item per remote child at the same index as in remoteChildren. As a side effect it
     * removes each matched local file from localChildrenMap, and createLocalOnlyItems relies on
     * that. When allowFiles is false, non-collection children leave their slot null.
     */
    private static IVfsFolderItem[] createFolderItemsForNonLocalOnlyItems(IResource[] remoteChildren,
            VirtualFilesByAbsolutePath localChildrenMap, VfsFolderItem parentFolder, boolean allowFiles)
            throws VfsException {
        IVfsFolderItem[] folderItems = new IVfsFolderItem[remoteChildren.length];
        for (int i = 0; i < remoteChildren.length; i++) {
            IResource resource = remoteChildren[i];
            String canonicalName = null;
            IVersionControlledResource dvVcr = null;
            boolean isCollection = false;
            // All three remote properties are read together; any VcmFailure aborts the whole
            // refresh as a VfsException with the same message.
            try {
                canonicalName = resource.getCanonicalName();
                dvVcr = resource.getAsVersionControlled();
                isCollection = resource.isCollection();
            } catch (VcmFailure vcmFailure) {
                throw new VfsException(vcmFailure.getMessage(), vcmFailure);
            }
            // The local file is resolved from the parent's local file and remote path plus the
            // child's canonical name and connection template.
            IVirtualFile localChild = Util.getLocalFile(parentFolder.getContext(), parentFolder.m_localFile,
                    canonicalName, resource.getConnectionTemplID(), parentFolder.getAbsoluteRemotePath());
            // With no local mapping the NULL_LOCAL_FILE sentinel is used and the map is left
            // untouched, since there is nothing local to match.
            if (localChild == null) {
                localChild = VfsFolderItem.NULL_LOCAL_FILE;
            } else {
                // Removing the match here is what keeps this child from being created again as a
                // local-only item.
                localChildrenMap.remove(localChild.getAbsolutePath());
            }
            // The local file was already removed from the map above, so a remote file skipped by
            // this filter does not reappear as a local-only item either.
            if (allowFiles || isCollection) {
                folderItems[i] = VfsActivityRecordedFolderItem.getVfsActivityRecordedFolderItem(
                        parentFolder.getWorkspace(), dvVcr, localChild);
            }
        }

        return folderItems;
    }

    /**
     * Wraps every file still left in localChildrenMap as an item without a remote resource
     * (NULL_DELTAV_RESOURCE). Directories are always included; plain files only when allowFiles is
     * true.
     */
    private static IVfsFolderItem[] createLocalOnlyItems(VirtualFilesByAbsolutePath localChildrenMap,
            VfsWorkspace workspace, boolean allowFiles) throws VfsException {
        ArrayList localOnlyItems = new ArrayList();

        Iterator localOnlyFiles = localChildrenMap.values();
        while (localOnlyFiles.hasNext()) {
            IVirtualFile localChild = (IVirtualFile) localOnlyFiles.next();
            if (allowFiles || localChild.isDirectory()) {
                localOnlyItems.add(VfsActivityRecordedFolderItem.getVfsActivityRecordedFolderItem(workspace,
                        VfsFolderItem.NULL_DELTAV_RESOURCE, localChild));
            }
        }

        // Unlike the remote pass, skipped files leave no null slots here because only accepted
        // items are added to the list.
        return (IVfsFolderItem[]) localOnlyItems.toArray(new IVfsFolderItem[0]);
    }

    /**
     * Returns folder items for all mount points whose remote path starts with this folder's path,
     * resolved through the manager by local path. A null folder gives an empty list. Mount points
     * without a local path, or whose remote resource returns 404, are logged and skipped.
     */
    static Collection getMountPointFolderItemsBelow(IVfsGenericFolder folder) throws VfsException {
        // Casting null is legal, so the null check below still applies to a null argument.
        VfsFolderItem folderItem = (VfsFolderItem) folder;

        if (folderItem == null) {
            return Collections.EMPTY_LIST;
        }

        IVfsContext context = folderItem.getContext();
        IVersionedFileSystemManager manager = folderItem.getVersionedFileSystemManager();

        // loop over mount points
        IVfsRemoteLocator[] mountPointLocators = context.getRemoteLocatorsOfMountPoints();
        ArrayList mountedFolderList = new ArrayList();
        for (int i = 0; i < mountPointLocators.length; i++) {
            IVfsRemoteLocator mountPointLocator = mountPointLocators[i];
            // A plain string prefix test on remote paths; unlike getLocalMountpointPathsBelow,
            // mount points of every connection template are considered.
            if (mountPointLocators[i].getAbsoluteRemotePath().startsWith(folderItem.getPath())) {
                // get local file
                String mountPointLocalPath = context.getAbsoluteLocalPath(mountPointLocator.getConnectionTemplateId(),
                        mountPointLocator.getAbsoluteRemotePath());
                if (mountPointLocalPath != null) {
                    // get folder item
                    IVfsFolderItem mountPointFolderItem = null;
                    try {
                        mountPointFolderItem = manager.getFolderItem(mountPointLocalPath);
                    } catch (VfsException e) {
                        // If mount point on repo was deleted, catch exception
                        // and log problem.
                        // Exception attribute must be VcmFailure message 404.
                        Throwable cause = e.getCause();
                        // Only a VfsException whose cause is a 404 VcmFailure is tolerated, which
                        // leaves mountPointFolderItem null; anything else, including a
                        // VfsException without a cause, is rethrown.
                        if (!(cause instanceof VcmFailure) || ((VcmFailure) cause).getStatusCode() != 404) {
                            throw e;
                        }
                    }
                    // add it to the return list
                    if (mountPointFolderItem != null) {
                        mountedFolderList.add(mountPointFolderItem);
                    } else {
                        // A null result, either from the tolerated 404 or from getFolderItem
                        // itself, is reported on the warning chapter instead of failing.
                        Logbook.getWarnChapter().println(
                                "Resource for mountpoint was not found on repository: "
                                        + mountPointLocator.getAbsoluteRemotePath());
                    }
                } else {
                    LOCATION.warningT("Local path of mountpoint is null: " + mountPointLocator.getAbsoluteRemotePath());
                }
            }
        }

        return mountedFolderList;
    }

    /**
     * Returns the items whose absolute remote path does not map to a non-null value in
     * folderItemsToRemove, keeping their order. Null or empty input is returned as is, not copied.
     * Example: paths /a, /b, /c with only /b in the map yield [/a, /c].
     */
    static IVfsFolderItem[] removeFolderItems(IVfsFolderItem[] oldFolderItems, Map folderItemsToRemove) {
        if (oldFolderItems == null || oldFolderItems.length == 0) {
            return oldFolderItems;
        }

        ArrayList newFolderItems = new ArrayList();
        for (int i = 0; i < oldFolderItems.length; i++) {
            IVfsFolderItem folderItem = oldFolderItems[i];
            if (folderItemsToRemove.get(folderItem.getAbsoluteRemotePath()) == null) {
                newFolderItems.add(folderItem);
            }
        }
        return (IVfsFolderItem[]) newFolderItems.toArray(NO_FOLDER_ITEMS);
    }

    /**
     * Does the same filtering for an array of weak references. A reference whose item was already
     * collected is kept as a new reference to null, so cleared slots survive the filter. The
     * result holds fresh WeakReference objects, not the original ones.
     */
    static WeakReference[] removeFolderItems(WeakReference[] oldFolderItems, Map folderItemsToRemove) {
        if (oldFolderItems == null || oldFolderItems.length == 0) {
            return oldFolderItems;
        }

        ArrayList newFolderItems = new ArrayList();
        for (int i = 0; i < oldFolderItems.length; i++) {
            // get() returns null once the item has been garbage collected; that case goes to the
            // else branch.
            IVfsFolderItem folderItem = (IVfsFolderItem) oldFolderItems[i].get();
            if (folderItem != null) {
                if (folderItemsToRemove.get(folderItem.getAbsoluteRemotePath()) == null) {
                    newFolderItems.add(folderItem);
                }
            } else{
                newFolderItems.add(null);
            }
        }

        // Each kept entry is wrapped again; with 4 inputs, one removed and one already cleared,
        // the result has 3 references, one of them to null.
        WeakReference[] newFolderItemsWeak = new WeakReference[newFolderItems.size()];
        for(int i = 0; i < newFolderItems.size(); i++){
            newFolderItemsWeak[i] = new WeakReference(newFolderItems.get(i));
        }
        return newFolderItemsWeak;
    }

    /**
     * Collects absolute local paths below the folder's mount points that have no synced SyncDB
     * entry. Unless includeItemsCheckedOutForCreate is true, paths of items checked out in any
     * open activity of the folder's workspace are left out. A null folder gives an empty array,
     * and workspace folders are rejected with UnsupportedOperationException.
     */
    static String[] getPathsOfLocalOnlyFolderItemsBelow(IVfsGenericFolder folder, boolean includeItemsCheckedOutForCreate)
            throws VfsException {
        if (folder == null) {
            return new String[0];
        }
        if (folder.asWorkspaceFolder() != null) {
            throw new UnsupportedOperationException("Method is not supported for workspace folders ("
                    + folder.getLocalPath() + ").");
        }
        VfsFolderItem folderItem = (VfsFolderItem) folder;

        // determine mount points
        ArrayList localPathsOfMountedFolders = getLocalMountpointPathsBelow(folderItem);

        // get map of checked out items
        Map checkedOutItemsByLocalPath;
        // An empty map excludes nothing, so checked-out items are reported too and open activities
        // are not queried.
        if (includeItemsCheckedOutForCreate) {
            checkedOutItemsByLocalPath = Collections.EMPTY_MAP;
        } else {
            // For a folder this is its own workspace; otherwise the item itself is viewed as a
            // workspace.
            IVfsWorkspace workspace = (folderItem.asFolder() != null) ? folderItem.asFolder().getWorkspace()
                    : folderItem.asWorkspace();
            checkedOutItemsByLocalPath = FolderUtil.constructCheckedOutItemsByLocalPathMap(workspace);
        }

        // loop over mount points and get local only objects
        Iterator iterator = localPathsOfMountedFolders.iterator();
        ArrayList pathsOfLocalOnlyItems = new ArrayList();
        while (iterator.hasNext()) {
            String localPathOfMountedFolder = (String) iterator.next();
            SyncDB syncDB = folderItem.getContext().getSyncDb(localPathOfMountedFolder);
            // Every mounted folder is expected to have a SyncDB; a missing one raises
            // IllegalStateException rather than giving an empty result.
            if (syncDB == null) {
                throw new IllegalStateException("No SyncDB for mounted folder " + localPathOfMountedFolder);
            }

            // Each mount root is walked recursively, and the root itself can appear in the result
            // if it is not synced.
            pathsOfLocalOnlyItems.addAll(getLocalOnlyNotCheckedOutItems(folderItem.getLocalFile().getFileService()
                    .constructFile(localPathOfMountedFolder), syncDB, checkedOutItemsByLocalPath));
        }

        return (String[]) pathsOfLocalOnlyItems.toArray(new String[pathsOfLocalOnlyItems.size()]);
    }

    /**
     * For a mounted folder, returns just its own local path. Otherwise returns the local paths of
     * all mount points on the same connection template whose remote path starts with this folder's
     * remote path, at any depth.
     */
    private static ArrayList getLocalMountpointPathsBelow(VfsFolderItem folderItem) {
        ArrayList localPathsOfMountedFolders = new ArrayList();
        if (!folderItem.isMounted()) {
            IVfsRemoteLocator[] mountPointLocators = folderItem.getContext().getRemoteLocatorsOfMountPoints();
            IVfsRemoteLocator locator = folderItem.getRemoteLocator();
            for (int i = 0; i < mountPointLocators.length; i++) {
                IVfsRemoteLocator mountPointLocator = mountPointLocators[i];
                if (mountPointLocator.getConnectionTemplateId() == locator.getConnectionTemplateId()
                        && mountPointLocator.getAbsoluteRemotePath().startsWith(locator.getAbsoluteRemotePath())) {
                    String localPath = folderItem.getContext().getAbsoluteLocalPath(
                            mountPointLocator.getConnectionTemplateId(), mountPointLocator.getAbsoluteRemotePath());
                    localPathsOfMountedFolders.add(localPath);
                }
            }
        } else {
            localPathsOfMountedFolders.add(folderItem.getLocalPath());
        }
        return localPathsOfMountedFolders;
    }

    /**
     * Walks the tree depth-first and returns paths in post-order, so children come before their
     * parent. A path is included when its SyncDB entry is missing or not synced and it is not a
     * key in checkedOutItemsByLocalPath. Example: an unsynced new directory d holding an unsynced
     * file f yields [d/f, d].
     */
    private static Collection getLocalOnlyNotCheckedOutItems(IVirtualFile file, SyncDB syncDB,
            Map checkedOutItemsByLocalPath) {
        ArrayList items = new ArrayList();
        // handle children
        if (file.isDirectory()) {
            IVirtualFile[] children = file.listFiles();
            // The null check on children is part of the loop condition, so a directory that cannot
            // be listed contributes no children but can still add itself.
            for (int i = 0; children != null && i < children.length; i++) {
                IVirtualFile child = children[i];
                items.addAll(getLocalOnlyNotCheckedOutItems(child, syncDB, checkedOutItemsByLocalPath));
            }
        }
        // handle file itself
        SyncEntry syncEntry = syncDB.getEntry(file.getAbsolutePath());
        if ((syncEntry == null || !syncEntry.isSynced())
                && checkedOutItemsByLocalPath.get(file.getAbsolutePath()) == null) {
            items.add(file.getAbsolutePath());
        }
        return items;
    }

    /**
     * Maps the absolute local path of every element in every open activity of the workspace to
     * that element. Elements without a local file are logged as warnings and skipped. If two
     * activities hold the same path, the later one replaces the earlier.
     */
    static Map constructCheckedOutItemsByLocalPathMap(IVfsWorkspace workspace) throws VfsException {
        IVfsActivity[] openActivities = workspace.getActivities(VfsActivityState.OPEN);
        Map checkedOutItemsByLocalPath = new HashMap();
        for (int i = 0; i < openActivities.length; i++) {
            IVfsActivity openActivity = openActivities[i];
            IVfsActivityRecordedFolderItem[] checkedOutItems = openActivity.getElementsFromOpenActivity();
            for (int j = 0; j < checkedOutItems.length; j++) {
                IVfsActivityRecordedFolderItem checkedOutItem = checkedOutItems[j];
                if (checkedOutItem.getLocalFile() != null) {
                    checkedOutItemsByLocalPath.put(checkedOutItem.getLocalFile().getAbsolutePath(), checkedOutItem);
                } else {
                    VfsActionRecorder.log(VfsActionType.UNSPECIFIED, VfsActionStatus.WARN_LOG, checkedOutItem,
                            "Found checked out folder item without mount point.");
                }
            }
        }
        return checkedOutItemsByLocalPath;
    }

    /**
     * Returns the folder at the decoded remote path with its children already loaded: one mget
     * request when the repository supports it, and the standard per-folder listing otherwise.
     */
    static IVfsGenericFolder getFolderAndInitializeChildren(VfsRepository repository,
            String decodedAbsoluteRemoteParentPath) throws VfsException {
        if (repository.supportsMget()) {
            return getFolderAndInitializeChildren_usingMget(repository, decodedAbsoluteRemoteParentPath);
        }
        return getFolderAndInitializeChildren_usingStandardDeltaV(repository, decodedAbsoluteRemoteParentPath);
    }

    /**
     * Normal (no mget) mode.
     */
    private static IVfsFolder getFolderAndInitializeChildren_usingStandardDeltaV(
            VfsRepository repository, String decodedAbsoluteRemoteParentPath)
            throws VfsException {

        // Resolves the folder through its browse path and refreshes its children. Returns null
        // when there is no browse path or no folder item, and throws when the item is not a
        // folder.
        final String METHOD = "getFolderAndInitializeChildren_usingStandardDeltaV";
        LOCATION.pathT(METHOD, "Path: {0}", new Object[] { decodedAbsoluteRemoteParentPath });

        // get local folder
        IVfsContext context = repository.getContext();
        String browsePath = context.getBrowsePath(new VfsRemoteLocator(repository.getConnectionTemplateId(),
                decodedAbsoluteRemoteParentPath, decodedAbsoluteRemoteParentPath));
        // When the context gives no browse path, null is returned before any folder lookup.
        if (browsePath == null) {
            return null;
        }

        IVfsFolderItem folderItem = repository.getVersionedFileSystemManager().getFolderItemByBrowsePath(browsePath);

        // check if folder item exists -> if not, return null
        if (folderItem == null) {
            return null;
        }
        // verify that folder item IS folder
        if (folderItem.asFolder() == null) {
            throw new VfsException("Folder item for given path is no folder: " + folderItem.getUrl());
        }

        // initialize VfsFolder
        folderItem.asFolder().refreshFolderItems();
        return folderItem.asFolder();
    }

    /**
     * Mget mode.
     */
    private static IVfsGenericFolder getFolderAndInitializeChildren_usingMget(
            VfsRepository repository, String decodedAbsoluteRemoteParentPath)
            throws VfsException {

        // Fetches the folder and its direct children in one request and picks how to wrap them
        // from what the result set contains. The checks run in order: an invalid or incomplete
        // result fails before any case is tried, then collections take precedence over workspaces,
        // which take precedence over version-controlled collections.
        final String METHOD = "getFolderAndInitializeChildren_usingMget";
        LOCATION.pathT(METHOD, "Path: {0}", new Object[] { decodedAbsoluteRemoteParentPath });

        IResourceResultSet resultSet =
                getDvFolderAndChildrenUsingMget(repository.getConnectionTemplateId(),
                        decodedAbsoluteRemoteParentPath, repository.getSyncOptions());
        
        // Any invalid resource fails the whole call after the result set is written to the error
        // log.
        if (resultSet.getInvalidCount() > 0) {
            return logResultSetAndThrow(resultSet, "Invalid resources detected: " + decodedAbsoluteRemoteParentPath);

        } else if (!resultSet.getCompleted() &&
              repository.getListCollectionReportOptions()
              		.containsKey(VfsRepositoryOptions.ListCollectionReportOption.END_OF_RESPONSE_RESOURCE)) {
            // An incomplete response is treated as an error only when END_OF_RESPONSE_RESOURCE is
            // among the list-collection report options; without that option the completed flag is
            // not checked.
            return logResultSetAndThrow(resultSet, "List-collection-report request not completed : " +
                    decodedAbsoluteRemoteParentPath);

        //   1. Case: Result set contains collections (i.e. workspace folders):
        } else if(resultSet.getCollectionCount() > 0) {
            // findParent picks the collection whose path equals the requested path; the other
            // collections plus the workspaces become its children.
            return wrapWorkspaceFolderAndChildren(findParent(resultSet.getCollections(), decodedAbsoluteRemoteParentPath),
                    resultSet.getCollections(), resultSet.getWorkspaces(), repository);
        
        //   2. Case: Result set contains exactly one workspace:
        } else if(resultSet.getWorkspaceCount() == 1) {
            // With no collections and exactly one workspace, the workspace itself is the parent
            // and the version-controlled collections become its child folders.
            return wrapWorkspaceAndChildren(resultSet.getWorkspaces()[0], resultSet.getVcrCollections(), repository);

            
        //   3. Case: Result set contains at least one vcr collection:
        } else if(resultSet.getVcrCollectionCount() > 0) {
            // The workspace of the first version-controlled collection is used for all of them.
            // Its path with a trailing separator is the cache key, and a cache miss is an error
            // rather than a reload.
            IWorkspace dvWorkspaceProxy = null;
            try {
                dvWorkspaceProxy = resultSet.getVcrCollections()[0].getWorkspace();
            } catch (VcmFailure vcmFailure) {
                throw new VfsException(vcmFailure.getMessage(), vcmFailure);
            }
            String workspaceRemotePath = PathUtilities.assureTrailingSeparator(dvWorkspaceProxy.getDecodedPath(),
                    PathUtilities.REMOTE_FILESERVICE);
            VfsWorkspace workspace = (VfsWorkspace) repository.getWorkspaceByPathFromCache(workspaceRemotePath);
            if(workspace == null) {
                throw new VfsException("Could not get workspace from cache for " +
                        dvWorkspaceProxy.getPersistentURL());
            }

            return wrapFolderAndChildren(findParent(resultSet.getVcrCollections(), decodedAbsoluteRemoteParentPath),
                    resultSet.getVcrCollections(), resultSet.getVcrFiles(), workspace);
            
        //   4. Case: Result set contains exactly one vcr file, but no collection or workspace:
        } else if(resultSet.getVcrFileCount() == 1) {
            // A single file and nothing else means the path names a file rather than a folder.
            return logResultSetAndThrow(resultSet, "File but no folder detected: " + decodedAbsoluteRemoteParentPath);

            
        //   5. Case: Empty response: get the folder from cache or from the local file and refresh folder items
        } else if(resultSet.getWorkspaceCount() == 0 && resultSet.getVcrFileCount() == 0) {
            // An empty result, which is also what a 404 produces, falls back to local data. A
            // cached item is returned as is, without a refresh. Otherwise an existing local
            // directory is wrapped under the first workspace whose remote path prefixes the
            // requested path, then refreshed. Null results when there is no local path, local file
            // or matching workspace.
            String absoluteLocalPath = repository.getContext().getAbsoluteLocalPath(repository.getConnectionTemplateId(),
                    decodedAbsoluteRemoteParentPath);
            if (absoluteLocalPath != null) {
                IVfsFolderItem folderItem = repository.getVersionedFileSystemManager().getFolderItemCache()
                        .getFolderItemWithLocalPath(absoluteLocalPath);
                // If folderItem is not null, it was found in cache, otherwise it is constructed from the local file.
                if (folderItem != null) {
                    return folderItem.asGenericFolder();
                } else {
                    IVirtualFile localFile = repository.getContext().getFileService().constructFile(absoluteLocalPath);
                    if (localFile.exists()) {
                        IVfsWorkspace[] workspaces = repository.getWorkspaces();
                        for (int i = 0; i < workspaces.length; i++) {
                            IVfsWorkspace workspace = workspaces[i];
                            if (decodedAbsoluteRemoteParentPath.startsWith(workspace.getAbsoluteRemotePath())) {
                                folderItem = VfsActivityRecordedFolderItem.getVfsActivityRecordedFolderItem(workspace,
                                        VfsFolderItem.NULL_DELTAV_RESOURCE, localFile);
                                IVfsFolder folder = folderItem.asFolder();
                                folder.refreshFolderItems();
                                return folder;
                            }
                        }
                    }
                }
            }
            return null;
            
        //   6. Case: Unexpected server result:
        } else {
            // Reached for combinations the cases above do not cover, for example two workspaces
            // and nothing else, or two files without any folder.
            return logResultSetAndThrow(resultSet, "Unexpected server result for " + decodedAbsoluteRemoteParentPath);
        } 
    }
    
    /**
     * Writes the whole result set to the error chapter in log-only mode and then throws a
     * VfsException with the given message; the declared return type only lets callers write return
     * in front of the call.
     */
    private static IVfsGenericFolder logResultSetAndThrow(IResourceResultSet resultSet,
            String exceptionMessage) throws VfsException {
        PrintStream out = Logbook.getErrorChapter(Logbook.LOG_ONLY);
        out.println("IResourceResultSet @" + resultSet.getServerTime() + " (" + resultSet.getTotalCount() +
                " resources):");
        logResourceArray(out, "Collections", resultSet.getCollections());
        logResourceArray(out, "Workspaces", resultSet.getWorkspaces());
        logResourceArray(out, "VcrCollections", resultSet.getVcrCollections());
        logResourceArray(out, "VcrFiles", resultSet.getVcrFiles());
        logResourcePathArray(out, "Invalid Resources", resultSet.getInvalidResourcePaths());
        throw new VfsException(exceptionMessage);
    }
    
    /**
     * Prints a count line, then one indented persistent URL per resource; nothing is printed for
     * an empty array.
     */
    private static void logResourceArray(PrintStream out, String text, IResource[] resources) {
        
        if(resources.length > 0) {
            out.println("\t" + resources.length + " " + text);
            for(int i = 0; i < resources.length; ++i) {
                out.println("\t\t" + resources[i].getPersistentURL());
            }
        }
    }

    /**
     * Works like logResourceArray but for plain path strings such as the paths of invalid
     * resources.
     */
    private static void logResourcePathArray(PrintStream out, String text, String[] resourcePaths) {

        if(resourcePaths.length > 0) {
            out.println("\t" + resourcePaths.length + " " + text);
            for(int i = 0; i < resourcePaths.length; ++i) {
                out.println("\t\t" + resourcePaths[i]);
            }
        }
    }
    
    /**
     * Returns the resource whose canonical path equals the requested path, ignoring a trailing
     * separator on either side, or null if none matches. The search runs from the last element
     * backwards, so with duplicate paths the last one wins. A VcmFailure while reading a path
     * becomes an unchecked VfsRuntimeException.
     */
    private static IResource findParent(IResource[] resources, String decodedAbsoluteRemoteParentPath) {
        String remotePathToFind = PathUtilities.preventTrailingSeparator(decodedAbsoluteRemoteParentPath, PathUtilities.REMOTE_FILESERVICE); 
        for(int i = resources.length - 1; i >= 0; --i) {
            IResource resource = resources[i];
            String remotePath = null;
            try {
                remotePath = PathUtilities.preventTrailingSeparator(
                        resource.getCanonicalPath(), PathUtilities.REMOTE_FILESERVICE);
            } catch (VcmFailure e) {
                throw new VfsRuntimeException("Internal error: get canonical path failed for " +
                        resource.getPersistentURL());
            }
            if(remotePath.equals(remotePathToFind)) {
                return resource;
            }
        }
        return null;
    }
    
    /**
     * Wraps the matched workspace folder and initializes it with every other collection and
     * workspace from the result set as children. The HashSet drops duplicates and the parent
     * itself, which the depth-1 request returns alongside its children; child order is not
     * preserved.
     */
    private static IVfsGenericFolder wrapWorkspaceFolderAndChildren(IResource dvWorkspaceFolder,
            ICollection[] dvWorkspaceFolders, IWorkspace[] dvChildWorkspaces, VfsRepository repository)
            throws VfsException {

        VersionedFileSystemManager manager = repository.getVersionedFileSystemManager();
        try {
            IVirtualFile parentFile = getLocalFile(manager.getCurrentContext(), dvWorkspaceFolder);
            VfsWorkspaceFolder parent =
                    VfsWorkspaceFolder.getVfsWorkspaceFolder(manager, dvWorkspaceFolder, parentFile);
            // A null wrapper is an error, since there would be no parent to attach the children
            // to.
            if(parent == null) {
                throw new VfsException("Could not get VfsWorkspaceFolder for " +
                        dvWorkspaceFolder.getPersistentURL());
            }
            
            HashSet dvChildren = new HashSet();
            dvChildren.addAll(Arrays.asList(dvWorkspaceFolders));
            dvChildren.addAll(Arrays.asList(dvChildWorkspaces));
            dvChildren.remove(dvWorkspaceFolder);
            ArrayList dvChildList = new ArrayList(dvChildren);
            IResource[] dvChildResources = (IResource[]) dvChildList.toArray(new IResource[dvChildList.size()]);
            parent.initializeChildren(dvChildResources, manager);
            
            return parent;
        } catch (VcmFailure vcmFailure) {
            throw new VfsException(vcmFailure.getMessage(), vcmFailure);
        }
    }

    /**
     * Wraps the workspace, then builds child folders from the remote collections and from local
     * directories that no remote collection maps to. Local-only directories get
     * KEEP_DELTAV_RESOURCE rather than NULL_DELTAV_RESOURCE, and plain local files are ignored.
     */
    private static IVfsGenericFolder wrapWorkspaceAndChildren(IWorkspace dvWorkspace,
            IVersionControlledResource[] dvChildFolders, VfsRepository repository)
            throws VfsException {
        
        VersionedFileSystemManager manager = repository.getVersionedFileSystemManager();
        try {
            IVirtualFile parentFile = getLocalFile(manager.getCurrentContext(), dvWorkspace);
            VfsWorkspace parent = VfsWorkspace.getVfsWorkspace(repository, dvWorkspace, parentFile);
            if(parent == null) {
                throw new VfsException("Could not get VfsWorkspace for " +
                        dvWorkspace.getPersistentURL());
            }
            
            // Local children are collected first so each remote child can remove its local match;
            // whatever remains afterwards has no remote counterpart.
            VirtualFilesByAbsolutePath localChildren = getLocalChildren(parent);
            // The initial capacity covers the case where every remote and every local child
            // becomes an item.
            ArrayList childFolderItemList = new ArrayList(dvChildFolders.length + localChildren.size());  
            for(int i = 0; i < dvChildFolders.length; ++i) {
                IVersionControlledResource dvChildFolder = dvChildFolders[i];
                IVirtualFile childFile = getLocalFile(manager.getCurrentContext(), dvChildFolder);
                if (localChildren.get(childFile.getAbsolutePath()) != null) {
                    localChildren.remove(childFile.getAbsolutePath());
                }
                VfsFolderItem childFolder =
                        VfsActivityRecordedFolderItem.getVfsActivityRecordedFolderItem(parent,
                                dvChildFolder, childFile);
                // A child that cannot be wrapped is logged and skipped, so the workspace is still
                // initialized with the rest.
                if(childFolder != null) {
                    childFolderItemList.add(childFolder);
                } else {
                    LOCATION.errorT("Could not get VfsFolder for " + dvChildFolder.getPersistentURL());
                }
            }

            // handle local children
            Iterator iterator = localChildren.values();
            while (iterator.hasNext()) {
                IVirtualFile localOnlyChild = (IVirtualFile) iterator.next();
                if (localOnlyChild.isDirectory()) {
                    VfsFolderItem childFolder = VfsActivityRecordedFolderItem.getVfsActivityRecordedFolderItem(parent,
                            VfsFolderItem.KEEP_DELTAV_RESOURCE, localOnlyChild);
                    if (childFolder != null) {
                        childFolderItemList.add(childFolder);
                    }
                }
            }

            IVfsFolderItem[] childFolderItems = (IVfsFolderItem[]) childFolderItemList.toArray(
                    new IVfsFolderItem[childFolderItemList.size()]);
            // initializeChildren receives the remote-backed children first, followed by the
            // local-only directories.
            parent.initializeChildren(childFolderItems);
            
            return parent;
        } catch (VcmFailure vcmFailure) {
            throw new VfsException(vcmFailure.getMessage(), vcmFailure);
        }
    }

    /**
     * Wraps the matched folder within the given workspace and initializes it with all other
     * version-controlled collections and files as children, plus every local-only child, files
     * included. A null dvFolder, which findParent returns when no path matched, is logged and
     * gives null instead of an exception.
     */
    private static IVfsGenericFolder wrapFolderAndChildren(IResource dvFolder,
            IVersionControlledResource[] dvFolders, IVersionControlledResource[] dvChildFiles,
            VfsWorkspace workspace) throws VfsException {

        VersionedFileSystemManager manager = workspace.getVfsManager();
        try {
            IVirtualFile parentFile = null;
            if(dvFolder == null) {
                LOCATION.errorT("Internal Error: Parent folder is <null>");
                return null;
            }
            parentFile = getLocalFile(manager.getCurrentContext(), dvFolder);
            
            VfsFolderItem parentFolderItem = VfsActivityRecordedFolderItem.getVfsActivityRecordedFolderItem(workspace,
                            dvFolder.getAsVersionControlled(), parentFile);
            // The wrapper must be a folder; a missing wrapper or a non-folder at the requested
            // path is an error.
            if (parentFolderItem == null || parentFolderItem.asFolder() == null) {
                throw new VfsException("Could not get VfsFolder for " + dvFolder.getPersistentURL());
            }
            VfsFolder parent = (VfsFolder) parentFolderItem.asFolder();
            HashSet dvChildren = new HashSet();
            dvChildren.addAll(Arrays.asList(dvFolders));
            dvChildren.addAll(Arrays.asList(dvChildFiles));
            // The depth-1 result includes the parent itself, so it is removed before the remaining
            // resources are treated as children.
            dvChildren.remove(dvFolder);

            VirtualFilesByAbsolutePath localChildren = getLocalChildren(parent);
            ArrayList childFolderItemList = new ArrayList(dvChildren.size());
            for (Iterator iterator = dvChildren.iterator(); iterator.hasNext();) {
                // Every element in the set comes from the two version-controlled arrays, so this
                // cast holds.
                IVersionControlledResource resource = (IVersionControlledResource) iterator.next();
                IVirtualFile childFile = getLocalFile(manager.getCurrentContext(), resource);
                // Removing the matched local file here stops it from being added again as a
                // local-only child below.
                if (localChildren.get(childFile.getAbsolutePath()) != null) {
                    localChildren.remove(childFile.getAbsolutePath());
                }
                VfsFolderItem childFolderItem = VfsActivityRecordedFolderItem.getVfsActivityRecordedFolderItem(workspace,
                        resource, childFile);
                if (childFolderItem != null) {
                    childFolderItemList.add(childFolderItem);
                } else {
                    LOCATION.errorT("Could not get VfsActivityRecordedFolderItem for " + resource.getPersistentURL());
                }
            }

            // handle local children
            for (Iterator iterator = localChildren.values(); iterator.hasNext();) {
                IVirtualFile localOnlyChild = (IVirtualFile) iterator.next();
                // Every leftover local entry becomes a child with no remote resource, whether it
                // is a file or a directory.
                VfsFolderItem childFolderItem = VfsActivityRecordedFolderItem.getVfsActivityRecordedFolderItem(workspace,
                        VfsFolderItem.NULL_DELTAV_RESOURCE, localOnlyChild);
                if (childFolderItem != null) {
                    childFolderItemList.add(childFolderItem);
                }
            }

            IVfsFolderItem[] childFolderItems = (IVfsFolderItem[]) childFolderItemList.toArray(
                    new IVfsFolderItem[childFolderItemList.size()]);
            parent.initializeChildren(childFolderItems);

            return parent;
        } catch (VcmFailure vcmFailure) {
            throw new VfsException(vcmFailure.getMessage(), vcmFailure);
        }
    }

    /**
     * Sends one request for the path at depth 1 with properties only, which covers the folder and
     * its direct members. A 404 is mapped to an empty ResourceCollector marked completed, so the
     * caller treats a missing remote folder as an empty result and falls back to local data. Other
     * failures become VfsExceptions.
     */
    private static IResourceResultSet getDvFolderAndChildrenUsingMget(int connectionTemplateId,
            String decodedAbsoluteRemoteParentPath, CollectionSynchronizerOptions syncOptions)
            throws VfsException {

        ICollectionSynchronizer collectionSynchronizer =
                CollectionSynchronizerFactory.createSynchronizer(syncOptions);
        SelectResourcesOption selectOptions = new SelectResourcesOption();
        selectOptions.setDepth(SelectResourcesOption.DEPTH_1); // Just the folder and the direct children.
        selectOptions.setPropertiesOnly(true);
        IResourceResultSet resultSet = null;
        try {
            resultSet = collectionSynchronizer.findSelectedResources(connectionTemplateId, 
                    new String[]{decodedAbsoluteRemoteParentPath}, selectOptions);
        } catch (VcmFailure vcmFailure) {
            if (vcmFailure.getStatusCode() == 404) {
                ResourceCollector resourceCollector = new ResourceCollector();
                // Marking the empty collector completed keeps it from failing the completion check
                // when END_OF_RESPONSE_RESOURCE is enabled.
                resourceCollector.requestCompleted();
                resultSet = resourceCollector;
            } else {
                throw new VfsException(vcmFailure.getMessage(), vcmFailure);
            }
        }
        return resultSet;
    }
    
    /**
     * Maps the resource to its local file in the workspace's context and returns the
     * activity-recorded item for that pair; a VcmFailure while reading the canonical path becomes
     * a VfsException.
     */
    static IVfsActivityRecordedFolderItem getFolderItem(IVersionControlledResource dvResource, IVfsWorkspace workspace)
            throws VfsException {
        try {
            IVirtualFile virtualFile = getLocalFile(workspace.getContext(), dvResource);
            return VfsActivityRecordedFolderItem.getVfsActivityRecordedFolderItem(workspace, dvResource, virtualFile);
        } catch (VcmFailure vcmFailure) {
            throw new VfsException(vcmFailure.getMessage(), vcmFailure);
        }
    }

    /**
     * Gets the local file for a given dv resource by mapping its canonical
     * path to a local path in the given context.
     * 
     * @param context
     *            The context to be used for finding the local representation of
     *            the resource.
     * @param dvResource
     *            The dv resource.
     * @return The local file, or <code>VfsFolderItem.NULL_LOCAL_FILE</code>
     *         if no local path is mapped.
     * @throws VcmFailure
     */
    private static IVirtualFile getLocalFile(IVfsContext context, IResource dvResource) throws VcmFailure {
        String localPath = context.getAbsoluteLocalPath(dvResource.getConnectionTemplID(), dvResource.getCanonicalPath());
        IVirtualFile virtualFile = localPath == null ? VfsFolderItem.NULL_LOCAL_FILE : context.getFileService()
                .constructFile(localPath);
        return virtualFile;
    }

    /**
     * Map from absolute local path to IVirtualFile, used as the working set of local children
     * during a refresh: remote matches are removed, and the entries left are local-only. A second
     * file with the same absolute path replaces the first.
     */
    private static class VirtualFilesByAbsolutePath {
        private Map _files = new HashMap();

        void put(IVirtualFile virtualFile) {
            // Null files are ignored, so callers can put results without checking them first.
            if (virtualFile != null) {
                _files.put(virtualFile.getAbsolutePath(), virtualFile);
            }
        }

        IVirtualFile get(String absolutePath) {
            return (IVirtualFile) _files.get(absolutePath);
        }

        int size() {
            return _files.size();
        }

        IVirtualFile remove(String absolutePath) {
            return (IVirtualFile) _files.remove(absolutePath);
        }

        /**
         * Iterates the live map values; in every caller shown, all removals are finished before
         * iteration starts.
         */
        Iterator values() {
            return _files.values().iterator();
        }

        Set keySet() {
            return _files.keySet();
        }
    }
}
