package com.dranero.dtr.client.lib.vfs.impl;
import com.dranero.dtr.client.lib.protocol.util.LogUtil;
import com.dranero.dtr.client.lib.deltavlib.IActivity;
import com.dranero.dtr.client.lib.deltavlib.ICheckedOutResource;
import com.dranero.dtr.client.lib.deltavlib.VcmFailure;
import com.dranero.dtr.client.lib.deltavlib.factory.PropertyFactoryAccess;
import com.dranero.dtr.client.lib.deltavlib.properties.IProperty;
import com.dranero.dtr.client.lib.deltavlib.xcm.ActivityCompositeDef;
import com.dranero.dtr.client.lib.deltavlib.xcm.IActivityContent;
import com.dranero.dtr.client.lib.deltavlib.xcm.IClosedResource;
import com.dranero.dtr.client.lib.deltavlib.xcm.ICreatedResource;
import com.dranero.dtr.client.lib.deltavlib.xcm.IExpandPropertyReport;
import com.dranero.dtr.client.lib.deltavlib.xcm.IIntegration;
import com.dranero.dtr.client.lib.deltavlib.xcm.XCM;
import com.dranero.dtr.client.lib.deltavlib.xcm.XCMFactoryManager;
import com.dranero.dtr.client.lib.util.PathUtilities;
import com.dranero.dtr.client.lib.vfs.IVfsActivity;
import com.dranero.dtr.client.lib.vfs.IVfsActivityElement;
import com.dranero.dtr.client.lib.vfs.IVfsActivityRecordedFolderItem;
import com.dranero.dtr.client.lib.vfs.IVfsFile;
import com.dranero.dtr.client.lib.vfs.IVfsPropagationList;
import com.dranero.dtr.client.lib.vfs.IVfsVersion;
import com.dranero.dtr.client.lib.vfs.VfsActionStatus;
import com.dranero.dtr.client.lib.vfs.VfsActionType;
import com.dranero.dtr.client.lib.vfs.VfsActivityState;
import com.dranero.dtr.client.lib.vfs.VfsException;
import com.dranero.dtr.client.lib.vfs.VfsFolderItemActivityState;
import com.dranero.dtr.client.lib.vfs.VfsRuntimeException;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

final class VfsActivity
  implements IVfsActivity, IVfsPropagationList {

  /**
   * This is always null. The != and == tests against it in the client ID methods are plain null
   * checks, not string comparisons.
   */
  private static String NULL_REFERENCE                  = null;

  static final ActivityCompositeDef OPEN_ACTIVITY_COMPOSITE_DEF;

  private static final IVfsActivityRecordedFolderItem[] EMPTY_OPEN_ACTIVITY_ITEMS;


  private VfsRepository m_repository = null;
  private IActivity     m_dvActivity = null;

  /** A HashMap with all members of the activity as IVfsFolderItem or IVfsVersion. */
  private HashMap m_activityElements = new HashMap();

  /**
   * When false, updateStateAfterUncheckOut does nothing at all.
   */
  private boolean m_macroLock = false;

  private VfsOperation m_operation = null;

  public IVfsActivityRecordedFolderItem[] getUnchangedActivityElements() throws VfsException {

    // Only open activities have recorded folder items, so a propagation list reaching this point
    // is an internal error and raises an IllegalStateException rather than a VfsException.
    checkState();
    if(isPropagationList()) {
      throw new IllegalStateException("Internal error: Found activity "
                                     +"that actually is propagation "
                                     +"list: "+getIdentifyingString());
    }

    // return all activity elements that do not have recorded changes
    return (IVfsActivityRecordedFolderItem[]) getUnchangedItems().toArray(EMPTY_OPEN_ACTIVITY_ITEMS);
  }

  /**
   * Returns a list of the open activity's items that have no changes
   * recorded in this activity.
   */
  private List getUnchangedItems() throws VfsException {
    ArrayList unchangedActivityElements = new ArrayList();
    // collect all activity elements that do not have recorded changes
    IVfsActivityRecordedFolderItem[] activityElements =
      getElementsFromOpenActivity();
    for(int i = 0; i < activityElements.length; i++) {
      // The cast assumes every recorded folder item from the open activity is the
      // VfsActivityRecordedFolderItem implementation; any other implementation fails with a
      // ClassCastException.
      VfsActivityRecordedFolderItem activityElement =
        (VfsActivityRecordedFolderItem)activityElements[i];
      if(!activityElement.hasActivityRecordedChangesIn(this)) {
        unchangedActivityElements.add(activityElement);
      }
    }
    return unchangedActivityElements;
  }

  /**
   * Equality rests only on the object id, not on the state. Finding an equal second instance of an
   * OPEN activity is treated as corruption and raises a VfsRuntimeException instead of returning
   * true.
   */
  public boolean equals(Object obj) {
    if (obj == this) {
      return true;
    }
    if(!(obj instanceof VfsActivity)) {
      return false;
    }

    final VfsActivity activityToCompareWith = (VfsActivity) obj;

    boolean sameObjectIds = false;
    try {
      sameObjectIds =
        pureGetObjectId().equals(activityToCompareWith.pureGetObjectId());
      // check if second instance for same open activity exist (should
      // not occur)
      if(pureGetState() == VfsActivityState.OPEN && sameObjectIds == true) {
        String message =   "Internal error: two instances of same open "
                         + "activity detected ("+getUrl()+").";
        VfsRuntimeException rte = new VfsRuntimeException(message);
        throw rte;
      }
    }
    catch (VfsException vfse) {
      // this is a bad situation (corruption) and we should never get to this
      VfsRuntimeException rte = new VfsRuntimeException(vfse.getMessage(),
                                                        vfse);
      throw rte;
    }
    // just compare the object ids, does not check anything about the states
    return sameObjectIds;
  }

  /**
   * Must stay consistent with equals, so it also hashes only the object id. The checked
   * VfsException is wrapped because hashCode cannot declare it.
   */
  public int hashCode() {
    try {
      return pureGetObjectId().hashCode();
    }
    catch(VfsException vfse) {
      // this is a bad situation (corruption) and we should never get to this
      VfsRuntimeException rte = new VfsRuntimeException(vfse.getMessage(),
                                                        vfse);
      throw rte;
    }
  }

  public boolean isForeign() throws VfsException {
    checkState();
    return isForeignDvActivity(getRepository(), getDeltaVActivity());
  }

  public IVfsActivity getAsClosedActivity() {
    checkState();
    try {
      // Anything not open and not a propagation list counts as closed. A failure to read the state
      // is traced and reported as "not closed" (null) instead of being thrown.
      if(isOpen() || isPropagationList(getDeltaVActivity())) {
        // open activity (includes pending activities)
        // or propagation list
        return null;
      }
      else {
        // not open, no propagation list, it is closed (completed) activity
        // due to checked-in version set
        return this;
      }
    }
    catch(VfsException vfse) {
      LogUtil.traceCaughtException(LOCATION, vfse, 300);
      return null;
    }
  }

  public IVfsPropagationList getAsPropagationList() {
    checkState();
    try {
      if(isPropagationList()) {
        return this;
      }
      else {
        // not a propagation list
        return null;
      }
    }
    catch(VfsException vfse) {
      LogUtil.traceCaughtException(LOCATION, vfse, 300);
      return null;
    }
  }

  public IVfsVersion[] getElementsFromVersionSet() throws VfsException {
    return getElementsFromClosedActivity();
  }

  public Date getLastModified() throws VfsException {
    // date of check-in
    return getCheckedInDate();
  }

  /**
   * Checks if given activity is a propagation requests. Performs
   * a getProperty("resourcetype"); and compares the return value with
   * "PROPAGATION_LIST".
   *
   * @param dvActivity The activity.
   * @return boolean True if activity is a propagation request.
   * @throws VfsException if an error occurs while requesting the
   *                      type of the activity.
   */
  private static boolean isPropagationList(IActivity dvActivity)
    throws VfsException {

    String resourceType = null;
    try {
      String propertyName =
        VfsXcmProperty.RESOURCE_TYPE.getCompletePropertyName();
      IProperty resourceTypeProperty = dvActivity.getProperty(propertyName);
      resourceType =
        (resourceTypeProperty == null) ? null : resourceTypeProperty.getValue();
    }
    catch (VcmFailure vcmFailure) {
      String detailedMessage =
        "Getting type of version set failed ("
        +vcmFailure.getMessage()+"): "
        +dvActivity.getPath();
      throw new VfsException(detailedMessage, vcmFailure);
    }
    return ((resourceType != null) && (resourceType.equals("PROPAGATION_LIST")));
  }

  /**
   * Checks if this activity is a propagation request. Performs
   * a getProperty("resourcetype"); and compares the return value with
   * "PROPAGATION_LIST".
   *
   * @return boolean True if activity is a propagation request.
   * @throws VfsException if an error occurs while requesting the
   *                      type of the activity.
   */
  private boolean isPropagationList()
    throws VfsException {
    return isPropagationList(getDeltaVActivity());
  }

  public String getPropagationRequestID() throws VfsException {

    checkState();
    try {
      String propertyName =
        VfsXcmProperty.PROPAGATION_REQUEST_ID.getCompletePropertyName();
      IProperty prop = getDeltaVActivity().getProperty(propertyName);
      // Returns null both when the property is absent and when it has no value.
      return (prop == null) ? null : prop.getValue();
    }
    catch(VcmFailure vcmf) {
      throw new VfsException("Getting type of version set failed ("
                             +vcmf.getMessage()+"): "+getIdentifyingString(),
                             vcmf);
    }
  }

  /**
   * Throws a VfsException if the precondition for collision resolving
   * is not fulfilled. <br/><br/>
   * <b>Precondition: </b>Within the activity no version exist for the
   * corresponding remote path to a selected version
   *
   * @param  absoluteRemotePathOfCorrespondingFolderItemToVersion path of the folder item
   * @throws VfsException       if the precondition is not fulfilled
   */
  void checkPreconditionForCollisionResolving(
         String absoluteRemotePathOfCorrespondingFolderItemToVersion)
    throws VfsException {

    // Any entry under this path blocks resolving, whether it is a folder item or a version.
    if(m_activityElements.containsKey(
         absoluteRemotePathOfCorrespondingFolderItemToVersion)) {
      throw new VfsException(
             "The corresponding file "
             +absoluteRemotePathOfCorrespondingFolderItemToVersion
             +" is already checked-out in the activity ["
             +getIdentifyingString()+"].");
    }
  }

  void checkPreconditionConcerningCollisionResolving(IVfsFile file)
    throws VfsException {
    Iterator iter = m_activityElements.values().iterator();
    while(iter.hasNext()) {
      IVfsActivityElement activityElement = (IVfsActivityElement)iter.next();
      IVfsVersion version = activityElement.getAsVersion();
      // Only versions are compared; folder items in the activity never block here.
      if(version != null) {
        String xcmPath = version.getWorkspaceRelativePath();
        // A single leading slash is dropped before the path is appended to the workspace path,
        // which is forced to end in a separator. For example, workspace "/ws" and version
        // "/src/a.txt" give "/ws/" + "src/a.txt" = "/ws/src/a.txt".
        xcmPath = xcmPath.startsWith("/") ? xcmPath.substring(1) : xcmPath;
        String workspaceAbsoluteRemotePath =
          PathUtilities.assureTrailingSeparator(
             getWorkspace().getAbsoluteRemotePath(),
             PathUtilities.REMOTE_FILESERVICE);
        String versionFileAbsoluteRemotePath =
          workspaceAbsoluteRemotePath + xcmPath;
        String fileAbsoluteRemotePath = file.getAbsoluteRemotePath();
        PathUtilities.PathRelations pathRelation =
          PathUtilities.comparePaths(fileAbsoluteRemotePath,
                                     versionFileAbsoluteRemotePath,
                                     PathUtilities.REMOTE_FILESERVICE);
        if(pathRelation == PathUtilities.PathRelations.IDENTICAL) {
          VfsException vfse = new VfsException(
                                "A discard target version of the"+
                                " resource is already in the activity"+
                                " \""+getIdentifyingString()+"\".");
          throw vfse;
        }
      }
    }
  }

  public Object[] getChildrenObjects() throws VfsException {
    return getVfsManager().getPropertiesFeature().
                                          getChildrenObjects(getDeltaVActivity());

  }

  /**
   * Returns true if the workspace is forceintegrated
   * @param workspaceRemotePath The absolute remote path of the workspace
   * @return                    The boolean value for forceintegrate option
   * @throws VfsException       If any error occurs while accessing vcmlib
   */
  public boolean isForceIntegrated(String workspaceRemotePath)
    throws VfsException {

    IIntegration dvIntegration = null;
    Iterator dvIntegrationsIterator = getIntegrationSet().keySet().iterator();
    VfsWorkspace integrationWorkspace = null;
    // This searches the entire workspace integration list that is obtained
    // from the referred activity and returns the corresponding Integration
    // object node that this referred workspace belongs to...
    while(dvIntegrationsIterator.hasNext()) {
      integrationWorkspace = (VfsWorkspace)dvIntegrationsIterator.next();
      // The workspace path match ignores case, and the first matching workspace wins.
      if(integrationWorkspace.getAbsoluteRemotePath().
         equalsIgnoreCase(workspaceRemotePath)) {
        dvIntegration =
          (IIntegration)getIntegrationSet().get(integrationWorkspace);
        break;
      }
    }
    if(dvIntegration != null) {
      IProperty integrationOptions;
      try {
        integrationOptions =
          dvIntegration.getProperty(XCM.INTEGRATION_OPTIONS.qualifiedName);
        // Force integration is reported only when the first child of the integration options is
        // FORCE_INTEGRATE. Other children are not inspected.
        if((integrationOptions != null) &&
           (integrationOptions.getFirstChild() != null) &&
           (integrationOptions.getFirstChild().getName().equalsIgnoreCase(
             XCM.FORCE_INTEGRATE.localName))) {
            return true;
        }
      }
      catch(VcmFailure vcmf) {
        throw new VfsException("Error occured while fetching Integration options : "+
                                vcmf.getMessage());
      }
    }
    return false;
  }

  /**
   * This method cheks if the activity is intended for the particular client.
   * This checks the presence of clientID xcm property on the activity.
   * if clientID is present and if this matches the client's filter then only
   * the activity is considered to be compatible.
   *
   * @return true  If activity has correct clientID property set
   * @return false If ClientID property does not matches with the clients ClientID or it
   *               does not have any client ID set.
   * @throws VfsException
   */
  public boolean isClientIDCompatible() throws VfsException {
    String propertyValue;
    try {
      // The get fucntion on the client context fetches it from the client
      // config file
      String clientID = m_repository.getContext().getClientFilter();
      // If there is no value for the clientfilter in the client config file then
      // there is no case of activity getting rejected because of incompatability
      // So returning true.
      if(clientID == null) {
        return true;
      }
      /* Obtain the client id for the activity */
      IProperty property = m_dvActivity.getProperty(
                                 VfsXcmClientProperty.CLIENT_ID.getCompletePropertyName());
      // The propertyValue is explicitly set to null because the property does not
      // contain value if it is empty
      propertyValue = NULL_REFERENCE;
      if (property != null) {
        propertyValue = property.getValue();
      }
      if(propertyValue != NULL_REFERENCE) {
        // If the value is not null and if both the activity clientID and client ID in the
        // client filter match then the activity is considered to be compatible
        if(clientID.equals(propertyValue)) {
          return true;
        }
        else {
          return false;
        }
      }
      else{
        // If propertyValue is null then there may be a case that XCM client has not refreshed
        // the ClientID property on the activity. So refreshing the activity and checking for
        // the property value.
          m_dvActivity.refresh();
          property = m_dvActivity.getProperty(
                       VfsXcmClientProperty.CLIENT_ID.getCompletePropertyName());
          propertyValue = NULL_REFERENCE;
          // After the refresh the two cases differ. A property that exists but has no value is
          // accepted, while a property that is still missing rejects the activity.
          if (property != null) {
            propertyValue = property.getValue();
            if(propertyValue != NULL_REFERENCE) {
              // If the value is not null and if both the activity clientID and client ID in the
              // client filter match then the activity is considered to be compatible
              if(clientID.equals(propertyValue)) {
                return true;
              }
              else {
             // The activity clientID does not match the client filter
                return false;
              }
            }
            // If the value is null then the property does not contain a value
            else {
              return true;
            }
          }
          return false;
      }
    }
    catch(VcmFailure vcmf) {
      throw new VfsException("Accessing DeltaV activity failed: "
                           + getIdentifyingString(m_dvActivity),vcmf);
    }
  }

  /**
   * This method calls removeEmptyActivity in the repository to remove the
   * activity from its activity list and also symbolically sets the activity to
   * invalid by calling the setInvalid method on it.
   *
   * @throws VfsException incase of system errors when resolving the activities.
   */

  public void refreshActivitiesFromRepository() throws VfsException {
    // The activity is removed from the repository's list before it is invalidated.
    m_repository.removeEmptyActivity(this);
    setInvalid();
  }


  /**
    * Sets the client filter as client ID property on the activity if the
    * activity does not carry a client ID yet.
    */
  public void setClientIDOnActivtiyIfNotSet() throws VfsException {
    // The get fucntion on the client context fetches it from the client
    // config file
    String clientID = m_repository.getContext().getClientFilter();
    if(clientID == null) return;

    /* Obtain the client id for the activity */
    String propertyValue;
    try {
      IProperty property = m_dvActivity.getProperty(
                                 VfsXcmClientProperty.CLIENT_ID.getCompletePropertyName());
      // The propertyValue is explicitly set to null because the property does not
      // contain value if it is empty
      propertyValue = NULL_REFERENCE;
      if (property != null) {
        propertyValue = property.getValue();
      }
      // An existing value is never overwritten. A property that is present but empty is replaced
      // only when the repository supports empty dead properties; otherwise it is left as it is.
      if(property == null ||
          (m_repository.isEmptyDeadPropertySupported()
            &&
           ((property != null) && (propertyValue == NULL_REFERENCE))))
      {
        IProperty[] properties = {PropertyFactoryAccess.getFactory()
                        .createStringProperty(
                             VfsXcmClientProperty.getNamespacePrefix(),
                             VfsXcmClientProperty.CLIENT_ID.getPropertyName(),
                             clientID)};
        m_dvActivity.setProperties(properties);
      }
    }
    catch(VcmFailure vcmf) {
      throw new VfsException("Set client properties on activity failed: "
                             + vcmf.getMessage(), vcmf);
    }
  }

  public void setMacroLock(boolean macroLock) {
    m_macroLock = macroLock;
  }

  public boolean getMacroLock() {
    return m_macroLock;
  }

  public void setOperation(VfsOperation operation) {
    m_operation = operation;
  }

  public VfsOperation getOperation() {
    return m_operation;
  }

  /**
   * This function iterates through all member folder items of an
   * activity and tries to refresh them one by one
   *
   * @throws VfsException if any error occurs
  */
  public void updateStateAfterUncheckOut() throws VfsException {

    // Uncheckout bookkeeping runs only while the macro lock is set.
    if(getMacroLock()) {

      String details            = null;

      // copy the elements, as the map is modified while processing them
      Iterator v_iter = m_activityElements.values().iterator();
      // The snapshot is required because m_activityElements.remove below would otherwise
      // invalidate the iterator over the live map.
      List tempActivityElementsList = new ArrayList();
      while(v_iter.hasNext()) {
        VfsActivityElement element = (VfsActivityElement) v_iter.next();
        tempActivityElementsList.add(element);
      }
      VfsActivityRecordedFolderItem folderItem;
      Iterator iter = tempActivityElementsList.iterator();
      VfsActivityElement activityElement;

      while(iter.hasNext()) {
        activityElement = (VfsActivityElement)iter.next();
        folderItem =
          (VfsActivityRecordedFolderItem)activityElement.getAsActivityRecordedFolderItem();
        if(folderItem != null) {
          VfsActivityElement actElement = (VfsActivityElement)getActivityElement(folderItem.getAbsoluteRemotePath());
          // An element no longer checked out is marked invalid before any refresh, so later
          // operations on this folder item are rejected.
          if(folderItem.getActivityState() == VfsFolderItemActivityState.NOT_CHECKED_OUT) {
            // mark the activity element invalid to prevent further operations
            // on the folderitem
            activityElement.setInvalid(true);
          }

          // undo the local modifications as if it were a resync
          folderItem.refreshLocalFileSystemAfterUncheckout(VfsActivityRecordedFolderItem.ActionOnLocalDisc.RESYNC_CHECKED_OUT_FILE_VERSION);

          // The entry is removed before the folder item state is refreshed with this activity.
          // State, sync database and action log are then updated in that order.
          m_activityElements.remove(folderItem.getAbsoluteRemotePath());
          folderItem.refreshFolderItemStateAfterUncheckout(this);
          folderItem.refreshSyncDBEntryAfterUncheckout();

            // Record the changes into the action Database
          VfsActionRecorder.log(VfsActionType.UNCHECKOUT,VfsActionStatus.SUCCEEDED,folderItem, details);
        }
      }
      // The workspace state and the event listeners are updated once, after all elements have been
      // processed.
      refreshActivityWorkspaceStateAfterUncheckout();
      getVfsManager().fireEventActivityItemsAddedOrRemoved(this);
    }
  }



  /**
   * Refresh the activity's contents and return the latest content.
   *
   * @return the activity's contents as map
   * @throws VfsException
   */
  public Map refreshAndGetActivityContents()
    throws VfsException
  {
    IExpandPropertyReport epr =
      XCMFactoryManager.getXCMInstance().getReportFactory()
        .createExpandPropertyReport();

    // Really use new activity object to ensure latest content
    IActivity dvActivity;
    try {
      // A fresh proxy for the same connection and path is built, so the result does not come from
      // the cached content of m_dvActivity.
      dvActivity =
        XCMFactoryManager.getXCMInstance().getProxyFactory()
          .createActivity(m_dvActivity.getConnectionIdentifier(),
                          m_dvActivity.getDecodedPath());
    }
    catch (VcmFailure vcmFailure) {
      throw new VfsException("Get content from open activity failed",
                             vcmFailure);
    }

    // One report fetches everything in a single request: the activity's object id and resource
    // type, the content set, and all of its members to infinite depth together with their
    // operation type.
    epr
      .add(VfsXcmProperty.OBJECT_ID.getCompletePropertyName())
      .add(VfsXcmProperty.RESOURCE_TYPE.getCompletePropertyName())
      .expand(XCM.ACTIVITY_CONTENT_SET.qualifiedName)
        .add(OPEN_ACTIVITY_COMPOSITE_DEF.activityContentProperties)
        .expand(XCM.DEPTH_INFINITY_MEMBER_SET.qualifiedName)
          .add(OPEN_ACTIVITY_COMPOSITE_DEF.activityContentProperties)
          .add(XCM.OPERATION_TYPE.qualifiedName);

    try {
      epr.execute(dvActivity);
    }
    catch (VcmFailure vcmFailure) {
      throw new VfsException("Get content from open activity failed",
                             vcmFailure);
    }

    // get all properties from activity
    IActivityContent dvActivityContentSet;
    try {
      dvActivityContentSet =
        dvActivity.getContent(false); // no recursion, recursion already done
                                      // with properties fetching
    }
    catch (VcmFailure vcmFailure) {
      throw new VfsException("Get content from open activity failed", vcmFailure);
    }

    HashMap updatedResources = new HashMap();

    int closedCount      = 0;
    int updateNodeCount  = 0;
    int createNodeCount  = 0;
    int totalCount       = 0;

    if(dvActivityContentSet != null) {
      // get the updated resources (version set or folder item)
      updateNodeCount      = dvActivityContentSet.checkedOutCount();
      createNodeCount      = dvActivityContentSet.createdCount();
      closedCount          = dvActivityContentSet.closedCount();
      // The counts bound the loops below. For example, 2 checked out, 1 created and 3 closed give
      // a total of 6.
      totalCount           = updateNodeCount+createNodeCount+closedCount;
    }

    // An activity with no content returns an empty map rather than null.
    if(totalCount == 0) {
      // no version set members yet
      return updatedResources;
    }

    IClosedResource   dvClosedResource  = null;
    ICreatedResource  dvCreatedResource = null;
    ICheckedOutResource dvCheckedOutResource= null;

    // All created resources are saved in the HashMap
    for(int ii=0; ii<createNodeCount; ++ii) {
      try {
         dvCreatedResource = dvActivityContentSet.nextCreatedResource();
         if(dvCreatedResource != null) {
           updatedResources.put(dvCreatedResource.getPath(),
                              dvCreatedResource);
         }
      }
      catch(VcmFailure vcmf) {
        throw new VfsException("Get new created resource failed: "+
                               vcmf.getMessage(), vcmf);
      }
    }

    // All checked-out resources are saved in the HashMap
    for(int ii=0; ii<updateNodeCount; ++ii) {
      try {
         dvCheckedOutResource = dvActivityContentSet.nextCheckOutResource();
         if(dvCheckedOutResource != null) {
           updatedResources.put(dvCheckedOutResource.getPath(),
                              dvCheckedOutResource);
         }
      }
      catch(VcmFailure vcmf) {
        throw new VfsException("Get updated resource for a checked out resource failed: "+
                               vcmf.getMessage(), vcmf);
      }
    }

    for(int ii=0; ii<closedCount; ++ii) {
      try {
        dvClosedResource = dvActivityContentSet.nextClosedResource();
        if(dvClosedResource != null) {
          updatedResources.put(dvClosedResource.getPath(),
                             dvClosedResource);
        }
      }
      catch(VcmFailure vcmf) {
        throw new VfsException("Get closed resource failed: "+
                               vcmf.getMessage(), vcmf);
      }
    }
    return updatedResources;
  }

}
