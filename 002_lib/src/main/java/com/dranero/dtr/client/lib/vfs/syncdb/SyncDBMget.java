package com.dranero.dtr.client.lib.vfs.syncdb;

import java.io.IOException;
import java.util.Iterator;

/**
 * Stores necessary information to determine which resources in a local workspace do not exist on
 * the remote server anymore.
 *
 */
public interface SyncDBMget
{
    /**
     * Same string as SyncDB.ID.
     */
    public static final String ID = "SYNCDB";

    /**
     * Indicates that the resource has been removed from the server.
     */
    public static final long REMOVED_RESOURCE_TIME = 0l;

    public void persist()
        throws IOException;

    public void close() throws IOException;

    public Iterator resourcePaths();

    public boolean delete();

    /**
     * A value of REMOVED_RESOURCE_TIME (0) marks a resource removed from the server; it differs
     * from SyncEntryMget.REMOVED_TIMESTAMP (-1).
     */
    public long getLastRemoteSyncTime(final String localPath);

    public void setLastRemoteSyncTime(final String localPath, long lastRemoteSyncTime);

    public String[] getAncientDescendants(final String localPath);

    public String[] getLockedDescendants(final String localPath);

    public SyncEntryMget getEntry(final String localPath);
}
