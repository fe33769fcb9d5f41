package com.dranero.dtr.client.lib.vfs.syncdb.internal.mget;

/**
 * This represent the SyncDb
 * whereas {@link SyncDbMget} defines the public interface for accessing it.
 * 
 * @see SyncDbMget
 */

interface ISyncDbChangesMget {

    /**
     * Callback when a new SyncEntry is created.
     * 
     * @param syncEntry the created SyncEntry
     */
    void onCreateEntry( SyncEntryImplMget syncEntry );

    /**
     * Callback when a SyncEntry is changed.
     * 
     * @param syncEntry the changed SyncEntry
     */
    void onChangeEntry( SyncEntryImplMget syncEntry );

    /**
     * Callback when a SyncEntry is deleted.
     * 
     * @param path the deleted SyncEntry
     */
    void onDeleteEntry( String path );

    /**
     * Callback when no more changes occur and the journal can be closed / persisted.
     */
    void onNoMoreChanges();

    /**
     * Callback when all changes should be discarded.
     */
    void onDiscardChanges();

    /**
     * Activate / Deactivate the recording of changes in the journal.
     * 
     * @param recordChanges set to true to start or resume recording changes.
     */
    void setRecordChanges( boolean recordChanges );

    /**
     * Did the SyncDB change in this session?
     * 
     * @return true if the SyncDB changed in this session, otherwise false.
     */
    boolean hasChanged();

}
