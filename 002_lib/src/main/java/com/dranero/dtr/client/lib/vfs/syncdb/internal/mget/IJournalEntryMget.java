package com.dranero.dtr.client.lib.vfs.syncdb.internal.mget;

import com.dranero.dtr.client.lib.util.persistence.IPersistable;

/**
 * All journal entries know, how to update a SyncDb.
 */
interface IJournalEntryMget extends IPersistable {

    /**
     * Replays this entry's recorded change onto the given target.
     */
    void updateSyncDb(ISyncDbChangesMget syncDb);
}
