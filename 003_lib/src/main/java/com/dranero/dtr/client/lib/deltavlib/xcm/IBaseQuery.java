package com.dranero.dtr.client.lib.deltavlib.xcm;

import java.util.Date;

/**
 * Interface for various queries on activities and collisions.
 */
public interface IBaseQuery
{
  /**
   * Sets the user name for the search constraint
   * on this object. The search object need not have this user set, in this case it can be left out in the search (use null).
   * If the user and the search constraint do not match, the object will not be selected.
   * @param user the name of the user who created the searched object
   */
  public void setUser(String user);

  /**
   * Takes a full qualified workspace name. The activity must be in one of the
   * given workspace to show up in the query result. The given workspace needs not
   * to be a member of a configuration. The workspace is handed over in the http-request
   * as an "ad-hoc" configuration, i.e. as "retained differences" - but of course only those which are
   * actually needed.
   * @param workspace the workspace to search for activities
   */
  public void setWorkspace(String workspace);

  /**
   * Adds a further workspace into the set of workspaces in which the object should be searched using this query.
   * The workspace is added ONLY when it is not already in the set of workspaces. This way, this method can be
   * called to construct the workspaces constraints step by step.
   * @param workspaces the workspace to add
   */
  public void addWorkspace(String workspaces);

  /**
   * Sets the constraint when the activity or collision was created. If this function is called,
   * only activities or collisions will match that where created in this time frame.
   * @param dateFrom the earliest creation date an activity or collision may have
   * @param dateTo the latest creation date an activity or oollision may have, must be later than from
   */
  public void setCreationDate(Date dateFrom, Date dateTo);

  /**
   * Sets the constraint when the activity was last modified or when the collision was resolved.
   * If this function is called, only activities that were modified in this time frame will show up.
   * @param dateFrom the earliest modification date
   * @param dateTo the latest modification date, must be later than dateFrom
   */
  public void setModificationDate(Date dateFrom, Date dateTo);

  /**
   * This method is used to further restrict the search on the name of objects.
   * The method can be called to find all activities that begin with a given prefix example ("SPSLEN00":
   * gives all activities "SPSLEN00_XXX".
   * @param namePrefix the name prefix to use in the search; if null, nothing is constrained
   */
  public void setNamePrefix(String namePrefix);

  /**
   * Gets the construct of the creation time frame.
   * This can be null in case of no restriction.
   */
  public IDateRange getCreationDate();

  /**
   * Gets the construct with the modification time frame.
   * This can be null in case of no restriction.
   */
  public IDateRange getModificationDate();

  /**
   * Gets the name prefix of the object.
   * This can be null in case of no name restriction.
   */
  public String getNamePrefix();

  /**
   * Gets the user name.
   * This can be null in case of no restriction.
   */
  public String getUser();

  /**
   * Gets the set of workspace for this query.
   */
  public String[] getWorkspaceSet();

  /**
   * Sets the expansion property report to use for this query. All
   * IActivity objects retrieved with this query will register the
   * provided report. Note that this does not hold for other object
   * such as ICollisionResource in case the query was used to get
   * ICollisionReport objects. Properties are only expanded on demand,
   * i.e. on the first call of the respective property getter. If you
   * don't care to specialize the property expansion process you can
   * simply pass null here and the default property expansion will
   * be applied.
   *
   * @param expandPropertyReport the reports to use
   */
  public void setExpandPropertyReport(IExpandPropertyReport expandPropertyReport);

  /**
   * Gets the expansion property report to use for this query. All
   * IActivity objects retrieved with this query will register
   * the provided report. Note that this does not hold for other object
   * such as ICollisionResource in case the query was used to get
   * ICollisionReport objects.
   *
   * Might me null if the report reference was simply null-ed.
   *
   * @return the report to use
   */

  public IExpandPropertyReport getExpandPropertyReport();

}
