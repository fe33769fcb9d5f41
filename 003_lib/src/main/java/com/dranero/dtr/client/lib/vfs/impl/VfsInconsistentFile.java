package com.dranero.dtr.client.lib.vfs.impl;

import com.dranero.dtr.client.lib.deltavlib.xcm.ICreatedResource;
import com.dranero.dtr.client.lib.vfs.VfsException;

/**
 * A file that was added in an activity but lies outside every mount point of the client, so it
 * has neither a local file nor a version on the server. It exists only as element of its
 * activity and is not cached; it is inconsistent, and the exception given on creation tells why.
 */
class VfsInconsistentFile extends VfsFile {

    private final VfsException m_causeOfInconsistency;

    private VfsInconsistentFile(VfsException causeOfInconsistency, VfsActivity activity, ICreatedResource dvNewResource)
        throws VfsException {
        super(activity, dvNewResource);
        m_causeOfInconsistency = causeOfInconsistency;
    }

    /**
     * Creates the inconsistent file for the new resource of the activity. Like
     * pureUnsecuredGetVfsFile it does not acquire the sync object of the VFS manager.
     */
    static VfsInconsistentFile pureUnsecuredGetVfsInconsistentFile(VfsException causeOfInconsistency, VfsActivity activity,
        ICreatedResource dvNewResource) throws VfsException {
        return new VfsInconsistentFile(causeOfInconsistency, activity, dvNewResource);
    }

    public boolean isInconsistent() {
        getVfsManager().checkState();
        return true;
    }

    public VfsException getCauseOfInconsistency() {
        getVfsManager().checkState();
        return m_causeOfInconsistency;
    }
}
