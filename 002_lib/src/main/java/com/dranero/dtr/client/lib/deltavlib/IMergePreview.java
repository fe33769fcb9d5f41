package com.dranero.dtr.client.lib.deltavlib;

/**
 * Same queues as IMerge, but the read methods drop the get prefix: nextConflict, nextIgnore,
 * nextUpdate. Code moving between the two interfaces must rename the calls.
 */
public interface IMergePreview {

    /**
     * Determines whether there are conflicts
     * @return <code><b>true</b></code> if there are conflicts
     */
    public boolean hasConflicts();

    /**
     * Determines whether there are updates
     * @return <code><b>true</b></code> if there are updates
     */
    public boolean hasUpdates();

    /**
     * Determines whether there are ignores
     * @return <code><b>true</b></code> if there are ignores
     */
    public boolean hasIgnores();

    /**
     * @return <code><b>true</b></code> if there are no conflicts no ignores and no changes
     */
    public boolean isEmpty();

    /**
     * Gets the next conflict from the merge set
     * @return next conflict
     */
    public IMergeConflict nextConflict();

    /**
     * Gets the next ignore from the list of ignored changes
     * @return next ignore
     */
    public IVersion nextIgnore();

    /**
     * Gets the next update from the list of versions that will update their checked-out versions
     * @return <code>IMergeUpdate</code>
     */
    public IMergeUpdate nextUpdate();



}
