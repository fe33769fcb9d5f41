package com.dranero.dtr.client.lib.vfs;

/**
 * Top-level folder. Its repositories are reached through getRepositories.
 */
public interface IVfsRootFolder extends IVfsWorkspaceFolder {
    
    /**
     * Returns the repositories contained in this remote folder.
     */
    IVfsRepository[] getRepositories();
    
}
