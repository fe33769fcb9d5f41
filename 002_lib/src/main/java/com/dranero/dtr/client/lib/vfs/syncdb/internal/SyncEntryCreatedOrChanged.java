package com.dranero.dtr.client.lib.vfs.syncdb.internal;

import com.dranero.dtr.client.lib.util.persistence.IPersistable;
import com.dranero.dtr.client.lib.util.persistence.PersistableContainer;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Base class for a journal for tracking changed SyncEntries and for helping with persistence. See
 * {@link LazyJournal}.
 *
 */
abstract class SyncEntryCreatedOrChanged extends PersistableContainer implements IJournalEntry
{
    private SyncEntryImpl _syncEntry;

    /**
     * Used when depersisting; _syncEntry stays null until onNextChild runs.
     */
    SyncEntryCreatedOrChanged()
    {
        super();
    }

    SyncEntryCreatedOrChanged(SyncEntryImpl syncEntry)
    {
        this._syncEntry = syncEntry;
    }

    /**
     * Retrieves the cached SynceEntry. It needs to be set correctly prior to be read.
     *
     * @return Cached SyncEntry
     * @throws NullPointerException
     *             if the SyncEntry isn't set.
     */
    protected SyncEntryImpl getSyncEntry()
    {
        if( _syncEntry == null )
        {
            throw new NullPointerException("SyncEntry must not be <null>.");
        }

        return _syncEntry;
    }

    /**
     * Each child becomes the entry: a child that is not a SyncEntryImpl fails the cast, and with
     * several children the last one is kept.
     */
    protected void onNextChild(IPersistable child)
    {
        _syncEntry = (SyncEntryImpl)child;
    }

    /**
     * @see com.dranero.dtr.client.lib.util.persistence.IPersistable#persist(DataOutputStream)
     */
    public void persist(DataOutputStream dataOutputStream) throws IOException
    {
        // Each record is exactly one entry plus an end marker, so records end explicitly even
        // though the journal file does not.
        persistChild(dataOutputStream, _syncEntry);
        persistNoMoreChildren(dataOutputStream);
    }

    /**
     * @see com.dranero.dtr.client.lib.vfs.syncdb.internal.IJournalEntry#updateSyncDb(
     *      com.dranero.dtr.client.lib.vfs.syncdb.internal.ISyncDbChanges)
     */
    public abstract void updateSyncDb(ISyncDbChanges syncDb);
}
