package com.dranero.dtr.client.lib.vfs.syncdb.internal.mget;

/**
 * Persistable {@link SyncEntryImplMget} for LazyJournal.
 * 
 * @see LazyJournalMget
 */
class SyncEntryChangedMget extends SyncEntryCreatedOrChangedMget {

    /** Our ID. */
    public static final String ID = "CHANGED"; // special journaling ID for SyncEntryChanged

    // ///////////////////////////////////// methods /////////////////////////////////////////////////

    /**
     * When created by depersisting.
     */
    SyncEntryChangedMget() {
        // do nothing
    }

    /**
     * Created when the change of a SyncEntry is journaled.
     * 
     * @param syncEntry the SyncEntry whose changes will be written into the journal.
     */
    SyncEntryChangedMget( SyncEntryImplMget syncEntry ) {
        super( syncEntry );
    }

    /**
     * @return {@link #ID}
     */
    public String getId() {
        // This ID is what the import factory matches on. Renaming it leaves journals already
        // written under the old ID unreadable as change entries.
        return ID;
    }

    /**
     * @see SyncEntryCreatedOrChangedMget#updateSyncDb(ISyncDbChangesMget)
     */
    public void updateSyncDb( ISyncDbChangesMget syncDb ) {
        // Replayed as a change, not a creation, on the target.
        syncDb.onChangeEntry( getSyncEntry() );
    }

}
