package com.dranero.dtr.client.lib.vfs.syncdb.internal.mget;

/**
 * Persistable {@link SyncEntryImplMget} for LazyJournal.
 * 
 * @see LazyJournalMget
 */
class SyncEntryCreatedMget extends SyncEntryCreatedOrChangedMget {

    /** Our ID. */
    public static final String ID = "CREATED";

    // ///////////////////////////////////// methods /////////////////////////////////////////////////

    /**
     * When created by depersisting.
     */
    SyncEntryCreatedMget() {
        // do nothing
    }

    /**
     * Created when the creation of a SyncEntry is journaled.
     * 
     * @param syncEntry the SyncEntry whose creation will be written into the journal.
     */
    SyncEntryCreatedMget( SyncEntryImplMget syncEntry ) {
        super( syncEntry );
    }

    /**
     * @return {@link #ID}
     */
    public String getId() {
        // This ID is what the import factory matches on. Renaming it leaves journals already
        // written under the old ID unreadable as creation entries.
        return ID;
    }

    /**
     * @see com.dranero.dtr.client.lib.vfs.syncdb.internal.mget.SyncEntryCreatedOrChangedMget#updateSyncDb(com.dranero.dtr.client.lib.vfs.syncdb.internal.mget.ISyncDbChangesMget)
     */
    public void updateSyncDb( ISyncDbChangesMget syncDb ) {
        // During import the target is the SyncDb itself.
        syncDb.onCreateEntry( getSyncEntry() );
    }

}
