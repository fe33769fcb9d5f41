package com.dranero.dtr.client.lib.vfs.impl;

import com.dranero.dtr.client.lib.deltavlib.xcm.ICreatedResource;
import com.dranero.dtr.client.lib.vfs.VfsException;

/**
 * A folder that was added in an activity but lies outside every mount point of the client, so it
 * has neither a local folder nor a version on the server. It exists only as element of its
 * activity and is not cached; it is inconsistent, and the exception given on creation tells why.
 */
class VfsInconsistentFolder extends VfsFolder {

    private final VfsException m_causeOfInconsistency;

    private VfsInconsistentFolder(VfsException causeOfInconsistency, VfsActivity activity, ICreatedResource dvNewResource)
        throws VfsException {
        super(activity, dvNewResource);
        m_causeOfInconsistency = causeOfInconsistency;
    }

    /**
     * Creates the inconsistent folder for the new resource of the activity. Like
     * pureUnsecuredGetVfsFolder it does not acquire the sync object of the VFS manager.
     */
    static VfsInconsistentFolder pureUnsecuredGetVfsInconsistentFolder(VfsException causeOfInconsistency, VfsActivity activity,
        ICreatedResource dvNewResource) throws VfsException {
        return new VfsInconsistentFolder(causeOfInconsistency, activity, dvNewResource);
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
