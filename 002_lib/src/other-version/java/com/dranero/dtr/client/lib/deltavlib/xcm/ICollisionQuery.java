package com.dranero.dtr.client.lib.deltavlib.xcm;

import java.util.Date;

/**
 * A Collision Query describes a Collision Report.
 *
 */
public interface ICollisionQuery {

    /**
     * Defines if only collisions in a specific collision state are to be retrieved.
     *
     * @param aCollisionState the collision state.
     */
    public void setCollisionState(CollisionState aCollisionState);

    /**
     * Returns the collision states for this query.
     *
     * @return the collision states.
     */
    public CollisionState getCollisionState();

    /**
     * Defines if only collisions of a specific type are to be retrieved.
     *
     * @param aType is a constant described in the class CollisionType.
     */
    public void setCollisionType(CollisionType aType);

    /**
     * Returns the type of the collision.
     *
     * @return collision type.
     */
    public CollisionType getCollisionType();
    
    /**
     * Sets the the identifier of the user who created the workspace where the collision was detected.
     * @param aCreatedBy the creator userid
     */
    public void setCreatedBy(String aCreatedBy);
    
    /**
     * Return the identifier of the user who created the workspace where the collision was detected.
     * @return the creator userid.
     */
    public String getCreatedBy();
    
    /**
     * Sets the persistent path of the activity that triggered the integration where the collision was detected.
     * @param aIntegratedActivity persistent path of the activity that triggered the integration where the collision was detected
     */
    public void setIntegratedActivity(String aIntegratedActivity);
   
    /**
     * @return the persistent path of the activity that triggered the integration where the collision was detected
     */
    public String getIntegratedActivity();
  
    /**
     * Sets the isn of the activity that triggered the integration where the collision was detected.
     * @param aIntegrateSequence the isn of the activity that triggered the integration where the collision was detected
     */
    public void setIntegrateSequence(String aIntegrateSequence);
    
    /**
     * @return the isn of the activity that triggered the integration where the collision was detected
     */
    public String getIntegrateSequence();
  
    /**
     * Sets the identifier of the user owning the workspace where the collision was detected.
     * @param aOwner the identifier of the user owning the workspace where the collision was detected.
     */
    public void setOwner(String aOwner);
    
    /**
     * @return the identifier of the user owning the workspace where the collision was detected
     *
     */
    public String getOwner();
    
    /**
     * Sets the identifier of the user who resolved the collision.
     * @param aResolvedBy the resolver userid.
     */
    public void setResolvedBy(String aResolvedBy);
    
    /**
     * Returns the identifier of the user who resolved the collision.
     * @return the resolver userid.
     */
    public String getResolvedBy();
    
    /**
     * Sets the persistent path of the activity that resolved the collision
     * @param aResolvingActivity
     */
    public void setResolvingActivity(String aResolvingActivity);

    /**
     * @return the persistent path of the activity that resolved the collision.
     */
    public String getResolvingActivity();
    
    /**
     * Defines the time frame for the selection of collisions. If set, this selects the collisions by creation date.
     * If not set selects all collisions.
     *
     * @param aDateFrom the creation date from.
     * @param aDateTo the creation date to.
     */
    public void setCreationDate(java.util.Date aDateFrom, java.util.Date aDateTo);

    /**
     * @return the creation date range.
     */
    public IDateRange getCreationDate();
    
    /**
     * Defines the time frame for the selection of collisions. If set, this selects the collisions by resolve date.
     * If not set selects all collisions.
     *
     * @param aDateFrom the resolution date from.
     * @param aDateTo the resolution date to.
     */
    public void setResolutionDate(java.util.Date aDateFrom, java.util.Date aDateTo);

    /**
     * @return the resolution date range.
     */
    public IDateRange getResolutionDate();

    /**
     * Sets the isn of the activity resolving the collision.
     * @param aResolvingActivitySequence
     */
    public void setResolvingSequence(String aResolvingActivitySequence);

    /**
     * @return the isn of the activity resolving the collision
     */
    public String getResolvingSequence();
    
    /**
     * Sets the workspace where the collision was detected.
     * @param aWorkspacePath persistent path of the workspace
     */
    public void setWorkspace(String aWorkspacePath);

    /**
     * Add a workspace to the collision report, where this query will be executed.
     * @param aWorkspacePath persistent path of the workspace
     */
    public void addWorkspaceQuery(String aWorkspacePath);
  
    /**
     * @return collection of workspaces where the collision was detected
     *
     */
    public String[] getWorkspaceSet();
   
    /**
     * @param aActiveVersionOwner the owner of the active version.
     */
    public void setActiveVersionOwner(String aActiveVersionOwner);

    /**
     *
     * @return the owner of the active version.
     */
    public String getActiveVersionOwner();
    
    /**
     *
     * @param aIntegrateVersionOwner the owner of the integrate version.
     */
    public void setIntegrateVersionOwner(String aIntegrateVersionOwner);

    /**
     *
     * @return the owner of the integrate version.
     */
    public String getIntegrateVersionOwner();
}
