package com.dranero.dtr.client.lib.vfs.syncdb.internal.mget;

import com.sap.tc.logging.Location;
import com.dranero.dtr.client.lib.protocol.util.LogUtil;
import com.dranero.dtr.client.lib.util.persistence.IDepersistFactory;
import com.dranero.dtr.client.lib.util.persistence.IPersistable;
import com.dranero.dtr.client.lib.util.persistence.PersistableContainer;
import com.dranero.dtr.client.lib.vfs.VfsException;
import com.dranero.dtr.client.lib.vfs.VfsRuntimeException;
import com.dranero.dtr.client.lib.vfs.fileservice.IVirtualFile;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StreamCorruptedException;
import java.util.Collection;
import java.util.Iterator;
import java.util.TreeSet;

/**
 * Persistable journal of a SyncDbMget.
 * 
 * The SyncDB journals its changes immediately. The file is opened when the first change is
 * recorded. The journal is closed when onNoMoreChanges() is called.
 * 
 * When the SyncDB is read, existing journal files are imported into the SyncDB. After persisting
 * the changes to the SyncDB, the journals are deleted.
 * 
 * @see SyncDbMget
 * @see IJournalEntryMget
 */
class LazyJournalMget extends PersistableContainer implements ISyncDbChangesMget {

    /** Our log */
    private static final Location LOCATION = Location.getLocation( LazyJournalMget.class );

    /** The SyncDb to update ... */
    private ISyncDbChangesMget _syncDbToUpdate;

    /** The used stream. */
    private DataOutputStream _dataOutputStream;

    /** The current version of the SyncDB journal. */
    private static final byte SYNCDB_JOURNAL_VERSION = 1;

    /** Suffix appended to journal files. */
    static final String JOURNAL_SUFFIX = ".journalM";

    /** The expected ID. */
    private static final String SYNCDBJOURNAL_ID = "SYNCDBJOURNAL-MGET";

    // ///////////////////////////////////// instance variable
    // /////////////////////////////////////////////////

    /** The file to hold the journal. */
    private IVirtualFile _journalFile;

    /** Set to false to deactivate the recording of changes in the journal. */
    private boolean _recordChanges = true;

    /** Represent whether something in the SyncDb changed ever. */
    private boolean _hasChanged;

    // ///////////////////////////////////// methods
    // ////////////////////////////////////////////////////////

    /**
     * @see com.dranero.dtr.client.lib.util.persistence.IPersistable#getId()
     */
    public String getId() {
        // Written as the first UTF string of every journal file and checked on import before the
        // version byte.
        return SYNCDBJOURNAL_ID;
    }

    /**
     * Should never be called - but signature is required by {@link IPersistable}.
     */
    public void persist( final DataOutputStream out ) throws IOException {
        // Journal files are written entry by entry by the change callbacks, never as a whole, so
        // this has no use.
        throw new UnsupportedOperationException();
    }

    /**
     * Marks the SyncDB as changed.
     */
    private void changed() {
        _hasChanged = true;
    }

    /**
     * Callback when a SyncEntry is changed.
     * 
     * @param syncEntry the changed SyncEntry
     * @throws IllegalStateException if journaling fails
     */
    public void onChangeEntry( SyncEntryImplMget syncEntry ) {
        // Marks the change before the recording check, so hasChanged() reports it even while
        // recording is disabled.
        changed();
        if( !_recordChanges ) {
            return;
        }

        SyncEntryChangedMget changed = new SyncEntryChangedMget( syncEntry );
        try {
            openJournal();
            persistChild( _dataOutputStream, changed );
            // Flushed after each entry so it reaches the file before the callback returns, not
            // only when the journal is closed.
            _dataOutputStream.flush();
        } catch( IOException error ) {
            LogUtil.logException( LOCATION, error );
            // Only the message is kept; after logging, the failure reaches the caller as an
            // unchecked exception.
            throw new IllegalStateException( error.getMessage() );
        }
    }

    /**
     * Callback when a new SyncEntry is created. It is journaled like onChangeEntry, and an
     * IllegalStateException is thrown if journaling fails.
     */
    public void onCreateEntry( SyncEntryImplMget syncEntry ) {
        changed();
        if( !_recordChanges ) {
            return;
        }
        SyncEntryCreatedMget created = new SyncEntryCreatedMget( syncEntry );
        try {
            openJournal();
            persistChild( _dataOutputStream, created );
            _dataOutputStream.flush();
        } catch( IOException error ) {
            LogUtil.logException( LOCATION, error );
            throw new IllegalStateException( error.getMessage() );
        }
    }

    /**
     * Callback when a SyncEntry is deleted.
     * 
     * @param path the deleted SyncEntry
     * @throws IllegalStateException if journaling fails
     */
    public void onDeleteEntry( String path ) {
        changed();
        if( !_recordChanges ) {
            return;
        }

        SyncEntryDeletedMget deleted = new SyncEntryDeletedMget( path );
        try {
            openJournal();
            persistChild( _dataOutputStream, deleted );
            _dataOutputStream.flush();
        } catch( IOException error ) {
            LogUtil.logException( LOCATION, error );
            throw new IllegalStateException( error.getMessage() );
        }
    }

    /**
     * Callback when no more changes occur and the journal can be closed. Errors on closing are
     * logged.
     */
    public void onNoMoreChanges() {
        // The journal file stays on disk after closing so it can be imported later; a close
        // failure is logged, not thrown.
        try {
            close();
        } catch( IOException e ) {
            LogUtil.logException( LOCATION, e );
        }
    }

    /**
     * Closes the stream and deletes the journal file, if one was set. A close failure is only
     * logged; a failed delete throws and leaves hasChanged() as it was.
     */
    public void onDiscardChanges() {
        if( _journalFile != null ) {
            try {
                if( _dataOutputStream != null ) {
                    _dataOutputStream.close();
                    _dataOutputStream = null;
                }
            } catch( IOException e ) {
                LogUtil.logException( LOCATION, e );
            }

            if( _journalFile.exists() && !_journalFile.delete() ) {
                throw new VfsRuntimeException( "Could not delete journal file ("
                    + _journalFile.getAbsolutePath() + ")" );
            }
        }
        // Reset even when no journal file was set.
        _hasChanged = false;
    }

    /**
     * Enables or disables the recording of changes to this journal.
     * 
     * @param recordChanges set to false to disable the recording of changes.
     */
    public void setRecordChanges( boolean recordChanges ) {
        _recordChanges = recordChanges;
    }

    /**
     * @return true if something in the SyncDb changed, otherwise false.
     */
    public boolean hasChanged() {
        return _hasChanged;
    }

    // ///////////////////////////////////// internal methods
    // ///////////////////////////////////////////////

    /**
     * Constructs the journal.
     * 
     * @param syncDbToUpdate the SyncDb to update
     */
    LazyJournalMget( ISyncDbChangesMget syncDbToUpdate ) {
        // Used for importing: entries read from a file are replayed onto syncDbToUpdate. No
        // journal file is set.
        _syncDbToUpdate = syncDbToUpdate;
    }

    /**
     * Constructs the journal.
     * 
     * @param journalFile the file to use as a journal
     */
    LazyJournalMget( IVirtualFile journalFile ) {
        // Used for recording changes into journalFile.
        _journalFile = journalFile;
    }

    /** (Re-)Opens the journal. */
    private void openJournal() throws IOException {
        // The stream is created on the first recorded change only. After close(), the next change
        // opens a new stream and writes the header again.
        if( _dataOutputStream == null ) {
            final String METHOD = "openJournal";

            LOCATION.infoT( METHOD, "Creating {0}", new Object[] { this } );
            // Creates missing parent directories before the stream is constructed.
            _journalFile.getParentFile().mkdirs();
            OutputStream outputStream = _journalFile.getFileService().constructFileOutputStream(
                _journalFile );
            _dataOutputStream = new DataOutputStream( outputStream );

            // Write header
            _dataOutputStream.writeUTF( SYNCDBJOURNAL_ID );
            // Header order is the ID as UTF, then the version byte; importAndDeleteJournalFile
            // reads the ID and depersist() the version, in that order.
            _dataOutputStream.writeByte( SYNCDB_JOURNAL_VERSION );
        }
    }

    /**
     * Closes the internal stream (and hence also the journal), but not the SyncEntries recorded. Is
     * idempotent.
     * 
     * Closing a journal does not trigger an import. To do so, use
     * {@link #importAndDeleteJournals(SyncDbMget, ISyncDbChangesMget)}.
     * 
     * @throws IOException if closing the stream failed.
     */
    void close() throws IOException {
        if( _dataOutputStream != null ) {
            _dataOutputStream.close();
        }
        _dataOutputStream = null;
    }

    /**
     * Closes the journal (if not already closed) and deletes the journal file. Please note, that
     * closing the journal does not trigger an import. To do so, see
     * {@link #importAndDeleteJournals(SyncDbMget, ISyncDbChangesMget)}.
     * 
     * @return true if the journal file was deleted successfully.
     */
    boolean delete() {
        try {
            close();
        } catch( IOException e ) {
            final String METHOD = "delete";
            LOCATION.errorT(
                METHOD,
                "Exception occured at deleting a journal when closing the stream: {0}",
                new Object[] { e.getMessage() } );
        }
        // The delete is attempted even if closing the stream failed.
        return _journalFile.delete();
    }

    /**
     * @see com.dranero.dtr.client.lib.util.persistence.PersistableContainer#depersist(java.io.DataInputStream, com.dranero.dtr.client.lib.util.persistence.IDepersistFactory)
     */
    public IPersistable depersist( DataInputStream dis, IDepersistFactory factory )
            throws IOException {
        // The ID has already been read by the caller, so the stream is positioned at the version
        // byte here.
        byte version = dis.readByte();
        if( version != SYNCDB_JOURNAL_VERSION ) {
            throw new StreamCorruptedException( "Unknown journal version " + version
                + " (expected " + SYNCDB_JOURNAL_VERSION + ")." );
        }

        return super.depersist( dis, factory );
    }

    protected void onNextChild( IPersistable child ) {
        // Every top-level record of a journal must be a journal entry. Anything else aborts the
        // import with an unchecked exception, and the journal file is kept.
        if( !( child instanceof IJournalEntryMget ) ) {
            throw new IllegalStateException();
        }
        final IJournalEntryMget journalEntry = (IJournalEntryMget)child;
        // Entries are applied as they are read, so if a later entry fails, earlier ones are
        // already applied in memory but not persisted.
        journalEntry.updateSyncDb( _syncDbToUpdate );
    }

    public String toString() {
        return "LazyJournal[" + _journalFile + "]";
    }

    /**
     * Returns all journals for a SyncDb in their natural order.
     * 
     * @param syncDbFile the SyncDb file to get the journals for.
     * @return a sorted Collection containing all IVirtualFiles which are existing journals.
     */
    private static Collection getJournalFiles( IVirtualFile syncDbFile ) {
        IVirtualFile[] allFilesWithSyncDbPrefix = syncDbFile.getParentFile().listFiles();

        // A TreeSet orders the files by their natural order, which sets the replay order when
        // several journals change the same entry; the files must therefore be Comparable.
        Collection journals = new TreeSet();

        for( int i = 0; i < allFilesWithSyncDbPrefix.length; i++ ) {
            IVirtualFile journal = allFilesWithSyncDbPrefix[i];
            // Matches names that start with the SyncDb file name and end with the journal suffix.
            if( journal.getName().startsWith( syncDbFile.getName() )
                && journal.getName().endsWith( JOURNAL_SUFFIX ) ) {
                journals.add( journal );
            }
        }
        return journals;
    }

    /**
     * Imports all journal files of a SyncDb into it and deletes them.
     * 
     * @param syncDb the SyncDb to update
     * @param futureJournal the journal for future updates, if sync failed again
     * @throws VfsException if unjournaling or syncing the SyncDb failed
     */
    static void importAndDeleteJournals( SyncDbMget syncDb, ISyncDbChangesMget futureJournal )
            throws VfsException {
        Collection journals = LazyJournalMget.getJournalFiles( syncDb.getSyncDbFile() );

        Iterator iter = journals.iterator();
        // The first failing journal throws and stops the loop; later journals stay on disk for the
        // next import.
        while( iter.hasNext() ) {
            IVirtualFile nextJournal = (IVirtualFile)iter.next();
            LazyJournalMget
                    .importAndDeleteJournalFile( nextJournal, syncDb, futureJournal );
        }
    }

    /**
     * Opens a journal, imports it into specified SyncDb and deletes journal and the changes data
     * contained if importing succeeded.
     * 
     * @param journalFile the journal to import
     * @param syncDb the SyncDb to update
     * @param futureJournal the journal for future updates, if sync failed again
     * @throws VfsException if unjournaling or syncing the SyncDb failed
     */
    private static void importAndDeleteJournalFile( IVirtualFile journalFile, final SyncDbMget syncDb,
            final ISyncDbChangesMget futureJournal ) throws VfsException {
        final String METHOD = "importAndDeleteJournalFile";
        LOCATION.infoT( METHOD, "Importing journal ''{0}'' ...", new Object[] { journalFile } );

        // is set to true if all were successful
        boolean successfullyDepersisted = false;

        // making sure that the stream gets closed
        DataInputStream journalInputStream = null;
        try {
            journalInputStream = new DataInputStream( journalFile.getFileService()
                    .constructFileInputStream( journalFile ) );

            // Created with the SyncDb as target, so each depersisted entry is replayed directly
            // onto it.
            LazyJournalMget journal = new LazyJournalMget( syncDb );
            // check header
            String id = journalInputStream.readUTF();
            if( !journal.getId().equals( id ) ) {
                throw new StreamCorruptedException( "Wrong ID: found " + id + " (expected "
                    + journal.getId() + ")" );
            }
            IDepersistFactory factory = new IDepersistFactory() {
                public IPersistable newInstance( String id ) {
                    if( "SYNCENTRY-MGET".equals( id ) ) {
                        return new SyncEntryImplMget( futureJournal, syncDb.getProperties() );
                    } else if( SyncEntryCreatedMget.ID.equals( id ) ) {
                        return new SyncEntryCreatedMget();
                    } else if( SyncEntryChangedMget.ID.equals( id ) ) {
                        return new SyncEntryChangedMget();

                    } else if( SyncEntryDeletedMget.ID.equals( id ) ) {
                        return new SyncEntryDeletedMget();
                    }
                    return null;
                }
            };
            // do the import
            journal.depersist( journalInputStream, factory );

        } catch( EOFException finished ) {
            // assume that we're finished without errors
            successfullyDepersisted = true;
        } catch( IOException error ) {
            LOCATION.errorT( METHOD, "Exception occured: {0}", new Object[] { error.getMessage() } );
            throw new VfsException( "Failed to unjournal file " + journalFile + ".", error );
        } finally {
            // Closed before the delete below; some platforms refuse to delete a file that is still
            // open.
            if( journalInputStream != null ) {
                try {
                    journalInputStream.close();
                } catch( IOException error ) {
                    LOCATION
                            .errorT(
                                METHOD,
                                "Exception occured at importing a journal {0} when closing the stream: {1}",
                                new Object[] { journalFile, error.getMessage() } );
                }
                journalInputStream = null;
            }

            // Only the EOFException at the end of the entries sets this flag. A depersist that
            // returns normally, or fails with an unchecked exception, keeps the journal and only
            // logs a warning.
            if( successfullyDepersisted ) {
                // only delete the journal files if we were successful
                try {
                    // The SyncDb is persisted before the journal is deleted, so if persisting
                    // fails the journal is still there to be imported again.
                    syncDb.persist();

                    LOCATION.infoT( METHOD, "Deleting imported journal ''{0}''.",
                        new Object[] { journalFile } );
                    if( !journalFile.delete() ) {
                        LOCATION.errorT( METHOD, "Failed to delete imported journal ''{0}''.",
                            new Object[] { journalFile } );
                        throw new VfsException( "Failed to delete unjournaled file " + journalFile
                            + "." );
                    }
                } catch( IOException error ) {
                    LOCATION.errorT( METHOD, "Exception occured: ",
                        new Object[] { error.getMessage() } );
                    throw new VfsException( "Persisting SyncDB failed (after unjournaling "
                        + journalFile + ").", error );
                }
            } else {
                LOCATION.warningT( METHOD, "Problem occurred during importing journal ''{0}''.",
                    new Object[] { journalFile } );
            }
        }
    }

}
