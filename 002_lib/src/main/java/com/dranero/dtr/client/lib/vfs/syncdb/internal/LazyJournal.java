/*
 * Records SyncDB changes as a binary journal and replays such journals back into a SyncDB. Built
 * with a file, it gets change callbacks and writes one created, changed or deleted record per
 * call. It opens the file lazily with a UTF ID and a version byte, and flushes after each record.
 * Built with a target, it depersists a journal and hands each record to that target through
 * updateSyncDb. The static importer finds journal files beside the SyncDB file, replays each one,
 * persists the SyncDB and then deletes that journal.
 */
package com.dranero.dtr.client.lib.vfs.syncdb.internal;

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
 * <p>
 * A <code>LazyJournal</code> is a disk-backed persistence journal for one or more SyncEntries.
 * </p>
 */

class LazyJournal extends PersistableContainer implements ISyncDbChanges
{
    private static final Location LOCATION = Location.getLocation(LazyJournal.class);

    /**
     * SyncDb to update.
     */
    private ISyncDbChanges _syncDbToUpdate;
    /**
     * Non-null only between the first recorded change and close(). While it is null, openJournal
     * knows it must open the file and write a fresh header.
     */
    private DataOutputStream _dataOutputStream;
    /**
     * Written as one byte after the ID; depersist rejects any other value.
     */
    private static final byte SYNCDB_JOURNAL_VERSION = 1;
    /**
     * Journal files are found by this suffix together with a name prefix equal to the SyncDB
     * file's name.
     */
    static final String JOURNAL_SUFFIX = ".journal";


    /**
     * openJournal writes this first as a UTF string, and importAndDeleteJournalFile compares it
     * before depersisting.
     */
    private static final String SYNCDBJOURNAL_ID = "SYNCDBJOURNAL";

    /**
     * File to which the journal will be persisted.
     */
    private IVirtualFile _journalFile;

    /**
     * Indicates if changes are written to the journal file.
     */
    private boolean _recordChanges = true;

    /**
     * Indicates if the SyncDB has been changed. This can be reset using {@link #onDiscardChanges()}.
     */
    private boolean _hasChanged;

    @Override
    public String getId()
    {
        // Matches the header ID, so the importer can check a file's first string against getId().
        return SYNCDBJOURNAL_ID;
    }

    /**
     * @see com.dranero.dtr.client.lib.util.persistence.IPersistable#persist(java.io.DataOutputStream)
     */
    @Override
    public void persist(final DataOutputStream oos) throws IOException
    {
        // A journal is never written as a whole object; the change callbacks append records one at
        // a time instead.
        throw new UnsupportedOperationException();
    }

    /**
     * Every callback calls this before checking _recordChanges, so hasChanged becomes true even
     * while recording is off.
     */
    private void changed()
    {
        _hasChanged = true;
    }

    /**
     * @see com.dranero.dtr.client.lib.vfs.syncdb.internal.ISyncDbChanges#onChangeEntry(
     *      com.dranero.dtr.client.lib.vfs.syncdb.internal.SyncEntryImpl)
     */
    @Override
    public void onChangeEntry(final SyncEntryImpl syncEntry)
    {
        changed();
        // With recording off, the call only sets the flag; no record is written and the file is
        // not opened.
        if( !_recordChanges )
        {
            return;
        }

        // The record wraps the live entry and is written right away, so the entry's current values
        // go to disk.
        SyncEntryChanged changed = new SyncEntryChanged(syncEntry);
        try
        {
            openJournal();
            // Flushing after each record pushes it to the file stream at once. A later import then
            // sees every record completed before an interruption.
            persistChild(_dataOutputStream, changed);
            _dataOutputStream.flush();
        }
        catch( IOException e )
        {
            LogUtil.logException(LOCATION, e);
            // The ISyncDbChanges callbacks declare no checked exceptions, so write failures are
            // logged and rethrown unchecked with only the message.
            throw new IllegalStateException(e.getMessage());
        }
    }

    /**
     * @see com.dranero.dtr.client.lib.vfs.syncdb.internal.ISyncDbChanges#onCreateEntry(
     *      com.dranero.dtr.client.lib.vfs.syncdb.internal.SyncEntryImpl)
     */
    @Override
    public void onCreateEntry(final SyncEntryImpl syncEntry)
    {
        changed();
        if( !_recordChanges )
        {
            return;
        }

        SyncEntryCreated created = new SyncEntryCreated(syncEntry);
        try
        {
            openJournal();
            persistChild(_dataOutputStream, created);
            _dataOutputStream.flush();
        }
        catch( IOException e )
        {
            LogUtil.logException(LOCATION, e);
            throw new IllegalStateException(e.getMessage());
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDeleteEntry(final String localPath)
    {
        changed();
        if( !_recordChanges )
        {
            return;
        }

        // A deletion record carries just the path; no entry object is written.
        SyncEntryDeleted deleted = new SyncEntryDeleted(localPath);
        try
        {
            openJournal();
            persistChild(_dataOutputStream, deleted);
            _dataOutputStream.flush();
        }
        catch( IOException e )
        {
            LogUtil.logException(LOCATION, e);
            throw new IllegalStateException(e.getMessage());
        }
    }

    @Override
    public void onNoMoreChanges()
    {
        try
        {
            // This closes only the current stream; a later recorded change goes through
            // openJournal again and reopens the file.
            close();
        }
        catch( IOException e )
        {
            LogUtil.logException(LOCATION, e);
        }
    }

    @Override
    public void onDiscardChanges()
    {
        // Only a file-backed journal has anything to close or delete; a replaying journal just
        // clears the flag.
        if( _journalFile != null )
        {
            try
            {
                if( _dataOutputStream != null )
                {
                    _dataOutputStream.close();
                    _dataOutputStream = null;
                }
            }
            catch( IOException e )
            {
                LogUtil.logException(LOCATION, e);
            }
            // The file may not exist yet, because openJournal creates it only on the first
            // recorded change.
            if( _journalFile.exists() )
            {
                if( !_journalFile.delete() )
                {
                    // If this throws, the reset of _hasChanged below is skipped and the flag stays
                    // set.
                    throw new VfsRuntimeException("Could not delete journal file ("
                        + _journalFile.getAbsolutePath() + ")");
                }
            }
        }
        _hasChanged = false;
    }

    @Override
    public void setRecordChanges(final boolean enabled)
    {
        _recordChanges = enabled;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean hasChanged()
    {
        return _hasChanged;
    }

    /**
     * Constructs a new LazyJournal that can be persisted to a data output stream. Typically used to
     * depersist. The new LazyJournal will update the given SyncDB.
     *
     * @param syncDbToUpdate
     *            SyncDb to update.
     */
    LazyJournal(final ISyncDbChanges syncDbToUpdate)
    {
        // Replay mode: there is no journal file, so this instance only depersists records and
        // forwards them to syncDbToUpdate.
        _syncDbToUpdate = syncDbToUpdate;
    }

    /**
     * Constructs a new LazyJournal that will be persisted to a file at the given location.
     *
     * @param journalFile
     *            File to persist to.
     */
    LazyJournal(final IVirtualFile journalFile)
    {
        // Record mode: records are written to journalFile, and no replay target is set.
        _journalFile = journalFile;
    }

    private void openJournal() throws IOException
    {
        final String METHOD = "openJournal";

        // The header is written only when the stream is opened, so each opening starts with the ID
        // and then the version.
        if( _dataOutputStream == null )
        {
            LOCATION.infoT(METHOD, "Creating {0}", new Object[]
            {
                this
            });
            // Parent directories are created on demand, since nothing touches the disk before the
            // first recorded change.
            _journalFile.getParentFile().mkdirs();
            OutputStream outputStream = _journalFile.getFileService().constructFileOutputStream(
                _journalFile);
            _dataOutputStream = new DataOutputStream(outputStream);
            // Write ID and version
            _dataOutputStream.writeUTF(SYNCDBJOURNAL_ID);
            _dataOutputStream.writeByte(SYNCDB_JOURNAL_VERSION);
        }
    }

    /**
     * Can be called repeatedly; clearing the field makes the next recorded change open a new
     * stream.
     */
    void close() throws IOException
    {
        if( _dataOutputStream != null )
        {
            _dataOutputStream.close();
        }
        _dataOutputStream = null;
    }

    /**
     * Close errors are only logged, so the file deletion is still attempted; the result is that of
     * the file's delete.
     */
    boolean delete()
    {
        try
        {
            close();
        }
        catch( IOException e )
        {
            final String METHOD = "delete";
            LOCATION.errorT(METHOD, "Exception occured at deleting a journal when closing the stream: {0}",
                new Object[]
                {
                    e.getMessage()
                });
        }
        boolean deleted = _journalFile.delete();

        return deleted;
    }

    /**
     * @see com.dranero.dtr.client.lib.util.persistence.PersistableContainer#depersist(java.io.DataInputStream,
     *      com.dranero.dtr.client.lib.util.persistence.IDepersistFactory)
     */
    @Override
    public IPersistable depersist(DataInputStream dataInputStream, IDepersistFactory childrenFactory)
        throws IOException
    {
        // Read the persisted journal version.
        byte version = dataInputStream.readByte();
        // The importer has already consumed the ID string, so the stream starts here at the
        // version byte. Any byte other than 1 fails with StreamCorruptedException before the
        // container reads a record.
        if( version != SYNCDB_JOURNAL_VERSION )
        {
            throw new StreamCorruptedException("Unknown journal version " + version + " (expected "
                + SYNCDB_JOURNAL_VERSION + ").");
        }

        // The container reads the records that follow the header.
        return super.depersist(dataInputStream, childrenFactory);
    }

    /**
     * @see com.dranero.dtr.client.lib.util.persistence.PersistableContainer#onNextChild(
     *      com.dranero.dtr.client.lib.util.persistence.IPersistable)
     */
    @Override
    protected void onNextChild(IPersistable child)
    {
        // Only IJournalEntry records are accepted at the top level. SyncEntryImpl objects appear
        // only nested inside created or changed records, and those records' own onNextChild stores
        // them.
        if( !( child instanceof IJournalEntry ) )
        {
            throw new IllegalStateException();
        }
        IJournalEntry journalEntry = (IJournalEntry)child;
        // Replay goes through the target's ISyncDbChanges callbacks, the same ones that write
        // records in record mode.
        journalEntry.updateSyncDb(_syncDbToUpdate);
    }

    /**
     * @see java.lang.Object#toString()
     */
    public String toString()
    {
        return "LazyJournal[" + _journalFile + "]";
    }

    /**
     * Matches by name prefix and suffix. For a SyncDB file named db, both db.journal and
     * db-2.journal qualify. The TreeSet drops duplicates and fixes the order in which journals are
     * imported.
     */
    private static Collection getJournalFiles(IVirtualFile syncDbFile)
    {
        IVirtualFile[] files = syncDbFile.getParentFile().listFiles();
        Collection journalFiles = new TreeSet();
        for( int i = 0; i < files.length; i++ )
        {
            IVirtualFile file = files[i];
            if( file.getName().startsWith(syncDbFile.getName()) )
            {
                if( file.getName().endsWith(JOURNAL_SUFFIX) )
                {
                    journalFiles.add(file);
                }
            }
        }
        return journalFiles;
    }

    /**
     * Each matching journal is replayed and deleted in turn. A VfsException from one file ends the
     * loop, and the later journals stay in place.
     */
    static void importAndDeleteJournals(SyncDb actualSyncDb, ISyncDbChanges futureJournal)
        throws VfsException
    {
        Collection journalFiles = getJournalFiles(actualSyncDb.getSyncDbFile());
        for( Iterator iter = journalFiles.iterator(); iter.hasNext(); )
        {
            IVirtualFile journalFile = (IVirtualFile)iter.next();
            importAndDeleteJournalFile(journalFile, actualSyncDb, futureJournal);
        }
    }

    private static void importAndDeleteJournalFile(final IVirtualFile journalFile,
        final SyncDb syncDb, final ISyncDbChanges futureJournal) throws VfsException
    {
        final String METHOD = "importAndDeleteJournalFile";

        LOCATION.infoT(METHOD, "Importing journal \'\'{0}\'\' ...", new Object[]
        {
            journalFile
        });
        DataInputStream dataInputStream = null;
        boolean successfullyDepersisted = false;
        try
        {
            // Open journal file
            dataInputStream = new DataInputStream(journalFile.getFileService().constructFileInputStream(
                journalFile));
            // Replays into syncDb itself, so each record calls the SyncDb's create, change or
            // delete callback.
            LazyJournal journalToImport = new LazyJournal(syncDb);

            // Read journal ID
            String id = dataInputStream.readUTF();
            // The ID is checked here rather than in depersist, which begins at the version byte.
            if( !journalToImport.getId().equals(id) )
            {
                throw new StreamCorruptedException("Wrong ID: found " + id + " (expected "
                    + journalToImport.getId() + ")");
            }

            // Depersist journal and check version
            IDepersistFactory childrenFactory = new IDepersistFactory()
            {
                @Override
                public IPersistable newInstance(final String id)
                {
                    if( "SYNCENTRY".equals(id) )
                    {
                        // Entries rebuilt from the journal are constructed with futureJournal and
                        // the SyncDB's properties, not with the journal being read.
                        return new SyncEntryImpl(futureJournal, syncDb.getProperties());
                    }
                    else if( SyncEntryCreated.ID.equals(id) )
                    {
                        return new SyncEntryCreated();
                    }
                    else if( SyncEntryChanged.ID.equals(id) )
                    {
                        return new SyncEntryChanged();
                    }
                    else if( "DELETED".equals(id) )
                    {
                        return new SyncEntryDeleted();
                    }
                    else
                    {
                        // Any other ID yields null; how the container handles that is up to
                        // PersistableContainer.
                        return null;
                    }
                }
            };
            // If this returns normally without an EOFException, successfullyDepersisted stays
            // false, so the journal is kept and only a warning is logged.
            journalToImport.depersist(dataInputStream, childrenFactory);
        }
        catch( EOFException e )
        {
            // The journal has no end marker, so reaching the end of the file completes the import.
            successfullyDepersisted = true;
        }
        catch( IOException e )
        {
            LOCATION.errorT(METHOD, "Exception occured: {0}", new Object[]
            {
                e.getMessage()
            });
            // Any other read failure is thrown, and the finally block still closes the stream and
            // logs the warning.
            throw new VfsException("Failed to unjournal file " + journalFile + ".", e);
        }
        finally
        {
            if( dataInputStream != null )
            {
                try
                {
                    dataInputStream.close();
                }
                catch( IOException e )
                {
                    LOCATION.errorT(METHOD, "Exception occured at importing a journal {0} when closing the stream: {1}",
                        new Object[]
                        {
                            journalFile,
                            e.getMessage()
                        });
                }
                dataInputStream = null;
            }

            // Only a fully read journal is removed. The SyncDB is persisted first, so the replayed
            // changes are saved before their journal goes; if persisting fails, the journal file
            // stays.
            if( successfullyDepersisted )
            {
                try
                {
                    // Persist SyncDB now.
                    syncDb.persist();
                    // Delete Journal
                    LOCATION.infoT(METHOD, "Deleting imported journal '\'{0}\''.", new Object[]
                    {
                        journalFile
                    });
                    if( !journalFile.delete() )
                    {
                        LOCATION.errorT(METHOD, "Failed to delete imported journal '\'{0}\''.",
                            new Object[]
                            {
                                journalFile
                            });
                        throw new VfsException("Failed to delete unjournaled file " + journalFile + ".");
                    }
                }
                catch( IOException e )
                {
                    LOCATION.errorT(METHOD, "Exception occured: ", new Object[]
                    {
                        e.getMessage()
                    });
                    throw new VfsException("Persisting SyncDB failed (after unjournaling " + journalFile
                        + ").", e);
                }
            }
            else
            {
                // Reached after a read error or a return without EOF; the journal file is left
                // untouched.
                LOCATION.warningT(METHOD, "Problem occurred during importing journal \'\'{0}\'\'.",
                    new Object[]
                    {
                        journalFile
                    });
            }
        }
    }
}
