package com.dranero.dtr.client.lib.vfs;

import java.util.Date;

/**
 * An IVfsRevision is a ServerSide revision entry. This is a single element in
 * the revision based versioning scheme of the DTR.
 * For a simple VCR (Versioned Configuration Resource, a versioned folder or
 * a versioned file) the RevisionList displays a list of all changes of this VCR
 * in chronological order of there occurence. 
 * 
 * Please checkout {@link #getAction()} for details. 
 * 
 */
public interface IVfsRevision {
    
    /**
     * The ISN of this revision.
     */
    int getISN();
    
    /**
     * Version this revision entry refers to.
     */
    IVfsVersion getVersion();
    
    /**
     * The plain path of the vcr this revision is related to.
     */
    String getWorkspaceRemotePath();
    
    /**
     * The list is in chronological order of occurrence, and this date places the entry in it.
     */
    Date getIntegrationDate();
    
    /**
     * Kind of change this revision records. The type comment points here for details.
     */
    VfsRevisionAction getAction();
    
    /**
     * Gets the creating activity of this revision.
     */
    IVfsActivity getCreatingActivity();
    
    /**
     * Gets the name of the creating activity of this revision.
     */
    String getCreatingActivityName();
    
    /**
     * Gets the description of the creating activity of this revision.
     */
    String getCreatingActivityDescription();
    
}
