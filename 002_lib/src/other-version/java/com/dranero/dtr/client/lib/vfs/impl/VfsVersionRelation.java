/*
 * Adapts one DeltaV VersionRelation to the versioned file system view. The constructor copies the
 * type, creation date and target path, and the other getters read the relation on demand. The
 * target version and the integrate collision are resolved on first use and then kept in fields.
 * The source version, when none was given, is rebuilt through the proxy factory on each call.
 * Visibility depends on the type: collision relations ask their collision proxy, and discard
 * merges check the workspace set carried by the relation. Every other type uses the flag set
 * through setAsVisible, which starts as true.
 */
package com.dranero.dtr.client.lib.vfs.impl;

import com.sap.tc.logging.Location;
import com.dranero.dtr.client.lib.deltavlib.IVersion;
import com.dranero.dtr.client.lib.deltavlib.VcmFailure;
import com.dranero.dtr.client.lib.deltavlib.factory.ResourceFactoryManager;
import com.dranero.dtr.client.lib.deltavlib.xcm.CollisionState;
import com.dranero.dtr.client.lib.deltavlib.xcm.ICollisionProxy;
import com.dranero.dtr.client.lib.deltavlib.xcm.IPersistentCollision;
import com.dranero.dtr.client.lib.deltavlib.xcm.VersionRelation;
import com.dranero.dtr.client.lib.protocol.util.LogUtil;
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

public class VfsVersionRelation implements IVfsVersionRelation {

    private final String                m_targetVersionPath;

    private final VfsVersionRelationType m_relationType;

    private final Date                  m_creationDate;

    private final IVfsVersion           m_sourceVersion;

    /**
     * May be null at construction. getCreatingActivity fills it from the source version's history,
     * and later calls reuse it.
     */
    private IVfsVersion                 m_targetVersion;

    private final VersionRelation       m_dvRelation;

    /**
     * Consulted only for relation types other than the two collision kinds and discard merge.
     */
    private boolean                     m_visible;

    /**
     * Null until getIntegrateCollision first succeeds. After that, each call replaces it with
     * whatever the workspace cache holds for the same path.
     */
    private IVfsIntegrateCollision      m_collision;

    private static final Location LOCATION =
        Location.getLocation(VfsVersionRelation.class);
    
    public VfsVersionRelation(VersionRelation deltavRelation, IVfsVersion sourceVersion,
        IVfsVersion targetVersion) {
        // The DeltaV relation type is mapped once here, and every type check in this class uses
        // the mapped value.
        m_relationType = VfsVersionRelationType.getRelationType(deltavRelation.getRelationType());
        m_creationDate = deltavRelation.getCreationDate();
        m_sourceVersion = sourceVersion;
        m_targetVersion = targetVersion;
        m_dvRelation = deltavRelation;
        m_targetVersionPath = m_dvRelation.getVersionPath();
        m_visible = true;
        m_collision = null;
    }

    /**
     * @see com.dranero.dtr.client.lib.vfs.IVfsVersionRelation#getTargetVersionPath()
     */
    public String getTargetVersionPath() {
        return m_targetVersionPath;
    }

    /**
     * @see com.dranero.dtr.client.lib.vfs.IVfsVersionRelation#getRelationType()
     */
    public VfsVersionRelationType getRelationType() {
        return m_relationType;
    }

    /**
     * @see com.dranero.dtr.client.lib.vfs.IVfsVersionRelation#getRelationCreationDate()
     */
    public Date getRelationCreationDate() {
        return m_creationDate;
    }

    /**
     * @see com.dranero.dtr.client.lib.vfs.IVfsVersionRelation#getCreatingActivity()
     */
    public IVfsActivity getCreatingActivity() {
        // For every type except discard merge, the activity is the target version's. When no
        // target was given, the target is resolved by id through the source version's history.
        if (m_relationType != VfsVersionRelationType.DISCARD_MERGE) {
            if (m_targetVersion == null) {
                m_targetVersion =
                    m_sourceVersion.getVersionHistory().getVersion(m_dvRelation.getTargetId());
            }
            return m_targetVersion.getCreatingActivity();
        }

        try {
            String activityPath = m_dvRelation.getCreatingActivityPath();
            // For discard merges, either version serves only to reach the manager and the
            // repository for its connection template id.
            IVfsVersion version = (m_targetVersion == null) ? m_sourceVersion : m_targetVersion;
            VersionedFileSystemManager vfsManager =
                (VersionedFileSystemManager) version.getVersionedFileSystemManager();

            VfsRepository repository =
                vfsManager.getRepositoryByConnectionTemplateId(((VfsVersion) version).getDvVersion()
                    .getConnectionTemplID());
            // The activity is looked up in the repository by the path the relation records.
            IVfsActivity activity = repository.getActivityFromRepository(activityPath);
            return activity;
        } catch (VfsException e) {
            LogUtil.logCaughtException(LOCATION, e);
            return null;
        }
    }

    /**
     * @see com.dranero.dtr.client.lib.vfs.IVfsVersionRelation#getIntegrateCollision()
     */
    public IVfsIntegrateCollision getIntegrateCollision() {
        if (m_collision == null) {
            // On first use the collision is looked up in the workspace cache by resource path. A
            // new VfsIntegrateCollision is created and registered only when none is cached, so
            // relations on the same collision share one instance.
            IVfsVersion version = (m_targetVersion == null) ? m_sourceVersion : m_targetVersion;
            VersionedFileSystemManager vfsManager =
                (VersionedFileSystemManager) version.getVersionedFileSystemManager();

            try {
                IPersistentCollision dvCollision =
                    m_dvRelation.getCollisionProxy().getCollision();
                IVfsWorkspace workspace =
                    vfsManager.getWorkspaceByUrl(dvCollision.getWorkspace().getPersistentURL());
                m_collision = workspace.getIntegrateCollision(dvCollision.getCollisionResource()
                    .getPath());
                if (m_collision == null) {
                    m_collision = new VfsIntegrateCollision(vfsManager, dvCollision, workspace);
                    workspace.addToIntegrateCollisionCache(m_collision);
                }
            } catch (VcmFailure e1) {
                // The failure is recorded through VfsActionRecorder and m_collision stays null.
                // This call returns null, and the next call tries again.
                VfsActionRecorder.log(VfsActionType.UNSPECIFIED, VfsActionStatus.FAILED, null,
                    "get Integrate Collision failed: " + e1.getMessage());
            }
        } else {
            m_collision = m_collision.getWorkspace().getIntegrateCollision(m_collision.getPath());
        }
        return m_collision;
    }

    /**
     * @see com.dranero.dtr.client.lib.vfs.IVfsVersionRelation#getCreator()
     */
    public String getCreator() {
        // relations carry no creator
        return null;
    }

    /**
     * @see com.dranero.dtr.client.lib.vfs.IVfsVersionRelation#isVisibleInWorkspace(java.lang.String)
     */
    public boolean isVisibleInWorkspace(String workspacePath) {
        // Collision relations are visible only while the collision is open, and only in the
        // workspace that holds it. Both paths get trailing separators and are compared
        // case-insensitively.
        if (m_relationType.equals(VfsVersionRelationType.PRED_SUCC_COLLISION)
            || m_relationType.equals(VfsVersionRelationType.CYCLIC_MERGE_COLLISION)) {
            ICollisionProxy collisionProxy = m_dvRelation.getCollisionProxy();
            if (collisionProxy.getState() == CollisionState.OPEN) {
                if (PathUtilities.assureTrailingSeparator(collisionProxy.getWorkspacePath(),
                    PathUtilities.REMOTE_FILESERVICE).equalsIgnoreCase(
                    PathUtilities.assureTrailingSeparator(workspacePath,
                        PathUtilities.REMOTE_FILESERVICE))) {
                    return true;
                }
                return false;
            }
            return false;
        } else if (m_relationType.equals(VfsVersionRelationType.DISCARD_MERGE)) {
            // A null set makes the discard merge visible everywhere, while an empty set makes it
            // visible nowhere.
            String[] visibleInWorkspaces = m_dvRelation.getDiscardMergeVisibleInWorkspaceSet();
            if (visibleInWorkspaces != null) {
                for (int i = 0; i < visibleInWorkspaces.length; i++) {
                    // A workspace matches when its path ends with an entry on a whole segment
                    // boundary, so entries may be trailing parts of the full path.
                    if (endsWithPathSegment(PathUtilities.assureTrailingSeparator(workspacePath,
                        PathUtilities.REMOTE_FILESERVICE),
                        PathUtilities.assureTrailingSeparator(visibleInWorkspaces[i],
                            PathUtilities.REMOTE_FILESERVICE))) {
                        return true;
                    }
                }
                return false;
            }
            return true;
        }
        return m_visible;
    }

    /**
     * Accepts the suffix only on a segment boundary: the remaining head must be empty or already
     * end with the separator, or the suffix itself must start with it. Example, taking the
     * separator as a slash: path "/a/ws/" with suffix "ws/" leaves "/a/", a match; suffix "s/"
     * leaves "/a/w", no match.
     */
    private static boolean endsWithPathSegment(String path, String suffix) {
        if (!path.endsWith(suffix)) {
            return false;
        }
        String head = path.substring(0, path.length() - suffix.length());
        if (head.length() == 0 || PathUtilities.assureTrailingSeparator(head,
            PathUtilities.REMOTE_FILESERVICE).equals(head)) {
            return true;
        }
        // An empty suffix leaves a non-empty head without a trailing separator, and that has no
        // boundary to match.
        if (suffix.length() == 0) {
            return false;
        }
        String lead = suffix.substring(0, 1);
        return PathUtilities.assureTrailingSeparator(lead, PathUtilities.REMOTE_FILESERVICE)
            .equals(lead);
    }

    /**
     * @see com.dranero.dtr.client.lib.vfs.IVfsVersionRelation#setAsVisible(boolean)
     */
    public void setAsVisible(boolean visible) {
        m_visible = visible;
    }

    /**
     * @see com.dranero.dtr.client.lib.vfs.IVfsVersionRelation#getURL()
     */
    public String getURL() {
        return m_dvRelation.getRelationResourcePath();
    }

    /**
     * @see com.dranero.dtr.client.lib.vfs.IVfsVersionRelation#getSourceVersionId()
     */
    public String getSourceVersionId() {
        return m_dvRelation.getSourceId();
    }

    /**
     * @see com.dranero.dtr.client.lib.vfs.IVfsVersionRelation#getTargetVersionId()
     */
    public String getTargetVersionId() {
        return m_dvRelation.getTargetId();
    }

    /**
     * @see com.dranero.dtr.client.lib.vfs.IVfsVersionRelation#getSourceVersion()
     */
    public IVfsVersion getSourceVersion() {
        // Without a source version, one is built from the relation's source href on the target's
        // connection template. It is not stored, so each call creates a new version.
        if (m_sourceVersion == null) {
            int conTemplId = ((VfsVersion) m_targetVersion).getDvVersion().getConnectionTemplID();
            try {
                IVersion dvVersion = ResourceFactoryManager
                    .getInstance().getProxyFactory()
                    .createVersion(conTemplId,m_dvRelation.getSourceHref());
                return new VfsVersion((VersionedFileSystemManager) m_targetVersion
                    .getVersionedFileSystemManager(), dvVersion);
            } catch (VcmFailure e) {
                // The failure is recorded through VfsActionRecorder rather than thrown, and the
                // caller receives null.
                VfsActionRecorder.log(VfsActionType.UNSPECIFIED, VfsActionStatus.FAILED, null,
                    "get Source version failed: " + e.getMessage());
                return null;
            }
        }
        return m_sourceVersion;
    }

}
