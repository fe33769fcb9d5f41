/*
 * Declares a per-path record with an absolute local path, a settable remote sync time and a touch
 * time.
 */
package com.dranero.dtr.client.lib.vfs.syncdb;

public interface SyncEntryMget
{
    /**
     * @see #getRemoteSyncTime()
     */
    static final long REMOVED_TIMESTAMP = -1l;

    public String getAbsoluteLocalPath();

    public long getRemoteSyncTime();

    public void setRemoteSyncTime(long remoteSyncTime);

    public long getTouchTime();

    public static final String ID = "SYNCENTRY-MGET";
}
