/*
 * Gives the VFS layer a view of one DeltaV relation between a source version and a target version.
 * The relation type, creation date and target path are fixed when the object is built. The target
 * version, the integrate collision and the creating activity are resolved only when first asked
 * for. The target version and the collision are cached in fields once resolved. Visibility depends
 * on the relation type: collision relations check the collision's state and workspace, and discard
 * merges check their listed workspaces. Every other type uses a flag set through setAsVisible.
 * Lookup failures are logged or recorded, and the caller gets null instead of an exception.
 */
package com.dranero.dtr.client.lib.vfs.impl;

import com.dranero.dtr.client.lib.protocol.util.LogUtil;
import com.sap.tc.logging.Location;
import com.dranero.dtr.client.lib.deltavlib.IVersion;
import com.dranero.dtr.client.lib.deltavlib.VcmFailure;
import com.dranero.dtr.client.lib.deltavlib.factory.ResourceFactoryManager;
import com.dranero.dtr.client.lib.deltavlib.xcm.CollisionState;
import com.dranero.dtr.client.lib.deltavlib.xcm.ICollisionProxy;
import com.dranero.dtr.client.lib.deltavlib.xcm.IPersistentCollision;
import com.dranero.dtr.client.lib.deltavlib.xcm.VersionRelation;
import com.dranero.dtr.client.lib.util.PathUtilities;
import com.dranero.dtr.client.lib.vfs.IVfsActivity;
import com.dranero.dtr.client.lib.vfs.IVfsIntegrateCollision;
import com.dranero.dtr.client.lib.vfs.IVfsVersion;
import com.dranero.dtr.client.lib.vfs.IVfsVersionRelation;
import com.dranero.dtr.client.lib.vfs.IVfsWorkspace;
import com.dranero.dtr.client.lib.vfs.VfsActionStatus;
import com.dranero.dtr.client.lib.vfs.VfsActionType;
import com.dranero.dtr.client.lib.vfs.VfsException;
import com.dranero.dtr.client.lib.vfs.VfsVersionRelationType;

import java.util.Date;

/**
 * VFS view of a DeltaV relation between a source and a target version.
 * If the target version is not known at construction time, it is resolved
 * on demand from the version history of the source version.
 */
public class VfsVersionRelation implements IVfsVersionRelation {

    /**
     * Set at construction from the DeltaV relation's version path, so it is available even while
     * m_targetVersion is still null.
     */
    private final String                 m_targetVersionPath;
    private final VfsVersionRelationType m_relationType;
    private final Date                   m_creationDate;
    private final IVfsVersion            m_sourceVersion;
    /**
     * Not final because it may start as null; getCreatingActivity then fills it in from the source
     * version's history on first use, and later calls reuse it.
     */
    private IVfsVersion                  m_targetVersion;
    private final VersionRelation        m_dvRelation;
    /**
     * Starts true and only setAsVisible changes it; isVisibleInWorkspace reads it only for types
     * other than the two collision types and DISCARD_MERGE.
     */
    private boolean                      m_visible;
    /**
     * Filled in lazily by getIntegrateCollision and left null until then.
     */
    private IVfsIntegrateCollision       m_collision;

    public VfsVersionRelation(VersionRelation deltavRelation, IVfsVersion sourceVersion, IVfsVersion targetVersion) {
        // The DeltaV type is mapped once here; the getters and the visibility checks compare
        // against this VFS-level value.
        m_relationType = VfsVersionRelationType.getRelationType(deltavRelation.getRelationType());
        m_creationDate = deltavRelation.getCreationDate();

        m_sourceVersion = sourceVersion;
        m_targetVersion = targetVersion;

        m_dvRelation = deltavRelation;

        m_targetVersionPath = m_dvRelation.getVersionPath();

        m_visible = true;
        m_collision = null;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.dranero.dtr.client.lib.vfs.IVfsVersionRelation#getTargetVersionPath()
     */
    public String getTargetVersionPath() {
        return m_targetVersionPath;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.dranero.dtr.client.lib.vfs.IVfsVersionRelation#getRelationType()
     */
    public VfsVersionRelationType getRelationType() {
        return m_relationType;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.dranero.dtr.client.lib.vfs.IVfsVersionRelation#getRelationCreationDate()
     */
    public Date getRelationCreationDate() {
        return m_creationDate;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.dranero.dtr.client.lib.vfs.IVfsVersionRelation#getCreatingActivity()
     */
    public IVfsActivity getCreatingActivity() {
        // Every type but DISCARD_MERGE takes its activity from the target version; a discard-merge
        // relation stores its own creating activity path, which is resolved through the repository
        // instead.
        if (m_relationType != VfsVersionRelationType.DISCARD_MERGE) {
            if (m_targetVersion == null) {
                // Looks the target up by target id in the source version's history and keeps it,
                // so later calls and getIntegrateCollision use the resolved version.
                m_targetVersion = m_sourceVersion.getVersionHistory().
                    getVersion(m_dvRelation.getTargetId());
            }
            return m_targetVersion.getCreatingActivity();
        } else {
            try {
                // Only the last path segment is used as the activity name: for "/x/acts/a1",
                // lastIndexOf('/') + 1 points past the final slash and yields "a1"; a path without
                // '/' gives -1 + 1 = 0 and is used whole.
                String createActivityPath = m_dvRelation.getCreatingActivityPath();

                // The target is preferred when known; this version only serves to reach the
                // manager and the connection template ID, and the casts below require the
                // VfsVersion and VersionedFileSystemManager implementations.
                IVfsVersion contextVersion = m_targetVersion == null ? m_sourceVersion : m_targetVersion;

                VersionedFileSystemManager vfsMan = (VersionedFileSystemManager) contextVersion
                    .getVersionedFileSystemManager();
                // The repository is chosen by the connection template ID of the context version's
                // DeltaV version.
                VfsRepository curRep = vfsMan.getRepositoryByConnectionTemplateId(((VfsVersion) contextVersion)
                    .getDvVersion().getConnectionTemplID());

                // By name, as VfsVersion.getActivitySet does: an open activity comes from the
                // caches, since a second instance of it is refused (VfsActivity.equals).
                return curRep.getActivityByName(createActivityPath.substring(createActivityPath.lastIndexOf('/') + 1));
            } catch (VfsException e) {
                // A failed lookup is logged under LOCATION and reported to the caller as null, not
                // thrown.
                LogUtil.logCaughtException(LOCATION, e);
                return null;
            }
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.dranero.dtr.client.lib.vfs.IVfsVersionRelation#getIntegrateCollision()
     */
    public IVfsIntegrateCollision getIntegrateCollision() {
        // The first call builds the collision from the DeltaV collision proxy; later calls only
        // refresh it by path.
        if (m_collision == null) {
            IVfsVersion contextVersion = m_targetVersion == null ? m_sourceVersion : m_targetVersion;

            VersionedFileSystemManager vfsMan = (VersionedFileSystemManager) contextVersion
                .getVersionedFileSystemManager();

            try {
                IPersistentCollision dvCollision = m_dvRelation.getCollisionProxy().getCollision();

                // The VFS workspace is found by the persistent URL of the collision's workspace,
                // and its collision cache is checked by resource path so that a collision it
                // already holds is reused.
                IVfsWorkspace workspace = vfsMan.getWorkspaceByUrl(dvCollision.getWorkspace().getPersistentURL());

                m_collision = workspace.getIntegrateCollision(dvCollision.getCollisionResource().getPath());

                if (m_collision == null) {
                    // A new wrapper is made and registered only when the workspace has no entry,
                    // so later lookups by path return this same instance.
                    m_collision = new VfsIntegrateCollision(vfsMan, dvCollision, workspace);
                    workspace.addToIntegrateCollisionCache(m_collision);
                }

            } catch (VcmFailure failure) {
                // A DeltaV failure is recorded with VfsActionRecorder, not thrown; m_collision
                // stays null, the method returns null, and the next call tries the full lookup
                // again.
                VfsActionRecorder.log(VfsActionType.UNSPECIFIED, VfsActionStatus.FAILED, null,
                        ("get Integrate Collision failed: " + failure.getMessage()));
            }
        } else {
            // Later calls look the cached collision up again in its own workspace by path, so the
            // result follows that workspace's current cache entry.
            m_collision = m_collision.getWorkspace().getIntegrateCollision(m_collision.getPath());
        }

        return m_collision;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.dranero.dtr.client.lib.vfs.IVfsVersionRelation#getCreator()
     */
    public String getCreator() {
        // TODO deltav relation creator
        return null;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.dranero.dtr.client.lib.vfs.IVfsVersionRelation#isVisibleInWorkspace(java.lang.String)
     */
    public boolean isVisibleInWorkspace(String workspacePath) {
        // in case of a collision relation: return true only if the collision
        // is open and belongs to the given workspace
        if (m_relationType.equals(VfsVersionRelationType.PRED_SUCC_COLLISION)
            || m_relationType.equals(VfsVersionRelationType.CYCLIC_MERGE_COLLISION)) {

            // A collision relation counts as visible only while its collision is OPEN; any other
            // state hides it in every workspace.
            ICollisionProxy collision = m_dvRelation.getCollisionProxy();
            if (collision.getState() == CollisionState.OPEN) {
                // Both paths get a trailing separator and are compared ignoring case, so "/r/ws1"
                // and "/R/WS1/" match.
                if (PathUtilities.assureTrailingSeparator(
                    collision.getWorkspacePath(),
                    PathUtilities.REMOTE_FILESERVICE).equalsIgnoreCase(
                    PathUtilities.assureTrailingSeparator(workspacePath, PathUtilities.REMOTE_FILESERVICE))) {
                    return true;
                }
                return false;
            }
            return false;
        }

        if (m_relationType.equals(VfsVersionRelationType.DISCARD_MERGE)) {
            // A null set means visible in every workspace, while an empty set means visible in
            // none. Otherwise the normalized workspace path must end with a listed path at a
            // segment boundary; for example "/r/ws1/" ends with "ws1/", but "/r/xws1/" does not.
            String[] dmVisiblePathArray = m_dvRelation.getDiscardMergeVisibleInWorkspaceSet();

            if (dmVisiblePathArray != null) {
                String wsPath = PathUtilities.assureTrailingSeparator(workspacePath, PathUtilities.REMOTE_FILESERVICE);
                for (int i = 0; i < dmVisiblePathArray.length; i++) {
                    String dmPath = PathUtilities.assureTrailingSeparator(dmVisiblePathArray[i], PathUtilities.REMOTE_FILESERVICE);
                    // A listed path starting with '/' passes on the suffix match alone; a relative
                    // one also needs the character just before the match to be '/', unless both
                    // paths have the same length.
                    if (wsPath.endsWith(dmPath)
                        && (wsPath.length() == dmPath.length() || dmPath.startsWith("/")
                            || wsPath.charAt(wsPath.length() - dmPath.length() - 1) == '/')) {
                        return true;
                    }
                }
            } else {
                return true;
            }

            return false;
        }

        // Other relation types use the flag from setAsVisible, true by default; the workspace path
        // is ignored.
        return m_visible;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.dranero.dtr.client.lib.vfs.IVfsVersionRelation#setAsVisible(boolean)
     */
    public void setAsVisible(boolean visible) {
        m_visible = visible;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.dranero.dtr.client.lib.vfs.IVfsVersionRelation#getURL()
     */
    public String getURL() {
        return m_dvRelation.getRelationResourcePath();
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.dranero.dtr.client.lib.vfs.IVfsVersionRelation#getSourceVersionId()
     */
    public String getSourceVersionId() {
        return m_dvRelation.getSourceId();
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.dranero.dtr.client.lib.vfs.IVfsVersionRelation#getTargetVersionId()
     */
    public String getTargetVersionId() {
        return m_dvRelation.getTargetId();
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.dranero.dtr.client.lib.vfs.IVfsVersionRelation#getSourceVersion()
     */
    public IVfsVersion getSourceVersion() {
        // With no source version given, a new VfsVersion is built from the relation's source href
        // and the target's connection template ID on every call; it is not stored in
        // m_sourceVersion.
        if (m_sourceVersion == null) {
            int connectionTemplID = ((VfsVersion) m_targetVersion).getDvVersion().getConnectionTemplID();

            try {
                IVersion dvVersion = ResourceFactoryManager.getInstance().getProxyFactory().createVersion(
                    connectionTemplID,
                    m_dvRelation.getSourceHref());

                return new VfsVersion((VersionedFileSystemManager) m_targetVersion.getVersionedFileSystemManager(),
                        dvVersion);
            } catch (VcmFailure failure) {
                // A DeltaV failure is logged as a failed action, and the caller gets null.
                VfsActionRecorder.log(VfsActionType.UNSPECIFIED, VfsActionStatus.FAILED, null,
                        ("get Source version failed: " + failure.getMessage()));
            }
            return null;
        }
        return m_sourceVersion;
    }
    
    
	/**
	 * Logging location used when getCreatingActivity catches a VfsException.
	 */
	private static final Location LOCATION = Location.getLocation(VfsVersionRelation.class);
    
}
