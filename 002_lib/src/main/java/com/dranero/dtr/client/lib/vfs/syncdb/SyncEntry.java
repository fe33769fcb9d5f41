/*
 * Declares the per-path sync record that a SyncDB returns. It holds a version URL, an object id,
 * and upload, download, remote-sync and touch times. It answers whether the entry counts as synced
 * or uploaded, either on its own or against a given time, and it offers several reset operations.
 */
package com.dranero.dtr.client.lib.vfs.syncdb;

public interface SyncEntry
{
    static final String DUMMY_SYNCED_VERSIONURL = "UNKNOWN_VERSION_URL";
    static final String DUMMY_OBJECT_ID = "UNKNOWN_OBJECT_ID";
    static final long DUMMY_SYNCED_TIMESTAMP = 1l;
    static final long DUMMY_UPLOAD_TIMESTAMP = 1l;


    public String getVersionUrl();

    public void resetUploadTimestamp();

    public void resetSyncData();

    public void reset();

    public boolean isSynced();

    public boolean isSynced(final long upcomingRemoteSyncTime);

    public boolean isUploaded();

    public boolean isUploaded(final long referenceTime);

    public String getAbsoluteLocalPath();

    public String getMountPointRelativeLocalPath();

    public long getLocalUploadTime();

    public void setLocalUploadTime(final long localUploadTime);

    public long getRemoteDownloadTime();

    public void setRemoteDownloadTime(final long remoteDownloadTime);

    public long getRemoteSyncTime();

    /**
     * The version URL and the remote sync time are set in one call, so callers cannot update one
     * without the other.
     */
    public void setVersionUrlAndRemoteSyncTime(final String versionUrl, final long remoteSyncTime);

    public long getTouchTime();

    public String getObjectId();

    public static final String ID = "SYNCENTRY";
}
