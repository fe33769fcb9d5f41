package com.dranero.dtr.client.lib.vfs;

import java.util.Date;

/**
 * Representation of a repository.
 */
public interface IVfsRepository {
    /**
     * Liefert die Url des IVfsRepository.
     */
    String getUrl();

    /**
     * Liefert alle Workspaces des Repositories.
     */
    IVfsWorkspace[] getWorkspaces();
    
    /**
     * Returns a list of IVfsWorkspace that contain at least
     * one activity with the given @param state.
     */
    IVfsWorkspace[] getWorkspacesContainingActivities(VfsActivityState state);

    /**
     * Liefert alle leeren, personlichen Aktivitaeten des Client-Users
     * in allen Workspaces des Repositories.
     */
    IVfsActivity[] getEmptyActivities()  throws VfsException;
    
    /**
     * returns the IVfsActivity dependending on the given Url
     */
    IVfsActivity getActivityByUrl(String url) throws VfsException;
    
    /**
     * Looks up by object id. The array form below looks up several ids in one call.
     */
    IVfsActivity getActivityById(String objectId) throws VfsException;
    
    IVfsActivity[] getActivitiesById(String[] objectIds) throws VfsException;
    
    /**
     * returns a list of workspaces that are relevant for the activities that were closed between from and to
     * 
     * null or empty means that there was no closed activity
     */
    IVfsWorkspace[] getWorkspacesContainingClosedActivitiesBy(Date from, Date to) throws VfsException;
    
    /**
     * returns a list of workspaces that are relevant for the activities that were closed 
     * between from and to by the given client
     * 
     * null or empty means that there was no closed activity
     */
    IVfsWorkspace[] getWorkspacesContainingClosedActivitiesBy(String client, Date from, Date to) throws VfsException;
    
    /**
     * returns a list of activities that were closed between from and to
     * 
     * null or empty means that there was no closed activity
     */
    IVfsActivity[] getClosedActivitiesBy(Date from, Date to) throws VfsException;
    
    /**
     * returns a list of activities that were closed between from and to by the given creator
     * null or empty means that there was no closed activity created by client
     */
    IVfsActivity[] getClosedActivitiesBy(String creator, Date from, Date to) throws VfsException;
    
    /**
     * Returns the activity with the given name.
     */
    IVfsActivity getActivityByName(String name) throws VfsException;
    
    /**
     * Refreshes all open Activities
     */
    void refreshOpenActivitiesFromRepository() throws VfsException;
    
    /**
     * Searches the server for integrate collisions matching the given query.
     */
    public void refreshIntegrateCollisions(IVfsCollisionQuery collisionQuery) throws VfsException;
    
    /**
     * Declares no VfsException, unlike refreshIntegrateCollisions, which searches the server.
     */
    public IVfsWorkspace[] getWorkspacesContainingCollisions();
    
    /**
     * Time on the server, which can differ from the local clock. The closed-activity queries above
     * may return null or an empty array when nothing matches, so check both.
     */
    public Date getServerTime() throws VfsException;
    
    /**
     * Searches for IVfsVersionSet within repository with corresponding url.
     */
    public IVfsVersionSet[] getVersionSetsBy(String[] sourceUrls) throws VfsException;
    
    /**
     * Returns the versionset with the given id.
     */
    public IVfsVersionSet getVersionSetById(String id) throws VfsException;
    

    /**
     * Single lookup by URL. getVersionSetsBy takes several source URLs.
     */
    public IVfsVersionSet getVersionSetByUrl(String url) throws VfsException;

}
