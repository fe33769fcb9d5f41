/*
 * Holds a SyncDB's metadata, a mount point absolute local path and a server URL, and writes them
 * as two UTF strings. Both values are fixed at construction. depersist reads the stored pair only
 * to compare it with the current values, logs a warning on any mismatch, keeps the current values
 * and returns this same object.
 */
package com.dranero.dtr.client.lib.vfs.syncdb.internal;

import com.sap.tc.logging.Location;
import com.dranero.dtr.client.lib.util.Assert;
import com.dranero.dtr.client.lib.util.persistence.IDepersistFactory;
import com.dranero.dtr.client.lib.util.persistence.IPersistable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Properties for a SyncDB (i.e. SyncDB meta data).
 */
class SyncDbProperties implements IPersistable
{
    private String _mointPointAbsoluteLocalPath;
    private String _serverUrl;
    private static final Location LOCATION = Location.getLocation(SyncDbProperties.class);

    /**
     * Both arguments are checked with Assert.isStringNotEmpty before they are stored, so an
     * instance always starts with two non-empty strings.
     */
    SyncDbProperties(String mointPointAbsoluteLocalPath, String serverUrl)
    {
        Assert.isStringNotEmpty(mointPointAbsoluteLocalPath);
        Assert.isStringNotEmpty(serverUrl);

        _mointPointAbsoluteLocalPath = mointPointAbsoluteLocalPath;
        _serverUrl = serverUrl;
    }

    /**
     * Reads in the same order persist writes: mount point first, then server URL. Both strings are
     * consumed even when they are ignored, so the stream stays positioned for whatever follows.
     */
    public IPersistable depersist(DataInputStream dataInputStream, IDepersistFactory childrenFactory)
        throws IOException
    {
        final String METHOD = "depersist";
        String mointPointAbsoluteLocalPath = dataInputStream.readUTF();
        String serverUrl = dataInputStream.readUTF();

        // A differing stored value only produces a warning. For example, a stored path of /old
        // against a current /new logs both, and the field keeps /new.
        if( !_mointPointAbsoluteLocalPath.equals(mointPointAbsoluteLocalPath) )
        {
            LOCATION.warningT(METHOD, "Depersisted mointPointAbsoluteLocalPath \"{0}\" does not match current mointPointAbsoluteLocalPath \"{1}\" - ignoring depersisted value.",
                new Object[]
                {
                    mointPointAbsoluteLocalPath,
                    _mointPointAbsoluteLocalPath
                });
        }

        if( !_serverUrl.equals(serverUrl) )
        {
            LOCATION.warningT(METHOD, "Depersisted serverUrl \"{0}\" does not match current serverUrl \"{1}\" - ignoring depersisted value.",
                new Object[]
                {
                    serverUrl,
                    _serverUrl
                });
        }

        LOCATION.debugT(METHOD, "+ Depersisted {0}.", new Object[]
        {
            this
        });

        // Returns this instance rather than a new one, so the constructor's values stay in effect
        // after depersisting.
        return this;
    }

    public String getId()
    {
        return ID;
    }

    public void persist(DataOutputStream oos) throws IOException
    {
        final String METHOD = "persist";
        LOCATION.debugT(METHOD, "+ Persisting {0}.", new Object[]
        {
            this
        });

        // This write order is the on-disk layout that depersist reads back.
        oos.writeUTF(_mointPointAbsoluteLocalPath);
        oos.writeUTF(_serverUrl);
    }

    public String getMointPointAbsoluteLocalPath()
    {
        return _mointPointAbsoluteLocalPath;
    }

    public String getServerUrl()
    {
        return _serverUrl;
    }

    public String toString()
    {
        return "SyncDbProperties{" + "mointPointAbsoluteLocalPath=" + _mointPointAbsoluteLocalPath
            + ", serverUrl=" + _serverUrl + "}";
    }

    public static final String ID = "SYNCDB_PROPERTIES";

}
