package com.dranero.dtr.client.lib.vfs.syncdb.internal;

import com.dranero.dtr.client.lib.util.persistence.IDepersistFactory;
import com.dranero.dtr.client.lib.util.persistence.IPersistable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Class to represent a deleted entry during update of the sync db.
 */
class SyncEntryDeleted implements IPersistable, IJournalEntry {
    /**
     * ID used for persistent streaming.
     */
    public static final String ID = "DELETED";
    
    private String  _localPath;

    /**
     * Depersisting constructor.
     */
    SyncEntryDeleted() {
    }
    
    /**
     * Default Constructor.
     * 
     * @param localPath     Path that has been deleted in the sync db.
     */
    SyncEntryDeleted( String localPath ) {
        _localPath = localPath;
    }

    /**
     * {@inheritDoc}
     */
    public IPersistable depersist( DataInputStream input, IDepersistFactory children )
        throws IOException {
        
        // Reads back only the path that persist writes, so both must keep the same fields in the
        // same order. An instance made by the empty constructor has a null path until this runs.
        _localPath = input.readUTF();
        return this;
    }

    /**
     * {@inheritDoc}
     */
    public String getId() {
        return ID;
    }

    /**
     * {@inheritDoc}
     */
    public void updateSyncDb( ISyncDbChanges syncDb ) {
        // Replaying this journal entry only passes the path on to the delete callback.
        syncDb.onDeleteEntry( _localPath );
    }

    /**
     * {@inheritDoc}
     */
    public void persist( final DataOutputStream output) throws IOException {
        // DataOutputStream.writeUTF rejects a null string, so only an entry built with a path can
        // be persisted.
        output.writeUTF( _localPath );
    }
}
