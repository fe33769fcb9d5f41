package com.dranero.dtr.client.lib.vfs.syncdb.internal.mget;

import com.dranero.dtr.client.lib.util.persistence.IPersistable;
import com.dranero.dtr.client.lib.util.persistence.PersistableContainer;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Persistable {@link SyncEntryImplMget} for LazyJournal.
 * 
 * @see LazyJournalMget
 */
abstract class SyncEntryCreatedOrChangedMget extends PersistableContainer implements
        IJournalEntryMget {

    /** The held SyncEntry. */
    private SyncEntryImplMget _syncEntry;

    // ///////////////////////////////////// methods /////////////////////////////////////////////////

    /**
     * When created by depersisting.
     */
    SyncEntryCreatedOrChangedMget() {
        // do nothing
    }

    /**
     * Created when a SyncEntry is journaled.
     * 
     * @param syncEntry the SyncEntry whose changes will be written into the journal.
     */
    SyncEntryCreatedOrChangedMget( SyncEntryImplMget syncEntry ) {
        // A null entry is accepted here but makes getSyncEntry() throw later.
        _syncEntry = syncEntry;
    }

    /**
     * @return the synchronized SyncEntry (never <code>null</code>).
     */
    protected SyncEntryImplMget getSyncEntry() {
        // Null when a depersisted record held no SyncEntry child, or when the no-argument
        // constructor was used and no child was read.
        if( _syncEntry == null ) {
            throw new NullPointerException( "SyncEntry must not be <null>." );
        }
        return _syncEntry;
    }

    /**
     * @see PersistableContainer#onNextChild(IPersistable)
     */
    protected void onNextChild( IPersistable child ) {
        // the only child is the SyncEntry
        _syncEntry = (SyncEntryImplMget)child;
    }

    /**
     * @see IPersistable#persist(DataOutputStream)
     */
    public void persist( DataOutputStream dos ) throws IOException {
        // Written as exactly one child followed by the end-of-children marker; onNextChild() casts
        // that single child to SyncEntryImplMget.
        persistChild( dos, _syncEntry );
        persistNoMoreChildren( dos );
    }

    /**
     * Replays the journaled change on the SyncDb.
     * 
     * @see IJournalEntryMget#updateSyncDb(ISyncDbChangesMget)
     */
    public abstract void updateSyncDb( ISyncDbChangesMget syncDb );

}
