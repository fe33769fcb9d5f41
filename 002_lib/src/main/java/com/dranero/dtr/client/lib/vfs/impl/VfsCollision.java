package com.dranero.dtr.client.lib.vfs.impl;

import com.sap.tc.logging.Location;
import com.dranero.dtr.client.lib.deltavlib.VcmFailure;
import com.dranero.dtr.client.lib.deltavlib.xcm.ICollision;
import com.dranero.dtr.client.lib.protocol.util.LogUtil;
import com.dranero.dtr.client.lib.vfs.IVfsCheckinCollision;
import com.dranero.dtr.client.lib.vfs.IVfsCollision;
import com.dranero.dtr.client.lib.vfs.IVfsFolderItem;
import com.dranero.dtr.client.lib.vfs.IVfsIntegrateCollision;
import com.dranero.dtr.client.lib.vfs.IVfsVersion;
import com.dranero.dtr.client.lib.vfs.VfsCollisionCategory;
import com.dranero.dtr.client.lib.vfs.VfsException;

/**
 * Superclass of the various collision classes.
 * <p>
 * This is an abstract class. It covers functionality common to checkin collisions
 * and integrate collisions.
 * </p>
 */
abstract class VfsCollision implements IVfsCollision
{
    private VersionedFileSystemManager m_vfsManager = null;
    private ICollision m_dvCollision = null;
    /**
     * Both versions are cached after first use. Values set by the folder-item constructor are
     * never replaced.
     */
    private IVfsVersion m_CommonAncestor = null;
    private IVfsVersion m_ValideSrcVer = null;
    private static final Location LOCATION = Location.getLocation(VfsCollision.class);

    /**
     * The versions are derived lazily from dvCollision on first access.
     */
    VfsCollision(VersionedFileSystemManager vfsManager, ICollision dvCollision)
    {
        m_vfsManager = vfsManager;
        m_dvCollision = dvCollision;
    }

    /**
     * m_dvCollision stays null here, so the getters rely on the values computed below. Each lookup
     * that fails is logged, not thrown, and leaves its field null.
     */
    VfsCollision(VersionedFileSystemManager vfsManager, IVfsFolderItem collidingVersionFI)
    {
        m_vfsManager = vfsManager;
        try
        {
            m_CommonAncestor = collidingVersionFI.asActivityRecordedFolderItem().refreshAndGetVersion();
        }
        catch (VfsException e)
        {
            LogUtil.logException(LOCATION, e);
        }

        try
        {
            // Captures the VCR's active version at construction. Later check-ins do not change it.
            m_ValideSrcVer =
                new VfsVersion(
                    getVersionedFileSystemManager(),
                    ((VfsFolderItem) collidingVersionFI)
                        .getVcrResource()
                        .getAsVersionControlled()
                        .getActiveVersion());
        }
        catch (VcmFailure e)
        {
            LogUtil.logException(LOCATION, e);
        }
    }

    /**
     * Get the valid workspace version of the collision.
     * @return the valid workspace version
     * @see com.dranero.dtr.client.lib.vfs.IVfsCollision#getValidSourceVersion()
     */
    public IVfsVersion getValidSourceVersion()
    {
        getVersionedFileSystemManager().checkState();

        // Created from the xcm collision's workspace version on first call, then reused.
        if (null == m_ValideSrcVer && null != m_dvCollision)
        {
            m_ValideSrcVer = new VfsVersion(getVersionedFileSystemManager(), m_dvCollision.getWorkspaceVersion());
        }

        return m_ValideSrcVer;
    }

    /**
     * Get the common ancestor of the colliding versions.
     * @return the commen ancestor version
     * @see com.dranero.dtr.client.lib.vfs.IVfsCollision#getCommonAncestor()
     */
    public IVfsVersion getCommonAncestor()
    {
        getVersionedFileSystemManager().checkState();

        if (null == m_CommonAncestor && null != m_dvCollision)
        {
            // Created from the xcm collision's original version on first call, then reused.
            m_CommonAncestor = new VfsVersion(getVersionedFileSystemManager(), m_dvCollision.getOriginalVersion());
        }

        return m_CommonAncestor;
    }

    /**
     * Get this object as VfsCheckinCollision.
     * If the collision is not a checkin collision, null will be returned.
     * @return the adapted collision or null
     * @see com.dranero.dtr.client.lib.vfs.IVfsCollision#getAsCheckinCollision()
     */
    public IVfsCheckinCollision getAsCheckinCollision()
    {
        getVersionedFileSystemManager().checkState();

        if (this instanceof IVfsCheckinCollision)
            return (IVfsCheckinCollision) this;
        else
            return null;
    }

    /**
     * Get this object as VfsIntegrateCollision.
     * If the collision is not an integrate collision, null will be returned.
     * @return the adapted collision or null
     * @see com.dranero.dtr.client.lib.vfs.IVfsCollision#getAsIntegrateCollision()
     */
    public IVfsIntegrateCollision getAsIntegrateCollision()
    {
        getVersionedFileSystemManager().checkState();

        if (this instanceof IVfsIntegrateCollision)
            return (IVfsIntegrateCollision) this;
        else
            return null;
    }

    /**
     * Every public getter goes through this method. It throws IllegalStateException when the
     * manager is null or released.
     */
    VersionedFileSystemManager getVersionedFileSystemManager()
    {
        if (m_vfsManager != null && !m_vfsManager.isReleased())
            return m_vfsManager;
        else
            throw new IllegalStateException("Versioned file system manager was released");
    }

    /**
     * Get the category of the collision.
     * @return the category
     * @see com.dranero.dtr.client.lib.vfs.IVfsCollision#getCollisionCategory()
     */
    abstract public VfsCollisionCategory getCollisionCategory();

    /**
     * Get the colliding version.
     * @return the colliding version. This may be null.
     * @see com.dranero.dtr.client.lib.vfs.IVfsCollision#getCollidingVersion()
     */
    abstract public IVfsVersion getCollidingVersion();

}
