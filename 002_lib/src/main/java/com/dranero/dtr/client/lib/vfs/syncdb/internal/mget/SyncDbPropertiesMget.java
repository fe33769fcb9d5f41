package com.dranero.dtr.client.lib.vfs.syncdb.internal.mget;

import com.sap.tc.logging.Location;
import com.dranero.dtr.client.lib.util.Assert;
import com.dranero.dtr.client.lib.util.persistence.IDepersistFactory;
import com.dranero.dtr.client.lib.util.persistence.IPersistable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Persistable properties of a SyncDb. The mount point path is set once and never changed; a
 * depersisted value that differs from it is ignored.
 */
class SyncDbPropertiesMget implements IPersistable {

    /** Our ID. */
    public static final String ID = "SYNCDB_PROPERTIES-MGET";

    /** The absolute, physical path to the Mount-Point of the content. */
    private String _mointPointAbsoluteLocalPath;

    // /////////////////////////////////////////////////////////////

    /** Our log. */
    private static final Location LOCATION = Location.getLocation( SyncDbPropertiesMget.class );

    // ///////////////////////////////////// methods /////////////////////////////////////////////////

    /**
     * Uses the persisted values.
     * 
     * @param mountPointAbsoluteLocalPath absolute, physical path to Mount-Point of content, not
     *            <code>null</code> or an empty String.
     */
    SyncDbPropertiesMget( final String mountPointAbsoluteLocalPath ) {
        // The mount point path must be non-empty. It is fixed here and is not changed by
        // depersist().
        Assert.isStringNotEmpty( mountPointAbsoluteLocalPath );

        _mointPointAbsoluteLocalPath = mountPointAbsoluteLocalPath;
    }

    /**
     * @see com.dranero.dtr.client.lib.util.persistence.IPersistable#depersist(java.io.DataInputStream,com.dranero.dtr.client.lib.util.persistence.IDepersistFactory)
     */
    public IPersistable depersist( final DataInputStream dis, final IDepersistFactory depFactory )
            throws IOException {
        final String METHOD = "depersist";

        // The persisted path is read to advance the stream, but the value set by the constructor
        // is kept; a mismatch is only logged.
        final String path = dis.readUTF();
        if(!_mointPointAbsoluteLocalPath.equals( path ) ) {
            LOCATION.warningT( METHOD, "Depersisted"
                + " mointPointAbsoluteLocalPath \"{0}\" does not match current mointPointAbsoluteLocalPath \"{1}\" - ignoring depersisted value.",
                new Object[] { path, _mointPointAbsoluteLocalPath } );
        }

        LOCATION.debugT( METHOD, "+ Depersisted {0}.", new Object[] { this } );

        // Returns this instance, so depersisting fills no new object.
        return this;
    }

    /**
     * @see com.dranero.dtr.client.lib.util.persistence.IPersistable#getId()
     */
    public String getId() {
        return ID;
    }

    /**
     * @see com.dranero.dtr.client.lib.util.persistence.IPersistable#persist(java.io.DataOutputStream)
     */
    public void persist( final DataOutputStream dos ) throws IOException {
        final String METHOD = "persist";

        LOCATION.debugT( METHOD, "+ Persisting {0}.", new Object[] { this } );

        // The only persisted field; depersist() must read exactly this one UTF string. writeUTF
        // fails with UTFDataFormatException for a path over 65535 encoded bytes.
        dos.writeUTF( _mointPointAbsoluteLocalPath );
    }

    /**
     * @return absolute, physical path to Mount-Point of content, never <code>null</code>.
     */
    public String getMointPointAbsoluteLocalPath() {
        return _mointPointAbsoluteLocalPath;
    }

    /** @see java.lang.Object#toString() */
    public String toString() {
        return "SyncDbPropertiesMget{mointPointAbsoluteLocalPath=" + _mointPointAbsoluteLocalPath
            + "}";
    }
}
