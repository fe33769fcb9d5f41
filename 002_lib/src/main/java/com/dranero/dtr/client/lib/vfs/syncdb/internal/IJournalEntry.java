package com.dranero.dtr.client.lib.vfs.syncdb.internal;

import com.dranero.dtr.client.lib.util.persistence.IPersistable;

/**
 * A <code>IJournalEntry</code> knows how to apply a journaled change to a SyncDB.
 */
interface IJournalEntry extends IPersistable
{
    /**
     * Applies the journaled change to the provided SyncDB.
     *
     * @param syncDb
     *            SyncDB to which the journaled change will be applied.
     */
    void updateSyncDb(ISyncDbChanges syncDb);
}
