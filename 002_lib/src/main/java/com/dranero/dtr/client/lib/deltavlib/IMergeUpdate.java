package com.dranero.dtr.client.lib.deltavlib;

/**
 * Target and source of one update. Unlike IMergeConflict, both getters declare VcmFailure.
 */
public interface IMergeUpdate {

    /**
     * Gets the target resource that will be updeated to a newer version
     * @return <code>IVersionControlledResource</code> the target resource that will be updates to a newer version
     */
    public IVersionControlledResource getTarget() throws VcmFailure;

    /**
     * Gets the version to which the checked-out version it should be updated
     * @return <code>IVersion</code> the source of an update
     */
    public IVersion getSource() throws VcmFailure;
}
