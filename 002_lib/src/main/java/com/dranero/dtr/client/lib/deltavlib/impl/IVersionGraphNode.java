package com.dranero.dtr.client.lib.deltavlib.impl;

import com.dranero.dtr.client.lib.deltavlib.IVersion;
import com.dranero.dtr.client.lib.deltavlib.xcm.IEnhancedVersion;
import com.dranero.dtr.client.lib.deltavlib.xcm.VersionRelation;

/**
 * INTERNAL use only!
 */
interface IVersionGraphNode {
    
    /**
     * Getter for field "myGraph".
     * The version graph used by this node
     */
    IVersionGraph getVersionGraph();
    
    /**
     * Setter for field "myGraph".
     * @param graph The version graph used by this node. 
     */              
    void setVersionGraph(IVersionGraph graph);

    /**
     * Update node data with values from given property provider.  
     * @param ppp - property provider
     */    
    void update(IProtocolPropertyProvider ppp);
    
    /**
     * @return true if current node has predecessors, false -- otherwise
     */
    boolean hasPredecessors();

    /**
     * @return true if current node has successors, false -- otherwise
     */
    boolean hasSuccessors();

    /**
     * Check if node has given label (version path).
     * 
     * @param ver - label to check
     * @return true - if node has such label
     */
    boolean hasLabel(String ver);

    /**
     * Retrieves IVersion associated with this node, creates a new
     * one if necessary.
     */
    IVersion getVersion();

    /**
     * @return true if node has enhanced version data associeted
     */
    boolean hasEnhancedVersion();

    /**
     * Retrieves IEnhancedVersion associated with this node
     * @return null -- if no enh. version data associated 
     */
    IEnhancedVersion getEnhancedVersion();

    /**
     * This has no documented contract. Implementations decide which nodes count as incoming and
     * how they are told. connectOutgoingRelation is the call through which a node learns that
     * another node has a predecessor relation to it.
     */
    void notifyIncomingNodes();

    /**
     * Notyfi this nod that some other node has predecessor
     * VersionRelation r.
     */              
    void connectOutgoingRelation(VersionRelation r);
}
