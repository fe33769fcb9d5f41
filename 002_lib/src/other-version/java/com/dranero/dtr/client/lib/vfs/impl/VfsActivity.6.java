/*
 * Tracks one activity's checked-out folder items and versions in a map keyed by absolute remote
 * path, and undoes those checkouts. The uncheckout helpers undo the repository checkout, remove
 * the map entry, refresh the item's state and sync database entry, and mark the element invalid.
 * Once the map is empty, refreshActivityWorkspaceStateAfterUncheckout detaches the activity from
 * its workspace. The class also lists checkin collisions, formats GMT time stamps, and moves an
 * element to another activity by rewriting a repository property.
 */
package com.dranero.dtr.client.lib.vfs.impl;

import com.dranero.dtr.client.lib.deltavlib.IActivity;
import com.dranero.dtr.client.lib.deltavlib.IResource;
import com.dranero.dtr.client.lib.deltavlib.IWorkingResource;
import com.dranero.dtr.client.lib.deltavlib.VcmFailure;
import com.dranero.dtr.client.lib.deltavlib.factory.PropertyFactoryAccess;
import com.dranero.dtr.client.lib.deltavlib.properties.IMutableElement;
import com.dranero.dtr.client.lib.deltavlib.properties.IMutableProperty;
import com.dranero.dtr.client.lib.protocol.util.LogUtil;
import com.dranero.dtr.client.lib.vfs.IVersionedFileSystemManager;
import com.dranero.dtr.client.lib.vfs.IVfsActivity;
import com.dranero.dtr.client.lib.vfs.IVfsActivityElement;
import com.dranero.dtr.client.lib.vfs.IVfsActivityRecordedFolderItem;
import com.dranero.dtr.client.lib.vfs.IVfsCheckinCollision;
import com.dranero.dtr.client.lib.vfs.IVfsGenericFolder;
import com.dranero.dtr.client.lib.vfs.IVfsPropagationList;
import com.dranero.dtr.client.lib.vfs.IVfsVersion;
import com.dranero.dtr.client.lib.vfs.IVfsWorkspace;
import com.dranero.dtr.client.lib.vfs.VfsActionStatus;
import com.dranero.dtr.client.lib.vfs.VfsActionType;
import com.dranero.dtr.client.lib.vfs.VfsException;
import com.dranero.dtr.client.lib.vfs.VfsFolderItemActivityState;
import com.dranero.dtr.client.lib.vfs.VfsFolderItemLocationState;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

final class VfsActivity
  implements IVfsActivity, IVfsPropagationList
{
  /**
   * Always read through getVfsManager, which throws once this is null or released.
   */
  private VersionedFileSystemManager m_vfsManager = null;
  private IActivity m_dvActivity = null;
  /**
   * Single-slot holder; slot 0 is the attached workspace, and null means none is attached.
   */
  private VfsWorkspace[] m_workspaceSet = new VfsWorkspace[1];
  /**
   * Absolute remote path to IVfsActivityElement; uncheckout_oldRealization casts the keys to
   * String and sorts them, so every uncheckout path removes entries by getAbsoluteRemotePath().
   */
  private HashMap m_activityElements = new HashMap();
  /**
   * Typed template for toArray, so no collisions yields a zero-length array rather than null.
   */
  private static final IVfsCheckinCollision[] EMPTY_CHECKIN_COLLISIONS = new IVfsCheckinCollision[0];

  /**
   * Undoes each edit checkout in turn; a VfsException on one item is traced and the loop moves on,
   * so one failure leaves the other items unchecked-out.
   */
  private void pureUncheckOutForEditItems(HashMap checkedOutForEditItems) {
    if (checkedOutForEditItems.isEmpty()) {
      return;
    }

    Iterator activityElementsIterator = checkedOutForEditItems.values().iterator();
    while (activityElementsIterator.hasNext()) {
      IVfsActivityElement activityElement = (IVfsActivityElement)activityElementsIterator.next();
      VfsActivityRecordedFolderItem folderItem = (VfsActivityRecordedFolderItem)activityElement.getAsActivityRecordedFolderItem();
      try{
        folderItem.pureUncheckout(this);
        // The entry leaves the map before the state refreshes, so a later refresh failure still
        // leaves the map without this item.
        this.m_activityElements.remove(folderItem.getAbsoluteRemotePath());
        folderItem.refreshFolderItemStateAfterUncheckout(this);
        folderItem.refreshSyncDBEntryAfterUncheckout();
        // The element is invalidated only when the refresh really reports NOT_CHECKED_OUT;
        // otherwise it stays valid.
        if (folderItem.getActivityState() == VfsFolderItemActivityState.NOT_CHECKED_OUT)
          ((VfsActivityElement)activityElement).setInvalid(true);
      }
      catch (VfsException e) {
        LogUtil.traceCaughtException(LOCATION, e, 300);
      }
    }
  }

  /**
   * Relies on TreeMap key order: the first value is taken as the checkout root and undone
   * unconditionally. A second pass undoes every other CHECKED_OUT_FOR_EDIT item. A third pass
   * handles create and delete items locally, without a repository call.
   */
  private void pureUncheckOutBasedOnCheckoutRoot(TreeMap checkedOutItemsBasedOnCheckoutRoot) {
    if (checkedOutItemsBasedOnCheckoutRoot.isEmpty()) {
      return;
    }

    Iterator activityElementIterator = checkedOutItemsBasedOnCheckoutRoot.values().iterator();

    // Safe because the empty case returned above; this is the entry with the smallest key.
    IVfsActivityElement activityElementRoot = (IVfsActivityElement)activityElementIterator.next();
    VfsActivityRecordedFolderItem checkoutRoot = (VfsActivityRecordedFolderItem)activityElementRoot.getAsActivityRecordedFolderItem();
    try {
      checkoutRoot.pureUncheckout(this);
      this.m_activityElements.remove(checkoutRoot.getAbsoluteRemotePath());
      checkoutRoot.refreshFolderItemStateAfterUncheckout(this);
      checkoutRoot.refreshSyncDBEntryAfterUncheckout();
      if (checkoutRoot.getActivityState() == VfsFolderItemActivityState.NOT_CHECKED_OUT)
        ((VfsActivityElement)activityElementRoot).setInvalid(true);
    }
    catch (VfsException e) {
      LogUtil.traceCaughtException(LOCATION, e, 300);
    }

    while (activityElementIterator.hasNext()) {
      IVfsActivityElement activityElement = (IVfsActivityElement)activityElementIterator.next();
      VfsActivityRecordedFolderItem folderItem = (VfsActivityRecordedFolderItem)activityElement.getAsActivityRecordedFolderItem();
      // Create and delete items are skipped here and left for the pass below.
      if (folderItem.getActivityState() != VfsFolderItemActivityState.CHECKED_OUT_FOR_EDIT)
        continue;
      checkoutRoot = folderItem;
      try {
        checkoutRoot.pureUncheckout(this);
        this.m_activityElements.remove(checkoutRoot.getAbsoluteRemotePath());
        checkoutRoot.refreshFolderItemStateAfterUncheckout(this);
        checkoutRoot.refreshSyncDBEntryAfterUncheckout();
        if (checkoutRoot.getActivityState() == VfsFolderItemActivityState.NOT_CHECKED_OUT)
          ((VfsActivityElement)activityElement).setInvalid(true);
      }
      catch (VfsException e) {
        LogUtil.traceCaughtException(LOCATION, e, 300); } 
    }

    // Needs a fresh iterator because the first one is exhausted; running after all edit
    // uncheckouts lets isCheckedOut on a parent see their results.
    activityElementIterator = checkedOutItemsBasedOnCheckoutRoot.values().iterator();
    while (activityElementIterator.hasNext()) {
      IVfsActivityElement activityElement = (IVfsActivityElement)activityElementIterator.next();
      VfsActivityRecordedFolderItem folderItem = (VfsActivityRecordedFolderItem)activityElement.getAsActivityRecordedFolderItem();
      if (folderItem.getActivityState() != VfsFolderItemActivityState.CHECKED_OUT_FOR_CREATE && folderItem.getActivityState() != VfsFolderItemActivityState.CHECKED_OUT_FOR_DELETE)
      {
        continue;
      }

      IVfsGenericFolder vfsFolder = null;
      try {
        vfsFolder = folderItem.getRealParent();
      }
      catch (VfsException e) {
        LogUtil.traceCaughtException(LOCATION, e, 300);
        // When the parent cannot be resolved, the item is skipped and its map entry stays.
        continue;
      }

      // An item whose parent folder is still checked out in this activity is left alone.
      if ((vfsFolder.asActivityRecordedFolderItem() != null) && (((VfsActivityRecordedFolderItem)vfsFolder).isCheckedOut(this)))
        continue;
      try {
        // These items only get local file, state and sync DB refreshes here; no repository
        // uncheckout is called for them.
        folderItem.refreshLocalFileSystemAfterUncheckout();
        folderItem.refreshFolderItemStateAfterUncheckout(this);
        folderItem.refreshSyncDBEntryAfterUncheckout();
        this.m_activityElements.remove(folderItem.getAbsoluteRemotePath());
        if (folderItem.getActivityState() == VfsFolderItemActivityState.NOT_CHECKED_OUT)
          ((VfsActivityElement)activityElement).setInvalid(true);
      }
      catch (VfsException e) {
        LogUtil.traceCaughtException(LOCATION, e, 300);
      } 
    }
  }

  /**
   * Calls undoDiscard on each element taken as a version. Failures are recorded as a failed
   * UNSPECIFIED action and traced, and the loop continues. No map entries are removed here.
   */
  private void pureUncheckOutVersions(Map checkedOutVersions)
  {
    if (checkedOutVersions.isEmpty()) {
      return;
    }

    Iterator activityElementsIterator = checkedOutVersions.values().iterator();
    while (activityElementsIterator.hasNext()) {
      IVfsActivityElement activityElement = (IVfsActivityElement)activityElementsIterator.next();
      IVfsVersion destinationVersion = activityElement.getAsVersion();
      try {
        ((VfsVersion)destinationVersion).undoDiscard(this, false, false);
      }
      catch (VfsException ex) {
        VfsActionRecorder.log(VfsActionType.UNSPECIFIED, VfsActionStatus.FAILED, this, ex.getMessage());
        LogUtil.traceCaughtException(LOCATION, ex, 300);
      }
    }
  }

  /**
   * The first value is the root. A later item with a working resource whose path does not start
   * with the current root's path becomes the new root and is undone. Any other item is refreshed
   * only if the current root's uncheckout succeeded.
   */
  private void pureUncheckOutBasedOnCheckoutRoot_old(TreeMap checkedOutItemsBasedOnCheckoutRoot)
  {
    if (checkedOutItemsBasedOnCheckoutRoot.isEmpty()) {
      return;
    }

    Iterator activityElementIterator = checkedOutItemsBasedOnCheckoutRoot.values().iterator();
    boolean uncheckedOutRoot = false;
    VfsActivityRecordedFolderItem checkoutRoot = (VfsActivityRecordedFolderItem)activityElementIterator.next();
    try {
      checkoutRoot.pureUncheckout(this);
      uncheckedOutRoot = true;
      this.m_activityElements.remove(checkoutRoot.getAbsoluteRemotePath());
      checkoutRoot.refreshFolderItemStateAfterUncheckout(this);
      checkoutRoot.refreshSyncDBEntryAfterUncheckout();
    }
    catch (VfsException e) {
      LogUtil.traceCaughtException(LOCATION, e, 300);
    }
    while (activityElementIterator.hasNext()) {
      VfsActivityRecordedFolderItem folderItem = (VfsActivityRecordedFolderItem)activityElementIterator.next();
      if ((folderItem.getDvWorkingResource(this) != null) && (!(folderItem.getAbsoluteRemotePath().startsWith(checkoutRoot.getAbsoluteRemotePath()))))
      {
        checkoutRoot = folderItem;
        uncheckedOutRoot = false;
        try {
          checkoutRoot.pureUncheckout(this);
          uncheckedOutRoot = true;
          this.m_activityElements.remove(checkoutRoot.getAbsoluteRemotePath());
          checkoutRoot.refreshFolderItemStateAfterUncheckout(this);
          checkoutRoot.refreshSyncDBEntryAfterUncheckout();
        }
        catch (VfsException e) {
          LogUtil.traceCaughtException(LOCATION, e, 300);
        }
      }
      else
      {
        // The flag is false when the current root's pureUncheckout threw, so its followers keep
        // their map entries.
        if (!(uncheckedOutRoot))
          continue;
        try {
          folderItem.refreshLocalFileSystemAfterUncheckout();
          folderItem.refreshFolderItemStateAfterUncheckout(this);
          checkoutRoot.refreshSyncDBEntryAfterUncheckout();
          this.m_activityElements.remove(folderItem.getAbsoluteRemotePath());
        }
        catch (VfsException e) {
          LogUtil.traceCaughtException(LOCATION, e, 300);
        } 
      }
    }
  }

  /**
   * Removes each working resource on the repository and collects the successes. If none failed,
   * every element is refreshed and the map cleared. Otherwise only the successes and their
   * descendants are refreshed and removed. Only the last failure is kept and rethrown, after the
   * workspace refresh and event.
   */
  public void uncheckout_oldRealization()
    throws VfsException {
    checkState();

    Iterator activityElementsIterator = this.m_activityElements.values().iterator();
    ArrayList uncheckedoutFolderItems = new ArrayList(this.m_activityElements.size());
    boolean atLeastOneFailure = false;
    VfsException uncheckoutFailure = null;
    while (activityElementsIterator.hasNext()) {
      IVfsActivityElement activityElement = (IVfsActivityElement)activityElementsIterator.next();
      VfsActivityRecordedFolderItem folderItem = (VfsActivityRecordedFolderItem)activityElement.getAsActivityRecordedFolderItem();
      // Elements that are not folder items, or that have no working resource, are skipped and do
      // not count as failures.
      if (folderItem == null)
        continue;
      IWorkingResource dvWorkingResource = folderItem.getDvWorkingResource(this);
      if (dvWorkingResource == null)
        continue;
      try
      {
        dvWorkingResource.remove();
      }
      catch (VcmFailure vcmFailure) {
        atLeastOneFailure = true;
        // For a folder, the note tells that new files and folders below it are also affected.
        VfsActionRecorder.log(VfsActionType.UNCHECKOUT, VfsActionStatus.FAILED, folderItem, folderItem.asFolder() != null ? "Failed including new added files and folders below" : null);

        if (folderItem.asFile() != null)
          uncheckoutFailure = new VfsException("Uncheckout file failed: " + folderItem.getLocalFile().getAbsolutePath(), vcmFailure);
        else {
          uncheckoutFailure = new VfsException("Uncheckout folder and the new added folders and files under this folder failed: " + folderItem.getLocalFile().getAbsolutePath(), vcmFailure);
        }
        // A failed item is not added to the success list, so the partial path below leaves its
        // entry in the map.
        continue;
      }

      VfsActionRecorder.log(VfsActionType.UNCHECKOUT, VfsActionStatus.SUCCEEDED, folderItem, null);
      uncheckedoutFolderItems.add(folderItem);
    }

    if (!(atLeastOneFailure)) {
      activityElementsIterator = this.m_activityElements.values().iterator();
      while (activityElementsIterator.hasNext()) {
        VfsActivityRecordedFolderItem folderItem = (VfsActivityRecordedFolderItem)activityElementsIterator.next();
        folderItem.refreshLocalFileSystemAfterUncheckout();
        folderItem.refreshFolderItemStateAfterUncheckout(this);
        folderItem.refreshSyncDBEntryAfterUncheckout();
      }
      this.m_activityElements.clear();
    } else {
      // A sorted snapshot places descendants right after their parent. With keys "/r/a", "/r/a/x",
      // "/r/ab", "/r/b", the search for "/r/a" gives pos 0. "/r/a/x" is removed; "/r/ab" matches
      // "/r/a" but not "/r/a/" and is skipped; "/r/b" ends the scan.
      ArrayList keyList = new ArrayList(this.m_activityElements.keySet());
      Collections.sort(keyList);
      for (int i = 0; i < uncheckedoutFolderItems.size(); ++i) {
        VfsActivityRecordedFolderItem folderItem = (VfsActivityRecordedFolderItem)uncheckedoutFolderItems.get(i);

        String absoluteRemotePath = folderItem.getAbsoluteRemotePath();
        // The snapshot is not changed by map removals, so a negative pos means the item was never
        // in the map when the snapshot was taken.
        int pos = Collections.binarySearch(keyList, absoluteRemotePath);
        if (pos < 0) {
          throw new VfsException("Internal error: inconsistent internal activity state");
        }
        folderItem.refreshLocalFileSystemAfterUncheckout();
        this.m_activityElements.remove(absoluteRemotePath);

        folderItem.refreshFolderItemStateAfterUncheckout(this);
        folderItem.refreshSyncDBEntryAfterUncheckout();

        // The trailing slash keeps siblings that share a name prefix from being treated as
        // children.
        String childPrefix = absoluteRemotePath.endsWith("/") ? absoluteRemotePath : absoluteRemotePath + "/";
        for (int j = pos + 1; j < keyList.size(); ++j) {
          String key = (String)keyList.get(j);
          if (!(key.startsWith(absoluteRemotePath))) {
            break;
          }
          if (!(key.startsWith(childPrefix))) {
            continue;
          }

          // Descendants get local file and state refreshes, but no sync DB refresh, on this path.
          folderItem = (VfsActivityRecordedFolderItem)this.m_activityElements.remove(key);
          folderItem.refreshLocalFileSystemAfterUncheckout();
          folderItem.refreshFolderItemStateAfterUncheckout(this);
        }
      }

    }

    // Runs on both the success and partial paths, so workspace state and listeners are updated
    // before any failure is thrown.
    refreshActivityWorkspaceStateAfterUncheckout();
    getVfsManager().fireEventActivityItemsAddedOrRemoved(this);
    if (uncheckoutFailure != null) {
      throw uncheckoutFailure;
    }
  }

  /**
   * Removes one entry, then detaches from the workspace if the map has become empty.
   */
  void refreshActivityStateAfterUncheckout(VfsActivityRecordedFolderItem folderItem)
    throws VfsException {
    this.m_activityElements.remove(folderItem.getAbsoluteRemotePath());
    refreshActivityWorkspaceStateAfterUncheckout();
  }

  /**
   * Removes each item's entry first and checks the empty map only once at the end, instead of once
   * per item.
   */
  void refreshActivityStateAfterUncheckouts(List folderItems)
    throws VfsException {
    for (int i = 0; i < folderItems.size(); ++i) {
      VfsActivityRecordedFolderItem folderItem = (VfsActivityRecordedFolderItem)folderItems.get(i);
      this.m_activityElements.remove(folderItem.getAbsoluteRemotePath());
    }
    refreshActivityWorkspaceStateAfterUncheckout();
  }

  /**
   * Does nothing while any element remains. When the map is empty, it refreshes the DeltaV
   * activity unless isEmpty() holds, then drops the activity from the open-activity cache of
   * workspace slot 0 and removes that workspace. Both failures are wrapped in VfsException.
   */
  void refreshActivityWorkspaceStateAfterUncheckout()
    throws VfsException
  {
    if (this.m_activityElements.isEmpty()) {
      try
      {
        if (!(isEmpty())) {
          this.m_dvActivity.refresh();
        }
      } catch (VfsException e1) {
        throw new VfsException("Get number of activity items failed", e1);
      } catch (VcmFailure vcmFailure) {
        throw new VfsException("Refresh DeltaV activity failed", vcmFailure);
      }

      VfsWorkspace workspace = this.m_workspaceSet[0];
      if (workspace != null) {
        workspace.removeActivityFromOpenActivityCache(this);
        removeWorkspace(workspace);
      }
    }
  }

  /**
   * Propagation lists and closed activities are rejected. A collision is built for each folder
   * item whose location state is SYNCED_TO_FORMER; version elements have no folder item and are
   * skipped.
   */
  public IVfsCheckinCollision[] getCheckinCollisions()
    throws VfsException {
    checkState();

    if (isPropagationList()) {
      throw new IllegalStateException("Internal error: Found activity that actually is propagation list: " + getIdentifyingString());
    }

    if (!(isOpen())) {
      throw new VfsException("Closed activity cannot have checkin collisions: " + getIdentifyingString());
    }

    ArrayList collisions = new ArrayList();
    Iterator iterator = this.m_activityElements.values().iterator();
    while (iterator.hasNext()) {
      IVfsActivityElement activityElement = (IVfsActivityElement)iterator.next();
      IVfsActivityRecordedFolderItem folderItem = activityElement.getAsActivityRecordedFolderItem();
      if ((folderItem == null) || (folderItem.getLocationState() != VfsFolderItemLocationState.SYNCED_TO_FORMER))
        continue;
      collisions.add(new VfsCheckinCollision(getVfsManager(), folderItem));
    }

    return ((IVfsCheckinCollision[])collisions.toArray(EMPTY_CHECKIN_COLLISIONS));
  }

  public IVersionedFileSystemManager getVersionedFileSystemManager()
  {
    return getVfsManager();
  }

  /**
   * The exception message shows the released manager's hashCode, or 0 when no manager was ever
   * set.
   */
  VersionedFileSystemManager getVfsManager() {
    if ((this.m_vfsManager == null) || (this.m_vfsManager.isReleased())) {
      throw new IllegalStateException("Versioned file system manager was released(old manager's hashCode = " + (this.m_vfsManager != null ? this.m_vfsManager.hashCode() : 0) + ")");
    }

    return this.m_vfsManager;
  }

  /**
   * checkState runs before the sync feature is handed this activity.
   */
  public void syncContent(IVfsWorkspace workspace)
    throws VfsException {
    checkState();
    getVfsManager().getSyncRemoveFeature().syncActivityContent(this, workspace);
  }

  /**
   * Builds a GMT stamp of the form year_MM_dd_HH_mm_ss_GMT from the Calendar fields YEAR, MONTH,
   * DAY_OF_MONTH, HOUR_OF_DAY, MINUTE and SECOND.
   */
  static String getCurrentTimeInActivityFormat()
  {
    String retString = null;

    Calendar activityCalendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
    Date serverDate = new Date(System.currentTimeMillis());
    activityCalendar.setTime(serverDate);

    String year = String.valueOf(activityCalendar.get(1));
    // Calendar months are zero-based, so index 2 becomes "3" and is then padded to "03".
    String month = String.valueOf(activityCalendar.get(2) + 1);
    if (month.length() == 1)
      month = "0" + month;
    else if (month.length() == 0) {
      month = "00";
    }
    String date = String.valueOf(activityCalendar.get(5));
    if (date.length() == 1)
      date = "0" + date;
    else if (date.length() == 0) {
      date = "00";
    }
    // HOUR_OF_DAY gives 0–23, so hour 7 becomes "07" and 19 stays "19".
    String hour = String.valueOf(activityCalendar.get(11));
    if (hour.length() == 1)
      hour = "0" + hour;
    else if (hour.length() == 0) {
      hour = "00";
    }
    String min = String.valueOf(activityCalendar.get(12));
    if (min.length() == 1)
      min = "0" + min;
    else if (min.length() == 0) {
      min = "00";
    }
    String sec = String.valueOf(activityCalendar.get(13));
    if (sec.length() == 1)
      sec = "0" + sec;
    else if (sec.length() == 0) {
      sec = "00";
    }
    // Each part except the year is two digits, so the field positions are fixed.
    retString = year + "_" + month + "_" + date + "_" + hour + "_" + min + "_" + sec + "_" + "GMT";

    return retString;
  }

  /**
   * Rewrites the element's activity-set property so that it points at the destination activity. A
   * create checkout uses the new resource; any other state uses the working resource. This
   * activity's own map is not changed here.
   */
  void pureMoveElement(VfsActivityRecordedFolderItem folderItem, VfsActivity destinationActivity) throws VfsException
  {
    IResource dvResource = null;
    if (folderItem.getActivityState() == VfsFolderItemActivityState.CHECKED_OUT_FOR_CREATE)
      dvResource = folderItem.getDvNewResource(this);
    else {
      dvResource = folderItem.getDvWorkingResource(this);
    }

    // One property holds a single DAV href child whose value is the destination activity's
    // absolute remote path.
    IMutableProperty[] properties = { PropertyFactoryAccess.getFactory().createProperty(VfsXcmProperty.getNamespacePrefix(), VfsXcmProperty.ACTIVITY_SET.getPropertyName()) };
    IMutableElement element = PropertyFactoryAccess.getFactory().createDavElement("href");
    element.setValue(destinationActivity.getAbsoluteRemotePath());
    properties[0].addNextChild(element);
    try {
      dvResource.setProperties(properties);
    } catch (VcmFailure vcmFailure) {
      // The repository failure is recorded as a failed MOVE before being rethrown as VfsException.
      VfsActionRecorder.log(VfsActionType.MOVE, VfsActionStatus.FAILED, this, "Move folder item to other activity failed on repository: " + vcmFailure.getMessage());
      throw new VfsException("Move folder item to other activity failed on repository: " + vcmFailure.toString());
    }
  }
}
