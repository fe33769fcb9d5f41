package com.dranero.dtr.client.lib.vfs.impl;

import com.sap.tc.logging.Location;
import com.dranero.dtr.client.lib.deltavlib.IVersion;
import com.dranero.dtr.client.lib.deltavlib.IVersionControlledResource;
import com.dranero.dtr.client.lib.deltavlib.IWorkingResource;
import com.dranero.dtr.client.lib.deltavlib.VcmFailure;
import com.dranero.dtr.client.lib.deltavlib.xcm.ICheckinCollision;
import com.dranero.dtr.client.lib.protocol.util.LogUtil;
import com.dranero.dtr.client.lib.util.Logbook;
import com.dranero.dtr.client.lib.vfs.IVfsActivityRecordedFolderItem;
import com.dranero.dtr.client.lib.vfs.IVfsCheckinCollision;
import com.dranero.dtr.client.lib.vfs.IVfsContext;
import com.dranero.dtr.client.lib.vfs.IVfsFolderItem;
import com.dranero.dtr.client.lib.vfs.IVfsRemoteLocator;
import com.dranero.dtr.client.lib.vfs.IVfsVersion;
import com.dranero.dtr.client.lib.vfs.IVfsWorkspace;
import com.dranero.dtr.client.lib.vfs.VfsActionStatus;
import com.dranero.dtr.client.lib.vfs.VfsActionType;
import com.dranero.dtr.client.lib.vfs.VfsCollisionCategory;
import com.dranero.dtr.client.lib.vfs.VfsException;
import com.dranero.dtr.client.lib.vfs.VfsFolderItemLocationState;
import com.dranero.dtr.client.lib.vfs.syncdb.SyncDB;
import com.dranero.dtr.client.lib.vfs.syncdb.SyncEntry;

/**
 * A checkin collision comes either from an xcm ICheckinCollision or from a colliding folder item.
 * The category is fixed and getCollidingVersion always returns null.
 */
public class VfsCheckinCollision extends VfsCollision
    implements IVfsCheckinCollision
{
    private static final Location LOCATION =
        Location.getLocation(VfsCheckinCollision.class);

    private ICheckinCollision          m_dvCheckinCollision;    // yields not null in case of xcm collision
    private IVfsActivityRecordedFolderItem m_collidingVersionFI;    // should be set in case of non-xcm collision

    /**
     * The colliding folder item starts as null here and is looked up lazily through the xcm VCR in
     * getFolderItemForCollidingVersion.
     */
    VfsCheckinCollision(
        VersionedFileSystemManager vfsManager,
        ICheckinCollision dvCollision)
    {
        super(vfsManager, dvCollision);
        m_dvCheckinCollision = dvCollision;
        m_collidingVersionFI = null;
    }

    /**
     * m_dvCheckinCollision stays null here. The super constructor reads the common ancestor and
     * the valid source version from the folder item right away.
     */
    VfsCheckinCollision(VersionedFileSystemManager vfsManager, IVfsFolderItem collidingVersionFI)
    {
        super(vfsManager, collidingVersionFI);

        m_collidingVersionFI = collidingVersionFI.asActivityRecordedFolderItem();
    }

    /**
     * Get the other version of the collision.
     * @return always null for a checkin collision
     * @see com.dranero.dtr.client.lib.vfs.IVfsCheckinCollision#getCollidingVersion()
     */
    public IVfsVersion getCollidingVersion()
    {
        // Throws IllegalStateException once the manager is released, even though the result is a
        // constant.
        getVersionedFileSystemManager().checkState();
        return null;
    }

    /**
     * Get the collision category.
     * Never returns null.
     * @return the collision category
     * @see com.dranero.dtr.client.lib.vfs.IVfsCheckinCollision#getCollisionCategory()
     */
    public VfsCollisionCategory getCollisionCategory()
    {
        // This checks the manager state in the same way, even though the category is constant.
        getVersionedFileSystemManager().checkState();
        return VfsCollisionCategory.CHECKIN_COLLISION;
    }

    /**
     * Accept the colliding version by merging the active and the colliding version.
     * @see com.dranero.dtr.client.lib.vfs.IVfsCheckinCollision#acceptCollidingVersion()
     */
    public void acceptCollidingVersion() throws VfsException
    {
        // This must run before the modifiability check: for an xcm collision it is the call that
        // fills m_collidingVersionFI, which the check reads.
        IVfsFolderItem collidingFolderItem = getFolderItemForCollidingVersion();
        if (collidingFolderItem == null)
        {
            throw new VfsException("Unable to determine the folder item of the colliding version");
        }
        VfsActivityRecordedFolderItem folderItem =
            (VfsActivityRecordedFolderItem) collidingFolderItem.asActivityRecordedFolderItem();

        getVersionedFileSystemManager().checkState();

        // check if workspace is writable
        try
        {
            ((VfsWorkspace) m_collidingVersionFI.getWorkspace()).checkIsModifiable();
        }
        catch (VfsException e)
        {
            // The refusal is recorded with the action recorder before it is rethrown, with the
            // original cause attached.
            final VfsException ex = new VfsException("Changes are not allowed because workspace is not modifiable", e);
            VfsActionRecorder.log(VfsActionType.UNSPECIFIED, VfsActionStatus.FAILED, this, ex.getMessage());
            throw ex;
        }

        IWorkingResource dvWorkingResource = folderItem.getDvWorkingResource();
        IVersion[] existingPredecessors;
        try
        {
            // The current predecessors stay at the front of the new set, in their original order.
            existingPredecessors = dvWorkingResource.getPredecessorSet();
        }
        catch (VcmFailure e)
        {
            // Only the message of the VcmFailure is kept.
            throw new VfsException(e.getMessage());
        }

        // For a folder-item collision, this is the VCR's active version captured at construction.
        // For an xcm collision, it is the collision's workspace version.
        VfsVersion activeVersionOfCollision = (VfsVersion) getValidSourceVersion();
        IVfsWorkspace workspaceContainingCollision = folderItem.getWorkspace();

        // there may be a implicit mainline predecessor that derived from the vis active ver of the CFI or its past
        boolean addAdditionalPredecessor = false;
        IVfsVersion versionWithMaxSeqNumber = null;

        // The extra predecessor is only considered when the active version was created in a
        // workspace other than the folder item's. The workspace names are compared ignoring case.
        if (
            !activeVersionOfCollision
                .getCreatorWorkspaceName()
                .equalsIgnoreCase(workspaceContainingCollision.getAbsoluteRemotePath()))
        {
            // second check: is the active version of collision visible in ws of CFI
            versionWithMaxSeqNumber =
                activeVersionOfCollision.getVersionHistory().getClosedVersionWithMaxSequenceNumber(
                    workspaceContainingCollision);
            // Null means no closed version is visible in that workspace, so no extra predecessor
            // is added.
            if (versionWithMaxSeqNumber != null)
            {
                // third check: does the active version of collision already appear in the predecessor set of a open CFI
                boolean predecessorFound = false;
                // Version ids are compared ignoring case. The first match ends the scan.
                for (int i = 0; i < existingPredecessors.length; i++)
                {
                    try
                    {
                        if (
                            existingPredecessors[i].getVersionId().equalsIgnoreCase(
                                versionWithMaxSeqNumber.getVersionId()))
                        {
                            predecessorFound = true;
                            break;
                        }
                    }
                    catch (VcmFailure idException)
                    {
                        throw new VfsException(
                            "Unable to get VersionId of predecessor : " + idException.getMessage());
                    }
                }
                addAdditionalPredecessor = !predecessorFound;
            }
        }

        // The new set holds the existing predecessors, then the active version, then the optional
        // extra one. For example, 2 existing plus an extra gives 4 slots: [p0, p1, active,
        // maxSeq].
        int numberOfPredecessors =
            addAdditionalPredecessor ? existingPredecessors.length + 2 : existingPredecessors.length + 1;

        // prepare predecessor set for set predecessors operation
        IVersion[] dvPredecessorVersions = new IVersion[numberOfPredecessors];
        for (int i = 0; i < existingPredecessors.length; i++)
        {
            dvPredecessorVersions[i] = existingPredecessors[i];
        }
        dvPredecessorVersions[existingPredecessors.length] = activeVersionOfCollision.getDvVersion();

        if (addAdditionalPredecessor)
        {
            dvPredecessorVersions[existingPredecessors.length + 1] =
                ((VfsVersion) versionWithMaxSeqNumber).getDvVersion();
        }

        // set predecessors
        try
        {
            // This replaces the whole predecessor set on the server. If it fails, the folder item
            // and the sync entry are left untouched.
            dvWorkingResource.setPredecessorSet(dvPredecessorVersions);
        }
        catch (VcmFailure e)
        {
            throw new VfsException(e.getMessage());
        }

        // refresh folder item (VCR url will change)
        folderItem.setSyncedVersion(activeVersionOfCollision);

        // set temporary attributes of the synced version
        SyncDB syncDb = folderItem.getWorkspace().getContext().getSyncDb(folderItem.getLocalPath());
        SyncEntry syncEntry = syncDb.getEntry(folderItem.getLocalPath());

        try
        {
            // The VCR is refreshed so the comparison below sees any version checked in after the
            // collision was detected.
            folderItem.getVcrResource().refresh();
            IVersion refreshedActiveVersionOfVcr =
                folderItem.getVcrResource().getAsVersionControlled().getActiveVersion();

            long remoteSyncTime;
            // Equal ids mean the accepted version is still the latest: the sync time comes from
            // the VCR. Otherwise it comes from the accepted version, and the item is marked as
            // synced to a former version.
            if (refreshedActiveVersionOfVcr.getVersionId().equals(activeVersionOfCollision.getVersionId()))
            {
                // local file has been changed so that the user accepted the active version of colliding version
                remoteSyncTime = folderItem.getVcrResource().lastModified().getTime();
                folderItem.setLocationState(VfsFolderItemLocationState.SYNCED_TO_LATEST);
            }
            else    // a third user checked-in another version meanwhile
            {
                remoteSyncTime = activeVersionOfCollision.getLastModifiedDate().getTime();
                folderItem.setLocationState(VfsFolderItemLocationState.SYNCED_TO_FORMER);
            	Logbook.getInfoChapter().println("There is a new conflict caused by a foreign check-in.");
            }
            // The URL is always the accepted version's; only the sync time depends on the branch
            // above.
            syncEntry.setVersionUrlAndRemoteSyncTime(activeVersionOfCollision.getUrl(), remoteSyncTime);
        }
        catch (VcmFailure e)
        {
            throw new VfsException(e.getMessage());
        }

        // The event is fired only after the predecessors and the sync entry have been updated.
        getVersionedFileSystemManager().fireEventLocalVersionAccepted(m_collidingVersionFI, this);
    }

    /**
     * Get the folder item that actually collides with this versioning collision.
     * @return a folder item holding a version that collides with this versioning collision.
     * @see com.dranero.dtr.client.lib.vfs.IVfsCheckinCollision#getFolderItemForCollidingVersion()
     */
    public IVfsFolderItem getFolderItemForCollidingVersion()
    {
        // Resolved lazily and cached. On failure the result is logged, null is returned, and the
        // field stays null, so the next call tries again.
        getVersionedFileSystemManager().checkState();

        if (m_collidingVersionFI == null)
        {
            // try to get it via VfsContext
            IVfsContext context = getVersionedFileSystemManager().getCurrentContext();
            try
            {
                // The VCR's connection template id, decoded path and canonical path are mapped to
                // a browse path in the current context.
                IVersionControlledResource dvVcr = m_dvCheckinCollision.getVCR();
                IVfsRemoteLocator remoteLocator =
                    new VfsRemoteLocator(
                        dvVcr.getConnectionTemplID(),
                        dvVcr.getDecodedPath(),
                        dvVcr.getCanonicalPath());
                String browsePath = context.getBrowsePath(remoteLocator);
                IVfsFolderItem folderItem = getVersionedFileSystemManager().getFolderItemByBrowsePath(browsePath);
                m_collidingVersionFI = folderItem.asActivityRecordedFolderItem();
            }
            catch (VcmFailure e)
            {
                LogUtil.logCaughtException(LOCATION, e);
            }
            catch (VfsException e1)
            {
                LogUtil.logCaughtException(LOCATION, e1);
            }
        }

        return m_collidingVersionFI;
    }

    /**
     * Keep the folder item of the collision untouched and give up the checkout
     * for the colliding folder item.
     * @see com.dranero.dtr.client.lib.vfs.IVfsCheckinCollision#uncheckoutCollidingVersion()
     */
    public void uncheckoutCollidingVersion() throws VfsException
    {
        getVersionedFileSystemManager().checkState();
        // If no colliding folder item can be found, nothing is changed and no event is fired.
        if (getFolderItemForCollidingVersion() != null)
        {

            // check if workspace is writable
            try
            {
                ((VfsWorkspace) m_collidingVersionFI.getWorkspace()).checkIsModifiable();
            }
            catch (VfsException e)
            {
                final VfsException ex =new VfsException("Changes are not allowed because workspace is not modifiable", e);
                VfsActionRecorder.log(VfsActionType.UNSPECIFIED, VfsActionStatus.FAILED, this, ex.getMessage());
                throw ex;
            }

            // The checkout is discarded before listeners are told the active version was accepted.
            m_collidingVersionFI.uncheckout();
            getVersionedFileSystemManager().fireEventActiveVersionAccepted(m_collidingVersionFI, this);
        }
    }

    /**
     * Get the version that is determined as common ancestor of the colliding versions.
     * <p>
     * The colliding folder item is refreshed before its version is returned, because its
     * version controlled resource may have changed in the meantime.
     * If the folder item can't be determined or refreshing fails, null is returned.
     * </p>
     * @return the common ancestor or null
     * @see com.dranero.dtr.client.lib.vfs.IVfsCheckinCollision#getCommonAncestor()
     */
    public IVfsVersion getCommonAncestor()
    {
        // This does not use the common ancestor cached by the superclass. It refreshes the folder
        // item on every call.
        getVersionedFileSystemManager().checkState();

        // must refresh non-xcm collision before getting CommonAncestor
        IVfsFolderItem folderItem = getFolderItemForCollidingVersion();
        if (folderItem != null)
        {
            try
            {
                // m_collidingVersionFI was filled by the getFolderItemForCollidingVersion call
                // above.
                return m_collidingVersionFI.refreshAndGetVersion();
            }
            catch (VfsException e)
            {
                // A refresh failure is only logged; the method then returns null.
                LogUtil.logException(LOCATION, e);
            }
        }

        return null;
    }

    /**
     * Give up checkout by calling uncheckoutCollidingVersion() and sync the colliding folder item.
     * @see com.dranero.dtr.client.lib.vfs.IVfsCheckinCollision#acceptActiveVersion()
     */
    public void acceptActiveVersion() throws VfsException
    {
        // The uncheckout runs first, including its modifiability check, so a workspace that cannot
        // be modified stops the call before any sync.
        uncheckoutCollidingVersion();
        IVfsFolderItem collidingFolderItem = getFolderItemForCollidingVersion();
        if (collidingFolderItem == null)
        {
            throw new VfsException("Unable to determine the folder item of the colliding version");
        }
        collidingFolderItem.sync();

    }

}
