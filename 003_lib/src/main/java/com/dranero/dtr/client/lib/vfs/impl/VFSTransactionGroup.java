/*
 * Collects the operations of one transaction group. Each create method first filters the given
 * folder items so that an item gets at most one operation in the group. It then builds the
 * matching Vfs operation from the remaining items, links the operation back to this group and
 * appends it to the inherited operation list. Operations that cover a whole activity take no
 * folder items, so they neither block nor are blocked by item operations. Beside this it keeps
 * bookkeeping collections (an update count per activity, revert activities, items to upload,
 * activities to check in) behind add, get and clear methods.
 */
package com.dranero.dtr.client.lib.vfs.impl;

import com.sap.tc.logging.Location;
import com.dranero.dtr.client.lib.macro.impl.CommandType;
import com.dranero.dtr.client.lib.macro.impl.TransactionGroup;
import com.dranero.dtr.client.lib.vfs.IVfsActivity;
import com.dranero.dtr.client.lib.vfs.IVfsActivityRecordedFolderItem;
import com.dranero.dtr.client.lib.vfs.IVfsTransactionGroup;
import com.dranero.dtr.client.lib.vfs.VfsException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class VFSTransactionGroup extends TransactionGroup
  implements IVfsTransactionGroup
{
  /**
   * Every folder item that already has an operation in this group; getValidFolderItems tests
   * membership with List.contains, so the folder items' equals decides what counts as a repeat.
   */
  List m_folderItemOperationList;
  private static final Location LOCATION = Location.getLocation(VfsVersion.class);

  /**
   * Maps each activity to an IntHolder that counts how often addActivityToUpdateSet was called for
   * it.
   */
  private final Map m_updateActivities = new HashMap();
  /**
   * These sets keep each element once, by its equals and hashCode, so adding the same element
   * again changes nothing.
   */
  private Set m_folderItemsToBeUploaded = new HashSet();
  private Set m_activitiesToBeCheckedIn = new HashSet();
  private Set m_revertActivitySet = new HashSet();

  public VFSTransactionGroup(VFSOperationsGroup opnGroup, boolean transactional)
  {
    super(opnGroup, transactional);
    this.m_folderItemOperationList = new ArrayList();
  }

  public void createAddOperation(IVfsActivityRecordedFolderItem[] folderItems, int depth, IVfsActivity activity, boolean forceOperation)
  {
    List validFolderItems = getValidFolderItems(folderItems, CommandType.ADD_OPERATION);
    // Only the filtered items reach the operation; if every item already had an operation, the
    // operation is still created and added, with an empty array.
    VfsAddOperation addOperation = new VfsAddOperation((IVfsActivityRecordedFolderItem[])validFolderItems.toArray(new IVfsActivityRecordedFolderItem[validFolderItems.size()]), depth, activity, forceOperation);

    maintainOperationsAndFolderItems(addOperation, validFolderItems);
  }

  public void createEditOperation(IVfsActivityRecordedFolderItem[] folderItems, int depth, IVfsActivity activity, boolean exclusive, boolean forceOperation)
  {
    List validFolderItems = getValidFolderItems(folderItems, CommandType.EDIT_OPERATION);
    VfsEditOperation editOperation = new VfsEditOperation((IVfsActivityRecordedFolderItem[])validFolderItems.toArray(new IVfsActivityRecordedFolderItem[validFolderItems.size()]), depth, activity, exclusive, forceOperation);

    maintainOperationsAndFolderItems(editOperation, validFolderItems);
  }

  public void createAddEditOperation(IVfsActivityRecordedFolderItem[] folderItems, int depth, IVfsActivity activity, boolean exclusive, boolean forceOperation)
  {
    // Add-edit filters with the ADD_OPERATION command type, the same as createAddOperation.
    List validFolderItems = getValidFolderItems(folderItems, CommandType.ADD_OPERATION);

    VfsAddEditOperation addEditOperation = new VfsAddEditOperation((IVfsActivityRecordedFolderItem[])validFolderItems.toArray(new IVfsActivityRecordedFolderItem[validFolderItems.size()]), depth, activity, exclusive, forceOperation);

    maintainOperationsAndFolderItems(addEditOperation, validFolderItems);
  }

  public void createDeleteOperation(IVfsActivityRecordedFolderItem[] folderItems, int depth, IVfsActivity activity, boolean exclusive, boolean forceOperation)
  {
    List validFolderItems = getValidFolderItems(folderItems, CommandType.DELETE_OPERATION);
    VfsDeleteOperation deleteOperation = new VfsDeleteOperation((IVfsActivityRecordedFolderItem[])validFolderItems.toArray(new IVfsActivityRecordedFolderItem[validFolderItems.size()]), activity, forceOperation);

    maintainOperationsAndFolderItems(deleteOperation, validFolderItems);
  }

  public void createDeleteOperation(IVfsActivityRecordedFolderItem[] folderItems, IVfsActivity activity, boolean exclusive, boolean forceOperation)
  {
    List validFolderItems = getValidFolderItems(folderItems, CommandType.DELETE_OPERATION);
    VfsDeleteOperation deleteOperation = new VfsDeleteOperation((IVfsActivityRecordedFolderItem[])validFolderItems.toArray(new IVfsActivityRecordedFolderItem[validFolderItems.size()]), activity, forceOperation);

    maintainOperationsAndFolderItems(deleteOperation, validFolderItems);
  }

  // Returns the folder items that have no operation in this transaction yet
  private List getValidFolderItems(IVfsActivityRecordedFolderItem[] folderItems, CommandType commandType)
  {
    ArrayList validFolderItems = new ArrayList();

    // Items repeated inside one array are all kept, because m_folderItemOperationList only grows
    // later, in maintainOperationsAndFolderItems; a null array throws NullPointerException on
    // length.
    for (int i = 0; i < folderItems.length; i++) {
      IVfsActivityRecordedFolderItem folderItem = folderItems[i];

      // An item already recorded is left out of the result without any exception, so the created
      // operation simply covers fewer items.
      if (!this.m_folderItemOperationList.contains(folderItem))
      {
        validFolderItems.add(folderItem);
      }
      else {
        String currentMessage = null;
        if ((CommandType.ADD_FUSION_OPERATION == commandType) && (((VfsActivityRecordedFolderItem)folderItems[i]).isFile()))
        {
          currentMessage = "File cannot be created as a FUSION";
        }
        else {
          String messagePrefix = "An operation for folder item : ";
          String messageSuffix = " already exists in this transaction";

          currentMessage = messagePrefix + folderItem.getAbsoluteRemotePath() + messageSuffix;
        }

        String action = "MACRO CREATION";

        Object parent = null;
        String name = folderItem.getName();
      }
    }
    return validFolderItems;
  }

  private void maintainOperationsAndFolderItems(VfsOperation operation, List validFolderItems)
  {
    // Operations are appended in the order the create methods are called; the items are recorded
    // afterwards, so any later create call in this group drops them.
    operation.setTransactionGroup(this);
    this.m_operations.add(operation);
    for (int i = 0; i < validFolderItems.size(); i++)
      this.m_folderItemOperationList.add(validFolderItems.get(i));
  }

  public void createRevertOperation(IVfsActivityRecordedFolderItem[] folderItems, IVfsActivity activity)
  {
    List validFolderItems = getValidFolderItems(folderItems, CommandType.REVERT_OPERATION);

    VfsRevertOperation revertOperation = new VfsRevertOperation((IVfsActivityRecordedFolderItem[])validFolderItems.toArray(new IVfsActivityRecordedFolderItem[validFolderItems.size()]), activity);

    maintainOperationsAndFolderItems(revertOperation, validFolderItems);
  }

  public void createRevertOperation(IVfsActivity activity)
    throws VfsException
  {
    // An empty item list is recorded, so this operation never causes later item operations to be
    // filtered.
    VfsActivityRevertOperation activityRevertOperation = new VfsActivityRevertOperation(activity);
    maintainOperationsAndFolderItems(activityRevertOperation, new ArrayList());
  }

  public void createRevertUnchangedOperation(IVfsActivity activity)
    throws VfsException
  {
    VfsRevertUnchangedOperation revertUnchangedOperation = new VfsRevertUnchangedOperation(activity);
    maintainOperationsAndFolderItems(revertUnchangedOperation, new ArrayList());
  }

  public void createRevertOperation(IVfsActivityRecordedFolderItem[] folderItems)
    throws VfsException
  {
    // The null activity is passed on unchanged to VfsRevertOperation.
    createRevertOperation(folderItems, null);
  }

  public void createUploadOperation(IVfsActivityRecordedFolderItem[] folderItems, boolean forced)
  {
    List validFolderItems = getValidFolderItems(folderItems, CommandType.UPLOAD_RESOURCE);

    VfsUploadOperation uploadOperation = new VfsUploadOperation((IVfsActivityRecordedFolderItem[])validFolderItems.toArray(new IVfsActivityRecordedFolderItem[validFolderItems.size()]), forced);

    maintainOperationsAndFolderItems(uploadOperation, validFolderItems);
  }

  public void createActivityUploadOperation(IVfsActivity activity, boolean forced)
  {
    VfsActivityUploadOperation uploadOperation = new VfsActivityUploadOperation(activity, forced);
    maintainOperationsAndFolderItems(uploadOperation, new ArrayList());
  }

  public void createActivityCheckInOperation(IVfsActivity activity, boolean forced)
  {
    VfsCheckInOperation checkInOperation = new VfsCheckInOperation(activity, forced);
    maintainOperationsAndFolderItems(checkInOperation, new ArrayList());
  }

  public void addActivityToUpdateSet(IVfsActivity activity)
  {
    // The first call for an activity stores a holder with 1 and each later call adds one, so three
    // calls leave 3; keys follow the activity's equals and hashCode.
    IntHolder holder = (IntHolder)this.m_updateActivities.get(activity);

    if (holder == null) {
      holder = new IntHolder(1);
      this.m_updateActivities.put(activity, holder);
    } else {
      holder.value += 1;
    }
  }

  Map getActivitiesToUpdateToElementCountMap() {
    // Returns the map itself, not a copy, so a caller's changes act on this group's state.
    return this.m_updateActivities;
  }

  void addRevertActivityToUpdateSet(IVfsActivity activity) {
    this.m_revertActivitySet.add(activity);
  }

  Set getRevertActivityToUpdateSet() {
    return this.m_revertActivitySet;
  }

  void clearRevertActivityToUpdateSet() {
    if (this.m_revertActivitySet != null)
      this.m_revertActivitySet.clear();
  }

  void clearActivitiesToUpdateToElementCountMap() {
    if (this.m_updateActivities != null)
      this.m_updateActivities.clear();
  }

  public void addFolderItemsToBeUploaded(IVfsActivityRecordedFolderItem itemToBeUploaded) {
    this.m_folderItemsToBeUploaded.add(itemToBeUploaded);
  }

  public Set getFolderItemsToBeUploaded() {
    // Returns the set itself, so items added later through addFolderItemsToBeUploaded appear in
    // it.
    return this.m_folderItemsToBeUploaded;
  }

  public void addActivityToCheckIn(VfsActivity activityToBeCheckedIn) {
    this.m_activitiesToBeCheckedIn.add(activityToBeCheckedIn);
  }

  public Set getActivitiesToBeCheckedIn() {
    return this.m_activitiesToBeCheckedIn;
  }

  static class IntHolder
  {

    /**
     * The initializer value 1 is always replaced by the argument of the only constructor.
     */
    private int value = 1;

    public IntHolder(int value) {
      this.value = value;
    }

    public int getValue() {
      return this.value;
    }

    public void setValue(int value) {
      this.value = value;
    }
  }
}
