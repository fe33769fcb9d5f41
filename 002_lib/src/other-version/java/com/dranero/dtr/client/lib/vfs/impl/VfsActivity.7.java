/*
 * Wraps one DeltaV activity and caches its activity elements in a map keyed by each element's
 * cache key. The static getVfsActivityFromRepository builds the DeltaV proxy, drops activities
 * that do not exist or are not visible to this user and client, loads elements for open non-empty
 * activities, and registers the result with the repository or the owning workspace.
 * refreshAfterMove re-reads two activities after a move and checks that no element was lost or
 * invented. The integration methods forward integration to DeltaV and look up an integration's
 * sequence number or date. Each lookup tries the cached integration set by workspace first, then
 * falls back to a remote lookup that compares workspace URLs.
 */
package com.dranero.dtr.client.lib.vfs.impl;
import com.dranero.dtr.client.lib.deltavlib.IActivity;
import com.dranero.dtr.client.lib.deltavlib.IResourceFactory;
import com.dranero.dtr.client.lib.deltavlib.IWorkspace;
import com.dranero.dtr.client.lib.deltavlib.PathEncodingFlag;
import com.dranero.dtr.client.lib.deltavlib.VcmFailure;
import com.dranero.dtr.client.lib.deltavlib.factory.ResourceFactoryManager;
import com.dranero.dtr.client.lib.deltavlib.properties.Converter;
import com.dranero.dtr.client.lib.deltavlib.properties.DAV;
import com.dranero.dtr.client.lib.deltavlib.properties.IProperty;
import com.dranero.dtr.client.lib.deltavlib.properties.IPropertyCacheControl;
import com.dranero.dtr.client.lib.deltavlib.xcm.EIntegrateOption;
import com.dranero.dtr.client.lib.deltavlib.xcm.IIntegrateCollision;
import com.dranero.dtr.client.lib.deltavlib.xcm.IIntegration;
import com.dranero.dtr.client.lib.protocol.util.LogUtil;
import com.dranero.dtr.client.lib.util.Logbook;
import com.dranero.dtr.client.lib.util.PathUtilities;
import com.dranero.dtr.client.lib.vfs.IVfsActivity;
import com.dranero.dtr.client.lib.vfs.IVfsIntegrateCollision;
import com.dranero.dtr.client.lib.vfs.IVfsPropagationList;
import com.dranero.dtr.client.lib.vfs.IVfsWorkspace;
import com.dranero.dtr.client.lib.vfs.VfsActionStatus;
import com.dranero.dtr.client.lib.vfs.VfsActionType;
import com.dranero.dtr.client.lib.vfs.VfsException;
import com.dranero.dtr.client.lib.vfs.VfsIntegrationMode;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

/**
 * This class provides information about and a handle to a DeltaV activity
 * (see 
 * <a href="http://www.ietf.org/rfc/rfc3253.txt" target="_blank"><i>RFC 3253: Versioning Extensions to WebDAV (Web Distributed Authoring and Versioning)</i></a>).
 */
final class VfsActivity implements IVfsActivity, IVfsPropagationList {

  /**
   * DeltaV activity that integrate, getDvIntegration and getDvIntegrationWorkspaces call directly;
   * every integration call here goes through it.
   */
  private IActivity m_dvActivity = null;

  /**
   * Maps getKeyForActivityCache() keys to VfsActivityElement values; raw HashMap, so values are
   * cast on read. refreshAfterMove also reads the destination activity's map directly, and
   * checkWorkspace treats an empty map as "no elements yet".
   */
  private HashMap m_activityElements = new HashMap();

  /**
   * Zero-length typed arrays handed to toArray so the result has the right element type; sharing
   * them is possible because a zero-length array holds nothing to change.
   */
  static final IVfsWorkspace[] EMPTY_WORKSPACE_ARRAY = new IVfsWorkspace[0];
  static final IWorkspace[] EMPTY_DV_WORKSPACE_ARRAY = new IWorkspace[0];

  /**
   * Must run after a move between this (source) activity and destinationActivity: refreshes both,
   * then checks three invariants over the before and after element sets, throwing VfsException on
   * the first breach.
   */
  void refreshAfterMove(VfsActivity destinationActivity) throws VfsException {
    // Shallow copies are taken before any refresh, because refreshing rebuilds m_activityElements
    // and the checks below need the pre-move contents.
    HashMap oldSourceActivityElements = new HashMap(m_activityElements);
    HashMap oldDestinationActivityElements = new HashMap(destinationActivity.m_activityElements);

    // A source refresh failure is held, not thrown, so the destination still gets refreshed; if
    // the destination also fails, its exception is thrown and the held one is only traced.
    VfsException movedFolderItemsRefreshException = null;
    try {
      refreshOpenActivityAndActivityElements();
    } catch (VfsException ex) {
      movedFolderItemsRefreshException = ex;
      LogUtil.traceCaughtException(
        LOCATION,
        ex,
        300);
      VfsActionRecorder.log(
        VfsActionType.MOVE,
        VfsActionStatus.FAILED,
        this,
        "Refresh state of folder items and source activity failed");
    }

    try {
      destinationActivity.refreshOpenActivityAndActivityElements();
    } catch (VfsException sourceActivityRefreshException) {
      VfsActionRecorder.log(
        VfsActionType.MOVE,
        VfsActionStatus.FAILED,
        this,
        "Refresh state of folder items and source activity failed");
      throw sourceActivityRefreshException;
    }

    // The checks run only when both refreshes succeeded. Example: before, source {A,B} and
    // destination {C}; after, source {B} and destination {A,C} passes all three; A gone from both
    // fails the first loop, and a new D in the destination fails the third.
    if (movedFolderItemsRefreshException != null) {
      throw movedFolderItemsRefreshException;
    } else {
      // Check that all activity elements of the source activity remain in the source or the destination activity cache
      for (Iterator i = oldSourceActivityElements.values().iterator();
        i.hasNext();
        ) {
        VfsActivityElement activityElement = (VfsActivityElement)i.next();
        String key = activityElement.getKeyForActivityCache();

        // An element may stay in the source or move to the destination; only vanishing from both
        // is an error.
        if (m_activityElements.get(key) == null
          && destinationActivity.m_activityElements.get(key) == null) {
          throw new VfsException(
            "Internal error: activity element from source activity lost during move: "
              + key);
        }
      }

      // Check that all activity elements from destination activity appear in the destination activity cache
      for (Iterator i = oldDestinationActivityElements.values().iterator();
        i.hasNext();
        ) {
        VfsActivityElement activityElement = (VfsActivityElement)i.next();
        String key = activityElement.getKeyForActivityCache();

        // Destination elements must still be in the destination; one that turns up only in the
        // source fails here too.
        if (destinationActivity.m_activityElements.get(key) == null) {
          throw new VfsException(
            "Internal error: activity element from source activity lost during move: "
              + key);
        }
      }

      // Check that only activity elements which appeared before move in one of the two
      // activities are now in the destination activity cache
      for (Iterator i = destinationActivity.m_activityElements.values().iterator();
        i.hasNext();
        ) {
        VfsActivityElement activityElement = (VfsActivityElement)i.next();
        String key = activityElement.getKeyForActivityCache();

        // Elements in the destination now must have been in one of the two snapshots; the source's
        // own new contents are not checked.
        if (oldDestinationActivityElements.get(key) == null
          && oldSourceActivityElements.get(key) == null) {
          throw new VfsException(
            "Internal error: additional activity element in destination activity after move: "
              + key);
        }
      }
    }
  }

  /**
   * Returns null when no activity exists at the path (404) or when it is not visible; otherwise
   * the new activity is also registered as a side effect, so a second call for the same path
   * registers another instance.
   */
  static VfsActivity getVfsActivityFromRepository(
    VfsRepository repository,
    String absoluteRemotePath,
    boolean returnPropagationList)
    throws VfsException {

    // Passing true makes createDvActivity refresh the proxy, so the state and properties are
    // loaded before the visibility checks read them.
    IActivity dvActivity = createDvActivity(repository, absoluteRemotePath, true);
    if (dvActivity == null) {
      return null;
    }

    // Make sure that no invisible activities are returned
    if (!isDvActivityVisible(repository, dvActivity, VfsWorkspace.NULL_WORKSPACE)) {
      return null;
    }

    VfsActivity activity = new VfsActivity(repository, dvActivity);
    // Elements are loaded only for open activities that have a workspace; closed or empty
    // activities keep an empty map.
    if (!isDvActivityClosed(dvActivity) && !isDvActivityEmpty(dvActivity)) {
      activity.getElementsFromOpenActivity();
    }

    // Empty here means the DeltaV activity has no workspace; such activities are kept by the
    // repository instead of a workspace.
    if (isDvActivityEmpty(dvActivity)) {
      repository.addEmptyActivity(activity);
    } else {
      IWorkspace dvWorkspace = null;
      VfsWorkspace workspace = null;
      try {
        dvWorkspace = dvActivity.getWorkspace();
        // The workspace is found in the repository's cache by decoded path; a null result is taken
        // to mean the workspace is not visible to this client.
        workspace =
          (VfsWorkspace)repository.getWorkspaceByPathFromCache(dvWorkspace.getDecodedPath());
      } catch (VcmFailure dvBug) {
        throw new VfsException(
          "Getting workspace of activity failed: " + activity.getIdentifyingString(),
          dvBug);
      }

      if (workspace == null) {
        // Only a closed activity may point at a workspace missing from the cache; an open one
        // there is treated as an internal error.
        if (!isDvActivityClosed(dvActivity)) {
          throw new VfsException(
            "Internal error: found open activity belonging to invisible workspace");
        } else { // A closed activity may belong to an invisible workspace
          activity.setInvisibleWorkspace(dvWorkspace);
        }
      } else if (activity.isOpen()) {
        // Open activities go into the workspace's open-activity cache; closed ones only remember
        // their workspace.
        workspace.addActivityToOpenActivityCache(activity);
      } else {
        activity.setWorkspaceForClosedActivity(workspace);
      }
    }

    return activity;
  }

  /**
   * Builds a DeltaV activity proxy for the decoded path and returns null, not an exception, when
   * the server reports 404.
   */
  private static IActivity createDvActivity(
    VfsRepository repository,
    String path,
    boolean isInitialized)
    throws VfsException {

    IResourceFactory factory = ResourceFactoryManager.getInstance().getProxyFactory();

    try {
      IActivity dvActivity =
        factory.createActivity(
          repository.getConnectionTemplateId(),
          path,
          PathEncodingFlag.DECODED);

      // The three client properties are registered for caching before the refresh so that later
      // reads, such as CLIENT_ID in isDvActivityVisible, can use the refreshed values.
      IPropertyCacheControl propertyCacheControl = dvActivity.getPropertyCacheControl();
      propertyCacheControl.addPropertyToCache(
        VfsXcmClientProperty.WORKSPACE.getCompletePropertyName());
      propertyCacheControl.addPropertyToCache(
        VfsXcmClientProperty.CLIENT_ID.getCompletePropertyName());
      propertyCacheControl.addPropertyToCache(
        VfsXcmClientProperty.DEFAULT_ACTIVITY.getCompletePropertyName());

      // With isInitialized false the proxy is returned without contacting the server, so a missing
      // activity is not detected here.
      if (isInitialized) {
        dvActivity.refresh();
      }
      return dvActivity;
    } catch (VcmFailure dvBug) {
      // 404 means no activity at that path; it is traced and mapped to null. Any other status is
      // wrapped with the server message and the path.
      if (dvBug.getStatusCode() == 404) {
        LogUtil.traceCaughtException(
          LOCATION,
          dvBug,
          300);
        return null;
      } else {
        throw new VfsException(
          "Getting activity from repository failed ("
            + dvBug.getMessage()
            + "): "
            + path,
          dvBug);
      }
    }
  }

  /**
   * Only converts VcmFailure into VfsException with the activity's identifying string.
   */
  private static boolean isDvActivityClosed(IActivity dvActivity)
    throws VfsException {
    try {
      if (dvActivity.isClosed()) {
        return true;
      } else {
        return false;
      }
    } catch (VcmFailure dvBug) {
      throw new VfsException(
        "Getting activity state from repository failed: "
          + getIdentifyingString(dvActivity),
        dvBug);
    }
  }

  /**
   * An activity is foreign when its author differs from the user name in the user store, compared
   * with case-sensitive String.equals.
   */
  private static boolean isForeignDvActivity(
    VfsRepository repository,
    IActivity dvActivity)
    throws VfsException {
    try {
      String author = dvActivity.getAuthor();

      if (author.equals(repository.getUserNameFromUserStore())) {
        return false;
      } else {
        return true;
      }
    } catch (VcmFailure dvBug) {
      throw new VfsException(
        "Getting author of activity failed: " + getIdentifyingString(dvActivity),
        dvBug);
    }
  }

  /**
   * Emptiness is defined purely as the activity having no DeltaV workspace.
   */
  private static boolean isDvActivityEmpty(IActivity dvActivity)
    throws VfsException {
    try {
      IWorkspace dvWorkspace = dvActivity.getWorkspace();
      if (dvWorkspace == null) {
        return true;
      } else {
        return false;
      }
    } catch (VcmFailure dvBug) {
      throw new VfsException(
        "Getting workspace of activity failed: " + getIdentifyingString(dvActivity),
        dvBug);
    }
  }

  /**
   * Checks run in a fixed order: closed activities are visible exactly when not empty, regardless
   * of author or client. Open ones must pass workspace visibility (derived only when no workspace
   * is given), then the author check, then the client filter. Example: an open activity by another
   * user with a matching client ID is rejected at the author check.
   */
  static boolean isDvActivityVisible(
    VfsRepository repository,
    IActivity dvActivity,
    VfsWorkspace workspace)
    throws VfsException {
    try {
      if (dvActivity.isClosed()) {
        if (isDvActivityEmpty(dvActivity)) {
          Logbook.getInfoChapter(2).println(
            "Closed activity is not visible because it is empty: "
              + getIdentifyingString(dvActivity));
          return false;
        } else {
          return true;
        }
      }

      // With no workspace given, visibility is derived: for an activity with a DeltaV workspace,
      // checkIsVisible throwing means invisible; for an empty one, the client workspace recorded
      // for the activity must be found.
      if (workspace == null) {
        IWorkspace dvWorkspace = dvActivity.getWorkspace();

        if (dvWorkspace != null) {
          try {
            VfsFolderItem.checkIsVisible(
              repository.getContext(),
              new VfsRemoteLocator(
                dvWorkspace.getConnectionTemplID(),
                dvWorkspace.getDecodedPath(),
                dvWorkspace.getCanonicalPath()),
              dvWorkspace.getName());
          } catch (VfsException ex) {
            LogUtil.traceCaughtException(
              LOCATION,
              ex,
              300);
            Logbook.getInfoChapter(2).println(
              "Open activity is not visible due to not visible workspace ( "
                + dvWorkspace.getDecodedPath()
                + " ) : "
                + getIdentifyingString(dvActivity));
            return false;
          }
        } else {
          workspace =
            (VfsWorkspace)VfsActivity.getXcmClientWorkspaceForDvActivity(repository, dvActivity);
          if (workspace == null) {
            Logbook.getInfoChapter(2).println(
              "Empty open activity is not visible due to not visible workspace: "
                + getIdentifyingString(dvActivity));
            return false;
          }
        }
      }

      // Reached by every open activity that passed the workspace step, whether or not a workspace
      // was passed in.
      if (isForeignDvActivity(repository, dvActivity)) {
        Logbook.getInfoChapter(2).println(
          "Open activity is not visible due to foreign author ( "
            + dvActivity.getAuthor()
            + " ) : "
            + getIdentifyingString(dvActivity));
        return false;
      }

      // A null client filter disables this check; otherwise the CLIENT_ID property must exist and
      // equal the filter exactly, so an activity without the property is hidden.
      String clientID = repository.getContext().getClientFilter();

      if (clientID != null) {
        IProperty property = dvActivity.getProperty(VfsXcmClientProperty.CLIENT_ID.getCompletePropertyName());

        if (property == null || property.getValue().equals(clientID) == false) {
          Logbook.getInfoChapter(2).println(
            "Open activity is not visible due to foreign client ID ( "
              + (property != null ? property.getValue() : "no client ID")
              + " ) : "
              + getIdentifyingString(dvActivity));
          return false;
        }
      }

      return true;
    } catch (VcmFailure dvBug) {
      throw new VfsException(
        "Accessing DeltaV activity failed: " + getIdentifyingString(dvActivity),
        dvBug);
    }
  }

  /**
   * Binds the activity to the workspace used for checkout. With no elements, the first workspace
   * is accepted and recorded, and later calls must pass that same instance. With elements, the
   * workspace must be the one from getWorkspace(), and the recorded client workspace is then set
   * to it.
   */
  void checkWorkspace(IVfsWorkspace checkoutWorkspace) throws VfsException {
    IVfsWorkspace xcmClientWorkspace = getXcmClientWorkspace();

    if (m_activityElements.isEmpty()) {
      if (xcmClientWorkspace != null) {
        // Comparison is by reference, so only the identical workspace instance is accepted.
        if (xcmClientWorkspace != checkoutWorkspace) {
          throw new VfsException(
            "Activity belongs to another xcmClientWorkspace: "
              + xcmClientWorkspace.getBrowsePath());
        }
      } else {
        setXcmClientWorkspace(checkoutWorkspace);
      }
    } else {
      if (checkoutWorkspace != getWorkspace()) {
        throw new VfsException(
          "Activity belongs to another xcmClientWorkspace: "
            + getWorkspace().getAbsoluteRemotePath());
      } else {
        if (xcmClientWorkspace == null
          || xcmClientWorkspace != checkoutWorkspace) {
          setXcmClientWorkspace(checkoutWorkspace);
        }
      }
    }
  }

  /**
   * Checks run in order: object state, parameter, target modifiability, then that the activity is
   * closed; only then does DeltaV integrate. A null collision array becomes an empty one, and each
   * DeltaV collision is wrapped together with the target workspace.
   */
  public IVfsIntegrateCollision[] integrate(
    IVfsWorkspace targetWorkspace,
    VfsIntegrationMode mode)
    throws VfsException {

    checkState();
    checkParameterState(targetWorkspace);

    try {
      // A modifiability failure is logged with UNSPECIFIED action type and rethrown with a
      // user-facing message, keeping the cause.
      if (targetWorkspace != null) ((VfsWorkspace)targetWorkspace).checkIsModifiable();
    } catch (VfsException e) {
      String userMessage = "Integrating activity is not allowed because workspace folder is not modifiable";
      VfsActionRecorder.log(
        VfsActionType.UNSPECIFIED,
        VfsActionStatus.FAILED,
        this,
        userMessage);
      throw new VfsException(userMessage, e);
    }

    if (isOpen()) {
      throw new VfsException(
        "Open activity cannot be integrated: " + getIdentifyingString());
    }

    try {
      EIntegrateOption integrateOption;

      // Any mode other than FORCE_INTEGRATE_VERSION, null included, maps to keeping the workspace
      // version.
      if (mode == VfsIntegrationMode.FORCE_INTEGRATE_VERSION) {
        integrateOption = EIntegrateOption.FORCE_INTEGRATE_VERSION;
      } else {
        integrateOption = EIntegrateOption.KEEP_WORKSPACE_VERSION;
      }

      // The target is cast to VfsWorkspace, and its DeltaV workspace is reached through the
      // collection view of its m_dvVcr.
      IIntegrateCollision[] dvCollisions =
        m_dvActivity.integrate(
          ((VfsWorkspace)targetWorkspace).m_dvVcr.getAsCollection().getAsWorkspace(),
          integrateOption);
      if (dvCollisions == null) {
        return new IVfsIntegrateCollision[0];
      } else {
        IVfsIntegrateCollision[] collisions =
          new IVfsIntegrateCollision[dvCollisions.length];

        for (int i = 0; i < dvCollisions.length; i++) {
          IIntegrateCollision dvCollision = dvCollisions[i];
          collisions[i] =
            new VfsIntegrateCollision(getVfsManager(), dvCollision, targetWorkspace);
        }
        return collisions;
      }
    } catch (VcmFailure e) {
      throw new VfsException(e.getMessage(), e);
    }
  }

  /* (non-Javadoc)
   * @see com.dranero.dtr.client.lib.vfs.IVfsActivity#refreshIntegrations()
   */
  public void refreshIntegrations() throws VfsException {
    checkState();
    // Only delegates after the state check; the refreshed set is what the lookups below read
    // first.
    refreshIntegrationSet();
  }

  /**
   * Two-stage lookup: the cached integration set, keyed by workspace, is scanned first. If that
   * misses, getIntegrationWorkspaces refreshes the set, and when the workspace is among the
   * refreshed keys, getDvIntegration fetches it by URL. Returns -1 when the activity has no
   * integration into that workspace.
   */
  public int getIntegrationSequenceNumber(IVfsWorkspace workspace)
    throws VfsException {
    checkState();

    IIntegration dvIntegration = null;
    Iterator dvIntegrationsIterator = getIntegrationSet().keySet().iterator();
    while (dvIntegrationsIterator.hasNext()) {
      VfsWorkspace integrationWorkspace =
        (VfsWorkspace)dvIntegrationsIterator.next();
      // Keys are matched by reference, not equals, so a different VfsWorkspace instance for the
      // same path does not match.
      if (integrationWorkspace == workspace) {
        dvIntegration = (IIntegration)getIntegrationSet().get(integrationWorkspace);
        break;
      }
    }

    if (dvIntegration == null) {
      IVfsWorkspace[] integrationWorkspaces = getIntegrationWorkspaces();
      for (int i = 0; i < integrationWorkspaces.length; i++) {
        IVfsWorkspace integrationWorkspace = integrationWorkspaces[i];
        if (integrationWorkspace == workspace) {
          dvIntegration = getDvIntegration(workspace);
          break;
        }
      }
    }

    if (dvIntegration != null) {
      try {
        return dvIntegration.getIsn();
      } catch (VcmFailure dvBug) {
        throw new VfsException(
          "Getting ISN for activity ( "
            + this
            + " ) "
            + "in workspace ( "
            + workspace
            + " ) failed"
            + " ( "
            + dvBug.getMessage()
            + " )",
          dvBug);
      }
    } else {
      return -1;
    }
  }

  /**
   * Same two-stage lookup as getIntegrationSequenceNumber, but returns the integration's DAV
   * creation date, or null when there is no integration into the workspace.
   */
  public Date getIntegrationDate(IVfsWorkspace workspace) throws VfsException {
    checkState();

    IIntegration dvIntegration = null;
    Iterator dvIntegrationsIterator = getIntegrationSet().keySet().iterator();
    while (dvIntegrationsIterator.hasNext()) {
      VfsWorkspace integrationWorkspace =
        (VfsWorkspace)dvIntegrationsIterator.next();
      if (integrationWorkspace == workspace) {
        dvIntegration = (IIntegration)getIntegrationSet().get(integrationWorkspace);
        break;
      }
    }

    if (dvIntegration == null) {
      IVfsWorkspace[] integrationWorkspaces = getIntegrationWorkspaces();
      for (int i = 0; i < integrationWorkspaces.length; i++) {
        IVfsWorkspace integrationWorkspace = integrationWorkspaces[i];
        if (integrationWorkspace == workspace) {
          dvIntegration = getDvIntegration(workspace);
          break;
        }
      }
    }

    if (dvIntegration != null) {
      try {
        IProperty creationProperty =
          dvIntegration.getProperty(DAV.CREATIONDATE.qualifiedName);
        // The creation date is held as an HTTP date string, for example "Sun, 06 Nov 1994 08:49:37
        // GMT", and parsed into a Date here.
        return Converter.parseHTTPDate(creationProperty.getValue());
      } catch (VcmFailure dvBug) {
        throw new VfsException(
          "Getting intergation date for activity ( "
            + this
            + " ) "
            + "in workspace ( "
            + workspace
            + " ) failed"
            + " ( "
            + dvBug.getMessage()
            + " )",
          dvBug);
      }
    } else {
      return null;
    }
  }

  /**
   * Queries the server for the integration set on each call and returns the first integration
   * whose workspace URL equals the given one after trailing separators are removed, so ".../ws/"
   * and ".../ws" match; null when none match.
   */
  private IIntegration getDvIntegration(IVfsWorkspace workspace)
    throws VfsException {
    try {
      IIntegration[] dvIntegrations = m_dvActivity.getIntegrationSet();
      String givenWorkspaceUrl =
        PathUtilities.preventTrailingSeparator(
          workspace.getUrl(),
          PathUtilities.REMOTE_FILESERVICE);
      for (int i = 0; i < dvIntegrations.length; i++) {
        IIntegration dvIntegration = dvIntegrations[i];
        String integratedWorkspaceUrl =
          PathUtilities.preventTrailingSeparator(
            dvIntegration.getWorkspace().getPersistentURL(),
            PathUtilities.REMOTE_FILESERVICE);
        if (integratedWorkspaceUrl.equals(givenWorkspaceUrl)) {
          return dvIntegration;
        }
      }
      return null;
    } catch (VcmFailure dvBug) {
      throw new VfsException(
        "Getting the integration objects for activity ( "
          + this
          + " ) "
          + "in workspace ( "
          + workspace
          + " ) failed"
          + " ( "
          + dvBug.getMessage()
          + ")",
        dvBug);
    }
  }

  /* (non-Javadoc)
   * @see com.dranero.dtr.client.lib.vfs.IVfsActivity#getIntegrationWorkspaces()
   */
  public IVfsWorkspace[] getIntegrationWorkspaces() throws VfsException {
    checkState();
    // refreshIntegrationSet returns a map keyed by workspace; its keys become the result, in the
    // map's iteration order.
    return (IVfsWorkspace[])refreshIntegrationSet().keySet().toArray(
      VfsActivity.EMPTY_WORKSPACE_ARRAY);
  }

 /* (non-Javadoc)
  * @see com.dranero.dtr.client.lib.vfs.IVfsActivity#getIntegrationWorkspacesUrls()
  */
  public String[] getIntegrationWorkspacesUrls() throws VfsException {
	  checkState();
	  // The URLs come straight from the DeltaV integration workspaces, so this also refreshes the
	  // cached integration set as a side effect.
	  IWorkspace dvIntegrationWorkspaces[] = getDvIntegrationWorkspaces();
	  String workspaceUrls[] = new String[dvIntegrationWorkspaces.length];
	  for(int i=0; i<dvIntegrationWorkspaces.length; i++) {
		  IWorkspace dvIntegrationWorkspace = dvIntegrationWorkspaces[i];
		  workspaceUrls[i] = dvIntegrationWorkspace.getPersistentURL();
	  }
	  return workspaceUrls;
  }
  
  /**
   * Gets the list of DeltaV workspaces to which the activity has been integrated
   * and updates the cached integration set.
   *
   * @return array of target DeltaV workspaces. The length of the array is zero
   * if the activity has not been integrated. 
   *  
   * @throws VfsException
   *             on failure
   */
  private IWorkspace[] getDvIntegrationWorkspaces() throws VfsException {
    IIntegration[] dvIntegrations;
    try {
      // Each call asks the server for the full integration set; a failure here aborts the whole
      // lookup.
      dvIntegrations = m_dvActivity.getIntegrationSet();
    } catch (VcmFailure e) {
      String msg =
        "Getting integration workspaces of activity failed ( " + e + " )";
      throw new VfsException(msg + ": " + getIdentifyingString(), e);
    }

    ArrayList dvIntegrationWorkspaces;
    // The cache is updated from the raw integration array before any per-integration workspace
    // lookup, so it is refreshed even if some lookups below fail.
    updateIntegrationSet(dvIntegrations);
    dvIntegrationWorkspaces = new ArrayList();

    for (int i = 0; i < dvIntegrations.length; ++i) {
      IIntegration dvIntegrationObject = dvIntegrations[i];

      IWorkspace dvWorkspace = null;
      try {
        dvWorkspace = dvIntegrationObject.getWorkspace();
      } catch (VcmFailure e) {
        String msg =
          "Internal error: Getting one of the integration workspaces of activity failed";
        new VfsException(msg + ": " + getIdentifyingString(), e);
        // An integration whose workspace cannot be read is left out, so the result can be shorter
        // than the integration set.
        continue;
      }

      dvIntegrationWorkspaces.add(dvWorkspace);
    }

    // The typed empty array makes toArray return IWorkspace[]; no integrations yields a
    // zero-length array.
    return (IWorkspace[])dvIntegrationWorkspaces.toArray(
      VfsActivity.EMPTY_DV_WORKSPACE_ARRAY);
  }
}
