package com.dranero.dtr.client.lib.vfs.syncdb.internal;

/**
 * Journal class used for tracking changed SyncEntries and for aiding persistence. See
 * {@link LazyJournal}.
 *
 */
class SyncEntryChanged extends SyncEntryCreatedOrChanged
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
    SyncEntryChanged()
    {
    }

    SyncEntryChanged(SyncEntryImpl syncEntry)
    {
        super(syncEntry);
    }

    /**
     * @see com.dranero.dtr.client.lib.vfs.syncdb.internal.IJournalEntry#updateSyncDb(
     *      com.dranero.dtr.client.lib.vfs.syncdb.internal.ISyncDbChanges)
     */
    public void updateSyncDb(ISyncDbChanges syncDb)
    {
        // A depersisted CHANGED record must have held its entry, or getSyncEntry throws.
        syncDb.onChangeEntry(getSyncEntry());
    }

    public static final String ID = "CHANGED";
}
