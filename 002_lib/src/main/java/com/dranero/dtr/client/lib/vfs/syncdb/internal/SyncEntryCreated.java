package com.dranero.dtr.client.lib.vfs.syncdb.internal;

/**
 * Journal class used for tracking created SyncEntries and for aiding persistence. See
 * {@link LazyJournal}.
 *
 */
class SyncEntryCreated extends SyncEntryCreatedOrChanged
{

    /**
     * @see com.dranero.dtr.client.lib.util.persistence.IPersistable#getId()
     */
    public String getId()
    {
        return ID;
    }

    /**
     * Used by the import factory; the entry is set later by onNextChild.
     */
    SyncEntryCreated()
    {
    }

    SyncEntryCreated(SyncEntryImpl syncEntry)
    {
        super(syncEntry);
    }

    /**
     * @see com.dranero.dtr.client.lib.vfs.syncdb.internal.IJournalEntry#updateSyncDb(
     *      com.dranero.dtr.client.lib.vfs.syncdb.internal.ISyncDbChanges)
     */
    public void updateSyncDb(ISyncDbChanges syncDb)
    {
        // Replaying a CREATED record reports the restored entry as newly created.
        syncDb.onCreateEntry(getSyncEntry());
    }

    public static final String ID = "CREATED";
}
