/*
 * Static helpers that build and recognize the repository's special remote paths: object-ID
 * resources under "vcr/", integration objects under "int/", history versions looked up by time or
 * by sequence number beneath the workspace history path, and version sets under "nonvresbyid".
 * Each is-method delegates to isPathWithSpecialPrefix, which accepts a path only when the prefix
 * starts exactly where the repository's absolute remote path ends. getBrowsePath combines the
 * object-ID path with a property read through the proxy resource factory. The class holds no
 * state, so calls can come in any order.
 */
package com.dranero.dtr.client.lib.vfs.impl;

import com.dranero.dtr.client.lib.deltavlib.IResource;
import com.dranero.dtr.client.lib.deltavlib.VcmFailure;
import com.dranero.dtr.client.lib.deltavlib.factory.ResourceFactoryManager;
import com.dranero.dtr.client.lib.protocol.URL;
import com.dranero.dtr.client.lib.util.PathUtilities;
import com.dranero.dtr.client.lib.util.TimeUtilities;
import com.dranero.dtr.client.lib.vfs.IVfsActivityRecordedFolderItem;
import com.dranero.dtr.client.lib.vfs.IVfsProperty;
import com.dranero.dtr.client.lib.vfs.IVfsRemoteLocator;
import com.dranero.dtr.client.lib.vfs.IVfsWorkspace;
import com.dranero.dtr.client.lib.vfs.VfsException;

import java.net.MalformedURLException;
import java.util.Calendar;

public class VfsSpecialPaths {
  
  // common static path element names
  private static final String BY_TIMESTAMP_OID_FOLDERNAME = "bytsoid";
  private static final String BY_INTEGRATION = "byintegration";
  private static final String BY_ISN_OID_FOLDERNAME = "byisnoid";
  private static final String BY_TIME = "bytime";
  /**
   * Resolves to "bytime/all", the time-ordered history folder used by the calendar-based version
   * path.
   */
  private static final String BY_ANY_TIME = BY_TIME + "/all";
  // -------------------------- Workspace paths --------------------------------------------------------------
  private static final String VCR = "vcr/"; //$NON-NLS-1$
  // -------------------------- DVS paths --------------------------------------------------------------
  private static final String INT = "int/"; //$NON-NLS-1$
  /**
   * getOIDFromSpecialWorkspacePath skips KNOWNWS_OFFSET characters past a match, so changing this
   * name also means changing that offset.
   */
  private static final String KNOWNWS = "knownws"; //$NON-NLS-1$
  // length of KNOWNWS plus the following separator
  private static final int KNOWNWS_OFFSET = 8;
  private static final String NONVRESBYID = "nonvresbyid"; //$NON-NLS-1$

  /**
   * The repository path is appended as is, so it must already end in a separator: repository
   * "/r/", workspace "W" and object "42" give "/r/vcr/W_42".
   */
  static String getAbsoluteRemotePathBasedOnObjectID(IVfsWorkspace workspace, String objectID) throws VfsException {
    StringBuffer remotePath = new StringBuffer();
    remotePath.append(((VfsRepository) workspace.getRepository()).getAbsoluteRemotePath());
    remotePath.append(VCR);
    remotePath.append(workspace.getObjectID());
    remotePath.append("_"); //$NON-NLS-1$
    remotePath.append(objectID);
    return remotePath.toString();
  }

  static boolean isRemotePathBasedOnObjectID(VfsRepository repository, String path) {
    return isPathWithSpecialPrefix(repository, path, VCR);
  }

  /**
   * Deleted VCRs resolve to the same object-ID path as live ones.
   */
  static String getAbsoluteRemotePathOfDeletedVcr(IVfsWorkspace workspace, String objectID) throws VfsException {
    return getAbsoluteRemotePathBasedOnObjectID(workspace, objectID);
  }

  static String getBrowsePath(IVfsWorkspace workspace, String folderItemObjectId) throws VfsException {
    String workspaceBrowsePath = workspace.getBrowsePath();
    String absoluteRemotePath = getAbsoluteRemotePathBasedOnObjectID(workspace, folderItemObjectId);
    IResource resource = null;
    try {
      resource = ResourceFactoryManager.getInstance().getProxyFactory().createResource(
          ((VfsWorkspace) workspace).getConnectionTemplateId(),
          absoluteRemotePath
      );
      // The XCM path property of the object-ID resource locates the item relative to the workspace
      // browse root.
      String xcmPath = resource.getProperty(VfsXcmProperty.XCM_PATH_PROPERTY_NAME).getValue();
      // The first character of the XCM path is dropped before it is joined to the workspace browse
      // path.
      return new StringBuffer().append(workspaceBrowsePath).append(xcmPath.substring(1)).toString();
    } catch (VcmFailure vcmFailure) {
      // Repository failures are rethrown as VfsException, the only checked exception this class
      // reports.
      throw new VfsException("Getting XCM path property failed.", vcmFailure);
    }
  }

  // ------------------Helper functions related to version history----------------------------------------------------

  static String getAbsoluteRemoteVersionPath(IVfsWorkspace workspace, Calendar calendar, String workspaceRelativePath)
      throws VfsException {
    IVfsProperty workspaceHistoryProperty = workspace.getProperty(VfsXcmProperty.WORKPSPACE_HISTORY
        .getCompletePropertyName());
    // Requires the history property to have at least one child; its first child holds the history
    // root path.
    String workspaceHistoryPath = workspaceHistoryProperty.getChildren()[0].getValue();
    // Cloning keeps the caller's calendar unchanged by the correction below.
    Calendar correctedCalendar = (Calendar) calendar.clone();
    // A time with zero milliseconds is widened to the end of that second: 12:00:05.000 becomes
    // 12:00:05.999, while 12:00:05.250 is left as it is.
    if (correctedCalendar.get(Calendar.MILLISECOND) == 0)
      correctedCalendar.add(Calendar.MILLISECOND, 999);
    StringBuffer timeStampPath = new StringBuffer();
    timeStampPath.append(workspaceHistoryPath);
    timeStampPath.append('/');
    timeStampPath.append(BY_ANY_TIME);
    timeStampPath.append('/');
    // The result has the form history/bytime/all/<url time>/<workspace-relative path>.
    timeStampPath.append(TimeUtilities.toUrlTimeString(correctedCalendar.getTime()));
    timeStampPath.append('/');
    timeStampPath.append(workspaceRelativePath);
    return timeStampPath.toString();
  }
  
  static String getAbsoluteRemoteVersionPath(IVfsActivityRecordedFolderItem activityRecordedFolderItem,
      int sequenceNumber) throws VfsException {
    IVfsProperty workspaceHistoryProperty = activityRecordedFolderItem.getWorkspace().getProperty(
        VfsXcmProperty.WORKPSPACE_HISTORY.getCompletePropertyName());
    String workspaceHistoryPath = workspaceHistoryProperty.getChildren()[0].getValue();
    // Builds history/byisnoid/<sequence>_<object ID>; sequence 7 and object "X" give
    // ".../byisnoid/7_X".
    StringBuffer isnPath = new StringBuffer();
    isnPath.append(workspaceHistoryPath);
    isnPath.append('/');
    isnPath.append(BY_ISN_OID_FOLDERNAME);
    isnPath.append('/');
    isnPath.append(sequenceNumber);
    isnPath.append("_"); //$NON-NLS-1$
    isnPath.append(activityRecordedFolderItem.getProperty(VfsXcmProperty.OBJECT_ID.getCompletePropertyName()).getValue());
    return isnPath.toString();
  }
  
  static String getAbsoluteRemotePathForIntegrationObject(IVfsWorkspace workspace, int isn) throws VfsException {
    String repositoryUrl = workspace.getRepository().getUrl();
    URL serverUrl = null;
    // Parsing the repository URL rejects a malformed one with a VfsException before the locator
    // lookup runs.
    try {
      serverUrl = new URL(repositoryUrl);
    } catch (MalformedURLException e) {
      throw new VfsException("Bad repository URL \"" + repositoryUrl + "\" (" + e.getMessage() + ")", e); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
    }
    IVfsRemoteLocator locator = workspace.getContext().getRemoteLocatorFromUrl(repositoryUrl);
    // The trailing separator is ensured so "int/" forms its own path element; the result is
    // <root>/int/<workspace OID>_<isn>.
    String serverRoot = PathUtilities.assureTrailingSeparator(locator.getAbsoluteRemotePath(), false);
    return new StringBuffer().append(serverRoot).append(INT).append(workspace.getObjectID()).append("_").append(isn).toString(); //$NON-NLS-1$
  }

  /**
   * Retrieves the workspace OID from the special workspace path. Valid special workspace paths contain the string
   * knownws followed by the workspace OID.
   * @param specialWorkspacePath a path that may or may not be a valid special workspace path
   * @return a String containing the workspace OID if the path is a valid special workspace path, null otherwise.
   */
  static String getOIDFromSpecialWorkspacePath(String specialWorkspacePath) {
    int startIndexOfOID = -1;
    // Searches the whole string for the first "knownws", not only at the repository root;
    // "/r/knownws/ABC/" matches at index 3, so the OID starts at 11.
    int startIndexOfKnownws = specialWorkspacePath.indexOf(KNOWNWS);
    startIndexOfOID = startIndexOfKnownws == -1 ? -1 : startIndexOfKnownws + KNOWNWS_OFFSET;
    if (startIndexOfOID == -1) {
      return null;
    } else {
      // For "/r/knownws/ABC/" this yields "ABC/", and the trailing separator is then removed to
      // give "ABC"; a path ending in "knownws/" yields an empty string and so null.
      String workspaceOID = specialWorkspacePath.substring(startIndexOfOID);
      if (workspaceOID != null && workspaceOID.length() != 0) {
        workspaceOID = PathUtilities.preventTrailingSeparator(workspaceOID, PathUtilities.REMOTE_FILESERVICE);
        return workspaceOID;
      } else
        return null;
    }
  }

  /**
   * Checks whether the path starts with the repository's special workspace prefix.
   */
  static boolean isSpecialWorkspacePath(VfsRepository repository, String path) {
    // The prefix carries no separator, so any name that begins with "knownws" directly after the
    // repository path also matches.
    return isPathWithSpecialPrefix(repository, path, KNOWNWS);
  }

  // ---------------------Start of version set/ special workspace helper functions--------------------------------
  static String getSpecialVersionSetPath(VfsRepository repository, String oid) {
    // Appends "nonvresbyid/<oid>" to the absolute remote path; isSpecialVersionSetPath recognizes
    // these results.
    return new StringBuffer()
      .append(repository.getAbsoluteRemotePath())
      .append(NONVRESBYID)
      .append("/")
      .append(oid)
      .toString();
  }

  static String getSpecialVersionSetUrl(VfsRepository repository, String oid) {
    // Same suffix as getSpecialVersionSetPath, but based on the repository URL rather than its
    // remote path.
    return new StringBuffer()
      .append(repository.getUrl())
      .append(NONVRESBYID)
      .append("/")
      .append(oid)
      .toString();
  }

  static boolean isSpecialVersionSetPath(VfsRepository repository, String path) {
    return isPathWithSpecialPrefix(repository, path, NONVRESBYID);
  }
  // ------------------------------End of version set helper functions-------------------------------------------------
  // ------------------------------Helper functions that determine special paths: ---------------------------------------

  private static boolean isPathWithSpecialPrefix(VfsRepository repository, String path, String prefix) {
    // Paths outside the repository's absolute remote path never qualify, whatever they contain.
    if (!path.startsWith(repository.getAbsoluteRemotePath()))
      return false;
    else {
      int startIndex = repository.getAbsoluteRemotePath().length();
      // Equivalent to startsWith(prefix, startIndex): with repository "/r/", "/r/vcr/W_1" matches
      // at index 3, while "/r/x/vcr/" finds "vcr/" at 5 and fails.
      if (path.indexOf(prefix, startIndex) == startIndex)
        return true;
      else
        return false;
    }
  }
}
