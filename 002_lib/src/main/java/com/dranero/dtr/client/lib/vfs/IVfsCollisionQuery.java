/*
 * Holds the filter criteria for a collision search, such as the one passed to
 * IVfsRepository.refreshIntegrateCollisions. Each setter stores one criterion (state, type,
 * creator, owners, activities, sequences or workspace), and its paired getter reads that criterion
 * back.
 */
package com.dranero.dtr.client.lib.vfs;

import java.util.Date;

public interface IVfsCollisionQuery {

    void setCollisionState(VfsCollisionState state);
    
    VfsCollisionState getCollisionState();
    
    void setCollisionType(VfsCollisionType type);
    
    VfsCollisionType getCollisionType();
    
    void setCreatedBy(String createdBy);
    
    String getCreatedBy();
    
    void setIntegratedActivity(String integratedActivity);
    
    String getIntegratedActivity();
    
    /**
     * Takes the creation period as a from/to pair, while getCreationDate returns it as a single
     * IVfsDateRange.
     */
    void setCreationDate(Date from, Date to);
    
    IVfsDateRange getCreationDate();
    
    void setIntegrateSequence(String integrateSequence);
    
    String getIntegrateSequence();
    
    void setOwner(String owner);
    
    String getOwner();
    
    void setResolvedBy(String resolvedBy);
    
    String getResolvedBy();
    
    void setResolvingActivity(String resolvingActivity);
    
    String getResolvingActivity();
    
    /**
     * Takes the resolution period as a from/to pair, which getResolutionDate returns as a single
     * IVfsDateRange.
     */
    void setResolutionDate(Date from, Date to);
    
    IVfsDateRange getResolutionDate();
    
    void setResolvingSequence(String resolvingSequence);
    
    String getResolvingSequence();
    
    void setWorkspace(String workspace);
    
    void addWorkspaceQuery(String workspace);
    
    /**
     * Workspaces are returned as an array, so one query can name more than one.
     */
    String[] getWorkspaceSet();
    
    void setActiveVersionOwner(String activeVersionOwner);
    
    String getActiveVersionOwner();
    
    void setIntegrateVersionOwner(String integrateVersionOwner);
    
    String getIntegrateVersionOwner();
    
}
