package com.dranero.dtr.client.lib.vfs;

import java.util.Date;

/**
 *          provides access to the version relation attribute object for consolidate-integrate collision cases.
 */
public interface IVfsVersionRelation
{

  /**
   * returns the relation type between the source and target versions.
   * 
   * @return relation type
   */
  VfsVersionRelationType getRelationType();

  /**
   * returns the date of the creation of this relation.
   * 
   * @return relation creation date
   */
  Date getRelationCreationDate();

  /**
   * returns the activity that caused the creation of this relation.
   * 
   * @return creating activity
   */
  IVfsActivity getCreatingActivity();

  /**
   * returns the integrate collision corresponding to this relation.
   * 
   * @return collision
   */
  IVfsIntegrateCollision getIntegrateCollision();

  /**
   * returns the creator of the target version that is recorded when creating this relation or null (e.g. for derived or
   * deposit relation).
   * 
   * @return target creator
   */
  String getCreator();

  /**
   * returns true, if the source or target version of this relation is visible in the provided workspace; otherwise returns
   * false.
   * 
   * @param workspaceURL - url of the specified workspace
   * @return true, if the workspace provides the description, otherwise false
   */
  boolean isVisibleInWorkspace( String workspaceURL );

  /**
   * sets the relation visibility to indicate, whether the description of the collision should be included in the consolidate
   * log when consolidation is initiated on a workspace containing the relation source version. If it is set to false, only
   * the source version id of this relation will be included in the consolidation log.
   * 
   * @param mustBeVisible switch to turn on the visibility
   */
  void setAsVisible( boolean mustBeVisible );

  /**
   * returns the URL to version relation
   * 
   * @return URL to this relation
   */
  String getURL();

  /**
   * returns the ObjectId of version relation source
   * 
   * @return the ObjectId of version relation source
   */
  String getSourceVersionId();

  /**
   * returns the ObjectId of version relation target version
   * 
   * @return the ObjectId of version relation target version
   */
  String getTargetVersionId();

  /**
   * returns the Path of version relation target version
   * 
   * @return the Path of version relation target version
   */
  String getTargetVersionPath();

  /**
   * returns the source version of this relation
   * 
   * @return source version of this relation
   */
  IVfsVersion getSourceVersion();

}
