package com.dranero.dtr.client.lib.vfs;

import java.util.Date;

/**
 * An element of an activity, viewable either as an activity-recorded folder item or as a version;
 * see IVfsActivity.getElements.
 */
public interface IVfsActivityElement extends IVfsImmutablePropertySupport {

  IVfsActivityRecordedFolderItem getAsActivityRecordedFolderItem();
  IVfsVersion getAsVersion();

  String getAuthor() throws VfsException;
  Date getLastModifiedDate() throws VfsException;
  String getLastModifier();
  
  /**
   * @return remote path, omitting repo, workspace or context base path.
   */
  String getWorkspaceRelativePath();
  
  /**
   * if something has been deleted in an active or closed activity associated with the workspace
   * of the client's context
   */
  boolean isDeleted();

  IVfsActivity[] getActivities();
  
  IVfsWorkspace getWorkspace();

  String getWorkspaceUrl() throws VfsException;

  boolean isInvalid();
}
