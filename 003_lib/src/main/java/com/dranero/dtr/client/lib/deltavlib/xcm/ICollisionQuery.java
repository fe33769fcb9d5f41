package com.dranero.dtr.client.lib.deltavlib.xcm;

import java.util.Date;

/**
 * This interface serves as an input for collision selections in the {@link IConnection}
 * object. Via the properties of this interface the object can be initialized, user, activities, workspaces, creation-dates,
 * type, state, etc. can be specified.
 * Only cla_state.XXX is allowed for collision state in this query!
 */


public interface ICollisionQuery
{

  /**
   * Sets the constrain on on the collision state of a collision. Constraints its state can be used to select all open or only
   * closed or locked collisions.
   * @param collisionState the collision state to select
   */
  public void setCollisionState(CollisionState collisionState);


  /**
   * Gets the constraint on the collision state of the collisions.
   * This can be null in case of no restriction.
   */
  public CollisionState getCollisionState();


  /**
   * Sets the constrain on the type of the collision. With this contstraint, the
   * collision types "PredecessorSuccessor", Cyclic Merge", "Name clash" caused by path creation and autoresolved can be
   * selected using this query criterion.
   */
  public void setCollisionType(CollisionType colisionType);


  /**
   * Gets the constrain on the type of the collision.
   * This can be null in case of no restriction.
   */
  public CollisionType getCollisionType();


  /**
   * Name of the user who created the collision in the workspace. Only matching collisions are selected.
   */
  public void setCreatedBy(String createdBy);


  /**
   * Name of the user who created the collision.
   * This can be null in case of no restriction.
   */
  public String getCreatedBy();


  /**
   * Name of the activity in the conflicted workspace. There is no logical "OR" between createdBy, integatedBy, resolvedBy and owner.
   */
  public void setIntegratedActivity(String integratedActivity);


  /**
   * Name of the integrated activity of the collision.
   * This can be null in case of no restriction.
   */
  public String getIntegratedActivity();


  /**
   * The Sequence ISN of the integrated Activity
   */
  public void setIntegrateSequence(String integrateSequence);


  /**
   * Get the Sequence ISN of the activity in the conflicted workspace.
   * This can be null in case of no restriction.
   */
  public String getIntegrateSequence();


  /**
   * the name of the user who created the collision is also the owner of the collision, i.e. the user who
   * can resolve this collision.
   */
  public void setOwner(String owner);


  /**
   * Gets the name of the user who created the collision is also the owner of the collision, i.e. the user
   * who can resolve this collision.
   * This can be null in case of no restriction.
   */
  public String getOwner();


  /**
   * Name of the user who resolved the collision.
   */
  public void setResolvedBy(String resolvedBy);


  /**
   * Name of the user who resolved the collision.
   * This can be null in case of no restriction.
   */
  public String getResolvedBy();


  /**
   * Name of the activity in the conflicted workspace.
   */
  public void setResolvingActivity(String resolvingActivity);


  /**
   * Gets activity used for resolving the collision.
   * This can be null in case of no restriction.
   */
  public String getResolvingActivity();


  /**
   *  Called to define the time constraints for the collision creation
   */
  public void setCreationDate(Date from, Date to);


  /**
   * Gets the construct of the creation time frame.
   * This can be null in case of no restriction.
   */
  public IDateRange getCreationDate();


  /**
   * Called to define the time constraints for resolving the collision.
   */
  public void setResolutionDate(Date from, Date to);


  /**
   * Gets the construct of the resolution time frame for the collision.
   * This can be null in case of no restriction.
   */
  public IDateRange getResolutionDate();


  /**
   * Sets the sequence ISN of the activity used for resolving the collision.
   */
  public void setResolvingSequence(String resolvingSequence);


  /**
   * Gets the sequence ISN of the activity in the conflicted workspace
   * This can be null in case of no restriction.
   */
  public String getResolvingSequence();


  /**
   * Sets the name of the workspace that has to be evaluated to search for a collision ...
   * this workspace should be in the list of a retained WorkspaceSet then.
   */
  public void setWorkspace(String workspaceName);


  /**
   * Adds an additional workspace within a set of workspaces to search for a collision.
   */
  public void addWorkspaceQuery(String workspaceName);


  /**
   * Gets the name of the workspace that is checked for a collision this workspace
   * should be in the list of a retained WorkspaceSet then.
   */
  public String[] getWorkspaceSet();


  /**
   * Sets the name of the owner of the active version
   */
  public void setActiveVersionOwner( String owner );


  /**
   * Returns the name of the owner of the active version
   */
  public String getActiveVersionOwner();


  /**
   * Sets the name of the owner of the integrated version
   */
  public void setIntegrateVersionOwner( String owner );


  /**
   * Returns the name of the owner of the integrated version
   */
  public String getIntegrateVersionOwner();


  /**
   * Sets the expansion property report to use for this query. All
   * ICollisionResource objects retrieved with this query will
   * register the provided report.
   *
   * @param expandPropertyReport the reports to use
   */
  public void setExpandPropertyReport(IExpandPropertyReport expandPropertyReport);


  /**
   * Gets the expansion property report to use for this query. All
   * ICollisionResource objects retrieved with this query will
   * register the provided report.
   *
   * Might me null if the report reference was simply null-ed.
   *
   * @return the report to use
   */
   public IExpandPropertyReport getExpandPropertyReport();
}
