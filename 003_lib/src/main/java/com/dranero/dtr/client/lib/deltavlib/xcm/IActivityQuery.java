package com.dranero.dtr.client.lib.deltavlib.xcm;

import com.dranero.dtr.client.lib.deltavlib.properties.IProperty;

import java.util.Date;

/**
 * This is the query by which specific activities can be selected in the IActivityReport interface. Various
 * properties in this interface determine the constraints according to which activities are selected.
 * You can specify if only opened or only closed activities should be considered, whether only non-empty or only empty
 * activities should be selected, specify activity creators and owners, apply constraints based on creation and modification
 * dates, specify the set of workspaces to use for the query and finally apply a prefix to the activity name to restrict
 * the set of activities found.
 * ATTENTION: Some functions of this interface do not allow null as a parameter! This is documented with the respective
 * method. Note that this does not follow the general DTR rule to allow null values by convention.
 * The only method in this interface CAN handle null values is setWorkspace. However, it makes no sense for
 * for XCM, i.e. you have to know what you are doing when calling that function with null as the parameter.
 */
public interface IActivityQuery extends IBaseQuery
{

  /**
   * If activities that have been closed already should be excluded from the query, this function must be called.
   * @param openedOnly set this to true if only opened activities should be found.
   */
  public void setOpenedOnly(boolean openedOnly);

  /**
   * If activities that are still open should be excluded from the query, this function must be called.
   * @param closedOnly set this to true if only closed activities should be found.
   */
  public void setClosedOnly(boolean closedOnly);

  /**
   * Sets the constraint when the activity was integrated. If this function is called, only activities that where
   * integrated in the given time frame will show up.
   * @param from the earliest integration date an activity may have
   * @param to the latest integration date an activity may have, must be later than from
   */
  public void setIntegrationDate(Date from, Date to);

  /**
   * Sets the constraint when the activity was integrated. If this function is called, only activities that where
   * integrated with the given integrate sequence numbert will show up.
   * This also works when null is given as argument: then the appropriate constraint is set up that only activities will
   * be selected that have not been integated, i.e. where the integrate sequence number is still null.
   * @param seqNum the integrate sequence number an activity must have, or null
   */
  public void setIntegrationSeqNum(Integer seqNum);

  /**
   * Function to retrieve the setting if only opened activities should be selected or not.
   * @return true if only opened activities will be selected
   */
  public boolean getOpenedOnly();

  /**
   * Function to retrieve the setting if only closed activities should be selected or not.
   * @return true if only closed activities will be selected
   */
  public boolean getClosedOnly();


  /**
   * Gets the construct of the integration time frame.
   * This can be null in case of no restriction.
   * @return the integration time frame
   */
  public IDateRange getIntegrationDate();

  /**
   * Gets the construct with the integration sequence number.
   * This can be null in case of no restriction.
   * @return the integration sequence number
   */
  public Integer getIntegrationSeqNum();

  /**
   * Sets the query to select only empty activities. Note: this is done internally by comparing the VCR and version count
   * of an activity with a filter.
   */
  public void setSelectEmptyActivitiesOnly();
  
  /**
   * Sets the query to only select non-empty activities.
   */
  public void setSelectNonEmptyActivitiesOnly();
  
  /** 
   * Checks if only selects only empty activities. 
   * @return true if only activities without version controlled resources and versions are selected.
   */
  public boolean getSelectEmptyActivitiesOnly();
  
  /** 
   * Checks if only non-empty activities are selected.
   * @return true if only activities with version controlled resources or versions are selected.
   */
  public boolean getSelectNonEmptyActivitiesOnly();

  /**
   * Adds a property query on an activity to the query. The activity selected has to have this property with the
   * given value.
   * @param propertyRestriction a construct holding the name and the value of the property
   */
  public void addPropertyEqualsConstraint(IProperty propertyRestriction);

  /**
   * Gets the property queries on activities that have been set before for this object.
   * @return the array of property restrictions
   */
  public IProperty[] getPropertyEqualsConstraints();
  
  /**
   * applies this query to propagation activities only. 
   * @param propagationsOnly if this is true, only propagation activities will show up in the query results.
   */
  public void applyToPropagationsOnly(boolean propagationsOnly);

  /**
   * If this function is called, only activities that have been created by a propagation request with maxToIsn 
   * from the same workspace will match the query. This is combined with the queries for propagation activities 
   * using an "OR" conditions, i.e. with this function, all activities from "Propagation" and all activities from 
   * ormal activities that were created with maxToIsn are selected.
   */
  public void applyToPropagationsWithMaxToIsnOnly(boolean propagationsWithMaxToIsnOnly);
  
  /**
   * applies this query to activities that are propagations or are normal activities with "maxToIsn".
   * This method is the combination of the two functions above, i.e.
   * applyToPropagations(true) is the same as applyToPropagationsOnly(true) + applyToPropagationsWithMaxToIsnOnly(true).
   * @param propagations use this flag the propagation activities only. 
   */
  public void applyToPropagations (boolean propagations);
  
  /**
   * function to retrieve if only property activities should be used. 
   * @return true if only propagation activities will be selected
   */
  public boolean getApplyToPropagationsOnly();

  /**
   * function to retrieve if only "normal" activities with a maxToIsn will be selected. 
   * @return true if activities with a maxToIsn will be selected.
   */
  public boolean getApplyToPropagationsWithMaxToIsnOnly();
  
  
  /**
   * function to retrieve if propagation activities should be used, i.e. propagation activities
   * and "normal" activities with a maxToIsn will be selected  
   * @return true if only activities with a maxToIsn (incl. propagation activities) will be selected.
   */
  public boolean getApplyToPropagations ();
  
  /**
   * use this function if only propagation activities containing file versions should be returned.
   * @param containingFiles if true, only propagation activities with file versions will be returned
   */
  public void applyToActivitiesContainingFiles(boolean containingFiles);

  /**
   * gets the flag which indicates if only propagations containing file versions are applied.
   * @return flag indicating if only propagations containing file versions are selected
   */
  public boolean getApplyToActivitiesContainingFiles();
  

  /**
   * applies this query only to activities that do not have a propagation request id.
   */
  public void applyToActivitiesWithoutPropagationRequestId(boolean withoutPropagationRequestId);

  /**
   * returns true if only activities without a propagation request id will be selected.
   * @return returns true if only activities without a propagation request id will be selected.
   */
  public boolean getApplyToActivitiesWithoutPropagationRequestId();
  
  /**
   * Applies the constraint that the activities shall not be members of any of the groups denoted by "groups".
   * This method is used to exclude all activities that have been opened in order to propagate to another tier, 
   * i.e. that carry the "dispatch" property. Called with the "data" of the current workspace, all activities that
   * have been opened for that workspace, e.g. for creating propagations to test or quality, are excluded.
   * The $xtId is created using the values from IActivity.getDispatchKey() ("name" and "source").
   * @param groups the group restrictions that identify the dispatch group in the current workspace. Needs not to contain
   *               the $xtId to search for, i.e. "source:data" is OK.
   */
  public void applyToNotMemberOfGroup(IGroupRestriction[] groups);
  
  /**
   * Returns the group restrictions given before.
   * @return the group restrictions
   */
  public IGroupRestriction[] getApplyToNotMemberOfGroup();

  /**
   * Applies the constraint that the activities shall be members of any of the groups denoted by "groups".
   * This method is used to only select propagation activities, i.e. that carry the "dispatch" property.
   * Called with the source workspace of the propagation, this ensures that only propagations to the current
   * workspace will be considered.
   * The $xtId is created using the values from IActivity.getDispatchKey() ("name" and "source").
   * @param groups the group restrictions that identify the dispatch group in the current workspace. Needs not to contain
   *               the $xtId to search for, i.e. "source:data" is OK.
   */
  public void applyToMemberOfGroup(IGroupRestriction[] groups);
  
  /**
   * Returns the group restrictions given before.
   * @return the group restrictions
   */
  public IGroupRestriction[] getApplyToMemberOfGroup();

  /**
   * This function can be used to retrieve only the activities in the workspace denoted by the "workspace" parameter.
   * For the propagation this is the most common case: You'll get the list of activities in the given workspace that
   * are selected for a propagation request.
   */
  public void applyToCreatedInWorkspaceOnly( boolean createdInWorkspaceOnly );

  /**
   * Returns the createdInWorkspaceOnly property.
   */
  public boolean getApplyToCreatedInWorkspaceOnly();
  
}
