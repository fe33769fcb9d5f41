package com.dranero.dtr.client.lib.deltavlib;

/**
 * Three versions describe one conflict: the target resource, the source version and their common
 * ancestor.
 */
public interface IMergeConflict {

    /**
     * Gets the target resource that will be updeated to a newer version
     * @return <code>IVersionControlledResource</code> the target resource that will be updates to a newer version
     */
    public IVersionControlledResource getTarget();

    /**
     * Gets the version to which the checked-out version it should be updated
     * @return <code>IVersion</code> the source of an update
     */
    public IVersion getSource();

    /**
     * Gets the common ancestor of target and source at the fork they diverged
     * @return <code>IVersion</code> the common ancestor
     */
    public IVersion getCommonAncestor();

}
