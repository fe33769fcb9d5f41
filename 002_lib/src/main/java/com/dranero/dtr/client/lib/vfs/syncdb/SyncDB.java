package com.dranero.dtr.client.lib.vfs.syncdb;

import java.io.IOException;
import java.util.Iterator;

/**
 * Stores all the necessary information for performing a 2-way sync: versionUrl and sync timestamp of
 * the remote as well as local resources, etc.
 *
 */
public interface SyncDB
{
    /**
     * Holds the same string as SyncDBMget.ID, so this constant alone does not tell the two kinds
     * of database apart.
     */
    public static final String ID = "SYNCDB";

    public void persist()
        throws IOException;


    public SyncEntry getEntry(final String localPath);

    public SyncEntry createEntry(final String localPath, final String localRoot)
        throws IllegalStateException;

    public void removeEntry(final String localPath);

    public void close() throws IOException;

    public Iterator resourcePaths();

    public boolean delete();

    public SyncDBMget getSyncDbMget();
}
