package com.dranero.dtr.client.lib.vfs.syncdb.internal.mget;

import com.dranero.dtr.client.lib.util.persistence.IDepersistFactory;
import com.dranero.dtr.client.lib.util.persistence.IPersistable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Persistable deletion of a SyncEntry for LazyJournal.
 * 
 * @see LazyJournalMget
 */
class SyncEntryDeletedMget implements IPersistable, IJournalEntryMget {

    /** Our ID. */
    public static final String ID = "DELETED";

    /** The local path of the SyncEntry to delete. */
    private String _localPath;

    /**
     * When created by depersisting.
     */
    SyncEntryDeletedMget() {
        // do nothing
    }

    /**
     * Created when the deletion of a SyncEntry is journaled.
     * 
     * @param localPath the local path of the deleted SyncEntry
     */
    SyncEntryDeletedMget( String localPath ) {
        _localPath = localPath;
    }

    public IPersistable depersist( DataInputStream dis, IDepersistFactory depFactory )
            throws IOException {
        // Reads the single string written by persist(). This record is a bare string with no child
        // records or end marker.
        _localPath = dis.readUTF();

        return this;
    }

    public String getId() {
        return ID;
    }

    /**
     * @see IJournalEntryMget#updateSyncDb(ISyncDbChangesMget)
     */
    public void updateSyncDb( ISyncDbChangesMget syncDb ) {
        // Only the path is journaled, so replay identifies the entry by path alone.
        syncDb.onDeleteEntry( _localPath );
    }

    public void persist( DataOutputStream dos ) throws IOException {
        // A null path makes writeUTF throw NullPointerException, and the path must fit in 65535
        // encoded bytes.
        dos.writeUTF( _localPath );
    }

}
