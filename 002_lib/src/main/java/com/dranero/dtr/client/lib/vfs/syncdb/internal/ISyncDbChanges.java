package com.dranero.dtr.client.lib.vfs.syncdb.internal;

/**
 * A <code>ISyncDbChanges</code> is notified when the contents of the SyncDB change.
 */
interface ISyncDbChanges
{
    /**
     * Called when a SynceEntry is created in the SyncDB.
     *
     * @param syncEntry
     *            Created SyncEntry.
     */
    void onCreateEntry(SyncEntryImpl syncEntry);

    /**
     * Called when a SynceEntry is changed in the SyncDB.
     *
     * @param syncEntry
     *            Changed SyncEntry.
     */
    void onChangeEntry(SyncEntryImpl syncEntry);

    /**
     * Called when a SynceEntry is removed from the SyncDB.
     *
     * @param absoluteLocalPath
     *            The absolute local path of the deleted SyncEntry.
     */
    void onDeleteEntry(String absoluteLocalPath);

    /**
     * Called when no more changes are expected and the SyncDB has been persisted completely.
     */
    void onNoMoreChanges();

    /**
     * Called when the current changes have to be discarded.
     */
    void onDiscardChanges();

    /**
     * Enables or disables the setting to record changes.
     *
     * @param enabled
     *            <code>true</code> if changes shall be recorded, <code>false</code> otherwise.
     */
    void setRecordChanges(boolean enabled);

    /**
     * Returns whether a change has been reported since the changes were last discarded.
     */
    public boolean hasChanged();
}
