package com.dranero.dtr.client.lib.vfs.impl;

import com.dranero.dtr.client.lib.protocol.util.LogUtil;
import com.dranero.dtr.client.lib.deltavlib.IActivity;
import com.dranero.dtr.client.lib.deltavlib.IResource;
import com.dranero.dtr.client.lib.deltavlib.IResourceFactory;
import com.dranero.dtr.client.lib.deltavlib.IWorkspace;
import com.dranero.dtr.client.lib.deltavlib.PathEncodingFlag;
import com.dranero.dtr.client.lib.deltavlib.VcmFailure;
import com.dranero.dtr.client.lib.deltavlib.factory.PropertyFactoryAccess;
import com.dranero.dtr.client.lib.deltavlib.factory.ResourceFactoryManager;
import com.dranero.dtr.client.lib.deltavlib.properties.Converter;
import com.dranero.dtr.client.lib.deltavlib.properties.DAV;
import com.dranero.dtr.client.lib.deltavlib.properties.IMutableElement;
import com.dranero.dtr.client.lib.deltavlib.properties.IMutableProperty;
import com.dranero.dtr.client.lib.deltavlib.properties.IProperty;
import com.dranero.dtr.client.lib.deltavlib.properties.IPropertyCacheControl;
import com.dranero.dtr.client.lib.deltavlib.xcm.EIntegrateOption;
import com.dranero.dtr.client.lib.deltavlib.xcm.IIntegrateCollision;
import com.dranero.dtr.client.lib.deltavlib.xcm.IIntegration;
import com.dranero.dtr.client.lib.util.Logbook;
import com.dranero.dtr.client.lib.vfs.IVfsActivity;
import com.dranero.dtr.client.lib.vfs.IVfsIntegrateCollision;
import com.dranero.dtr.client.lib.vfs.IVfsPropagationList;
import com.dranero.dtr.client.lib.vfs.IVfsWorkspace;
import com.dranero.dtr.client.lib.vfs.VfsActionStatus;
import com.dranero.dtr.client.lib.vfs.VfsActionType;
import com.dranero.dtr.client.lib.vfs.VfsException;
import com.dranero.dtr.client.lib.vfs.VfsFolderItemActivityState;
import com.dranero.dtr.client.lib.vfs.VfsIntegrationMode;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TimeZone;

/**
 * Wraps a DeltaV activity for the virtual file system.
 */
final class VfsActivity implements IVfsActivity, IVfsPropagationList {
  private IActivity m_dvActivity = null;

  /**
   * Client ID strings are compared against this field with == in isDvActivityVisible.
   */
  private static String NULL_REFERENCE = null;
  
  /**
   * Maps the key from getKeyForActivityCache to a VfsActivityElement. refreshAfterMove looks
   * elements up by that key.
   */
  private HashMap m_activityElements = new HashMap();

  /**
   * Builds a GMT timestamp as year_month_day_hour_minute_second_GMT, with every field after the
   * year padded to two digits.
   */
  static String getCurrentTimeInActivityFormat() {
    final Calendar gmtCalendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
    gmtCalendar.setTime(new Date(System.currentTimeMillis()));
    String year = String.valueOf(gmtCalendar.get(Calendar.YEAR));
    // Calendar.MONTH counts from 0, so March comes back as 2 and is written as "03".
    String month = String.valueOf(gmtCalendar.get(Calendar.MONTH) + 1);
    // Values below 10 get a leading zero, so 7 becomes "07". The year is not padded.
    if (month.length() == 1) {
      month = "0" + month;
    }
    else if (month.length() == 0) {
      // this should never happen
      month = "00";
    }

    String date = String.valueOf(gmtCalendar.get(Calendar.DAY_OF_MONTH));
    if (date.length() == 1) {
      date = "0" + date;
    }
    else if (date.length() == 0) {
      // this should never happen
      date = "00";
    }

    String hour = String.valueOf(gmtCalendar.get(Calendar.HOUR_OF_DAY));
    if (hour.length() == 1) {
      hour = "0" + hour;
    }
    else if (hour.length() == 0) {
      // this should never happen
      hour = "00";
    }

    String min = String.valueOf(gmtCalendar.get(Calendar.MINUTE));
    if (min.length() == 1) {
      min = "0" + min;
    }
    else if (min.length() == 0) {
      // this should never happen
      min = "00";
    }

    String sec = String.valueOf(gmtCalendar.get(Calendar.SECOND));
    if (sec.length() == 1) {
      sec = "0" + sec;
    }
    else if (sec.length() == 0) {
      // this should never happen
      sec = "00";
    }

    final StringBuffer buffer = new StringBuffer();
    buffer.append(year);
    buffer.append("_");
    buffer.append(month);
    buffer.append("_");
    buffer.append(date);
    buffer.append("_");
    buffer.append(hour);
    buffer.append("_");
    buffer.append(min);
    buffer.append("_");
    buffer.append(sec);
    buffer.append("_");
    buffer.append("GMT");
    return buffer.toString();
  }

  /**
   * Changes the VLIB activity setting for the given folder item.
   *
   * @param fi the folder item which activity setting has to be changed
   * @param targetActivity the activity to which the activity setting has to be changed
   */
  void pureMoveElement(final VfsActivityRecordedFolderItem fi, final VfsActivity targetActivity) throws VfsException {
    // A resource created in this activity is addressed through its new resource, while any other
    // checked out item is addressed through its working resource.
    IResource resource = null;
    if (fi.getActivityState() == VfsFolderItemActivityState.CHECKED_OUT_FOR_CREATE) {
      resource = fi.getDvNewResource(this);
    }
    else {
      resource = fi.getDvWorkingResource(this);
    }

    // Only the remote activity set property is changed here, as one DAV href child holding the
    // target's absolute remote path. The cached element lists stay stale until refreshAfterMove
    // runs.
    IMutableProperty[] properties = new IMutableProperty[1];
    properties[0] = PropertyFactoryAccess.getFactory().createProperty(VfsXcmProperty.getNamespacePrefix(), VfsXcmProperty.ACTIVITY_SET.getPropertyName());
    IMutableElement targetActivityElement = PropertyFactoryAccess.getFactory().createDavElement("href");
    targetActivityElement.setValue(targetActivity.getAbsoluteRemotePath());
    properties[0].addNextChild(targetActivityElement);

    try {
      resource.setProperties(properties);
    }
    catch (final VcmFailure e) {
      // The failure is recorded in the action log before it is rethrown to the caller.
      VfsActionRecorder.log(VfsActionType.MOVE, VfsActionStatus.FAILED, this, "Move folder item to other activity failed on repository: " + e.getMessage());
      throw new VfsException("Move folder item to other activity failed on repository: " + e.toString());
    }
  }

  /**
   * This method refreshes the lists of activity elements of this activity and of the target
   * activity and the state of the folder items which belong to these activity elements.
   * Afterwards it checks that every element which was in one of the activities before is
   * still in one of them, and that the target activity got no additional elements.
   *
   * @param targetActivity the activity to which the move is done
   * @throws VfsException by internal errors
   */
  void refreshAfterMove(final VfsActivity targetActivity) throws VfsException {
    // The copies are taken before any refresh, so the checks below compare the refreshed lists
    // against the state before the move.
    HashMap oldActivityElementHashFrom = new HashMap(m_activityElements);
    HashMap oldActivityElementHashTo = new HashMap(targetActivity.m_activityElements);
    VfsException savedVfsException = null;
    
    // A failed source refresh is only saved so that the target activity is still refreshed. A
    // failed target refresh is thrown at once and replaces the saved source failure.
    try { 
      refreshOpenActivityAndActivityElements();
    }
    catch (final VfsException vfsException) {
      LogUtil.traceCaughtException(LOCATION, vfsException, 300);
      VfsActionRecorder.log(VfsActionType.MOVE, VfsActionStatus.FAILED, this, "Refresh state of folder items and source activity failed");
      savedVfsException = vfsException;
    }
    try {
      targetActivity.refreshOpenActivityAndActivityElements();
    }
    catch (final VfsException vfsException) {
      VfsActionRecorder.log(VfsActionType.MOVE, VfsActionStatus.FAILED, this, "Refresh state of folder items and source activity failed");
      throw vfsException;
    }
    // The source failure surfaces only after the target refresh has succeeded, so both caches are
    // as current as possible when it is thrown.
    if (savedVfsException != null) {
      throw savedVfsException;
    }
    // Now check that all elements which were in the old activity element hashes are
    // still in one of the refreshed activity element lists
    for (final Iterator iter = oldActivityElementHashFrom.values().iterator(); iter.hasNext();) {
      VfsActivityElement element = (VfsActivityElement)iter.next();
      final String elementKey = element.getKeyForActivityCache();
      if ((m_activityElements.get(elementKey) == null) &&
          (targetActivity.m_activityElements.get(elementKey) == null )) {
        throw new VfsException("Internal error: activity element from source activity lost during move: " + elementKey);
      }
    }
    // Rule two: every element that was already in the target must still be in the target.
    for (final Iterator iter = oldActivityElementHashTo.values().iterator(); iter.hasNext();) {
      VfsActivityElement element = (VfsActivityElement)iter.next();
      final String elementKey = element.getKeyForActivityCache();
      if (targetActivity.m_activityElements.get(elementKey) == null) {
        throw new VfsException("Internal error: activity element from source activity lost during move: " + elementKey);
      }
    }
    // Rule three: the target may only hold elements that were in one of the two activities before,
    // so nothing else may appear during the move.
    for (final Iterator iter = targetActivity.m_activityElements.values().iterator(); iter.hasNext();) {
      VfsActivityElement element = (VfsActivityElement)iter.next();
      final String elementKey = element.getKeyForActivityCache();
      if ((oldActivityElementHashTo.get(elementKey) == null) &&
          (oldActivityElementHashFrom.get(elementKey) == null)) {
        throw new VfsException("Internal error: additional activity element in destination activity after move: " + elementKey);
      }      
    }
  }

  /**
   * This method gets an activity for the given repository and the given absolute path
   * of the activity on the repository.
   *
   * @param repository the repository to which the activity belongs
   * @param absoluteRemotePath the absolute remote path of the activity
   * @return  the activity, null if the activity does not exist or is invisible
   * @throws VfsException
   */
  static VfsActivity getVfsActivityFromRepository(VfsRepository repository, String absoluteRemotePath, boolean returnPropagationOnlyList) throws VfsException {
    VfsActivity activity = null;

    // true makes createDvActivity refresh the activity at once, so the state checks below read
    // current data.
    IActivity dvActivity = createDvActivity(repository, absoluteRemotePath, true);

    if (dvActivity == null) {
      return null;
    }
    // Invisible activities are treated the same as missing ones and give null.
    if (! isDvActivityVisible(repository, dvActivity, (VfsWorkspace)(VfsWorkspace.NULL_WORKSPACE))) {
      return null;
    }

    activity = new VfsActivity(repository, dvActivity);

    // Elements are read only for open activities that are assigned to a workspace. Closed and
    // empty ones keep an empty element map.
    if ((! isDvActivityClosed(dvActivity)) && 
        (! isDvActivityEmpty(dvActivity))) {
      activity.getElementsFromOpenActivity();  
    }

    // assign the closed activity to the invisible workspace if the workspace to
    // which the activity was integrated is invisible
    // Assign open activity to workspace if the workspace is visible
    if (isDvActivityEmpty(dvActivity)) {
      repository.addEmptyActivity(activity);
    }
    else {
      IWorkspace dvWorkspace = null;
      VfsWorkspace workspace = null;
      try {
        dvWorkspace = dvActivity.getWorkspace();
        // The workspace is not null here because the activity was just found not to be empty.
        workspace = (VfsWorkspace)repository.getWorkspaceByPathFromCache(dvWorkspace.getDecodedPath());
      }
      catch(final VcmFailure e1) {
        throw new VfsException("Getting workspace of activity failed: " + activity.getIdentifyingString(), e1);
      }
      if (workspace == null) {
        // A closed activity may belong to a workspace missing from the cache and is then kept with
        // an invisible workspace. An open one in that situation is an internal error.
        if (isDvActivityClosed(dvActivity)) {
          activity.setInvisibleWorkspace(dvWorkspace);
        }
        else {
          throw new VfsException("Internal error: found open activity belonging to invisible workspace");
        }
      }
      else {
        if (activity.isOpen()) {
          workspace.addActivityToOpenActivityCache(activity);
        }
        else {
          activity.setWorkspaceForClosedActivity(workspace);
        }
      }
    }
    return activity;
  }

  /**
   * This method creates a DeltaV activity for the given absolute remote path on the repository.
   *
   * @param repository the repository and connection on which the activity should be
   * @param absoluteRemotePath the absolute remote path of the activity on the repository
   * @return the new activity, null if there is no activity at the path on the repository
   * @throws VfsException - another problem (not the fact that there is no IResource for the path) occurs while creating the activity
   */
  private static IActivity createDvActivity(VfsRepository repository, String absoluteRemotePath, boolean initialize) throws VfsException {
    IResourceFactory proxyFactory = ResourceFactoryManager.getInstance().getProxyFactory();

    try {
      IActivity activity = proxyFactory.createActivity(repository.getConnectionTemplateId(), absoluteRemotePath, PathEncodingFlag.DECODED);
      IPropertyCacheControl pcc = activity.getPropertyCacheControl();
      // These client properties are registered before the refresh so that the refresh can load
      // them into the property cache along with the rest.
      pcc.addPropertyToCache(VfsXcmClientProperty.WORKSPACE.getCompletePropertyName());
      pcc.addPropertyToCache(VfsXcmClientProperty.CLIENT_ID.getCompletePropertyName());
      pcc.addPropertyToCache(VfsXcmClientProperty.DEFAULT_ACTIVITY.getCompletePropertyName());
      if (initialize) {
        activity.refresh();
      }
      return activity;
    }
    catch (final VcmFailure e) {
      // A 404 status means no activity exists at the path and gives null. Every other failure
      // becomes a VfsException.
      if (e.getStatusCode() == 404) {
        LogUtil.traceCaughtException(LOCATION, e, 300);
        return null;
      }
      else {
        throw new VfsException("Getting activity from repository failed (" + e.getMessage() + "): " + absoluteRemotePath, e);
      }
    }
  }

  /**
   * This method checks if the given dvActivity is closed (integration completed) on the repository.
   *
   * @param dvActivity the activity to check
   * @return true if closed
   * @throws VfsException
   */
  private static boolean isDvActivityClosed(IActivity dvActivity) throws VfsException {
    try {
      if (dvActivity.isClosed()) {
        return true;
      }
    }
    catch(VcmFailure e) {
      // A repository failure is reported as an error, never as "open".
      throw new VfsException("Getting activity state from repository failed: " + getIdentifyingString(dvActivity), e);
    }
    return false;
  }

  /**
   * This method checks if the given activity is a foreign activity (another user is/was
   * author) for this repository.
   *
   * @param dvActivity the activity to check
   * @return true if the author is not the user of this repository
   */
  private static boolean isForeignDvActivity(VfsRepository repository, IActivity dvActivity) throws VfsException{
    try {
      // Authorship is an exact, case sensitive match with the repository's user name.
      if (dvActivity.getAuthor().equals(repository.getUserNameFromUserStore())) {
        return false;
      }
      else {
        return true;
      }
    }
    catch (VcmFailure e) {
      throw new VfsException("Getting author of activity failed: " + getIdentifyingString(dvActivity), e);
    }
  }

  /**
   * This method checks if the given activity is an empty activity (not assigned to a workspace) for
   * this repository.
   *
   * @param dvActivity the activity to check
   */
  private static boolean isDvActivityEmpty(IActivity dvActivity) throws VfsException{
    try {
      // An activity without a workspace counts as empty.
      if (dvActivity.getWorkspace() == null) {
        return true;
      }
      else {
        return false;
      }
    }
    catch (VcmFailure e) {
      throw new VfsException("Getting workspace of activity failed: " + getIdentifyingString(dvActivity), e);
    }
  }

  /**
   * This method checks if the given activity is visible. A closed activity is visible if it is
   * assigned to a workspace. An open activity is visible if its workspace is visible for the
   * current context, its author is the user of the repository and, if a client filter is set,
   * its client ID matches the filter.
   *
   * @param repository the repository to which the activity belongs
   * @param dvActivity the activity to check
   * @param currentWorkspace the workspace belonging to the dvActivity, or null if it has to be
   *        determined from the activity
   * @return true if the activity is visible
   */
  static boolean isDvActivityVisible(VfsRepository repository, IActivity dvActivity, VfsWorkspace currentWorkspace) throws VfsException {
    try {
      // A closed activity is visible exactly when it has a workspace, and author and client filter
      // are not checked for it.
      if (dvActivity.isClosed()) {
        if (isDvActivityEmpty(dvActivity)) {
          Logbook.getInfoChapter(2).println("Closed activity is not visible because it is empty: " + getIdentifyingString(dvActivity));
          return false; // not visible
        }
        else {
          // assume that an activity on a visible workspace is always visible
          // moreover this activity is closed
          return true; 
        }
      }
      
      // The workspace is looked up only when the caller passes null. checkIsVisible signals an
      // invisible workspace by throwing.
      if (currentWorkspace == null) {
        IWorkspace dvWorkspace = dvActivity.getWorkspace();
        if (dvWorkspace != null) {
          try {
            VfsFolderItem.checkIsVisible(repository.getContext(),
                                         new VfsRemoteLocator(dvWorkspace.getConnectionTemplID(), dvWorkspace.getDecodedPath(), dvWorkspace.getCanonicalPath()),
                                         dvWorkspace.getName());
          }
          catch (VfsException e) {
            LogUtil.traceCaughtException(LOCATION, e, 300);
            Logbook.getInfoChapter(2).println("Open activity is not visible due to not visible workspace ( " + dvWorkspace.getDecodedPath() +
                                                              " ) : " + getIdentifyingString(dvActivity));
            return false; // not visible
            }
          }
        else { // the activity has no workspace because it is empty
          // An open activity without a workspace falls back to its client workspace property and
          // is hidden if that yields none.
          currentWorkspace = (VfsWorkspace)getXcmClientWorkspaceForDvActivity(repository, dvActivity);
          if (currentWorkspace == null) {
            Logbook.getInfoChapter(2).println("Empty open activity is not visible due to not visible workspace: " +
                                                              getIdentifyingString(dvActivity));                  
            return false;
          }
        }
      }
      
      // Open activities by another author are never visible.
      if (isForeignDvActivity(repository, dvActivity)) {
        Logbook.getInfoChapter(2).println("Open activity is not visible due to foreign author ( " + dvActivity.getAuthor() +
                                                    " ) : " + getIdentifyingString(dvActivity));
        return false;
      }
    
      // The client ID is checked only when the context has a client filter.
      String clientID = repository.getContext().getClientFilter();
      if (clientID != null) {
        IProperty clientIdElement = dvActivity.getProperty(VfsXcmClientProperty.CLIENT_ID.getCompletePropertyName());
        boolean isActivityEmpty = isDvActivityEmpty(dvActivity);
        String clientIdString = clientIdElement != null ? clientIdElement.getValue() : NULL_REFERENCE;
        // An empty open activity whose client ID property exists but has no value is visible
        // whatever the client filter is.
        if ((isActivityEmpty) &&
            (clientIdElement != null) && (clientIdString == NULL_REFERENCE)) {
          return true;
        }
        // Otherwise the client ID property must exist, have a value and equal the filter exactly,
        // or the activity is hidden.
        if (clientIdElement == null ||
            clientIdString == NULL_REFERENCE ||
            ! clientIdString.equals(clientID)) {
          Logbook.getInfoChapter(2).println("Open activity is not visible" + " due to foreign client ID ( " +
                                                              ((clientIdString == null) ? "no client ID" : clientIdString) + " ) : " + getIdentifyingString(dvActivity));
          return false;
        }
      }
    }
    catch (final VcmFailure e1) {
      throw new VfsException("Accessing DeltaV activity failed: " + getIdentifyingString(dvActivity), e1);
    }

    return true;    
  }
  
  /**
   * Checks that the xcmClientWorkspace is or was set for the activity and
   * is or was the xcmClientWorkspace which was passed. 
   * 
   * @param checkoutWorkspace the workspace which should be the one set for the activity
   */
  void checkWorkspace(final IVfsWorkspace checkoutWorkspace) throws VfsException { 
    // Workspaces are compared by reference, so the caller must pass the same instance that the
    // activity holds.
    IVfsWorkspace xcmClientWorkspace = getXcmClientWorkspace();
    // An activity without elements may adopt the checkout workspace as its client workspace if
    // none is set yet. If one is set, it must be the same instance.
    if (m_activityElements.isEmpty()) {
      if (xcmClientWorkspace != null) {
        if (xcmClientWorkspace != checkoutWorkspace) {
          throw new VfsException("Activity belongs to another xcmClientWorkspace: " + xcmClientWorkspace.getBrowsePath());
        }
      }
      else {
        setXcmClientWorkspace(checkoutWorkspace);
      }      
    }
    else {
      if (checkoutWorkspace != getWorkspace()) {
        throw new VfsException("Activity belongs to another xcmClientWorkspace: " + getWorkspace().getAbsoluteRemotePath());
      }
      else {
        if ((xcmClientWorkspace == null) ||
            (xcmClientWorkspace != checkoutWorkspace)) {
          setXcmClientWorkspace(checkoutWorkspace);
        }
      }
    }
  }

  /**
   * Integrates the activity into targetWorkspace.
   *
   * @param targetWorkspace the workspace to that the activity should be integrated.
   * @param mode the integration mode, FORCE_INTEGRATE_VERSION or KEEP_WORKSPACE_VERSION
   * @return a list of integration collisions.
   * @throws VfsException
   */
  public IVfsIntegrateCollision[] integrate(final IVfsWorkspace targetWorkspace, VfsIntegrationMode mode) throws VfsException
  {
    checkState();
    // checkParameterState runs before anything is read from targetWorkspace.
    checkParameterState(targetWorkspace);
    try {
      if (targetWorkspace != null) {
        (((VfsWorkspace)targetWorkspace)).checkIsModifiable();
      }
    }
    catch(VfsException vfsE) {
      String errorMessage = "Integrating activity is not allowed because workspace folder is not modifiable";
      VfsActionRecorder.log(VfsActionType.UNSPECIFIED, VfsActionStatus.FAILED, this, errorMessage);
      throw new VfsException(errorMessage, vfsE);
    }

    // check if open
    if (isOpen()) {
      // Only closed activities can be integrated, and this check comes after the modifiability
      // check.
      throw new VfsException("Open activity cannot be integrated: " + getIdentifyingString());
    }

    try {
      // Any mode other than FORCE_INTEGRATE_VERSION, including null, means the workspace version
      // is kept.
      EIntegrateOption integOption = (mode == VfsIntegrationMode.FORCE_INTEGRATE_VERSION) ? EIntegrateOption.FORCE_INTEGRATE_VERSION : EIntegrateOption.KEEP_WORKSPACE_VERSION;
      final IIntegrateCollision[] dvIntegrateCollisions = m_dvActivity.integrate(((VfsWorkspace)targetWorkspace).m_dvVcr.getAsCollection().getAsWorkspace(), integOption);

      // A null result is turned into an empty array, so callers always get an array.
      if (dvIntegrateCollisions == null) {
        return new IVfsIntegrateCollision[0];
      }
      final IVfsIntegrateCollision[] integrateCollisions = new IVfsIntegrateCollision[dvIntegrateCollisions.length];
      for (int ii = 0; ii < dvIntegrateCollisions.length; ii++) {
        final IIntegrateCollision dvIntegrateCollision = dvIntegrateCollisions[ii];
        integrateCollisions[ii] = new VfsIntegrateCollision(getVfsManager(), dvIntegrateCollision, targetWorkspace);
      }

      return integrateCollisions;
    }
    catch (final VcmFailure e2) {
      throw new VfsException(e2.getMessage(), e2);
    }
  }

  /**
   * Refreshes the integration information for this activity.
   *
   * @throws VfsException
   */
  public void refreshIntegrations() throws VfsException
  {
    checkState();
    refreshIntegrationSet();
  }

  /**
   * @see IVfsActivity#getIntegrationSequenceNumber(IVfsWorkspace)
   */
  public int getIntegrationSequenceNumber(final IVfsWorkspace workspace) throws VfsException
  {
    checkState();
    IIntegration dvIntegration = null;
    // The cached integration set is searched first by workspace identity. If it has no entry, the
    // workspace is checked against the integration workspaces and its integration is fetched.
    for (final Iterator iter = getIntegrationSet().keySet().iterator(); iter.hasNext();) {
      VfsWorkspace integrationWorkspace = (VfsWorkspace)iter.next();
      if (integrationWorkspace == workspace) {
        dvIntegration = (IIntegration)getIntegrationSet().get(integrationWorkspace);
        break;
      }
    }
    if (dvIntegration == null) {
      IVfsWorkspace[] integrationWorkspaces = getIntegrationWorkspaces();
      for (int ii = 0; ii < integrationWorkspaces.length; ++ii) {
        IVfsWorkspace integrationWorkspace = integrationWorkspaces[ii];
        if (integrationWorkspace == workspace) {
          dvIntegration = getDvIntegration(workspace);
          break;
        }
      }
    }
    if (dvIntegration != null) {
      try {
        return dvIntegration.getIsn();
      }
      catch (final VcmFailure e) {
        final String message = "Getting ISN for activity ( " + this + " ) " + "in workspace ( " + workspace + " ) failed" + " ( "
            + e.getMessage() + " )";
        throw new VfsException(message, e);
      }
    }
    // -1 means the activity has no integration into the given workspace.
    return -1;
  }

  /**
   * @see IVfsActivity#getIntegrationDate(IVfsWorkspace)
   */
  public Date getIntegrationDate(final IVfsWorkspace workspace) throws VfsException
  {
    checkState();
    IIntegration dvIntegration = null;
    // The lookup works the same way as in getIntegrationSequenceNumber.
    for (final Iterator iter = getIntegrationSet().keySet().iterator(); iter.hasNext();) {
      VfsWorkspace integrationWorkspace = (VfsWorkspace)iter.next();
      if (integrationWorkspace == workspace) {
        dvIntegration = (IIntegration)getIntegrationSet().get(integrationWorkspace);
        break;
      }
    }
    if (dvIntegration == null) {
      IVfsWorkspace[] integrationWorkspaces = getIntegrationWorkspaces();
      for (int ii = 0; ii < integrationWorkspaces.length; ++ii) {
        IVfsWorkspace integrationWorkspace = integrationWorkspaces[ii];
        if (integrationWorkspace == workspace) {
          dvIntegration = getDvIntegration(workspace);
          break;
        }
      }
    }
    if (dvIntegration != null) {
      try {
        final IProperty creationDate = dvIntegration.getProperty(DAV.CREATIONDATE.qualifiedName);
        // The integration date is the integration's DAV creation date, parsed as an HTTP date.
        return Converter.parseHTTPDate(creationDate.getValue());
      }
      catch (final VcmFailure e) {
        final String message = "Getting intergation date for activity ( " + this + " ) " + "in workspace ( " + workspace + " ) failed" + " ( "
            + e.getMessage() + " )";
        throw new VfsException(message, e);
      }
    }
    // null means the activity has no integration into the given workspace.
    return null;
  }
}
