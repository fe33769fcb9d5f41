package com.dranero.dtr.client.lib.vfs.impl;

import com.sap.tc.logging.Location;
import com.sap.tc.logging.Severity;
import com.dranero.dtr.client.lib.deltavlib.IResource;
import com.dranero.dtr.client.lib.deltavlib.IWorkingResource;
import com.dranero.dtr.client.lib.deltavlib.VcmFailure;
import com.dranero.dtr.client.lib.deltavlib.xcm.ICreatedResource;
import com.dranero.dtr.client.lib.exceptions.ExceptionCategory;
import com.dranero.dtr.client.lib.protocol.util.LogUtil;
import com.dranero.dtr.client.lib.vfs.IVfsActivity;
import com.dranero.dtr.client.lib.vfs.IVfsActivityElement;
import com.dranero.dtr.client.lib.vfs.IVfsActivityRecordedFolderItem;
import com.dranero.dtr.client.lib.vfs.IVfsAmbiguousFolder;
import com.dranero.dtr.client.lib.vfs.IVfsFolder;
import com.dranero.dtr.client.lib.vfs.IVfsFolderItem;
import com.dranero.dtr.client.lib.vfs.IVfsFolderItemListener2;
import com.dranero.dtr.client.lib.vfs.IVfsGenericFolder;
import com.dranero.dtr.client.lib.vfs.IVfsVersion;
import com.dranero.dtr.client.lib.vfs.IVfsWorkspace;
import com.dranero.dtr.client.lib.vfs.VfsActionOnFolderItem;
import com.dranero.dtr.client.lib.vfs.VfsActionStatus;
import com.dranero.dtr.client.lib.vfs.VfsActionType;
import com.dranero.dtr.client.lib.vfs.VfsActivityState;
import com.dranero.dtr.client.lib.vfs.VfsException;
import com.dranero.dtr.client.lib.vfs.VfsFolderItemActivityState;
import com.dranero.dtr.client.lib.vfs.VfsFolderItemCategory;
import com.dranero.dtr.client.lib.vfs.VfsFolderItemLocationState;
import com.dranero.dtr.client.lib.vfs.fileservice.IVirtualFile;
import com.dranero.dtr.client.lib.vfs.syncdb.SyncDB;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Map;

// TODO: consider special ordering of weak folder items
class VfsFolder extends VfsActivityRecordedFolderItem implements IVfsFolder
{
  /**
   * Weak references to all contained folder items (folders and versions).
   */
  private WeakReference[] m_weakFolderItems = new WeakReference[0];

  private static final Location LOCATION = Location.getLocation(VfsFolder.class);

  /**
   * Stays false until a refresh has stored children, or a refresh failed with FORBIDDEN. It
   * controls both lazy loading in getFolderItems and change detection in initializeChildren.
   */
  boolean m_isRefreshedOnce = false;
  
  /**
   * This private constructor is called only from pureUnsecuredGetVfsFolder, which also puts the
   * result in the folder item cache.
   */
  private VfsFolder(IVfsWorkspace workspace, IResource resource, IVirtualFile localFolder) throws VfsException
  {
    super(workspace, resource, localFolder);
  }

  /**
   * Creates a folder that is newly created in the given activity.
   */
  VfsFolder(VfsActivity activity, ICreatedResource dvNewResource) throws VfsException
  {
    // The folder starts without resource or local file. The new resource is attached first and the
    // CHECKED_OUT_FOR_CREATE state second.
    super(
          activity.getWorkspace(),
          NULL_DELTAV_RESOURCE,
          NULL_LOCAL_FILE);

    addDvNewResource(activity, dvNewResource);

    addActivityAndActivityState(activity, VfsFolderItemActivityState.CHECKED_OUT_FOR_CREATE);
  }

  /**
   * Returns the cached folder for the local path, or else builds one and puts it in the cache.
   * KEEP_DELTAV_RESOURCE and KEEP_LOCAL_FILE are compared by identity. At most one of them is
   * filled in here, and the DeltaV resource is checked first.
   */
  static VfsFolder pureUnsecuredGetVfsFolder(IVfsWorkspace workspace, IResource dvResource, IVirtualFile localFile) throws VfsException
  {
    FolderItemCache folderItemCache = ((VersionedFileSystemManager) workspace.getVersionedFileSystemManager()).getFolderItemCache();

    VfsFolderItem folderItem = null;

    String absoluteLocalPath = VfsFolderItem.getAbsoluteLocalPath(localFile, dvResource, workspace.getContext(),
        VfsFolderItemCategory.FOLDER);

    // is there an object for this folder in the cache already?
    if (absoluteLocalPath != null)
    {
      // Without a local path the cache is not consulted, so a new folder object is always built.
      folderItem = folderItemCache.getFolderItemWithLocalPath(absoluteLocalPath);
    }

    // TODO: first need to check why dvResource and category in current folderItem can be not equal
    if (folderItem != null)
    {
      // A cached object is reused and adapted to the passed resource rather than replaced.
      checkAndAdaptCachedFolderItem(folderItem, dvResource, absoluteLocalPath, VfsFolderItemCategory.FOLDER);
    }

    if (folderItem == null)
    {
      boolean localRemoteNameClash = false;

      if (dvResource == VfsFolderItem.KEEP_DELTAV_RESOURCE)
      {
        dvResource = Util.createInitializedDvResource(workspace, absoluteLocalPath);
      }
      else if (localFile == VfsFolderItem.KEEP_LOCAL_FILE)
      {
        if (absoluteLocalPath != null)
          localFile = workspace.getContext().getFileService().constructFile(absoluteLocalPath);
        else
          localFile = NULL_LOCAL_FILE;

        // A name clash is only checked when the local file was derived from the path here.
        localRemoteNameClash = checkLocalRemoteNameClash(workspace, localFile, dvResource);
      }

      // On a clash the folder gets no DeltaV resource. The server resource is attached separately
      // as its version-controlled form.
      if (localRemoteNameClash)
      {
        folderItem = new VfsFolder(workspace, NULL_DELTAV_RESOURCE, localFile);

        try
        {
          ((VfsActivityRecordedFolderItem) folderItem).setDvLocalRemoteNameClashVcr(dvResource.getAsVersionControlled());
        }
        catch (VcmFailure vcmFailure)
        {
          VfsActionRecorder.log(VfsActionType.UNSPECIFIED, VfsActionStatus.FAILED, absoluteLocalPath, "Internal error: accessing DeltaV resource failed");
          throw new VfsException("Internal error: accessing DeltaV resource failed", vcmFailure);
        }
      }
      else
      {
        folderItem = new VfsFolder(workspace, dvResource, localFile);
      }

      try
      {
        // Overwrite is requested, so the new object replaces any cache entry for the same path.
        final boolean doOverwrite = true;
        folderItemCache.addFolderItem(folderItem, doOverwrite);
      }
      catch (VfsException e)
      {
        VfsActionRecorder.log(VfsActionType.UNSPECIFIED, VfsActionStatus.FAILED, localFile.getAbsolutePath(), "Internal error");
        throw new VfsException("Internal error: Add folder to cache failed", e);
      }
    }

    return (VfsFolder) folderItem.asFolder();
  }

  public IVfsFolder createSubFolder(String name, IVfsActivity activity)
  {
    getVfsManager().checkState();
    // The workspace state is checked first, so a bad state is reported instead of the unsupported
    // operation.
    throw new UnsupportedOperationException();
  }

  public IVfsAmbiguousFolder createAmbiguousClone()
  {
    getVfsManager().checkState();
    throw new UnsupportedOperationException();
  }

  public VfsActionOnFolderItem[] getActionsForCurrentState()
  {
    getVfsManager().checkState();
    return getVfsManager().getAllowedActionsFeature().getAllowedActionsForCurrentState(this);
  }

  /**
   * Generates weak references to passed items and stores them in m_weakFolderItems.
   * If the folder items changed compared to a former refresh, a
   * "folder items added or removed" event is fired.
   * @param children The content of m_weakFolderItems. No item in this should be null.
   */
  void initializeChildren(IVfsFolderItem[] children)
  {
    // The old array and flag are kept before being overwritten, because the comparison below needs
    // the previous content.
    WeakReference[] oldWeakFolderItems = m_weakFolderItems;
    boolean wasRefreshedOnce = m_isRefreshedOnce;
    
    m_weakFolderItems = new WeakReference[children.length];
    for (int i = 0; i < children.length; i++)
      m_weakFolderItems[i] = new WeakReference(children[i]);

    m_isRefreshedOnce = true;

    // The first fill only loads content and never fires an event. Only later refreshes are
    // compared against the previous array.
    if (!wasRefreshedOnce)
      // initial retrieval of content --> no change of content
      return;

    // A different count already proves a change, so the item-by-item comparison is skipped.
    if (children.length != oldWeakFolderItems.length)
    {
      // obviously the number of items or entries changed
      getVfsManager().fireEventFolderItemsAddedOrRemoved(this);
      return;
    }
    // The set is sized at twice the old count so the default load factor of 0.75 never forces a
    // rehash while it is being filled. Membership uses the items' equals and hashCode, not
    // identity.
    HashSet remainingOldFolderItems = new HashSet(oldWeakFolderItems.length * 2);
    for (int i = 0; i < oldWeakFolderItems.length; i++)
    {
      // A cleared reference means an old item was garbage collected, so the old content cannot be
      // compared and the change event is fired instead.
      IVfsFolderItem folderItem = (IVfsFolderItem) oldWeakFolderItems[i].get();
      if (folderItem == null)
      {
        getVfsManager().fireEventFolderItemsAddedOrRemoved(this);
        return;
      }
      remainingOldFolderItems.add(folderItem);
    }
    for (int i = 0; i < children.length; i++)
    {
      IVfsFolderItem folderItem = children[i];
      // Each successful remove uses up one old item, so duplicates count. With old [a, b] and new
      // [a, a], the second remove of a fails and the event fires.
      if (!remainingOldFolderItems.remove(folderItem))
      {
        getVfsManager().fireEventFolderItemsAddedOrRemoved(this);
        return;
      }
    }
    if (!remainingOldFolderItems.isEmpty())
    {
      getVfsManager().fireEventFolderItemsAddedOrRemoved(this);
      return;
    }
  }

  public IVfsFolderItem[] refreshFolderItems() throws VfsException
  {
    getVfsManager().checkState();

    // A deleted folder returns no items and leaves the stored children and the loaded flag
    // unchanged.
    if (getLocationState() == VfsFolderItemLocationState.DELETED)
    {
      // don't try to get folder items, not possible
      return new IVfsFolderItem[0];
    }

    /**
     *  refresh folder item cache; the newly generated IVfsVersions objects get updated with
     *  the properties so they don't need any further server communication.
     */
    IVfsFolderItem[] refreshedFolderItems = FolderUtil.getRefreshedFolderItems(this, true);

    // Stores the new children weakly and fires the added/removed event if they differ from the
    // previous refresh.
    initializeChildren(refreshedFolderItems);

    return refreshedFolderItems;
  }

  public IVfsFolderItem[] getFolderItems()
  {
    getVfsManager().checkState();

    // The folder is loaded lazily on first access. If the refresh fails with any category other
    // than FORBIDDEN, the flag stays false and the next call tries again.
    if (!m_isRefreshedOnce) {
      try {
        refreshFolderItems();
      } catch (VfsException x) {
        LogUtil.logCaughtException(LOCATION, x);
        // A FORBIDDEN refresh counts as loaded with no items, so later calls return an empty array
        // without asking the server again.
        if (x.getCategory() == ExceptionCategory.FORBIDDEN) {
          m_weakFolderItems = new WeakReference[0];
          m_isRefreshedOnce = true;
        }
      }
    }

    // The items are held only weakly. Copying them into a strong array keeps them alive for as
    // long as the caller holds the result.
    IVfsFolderItem[] folderItems = new IVfsFolderItem[m_weakFolderItems.length];

    // If any item was collected, the folder is refreshed once and the copy is tried again. After a
    // second failure an empty array is returned and an error is traced.
    if (copyWeakFolderItemsToStrong(m_weakFolderItems, folderItems)) {
      return folderItems;
    }

    VfsActionRecorder.log(VfsActionType.UNSPECIFIED, VfsActionStatus.PENDING, this, "Items have been removed by GC, refreshing...");
    try {
      // try it again, some items have been garbage collected in the meantime
      refreshFolderItems();
    } catch (VfsException e) {
        LogUtil.logCaughtException(LOCATION, e);
        if (e.getCategory() == ExceptionCategory.FORBIDDEN) {
          m_weakFolderItems = new WeakReference[0];
          m_isRefreshedOnce = true;
        }
    }

    folderItems = new IVfsFolderItem[m_weakFolderItems.length];

    if (copyWeakFolderItemsToStrong(m_weakFolderItems, folderItems))
      return folderItems;

    // items were garbage collected again, now we need to return something sensible.
    Exception e = new IllegalStateException("Attention: can't get folder items.");
    LogUtil.traceCaughtExceptionWithStackTrace(LOCATION, e, Severity.ERROR);
    // An empty array is returned so that callers never receive null.
    return new IVfsFolderItem[0]; // better than a NULL pointer
  }

  /**
   * Copies and automatically "dereferences" WeakReference objects.
   * @param sourceWeakFolderItems
   * @param destinationFolderItems
   * @return false, if copying was not possible because some items were already garbage collected.
   * @throws IllegalArgumentException If lengths of src and dest are not the same
   */
  private boolean copyWeakFolderItemsToStrong(WeakReference[] sourceWeakFolderItems, IVfsFolderItem[] destinationFolderItems)
  {
    // if none of the folder items has been garbage collected yet,
    // just copy the references
    if (sourceWeakFolderItems.length != destinationFolderItems.length)
      throw new IllegalArgumentException(
          "Can't copy, sizes differ: " + "srclen=" + sourceWeakFolderItems.length + ", destlen=" + destinationFolderItems.length);

    for (int i = 0; i < sourceWeakFolderItems.length; i++)
    {
      IVfsFolderItem folderItem = (IVfsFolderItem) sourceWeakFolderItems[i].get();
      if (folderItem == null)
      {
        // oops, garbage collected in the meantime.
        return false;
      }
      destinationFolderItems[i] = folderItem;
    }
    return true;
  }

  public void removeFromClient() throws VfsException
  {
    getVfsManager().checkState();
    getVfsManager().getSyncRemoveFeature().removeFromClient(this);
  }

  public void createAndCheckout(IVfsActivity activity, int depth) throws VfsException
  {
    getVfsManager().checkState();
    checkParameterState(activity);
    ((VfsActivity) activity).checkWorkspace(getWorkspace());

    try
    {
      // check if workspace is modifiable
      checkIsModifiable();
    }
    catch (VfsException ex)
    {
      VfsException e = new VfsException("Checkout is not allowed because workspace is not modifiable", ex);
      VfsActionRecorder.log(VfsActionType.ADD, VfsActionStatus.FAILED, this, e.getMessage());
      throw e;
    }

    VfsListenerHandler listenerHandler = getVfsManager().getListenerHandler();

    // notification of VfsListeners is delayed until start/stopVfsInternalDelayedListening are
    // called to allow more effective delayed (less calls) notification.
    final boolean wasInternalDelayedListeningTurnedOn = listenerHandler.isVfsInternalDelayedListeningTurnedOn();
    // Only the outermost caller starts and stops delayed listening. A nested call inside an
    // already delayed batch must not end that batch early. The finally block below stops it even
    // when the checkout throws.
    if (!wasInternalDelayedListeningTurnedOn)
    {
      listenerHandler.startVfsInternalDelayedListening();
    }
    try
    {
      // The public entry passes fireEvent true. Every recursive call below passes false, so the
      // activity event fires once for the whole tree.
      createAndCheckout(activity, depth, true);
    }
    finally
    {
      if (!wasInternalDelayedListeningTurnedOn)
      {
        listenerHandler.stopVfsInternalDelayedListening();
      }
    }
  }

  /**
   * This method does the actual work for "createAndCheckout(IVfsActivity, int)"
   * and has an additional boolean parameter "fireEvent" for a nicer code inside
   * the method.
   *
   * @param fireEvent Fire an event if activity gets modified
   */
  void createAndCheckout(IVfsActivity activity, int depth, boolean fireEvent) throws VfsException
  {
    boolean wasAlreadyCheckedOutInThisActivity = false;

    // check the locationState and activityState
    if (getLocationState() == VfsFolderItemLocationState.DELETED)
    {
      throw new VfsException("Checkout not possible: folder is deleted");
    }
    else if (getActivityState() == VfsFolderItemActivityState.CHECKED_OUT_FOR_EDIT
             || getActivityState() == VfsFolderItemActivityState.CHECKED_OUT_FOR_CREATE)
    {
      // When the folder is already checked out for edit or create and checkCheckoutStatus confirms
      // it for this activity, the folder itself is not created again.
      if (checkCheckoutStatus(activity, getActivityState()))
      {
        wasAlreadyCheckedOutInThisActivity = true;
      }
    }
    else if (getActivityState() != VfsFolderItemActivityState.NOT_CHECKED_OUT)
    {
      throw new VfsException("Checkout not possible: folder is " + getActivityState().getText());
    }

    // this Folder has to be created locally and checked out
    if (getLocationState() == VfsFolderItemLocationState.LOCAL_ONLY && !wasAlreadyCheckedOutInThisActivity)
    {
      // Only a local-only folder not yet checked out here is created. Other states go straight to
      // the children.
      createAndCheckout(activity, false);
    }

    // Depth counts levels below this folder. Depth 0 handles only this folder, and depth 1 also
    // handles its direct children, whose subfolders then get depth 0.
    if (depth == 0)
    {
      if (fireEvent)
      {
        getVfsManager().fireEventActivityItemsAddedOrRemoved(activity);
      }
      return;
    }

    // get the folderItems of this folder
    refreshFolderItems();
    IVfsFolderItem[] folderItems = getFolderItems();

    // in case of an old local-only folder, recursive check out means also setting
    // all new deltaV resources and propagating to the new direct parents
    if (getLocationState() == VfsFolderItemLocationState.LOCAL_ONLY && !wasAlreadyCheckedOutInThisActivity)
    {
      // Here this folder's DeltaV resource was just created, so the children use the pure methods
      // with the newest resource of this folder in the activity as their parent.
      for (int i = 0; i < folderItems.length; i++)
      {
        VfsActivityRecordedFolderItem folderItem = (VfsActivityRecordedFolderItem) folderItems[i];
        IVfsFolder folder = folderItem.asFolder();
        if (folder == null)
        {
          if (folderItem.getLocationState() == VfsFolderItemLocationState.LOCAL_ONLY && folderItem.getActivityState() == VfsFolderItemActivityState.NOT_CHECKED_OUT)
          {
            try
            {
              folderItem.pureCreateAndCheckout(activity, getNewestDeltaVResource((VfsActivity) activity));
            }
            catch (VfsException e)
            {
              // A failing child is only traced, so its siblings are still processed and the caller
              // gets no exception for it.
              LogUtil.traceCaughtExceptionWithStackTrace(LOCATION, e, Severity.ERROR);
            }
          }
        }
        else
        {
          try
          {
            ((VfsFolder) folder).pureCreateAndCheckoutSubTree(activity, depth - 1, getNewestDeltaVResource((VfsActivity) activity));
          }
          catch (VfsException e)
          {
            LogUtil.traceCaughtExceptionWithStackTrace(LOCATION, e, Severity.ERROR);
          }
        }
      }
    }
    // new folder or recursing a local-only folder, where "this" is already set up
    else
    {
      // The children of a folder already set up go through the full createAndCheckout with events
      // turned off.
      for (int i = 0; i < folderItems.length; i++)
      {
        VfsActivityRecordedFolderItem folderItem = (VfsActivityRecordedFolderItem) folderItems[i];
        VfsFolder folder = (VfsFolder) folderItem.asFolder();
        if (folder == null)
        {
          if (folderItem.getLocationState() == VfsFolderItemLocationState.LOCAL_ONLY && folderItem.getActivityState() == VfsFolderItemActivityState.NOT_CHECKED_OUT)
          {
            try
            {
              folderItem.createAndCheckout(activity, false);
            }
            catch (VfsException e)
            {
              LogUtil.traceCaughtExceptionWithStackTrace(LOCATION, e, Severity.ERROR);
            }
          }
        }
        else
        {
          try
          {
            folder.createAndCheckout(activity, depth - 1, false);
          }
          catch (VfsException e)
          {
            LogUtil.traceCaughtExceptionWithStackTrace(LOCATION, e, Severity.ERROR);
          }
        }
      }
    }

    if (fireEvent)
    {
      getVfsManager().fireEventActivityItemsAddedOrRemoved(activity);
    }
  }

  /**
   * Pure method to create and checkout the sub tree of a folder item. <br>
   * The children are created and checked out on the server under resource which is still not yet created. <br>
   * Note: no notification and checking (except for validDavResource) , only for recursive automatic usage!.
   *
   * @param activity from workspace of this folder
   * @param depth recursion depth
   * @param newParentResource DeltaV resource of new created parent, has to be a not null VALID resource
   * @throws VfsException
   */
  private void pureCreateAndCheckoutSubTree(IVfsActivity activity, int depth, IResource newParentResource) throws VfsException
  {
    // A null parent resource is rejected before anything is created.
    if (newParentResource == null)
    {
      VfsActionRecorder.log(VfsActionType.ADD, VfsActionStatus.FAILED, this, "Invalid new DeltaV resource");
      throw new VfsException("Internal Error: invalid new DeltaV resource");
    }
    // This folder is created under its new parent before its children, because the children need
    // its new resource as their parent.
    pureCreateAndCheckout(activity, newParentResource);

    if (depth == 0)
    {
      return;
    }

    // get the folderItems of this folder
    try
    {
      refreshFolderItems();
    }
    catch (VfsException e)
    {
      // Unlike failures of single children, a failed refresh here propagates. The calling loop
      // then traces it and moves on to the next sibling.
      VfsActionRecorder.log(VfsActionType.ADD, VfsActionStatus.FAILED, this, "Skipping folder items in folder, because refresh failed");
      throw e;
    }
    IVfsFolderItem[] folderItems = getFolderItems();

    for (int i = 0; i < folderItems.length; i++)
    {
      VfsActivityRecordedFolderItem folderItem = (VfsActivityRecordedFolderItem) folderItems[i];
      IVfsFolder folder = folderItem.asFolder();
      if (folder == null)
      {
        // file
        if (folderItem.getLocationState() == VfsFolderItemLocationState.LOCAL_ONLY && folderItem.getActivityState() == VfsFolderItemActivityState.NOT_CHECKED_OUT)
        {
          try
          {
            folderItem.pureCreateAndCheckout(activity, getNewestDeltaVResource((VfsActivity) activity));
          }
          catch (VfsException e)
          {
            LogUtil.traceCaughtExceptionWithStackTrace(LOCATION, e, Severity.ERROR);
          }
        }
      }
      else
      {
        // folder
        try
        {
          ((VfsFolder) folder).pureCreateAndCheckoutSubTree(activity, depth - 1, getNewestDeltaVResource((VfsActivity) activity));
        }
        catch (VfsException e)
        {
          LogUtil.traceCaughtExceptionWithStackTrace(LOCATION, e, Severity.ERROR);
        }
      }
    }
  }

  public void checkOutForEdit(IVfsActivity activity, int depth) throws VfsException
  {
    // non-exclusive check out by default
    checkOutForEdit(activity, depth, false);
  }

  public void checkOutForEdit(IVfsActivity activity, int depth, boolean exclusive) throws VfsException
  {
    getVfsManager().checkState();
    checkParameterState(activity);
    ((VfsActivity) activity).checkWorkspace(getWorkspace());

    try
    {
      // check if workspace is modifiable
      checkIsModifiable();
    }
    catch (VfsException ex)
    {
      VfsException e = new VfsException("Checkout is not allowed because workspace is not modifiable", ex);
      VfsActionRecorder.log(VfsActionType.EDIT, VfsActionStatus.FAILED, this, e.getMessage());
      throw e;
    }

    // Depth 0 goes to the overload for this folder alone. Any other depth goes to the recursive
    // variant with the event turned on.
    if (depth == 0)
    {
      checkOutForEdit(activity, exclusive, true);
    }
    else
    {
      checkOutForEdit(activity, depth, exclusive, true);
    }
  }

  /**
   * This method does the actual work for "checkOutForEdit(IVfsActivity, int)"
   * and has an additional boolean parameter "fireEvent" for a nicer code inside
   * the method.
   *
   * @param fireEvent Fire an event if activity gets modified
   */
  void checkOutForEdit(IVfsActivity activity, int depth, boolean exclusive, boolean fireEvent) throws VfsException
  {
    // check the locationState and activityState
    if (getLocationState() == VfsFolderItemLocationState.DELETED)
    {
      throw new VfsException("Checkout not possible: Folder is deleted");
    }
    VfsFolderItemActivityState checkOutState = asActivityRecordedFolderItem().getActivityState();
    if (checkOutState == VfsFolderItemActivityState.CHECKED_OUT_FOR_DELETE)
    {
      throw new VfsException("Checkout not possible: Folder is checked out for delete");
    }

    // The activity may be replaced by the one returned here, and all children below use the
    // replacement. Null means the activity is closed.
    IVfsActivity act = checkAndGetProperActivityForCheckout(activity);
    if (act == null)
    {
      throw new VfsException("Checkout not possible: activity is closed.");
    }
    if (act != activity)
    {
      activity = act;
    }

    // A negative depth is treated like 0. Returning here also skips the activity event.
    if (depth <= 0)
    {
      return;
    }

    // Only folders synced to latest or mounted have their children checked out. Other states are
    // recorded as skipped.
    if (getLocationState() == VfsFolderItemLocationState.SYNCED_TO_LATEST || getLocationState() == VfsFolderItemLocationState.MOUNTED)
    {
      // get the folderItems of this folder
      refreshFolderItems();
      IVfsFolderItem[] folderItems = getFolderItems();

      for (int i = 0; i < folderItems.length; i++)
      {
        VfsActivityRecordedFolderItem folderItem = (VfsActivityRecordedFolderItem) folderItems[i];
        IVfsFolder folder = folderItem.asFolder();
        if (folder == null)
        {
          // Deligate ex handling to folderItem
          if (folderItem.getLocationState() == VfsFolderItemLocationState.SYNCED_TO_LATEST && folderItem.getActivityState() == VfsFolderItemActivityState.NOT_CHECKED_OUT)
          {
            try
            {
              // Each file is checked against discarded target versions in open activities before
              // it is checked out.
              folderItem.checkDiscardTargetVersionInOpenActivities(VfsActionType.EDIT);
              folderItem.pureCheckOutForEdit(activity, exclusive, false);
            }
            catch (VfsException e)
            {
              LogUtil.logCaughtException(LOCATION, e);
            }
          }
          else if (folderItem.getActivityState() != VfsFolderItemActivityState.NOT_CHECKED_OUT)
          {
            VfsActionRecorder.log(VfsActionType.EDIT, VfsActionStatus.SKIPPED, folderItem, "File is already checked-out");
          }
          else if (folderItem.getLocationState() == VfsFolderItemLocationState.LOCAL_ONLY)
          {
            VfsActionRecorder.log(VfsActionType.EDIT, VfsActionStatus.SKIPPED, folderItem, "File is local-only");
          }
          else if (folderItem.getLocationState() == VfsFolderItemLocationState.SERVER_ONLY)
          {
            VfsActionRecorder.log(VfsActionType.EDIT, VfsActionStatus.SKIPPED, folderItem, "File is server-only - file needs to be synced first");
          }
          else if (folderItem.getLocationState() == VfsFolderItemLocationState.SYNCED_TO_FORMER)
          {
            VfsActionRecorder.log(VfsActionType.EDIT, VfsActionStatus.SKIPPED, folderItem, "File is out of date - file needs to be synced to latest version first");
          }
        }
        else
        {
          // Deligate ex handling to folder item too
          try
          {
            ((VfsFolder) folder).checkOutForEdit(activity, depth - 1, exclusive, false);
          }
          catch (VfsException e)
          {
            LogUtil.logCaughtException(LOCATION, e);
          }
        }
      }
    }
    else
    {
      VfsActionRecorder.log(VfsActionType.EDIT, VfsActionStatus.SKIPPED, this, "File is not synced- file needs to be synced to latest version first");
      new VfsException("Not synced folder items can not be checked out for edit:" + getLocalPath());
    }

    if (fireEvent)
    {
      getVfsManager().fireEventActivityItemsAddedOrRemoved(activity);
    }
    return;
  }

  void checkOutAndDelete_preliminaryIncompleteImplementation(boolean deleteLocalOnlyItems, IVfsActivity activity) throws VfsException
  {
    getVfsManager().checkState();
    checkParameterState(activity);

    // check if folder is valid to be checked out for delete
    if (getLocationState() != VfsFolderItemLocationState.SYNCED_TO_LATEST && getLocationState() != VfsFolderItemLocationState.MOUNTED && getLocationState() != VfsFolderItemLocationState.SERVER_ONLY)
    {
      String message = "Folder hierarchy cannot be checkout for delete, because it is " + getLocationState().toString();
      VfsActionRecorder.log(VfsActionType.DELETE, VfsActionStatus.FAILED, this, message);
      throw new VfsException(message + " : " + getLocalPath());
    }

    // If the folder is already checked out for delete in this activity, the call returns without
    // doing anything.
    if (checkCheckoutStatus(activity, VfsFolderItemActivityState.CHECKED_OUT_FOR_DELETE))
    {
      // folder is already checked out and so is all its sub tree
      // TODO: is this correct? What if a sub folder item has no verion elements added....
      return;
    }

    ((VfsActivity) activity).checkWorkspace(getWorkspace());

    // check if checked out for delete is allowed because workspace is modifiable
    try
    {
      checkIsModifiable();
    }
    catch (VfsException ex)
    {
      String message = "Checkout is not allowed because workspace is not modifiable";
      VfsActionRecorder.log(VfsActionType.DELETE, VfsActionStatus.FAILED, this, message);
      throw new VfsException(message + ": " + getWorkspace().getAbsoluteRemotePath(), ex);
    }

    if (getVfsManager().isSomethingCheckedOutUnderFolder(this))
    {
      String message = "Folder and subtree cannot be deleted, because there is something checked out";
      VfsActionRecorder.log(VfsActionType.DELETE, VfsActionStatus.FAILED, this, message);
      throw new VfsException(message + ": " + getLocalPath());
    }

    // check that no conflict resolution below this folder is contained in an open activity
    IVfsActivity[] openActivities = getWorkspace().getActivities(VfsActivityState.OPEN);
    for (int i = 0; i < openActivities.length; i++)
    {
      IVfsActivityElement[] activityElements = openActivities[i].getElements();
      for (int j = 0; j < activityElements.length; j++)
      {
        IVfsVersion next = activityElements[j].getAsVersion();
        // TODO: sort and compare
        if (next != null)
        {
          IVfsFolderItem correspondingFolderItem = next.getCorrespondingFolderItem(getWorkspace());
          // Rejects the deletion if any open activity holds a version whose folder item lies below
          // this folder's remote path.
          if (correspondingFolderItem != null && ((VfsFolderItem) correspondingFolderItem).isSuccessorOf(getAbsoluteRemotePath()))
          {
            String message = "Folder and subtree cannot be deleted, because there is an open conflict resolution contained in the activity " +
                             "\"" + ((VfsActivity) openActivities[i]).getIdentifyingString() + "\"";
            VfsActionRecorder.log(VfsActionType.DELETE, VfsActionStatus.FAILED, this, message);
            throw new VfsException(message + ": " + getLocalPath());
          }
        }
      }
    }

    // TODO: should also check if he is a version elements and if there is any elements
    // checked out from a version below this folder

    IVfsGenericFolder parent = getRealParent();
    // Folders directly under the workspace cannot be deleted this way; the parent must itself be a
    // folder.
    if (parent.asWorkspace() != null)
    {
      String message = "Deletion of folder and subtree is not allowed for folder that is directly located under workspace";
      VfsActionRecorder.log(VfsActionType.DELETE, VfsActionStatus.FAILED, this, message);
      throw new VfsException(message + ": " + getLocalPath());
    }

    // as all checks are successfully finished an local-only items should be deleted from local disc
    if (deleteLocalOnlyItems)
    {
      // Local-only deletions cannot be undone, even if one of the later steps fails.
      SyncDB syncDB = getContext().getSyncDb(getLocalPath());
      deleteLocalOnlyItemsBelow(getLocalFile(), syncDB, getVfsManager());
    }

    removeFromClient();

    if (parent.asFolder() != null)
    {
      // FIXME: move with parameter false without default implementationis ugly --> needs rigid chage
      checkoutAndDeleteUnderActivityRecordedFolder((VfsFolder) parent.asFolder(), activity, false);
      getVfsManager().fireEventActivityItemsAddedOrRemoved(activity);
    }
    else
    {
      String message = "Internal error: Invalid parent folder item";
      VfsActionRecorder.log(VfsActionType.DELETE, VfsActionStatus.FAILED, this, message);
      throw new VfsException(message + " of folder: " + getLocalPath());
    }
  }

  /**
   * Removes all Folder items which are local-only from traversal-folder.
   *
   * @param folder      traversal-folder
   * @param syncDB      sync database used to detect local-only items
   * @param manager
   * @throws VfsException
   */
  private static void deleteLocalOnlyItemsBelow(IVirtualFile folder, SyncDB syncDB, VersionedFileSystemManager manager) throws VfsException
  {
    if (!folder.isDirectory())
    {
      // When called with something other than a directory, only that file is checked and deleted,
      // and no content-changed event is fired for it.
      if (folder.isFile() && syncDB.getEntry(folder.getAbsolutePath()) == null)
      {
        if (!folder.delete())
        {
          throw new VfsException("Delete local only file failed: " + folder.getAbsolutePath());
        }
      }
      return;
    }

    IVirtualFile[] children = folder.listFiles();
    for (int i = 0; i < children.length; i++)
    {
      final IVirtualFile child = children[i];
      // Subdirectories are handled before this folder, so their local-only files are already gone
      // when the emptiness check below runs.
      if (child.isDirectory())
      {
        deleteLocalOnlyItemsBelow(child, syncDB, manager);
      }
      else if (child.isFile() && syncDB.getEntry(child.getAbsolutePath()) == null)
      {
        if (!child.delete())
        {
          throw new VfsException("Delete local only file failed: " + child.getAbsolutePath());
        }
        // The content-changed event is fired only for deleted child files, not for deleted
        // folders.
        manager.fireEventFolderItemContentChanged(child.getAbsolutePath(), IVfsFolderItemListener2.ContentChangeReasons.CHECKED_OUT_FOR_DELETE);
      }
    }

    // Folders known to the sync database are kept even when all of their files were removed.
    if (syncDB.getEntry(folder.getAbsolutePath()) == null)
    {
      // The folder is listed again after the deletions. A folder unknown to the sync database is
      // deleted only when nothing is left in it, so a known file inside keeps it.
      children = folder.listFiles();
      if (children != null && children.length > 0)
      {
        throw new VfsException("Delete local only folder failed, because it is not empty: " + folder.getAbsolutePath());
      }
      if (!folder.delete())
      {
        throw new VfsException("Delete local only folder failed: " + folder.getAbsolutePath());
      }
    }
  }

  /**
   * Only direct children count. Children that are not activity-recorded, or are deleted, do not
   * make the folder non-empty.
   */
  public boolean isEmpty() throws VfsException
  {
    getVfsManager().checkState();
    IVfsFolderItem[] folderItems = getFolderItems();
    if (folderItems.length == 0)
    {
      return true;
    }
    else
    {
      for (int i = 0; i < folderItems.length; i++)
      {
        // folderItems.length > 0, sub sub are not counted
        if (folderItems[i].asActivityRecordedFolderItem() != null && !folderItems[i].asActivityRecordedFolderItem().isDeleted())
        {
          return false;
        }
      }
      return true;
    }
  }

  /**
   * Checks if this checked out folder contains folder items that are checked out
   * for create in the given activity.
   * @param activity the given activity
   * @return true if some of the folder items are checked out for create in the given activity
   */
  boolean hasNewCreatedFolderItems(VfsActivity activity) throws VfsException
  {
    // Returns false without looking at the children when this folder is not checked out, or is
    // checked out for delete.
    if (getActivityState() != VfsFolderItemActivityState.NOT_CHECKED_OUT &&
        getActivityState() != VfsFolderItemActivityState.CHECKED_OUT_FOR_DELETE)
    {
      if (getFolderItems().length > 0)
      {
        IVfsFolderItem[] folderItems = getFolderItems();
        for (int i = 0; folderItems.length > i; i++)
        {
          VfsActivityRecordedFolderItem folderItem = (VfsActivityRecordedFolderItem) folderItems[i];
          if (folderItem.getActivityState() == VfsFolderItemActivityState.CHECKED_OUT_FOR_CREATE && folderItem.isCheckedOut(activity))
            return true;
        }

        return false;
      }
      else
        return false;
    }
    else
      return false;
  }

  /**
   * Checks if this checked out folder contains folder items that are checked out for create.
   * @return true if some of the folder items are checked out for create
   */
  boolean hasNewCreatedFolderItems() throws VfsException
  {
    if (getActivityState() != VfsFolderItemActivityState.NOT_CHECKED_OUT &&
        getActivityState() != VfsFolderItemActivityState.CHECKED_OUT_FOR_DELETE)
    {
      if (getFolderItems().length > 0)
      {
        IVfsFolderItem[] folderItems = getFolderItems();
        for (int i = 0; folderItems.length > i; i++)
        {
          // Every child is expected to be activity-recorded here; a child without that view would
          // fail with a NullPointerException.
          if (folderItems[i].asActivityRecordedFolderItem().getActivityState() == VfsFolderItemActivityState.CHECKED_OUT_FOR_CREATE)
            return true;
        }

        return false;
      }
      else
        return false;
    }
    else
      return false;
  }

  /**
   * This method indicates if some folder items below this folder are checked out in some open activity of this workspace.
   * @return true if some folder items are checked out
   */
  public boolean hasCheckedOutFolderItems() throws VfsException
  {
    getVfsManager().checkState();

    IVfsActivity[] vfsOpenActivities = getWorkspace().getActivities(VfsActivityState.OPEN);

    for (int i = 0; i < vfsOpenActivities.length; i++)
    {
      // get elements which were checked out in open vfsActivities
      IVfsFolderItem[] checkedOutFolderItems = vfsOpenActivities[i].getElementsFromOpenActivity();

      // check if any one of them is the successor
      for (int j = 0; j < checkedOutFolderItems.length; j++)
      {
        // do not compare the received folder with itself!
        if (checkedOutFolderItems[j] == this)
          continue;
        // Items are matched by browse-path prefix across all open activities of the workspace.
        if (((VfsFolderItem) checkedOutFolderItems[j]).isSuccessorOf(getAbsoluteRemotePath()))
          return true;
      }
    }
    return false;
  }

  /**
   * Checks if the children of this folder checked out for edit are checked out for delete.
   * @return true if some folder items are checked out for delete
   */
  boolean hasCheckedOutForDeleteFolderItems() throws VfsException
  {
    // check whether folder is checked out for edit

    if (getActivityState() != VfsFolderItemActivityState.CHECKED_OUT_FOR_EDIT)
    {
      return false;
    }
    else
    {
      if (getFolderItems().length > 0)
      {
        IVfsFolderItem[] folderItems = getFolderItems();
        for (int i = 0; folderItems.length > i; i++)
        {
          if (folderItems[i].asActivityRecordedFolderItem().getActivityState() == VfsFolderItemActivityState.CHECKED_OUT_FOR_DELETE)
            return true;
        }
        return false;

      }
      else
        return false;
    }
  }

  /**
   * Checks if the children of this folder checked out for edit are checked out for delete
   * in the given activity.
   * @param activity the given activity
   * @return true if some folder items are checked out for delete in the given activity
   */
  boolean hasCheckedOutForDeleteFolderItems(VfsActivity activity) throws VfsException
  {
    // check whether folder is checked out for edit

    if (getActivityState() != VfsFolderItemActivityState.CHECKED_OUT_FOR_EDIT)
    {
      return false;
    }
    else
    {
      if (getFolderItems().length > 0)
      {
        IVfsFolderItem[] folderItems = getFolderItems();
        for (int i = 0; folderItems.length > i; i++)
        {
          VfsActivityRecordedFolderItem folderItem = (VfsActivityRecordedFolderItem) folderItems[i];
          if (folderItem.getActivityState() == VfsFolderItemActivityState.CHECKED_OUT_FOR_DELETE && folderItem.isCheckedOut(activity))
            return true;
        }
        return false;
      }
      else
        return false;
    }
  }

  /**
   * Checks if a folder item on the server is contained in this folder.
   * @returns True if there is an non-local-only item contained.
   */
  boolean hasFolderItemsOnServer() throws VfsException
  {
    // Children that are deleted or not activity-recorded are already left out by isEmpty before
    // the location states are checked.
    if (isEmpty())
    {
      return false;
    }
    else
    {
      IVfsFolderItem[] folderItems = getFolderItems();
      for (int i = 0; i < folderItems.length; i++)
      {
        if (folderItems[i].getLocationState() != VfsFolderItemLocationState.LOCAL_ONLY)
          return true;
      }
      return false;
    }
  }

  public void syncToDate(Calendar calendar) throws VfsException
  {
    getVfsManager().checkState();
    getVfsManager().getSyncRemoveFeature().syncToCalendar(this, calendar);
  }

  public void syncForce() throws VfsException
  {
    getVfsManager().checkState();
    getVfsManager().getSyncRemoveFeature().sync(this, true, false, true);
  }

  public void syncPreview() throws VfsException
  {
    getVfsManager().checkState();
    getVfsManager().getSyncRemoveFeature().sync(this, false, true, false);
  }

  public void sync() throws VfsException
  {
    getVfsManager().checkState();
    getVfsManager().getSyncRemoveFeature().sync(this, false, false, true);
  }

  /**
   * Moves all checked out for edit children of this folder from source to destination activity.
   * @param sourceActivity
   * @param destinationActivity
   * @throws VfsException
   */
  void moveChildren(VfsActivity sourceActivity, VfsActivity destinationActivity) throws VfsException

  {
    IVfsActivityRecordedFolderItem[] activityElements = sourceActivity.getElementsFromOpenActivity();
    for (int i = 0; i < activityElements.length; i++)
    {
      VfsActivityRecordedFolderItem folderItem = (VfsActivityRecordedFolderItem) activityElements[i];
      try
      {
        // Moves only items below this folder's remote path that are checked out for edit. The
        // folder itself stays in the source activity, and a failure on one item does not stop the
        // others.
        if (folderItem != this && folderItem.isSuccessorOf(getAbsoluteRemotePath()) && folderItem.getActivityState() == VfsFolderItemActivityState.CHECKED_OUT_FOR_EDIT)
        {
          sourceActivity.pureMoveElement(folderItem, destinationActivity);
        }
      }
      catch (VfsException e)
      {
        LogUtil.traceCaughtExceptionWithStackTrace(LOCATION, e, Severity.ERROR);
      }
    }
  }

  // change the structure ot array
  void removeFolderItems(Map folderItems)
  {
    m_weakFolderItems = FolderUtil.removeFolderItems(m_weakFolderItems, folderItems);
  }

  void addFolderItem(VfsFolderItem folderItem)
  {
    for (int i = 0; i < m_weakFolderItems.length; i++)
    {
      VfsFolderItem containedFolderItem = (VfsFolderItem) m_weakFolderItems[i].get();
      // Containment is checked by identity, so an equal but distinct object is added as a second
      // entry.
      if (containedFolderItem != null && containedFolderItem == folderItem)
      {
        // this is already contained in the folder
        return;
      }
    }

    WeakReference[] newItems = new WeakReference[m_weakFolderItems.length + 1];
    // The new item goes in front. For example, [x, y] plus z gives [z, x, y]. Cleared references
    // already in the array are kept as they are.
    newItems[0] = new WeakReference(folderItem);
    System.arraycopy(m_weakFolderItems, 0, newItems, 1, m_weakFolderItems.length);
    m_weakFolderItems = newItems;

    getVfsManager().fireEventFolderItemsAddedOrRemoved(this);
  }

  /**
   * Checks whether there are local files or folders below this folder that are not known
   * to the sync database.
   */
  boolean hasLocalOnlyFolderItems()
  {
    // Deleted, not mounted and server-only folders never report local-only items.
    if (getLocationState() == VfsFolderItemLocationState.DELETED || getLocationState() == VfsFolderItemLocationState.NOT_MOUNTED)
    {
      return false;
    }
    else if (getLocationState() == VfsFolderItemLocationState.SERVER_ONLY)
    {
      return false;
    }
    else if (getLocationState() == VfsFolderItemLocationState.LOCAL_ONLY)
    {
      // if locationState is local-only, every contained item is local-only as well
      if (getFolderItems().length > 0)
      {
        return true;
      }
      else
      {
        return false;
      }
    }
    else
    {
      // iterate over all folders and files in local disk, that did not exist
      // when last synced, test if they exist, if so, return true, otherwise continue
      SyncDB syncDb = getContext().getSyncDb(this.getLocalPath());
      // An explicit stack replaces recursion. The search stops at the first path unknown to the
      // sync database, and it only descends into directories the sync database knows.
      ArrayList/*IVirtualFile*/ folders = new ArrayList/*IVirtualFile*/();
      folders.add(this.getLocalFile());
      while (!folders.isEmpty())
      {
        int lastIndex = folders.size() - 1;
        IVirtualFile localFile = (IVirtualFile) folders.get(lastIndex);
        folders.remove(lastIndex);
        IVirtualFile[] children = localFile.listFiles();
        for (int i = 0; i < children.length; i++)
        {
          IVirtualFile child = children[i];
          if (syncDb.getEntry(child.getAbsolutePath()) == null)
          {
            return true;
          }
          else if (child.isDirectory())
          {
            folders.add(child);
          }
        }
      }
      return false;
    }
  }

  public void resetExclusiveCheckoutLock(int depth) throws VfsException
  {
    getVfsManager().checkState();

    try
    {
      // check if workspace is modifiable
      checkIsModifiable();
    }
    catch (VfsException ex)
    {
      VfsException e = new VfsException("Reset checkout lock is not allowed because workspace is not modifiable", ex);
      VfsActionRecorder.log(VfsActionType.UNSPECIFIED, VfsActionStatus.FAILED, this, e.getMessage());
      throw e;
    }

    // Check if folder is only on client
    if (getLocationState() == VfsFolderItemLocationState.LOCAL_ONLY)
    {
      VfsActionRecorder.log(VfsActionType.UNSPECIFIED, VfsActionStatus.SKIPPED, this, "Folder is local only");
      return;
    }

    // Check if folder is locally deleted
    if (getLocationState() == VfsFolderItemLocationState.DELETED)
    {
      VfsActionRecorder.log(VfsActionType.UNSPECIFIED, VfsActionStatus.SKIPPED, this, "Folder is deleted");
      return;
    }

    // Check activity state and act
    if (getActivityState() == VfsFolderItemActivityState.CHECKED_OUT_FOR_DELETE)
    {
      VfsActionRecorder.log(VfsActionType.UNSPECIFIED, VfsActionStatus.SKIPPED, this, "Folder is checked out for delete");
    }
    else
    {
      // Errors on this folder and its children are logged and collected while processing goes on.
      // Only the last one is rethrown at the end.
      VfsException caughtException = null;

      if (isExclusiveCheckedOut()) // check if folder is checked out exclusively
      {
        try
        { // reset exclusive lock on folder
          resetExclusiveCheckoutLock();
        }
        catch (VfsException e)
        {
          caughtException = e;
          LogUtil.logCaughtException(LOCATION, e);
        }
      }
      else
      {
        VfsActionRecorder.log(VfsActionType.UNSPECIFIED, VfsActionStatus.SKIPPED, this, "Folder is not exclusive checked out");
      }

      // The lock on this folder is reset before the depth check, so depth 0 affects this folder
      // only.
      if (depth <= 0)
      {
        if (caughtException != null)
          throw caughtException;
        return;
      }

      refreshFolderItems();

      IVfsFolderItem[] children = getFolderItems();
      for (int i = 0; i < children.length; i++)
      {
        IVfsFolderItem child = children[i];
        if (child.asFile() != null)
        {
          try
          {
            child.asFile().resetExclusiveCheckoutLock();
          }
          catch (VfsException e)
          {
            caughtException = e;
            LogUtil.logCaughtException(LOCATION, e);
          }
        }
        else if (child.asFolder() != null)
        {
          try
          {
            child.asFolder().resetExclusiveCheckoutLock(depth - 1);
          }
          catch (VfsException e)
          {
            caughtException = e;
            LogUtil.logCaughtException(LOCATION, e);
          }
        }
      }

      if (caughtException != null)
      {
        // This exception has been caught earlier in a nested call
        // but is rethrown now to properly propagate redundantly caught exceptions.
        throw caughtException;
      }
    }
  }

  public void setExclusiveCheckoutLock(int depth) throws VfsException
  {
    getVfsManager().checkState();

    try
    {
      // check if workspace is modifiable
      checkIsModifiable();
    }
    catch (VfsException ex)
    {
      VfsException e = new VfsException("Set checkout lock is not allowed because workspace is not modifiable", ex);
      VfsActionRecorder.log(VfsActionType.UNSPECIFIED, VfsActionStatus.FAILED, this, e.getMessage());
      throw e;
    }

    // Check if folder is local only
    if (getLocationState() == VfsFolderItemLocationState.LOCAL_ONLY)
    {
      VfsActionRecorder.log(VfsActionType.UNSPECIFIED, VfsActionStatus.SKIPPED, this, "Folder is local only");
      return;
    }

    // Check if folder is locally deleted
    if (getLocationState() == VfsFolderItemLocationState.DELETED)
    {
      VfsActionRecorder.log(VfsActionType.UNSPECIFIED, VfsActionStatus.SKIPPED, this, "Folder is deleted");
      return;
    }

    // Check activity state and act
    if (getActivityState() == VfsFolderItemActivityState.CHECKED_OUT_FOR_DELETE)
    {
      VfsActionRecorder.log(VfsActionType.UNSPECIFIED, VfsActionStatus.SKIPPED, this, "Folder is checked out for delete");
    }
    else
    {
      VfsException caughtException = null;

      // check if folder is checked out at all and not yet exclusive checked out
      if (getActivityState() == VfsFolderItemActivityState.CHECKED_OUT_FOR_EDIT && !isExclusiveCheckedOut())
      {
        try
        { // Lock the folder for exclusive checkout
          setExclusiveCheckoutLock();
        }
        catch (VfsException e)
        {
          caughtException = e;
          LogUtil.logCaughtException(LOCATION, e);
        }
      }
      else
      {
        VfsActionRecorder.log(VfsActionType.UNSPECIFIED, VfsActionStatus.SKIPPED, this, "Folder is not checked out for edit or already exclusive checked out");
      }

      if (depth <= 0)
      {
        if (caughtException != null)
          throw caughtException;
        return;
      }

      refreshFolderItems();

      IVfsFolderItem[] children = getFolderItems();
      for (int i = 0; i < children.length; i++)
      {
        IVfsFolderItem child = children[i];
        if (child.asFile() != null)
        {
          if (child.asFile().getActivityState() == VfsFolderItemActivityState.CHECKED_OUT_FOR_EDIT && !child.asFile().isExclusiveCheckedOut())
          {
            try
            {
              child.asFile().setExclusiveCheckoutLock();
            }
            catch (VfsException e)
            {
              caughtException = e;
              LogUtil.logCaughtException(LOCATION, e);
            }
          }
          else
          {
            VfsActionRecorder.log(VfsActionType.UNSPECIFIED, VfsActionStatus.SKIPPED, this, "File is not checked out for edit");
          }
        }
        else if (child.asFolder() != null)
        {
          try
          {
            child.asFolder().setExclusiveCheckoutLock(depth - 1);
          }
          catch (VfsException e)
          {
            caughtException = e;
            LogUtil.logCaughtException(LOCATION, e);
          }
        }
      }

      if (caughtException != null)
      {
        // This exception has been caught earlier in a nested call
        // but is rethrown now to properly propagate redundantly caught exceptions.
        throw caughtException;
      }
    }
  }

  public boolean areLocalOnlyItemsBelow(boolean countAlsoItemsCheckedOutForCreate) throws VfsException
  {
    // The full list of paths is built just to test whether it is empty.
    return FolderUtil.getPathsOfLocalOnlyFolderItemsBelow(this, countAlsoItemsCheckedOutForCreate).length > 0;
  }

  public String[] getLocalPathsOfLocalOnlyItemsBelow(boolean includeAlsoItemsCheckedOutForCreate) throws VfsException
  {
    return FolderUtil.getPathsOfLocalOnlyFolderItemsBelow(this, includeAlsoItemsCheckedOutForCreate);
  }

  //----------------------------------
  // implementation of VfsFolderItem
  //----------------------------------

  // implementation of abstract method
  void adjustBindindsOfWorkingCollection(IWorkingResource workingCollection) throws VfsException
  {
    // Sets the binding-set property of the working collection to "up-to-date".
    getVfsManager().getPropertiesFeature().internalSetProperty(workingCollection, VfsXcmProperty.BINDING_SET.getCompletePropertyName(), "up-to-date");
  }

  void refreshForMountPointDeletion() throws VfsException
  {
    super.refreshForMountPointDeletion();

    // Invalid folders keep their child array as it is; only the superclass refresh has run.
    if (isInvalid())
    {
      // that's okay, we don't refresh invalid items.
      return;
    }

    int numberOfRemovedFolderItems = 0;
    // Matching entries are first set to null and then compacted below. For example, 4 entries with
    // 1 match give a new array of length 3, in the same order.
    for (int i = 0; i < m_weakFolderItems.length; i++)
    {
      IVfsFolderItem folderItem = (IVfsFolderItem) m_weakFolderItems[i].get();
      if (VfsActivityRecordedFolderItem.shouldFolderItemBeInvalidDueToMountPointDeletion(folderItem))
      {
        m_weakFolderItems[i] = null;
        numberOfRemovedFolderItems++;
      }
    }
    // The array is rebuilt and the event fired only when at least one entry was dropped.
    if (numberOfRemovedFolderItems > 0)
    {
      // let's just re-generate the array of folder items discarding the null items
      WeakReference[] weakFolderItems = new WeakReference[m_weakFolderItems.length - numberOfRemovedFolderItems];

      int j = 0;
      for (int i = 0; i < m_weakFolderItems.length; i++)
      {
        if (m_weakFolderItems[i] != null)
        {
          weakFolderItems[j] = m_weakFolderItems[i];
          j++;
        }
      }
      m_weakFolderItems = weakFolderItems;

      getVfsManager().fireEventFolderItemsAddedOrRemoved(this);
    }


  }

}
