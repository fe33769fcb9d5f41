package com.dranero.dtr.client.lib.deltavlib.impl;

import com.dranero.dtr.client.lib.deltavlib.IVersionHistory;

/**
 * INTERNAL use only!
 */              
interface IVersionGraph {
    
    /**
     * Find node by label
     * @param ver version path
     * @return null if node with specified label not found, IVersionGraphNode otherwise
     */
    IVersionGraphNode findNodeByVersionPath(String ver);
    
    /**
     * Find node by version ID
     * @param id - ID of version
     * @return null - if node with specified ID not found,
     *         IVersionGraphNode - otherwise
     */
    IVersionGraphNode findNodeByVersionId(String id);

    /**
     * Build version graph from the list of nodes. 
     */
    void setVersions(IVersionGraphNode[] versions);

    /**
     * Mark version graph as "expired"
     */
    void setExpired();

    /**
     * Check validity mark.
     * @return true when (and only when) version graph was marked as 
     *         'expired' with {@link #setExpired()} 
     */
    boolean isExpired();
    
    /**
     * returns associated history 
     */
    IVersionHistory getHistory();
}
