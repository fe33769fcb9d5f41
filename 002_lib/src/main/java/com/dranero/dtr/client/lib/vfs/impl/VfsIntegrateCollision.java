package com.dranero.dtr.client.lib.vfs.impl;

import com.sap.tc.logging.Location;
import com.sap.tc.logging.Severity;
import com.dranero.dtr.client.lib.deltavlib.IActivity;
import com.dranero.dtr.client.lib.deltavlib.IResource;
import com.dranero.dtr.client.lib.deltavlib.IVersion;
import com.dranero.dtr.client.lib.deltavlib.IVersionControlledResource;
import com.dranero.dtr.client.lib.deltavlib.IWorkingResource;
import com.dranero.dtr.client.lib.deltavlib.VcmFailure;
import com.dranero.dtr.client.lib.deltavlib.xcm.CollisionState;
import com.dranero.dtr.client.lib.deltavlib.xcm.CollisionType;
import com.dranero.dtr.client.lib.deltavlib.xcm.IIntegrateCollision;
import com.dranero.dtr.client.lib.deltavlib.xcm.IPersistentCollision;
import com.dranero.dtr.client.lib.protocol.util.LogUtil;
import com.dranero.dtr.client.lib.util.Logbook;
import com.dranero.dtr.client.lib.vfs.IVfsActivity;
import com.dranero.dtr.client.lib.vfs.IVfsActivityRecordedFolderItem;
import com.dranero.dtr.client.lib.vfs.IVfsContext;
import com.dranero.dtr.client.lib.vfs.IVfsFile;
import com.dranero.dtr.client.lib.vfs.IVfsFolderItem;
import com.dranero.dtr.client.lib.vfs.IVfsFolderItemListener;
import com.dranero.dtr.client.lib.vfs.IVfsGenericFolder;
import com.dranero.dtr.client.lib.vfs.IVfsIntegrateCollision;
import com.dranero.dtr.client.lib.vfs.IVfsMergeVersion;
import com.dranero.dtr.client.lib.vfs.IVfsProperty;
import com.dranero.dtr.client.lib.vfs.IVfsVersion;
import com.dranero.dtr.client.lib.vfs.IVfsVersionHistory;
import com.dranero.dtr.client.lib.vfs.IVfsVersionListener;
import com.dranero.dtr.client.lib.vfs.IVfsVersionRelation;
import com.dranero.dtr.client.lib.vfs.IVfsWorkspace;
import com.dranero.dtr.client.lib.vfs.VfsActionStatus;
import com.dranero.dtr.client.lib.vfs.VfsActionType;
import com.dranero.dtr.client.lib.vfs.VfsCollisionCategory;
import com.dranero.dtr.client.lib.vfs.VfsCollisionState;
import com.dranero.dtr.client.lib.vfs.VfsCollisionType;
import com.dranero.dtr.client.lib.vfs.VfsException;
import com.dranero.dtr.client.lib.vfs.VfsFolderItemActivityState;
import com.dranero.dtr.client.lib.vfs.VfsFolderItemLocationState;
import com.dranero.dtr.client.lib.vfs.VfsVersionRelationType;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

/**
 * Implements both listener interfaces so that the manager can push version changes and
 * activity-state changes into this collision; the constructor registers it for both.
 */
public class VfsIntegrateCollision extends VfsCollision implements
	IVfsIntegrateCollision, IVfsVersionListener, IVfsFolderItemListener
{

	/**
	 * Underlying collision; every repository query in this class goes through it or through the
	 * persistent view below.
	 */
	private final IIntegrateCollision m_dvCollision;
	/**
	 * Same object as m_dvCollision when it also implements the persistent interface, otherwise
	 * null; the state, workspace-path and path getters return null in that case.
	 */
	private final IPersistentCollision m_dvPersistentCollision;
	/**
	 * Cached active version; replaced after an undelete in createMergeVersion and when
	 * versionOnFolderItemChanged sees its old version change.
	 */
	private IVfsVersion m_activeVersion;
	private IVfsVersion m_collidingVersion;
	/**
	 * History used to resolve successor version ids; fetched on first use and refreshed on each
	 * later use.
	 */
	private IVfsVersionHistory m_versionHistory;
	/**
	 * Cached resolution state; UNKNOWN means not yet computed, and getInternalState fills it in on
	 * demand.
	 */
	private VfsIntegrateCollisionInternalState m_state;
	private IVfsWorkspace m_workspace;
	/**
	 * Activity that last created a merge version or performed a discard; cleared by
	 * revertMergeVersion and by a successful undo of a discard.
	 */
	private IVfsActivity m_lockingActivity;
	/**
	 * Assigned only from findDiscardTarget; stays null for name clashes because the constructor
	 * skips that call for them.
	 */
	private VfsDiscardTargetVersion m_discardTarget;
	private VersionedFileSystemManager m_vfsManager;
	/**
	 * Shared zero-length result returned by getParticipants.
	 */
	private static final IVfsActivityRecordedFolderItem[] EMPTY_PARTICIPANT_LIST = new IVfsActivityRecordedFolderItem[0];
	private static final boolean DEBUG = false;
	private static final Location LOCATION = Location
		.getLocation(VfsIntegrateCollision.class);

	/**
	 * Builds wrappers for both versions eagerly, decides the initial state from the collision
	 * type, and registers itself as folder-item and version listener.
	 */
	VfsIntegrateCollision(VersionedFileSystemManager vfsManager,
		IIntegrateCollision dvCollision, IVfsWorkspace workspace)
	{
		super(vfsManager, dvCollision);

		m_vfsManager = vfsManager;
		m_dvCollision = dvCollision;
		if (dvCollision instanceof IPersistentCollision)
		{
			m_dvPersistentCollision = (IPersistentCollision) dvCollision;
		}
		else
		{
			m_dvPersistentCollision = null;
		}

		m_workspace = workspace;

		// The colliding version is wrapped once here and is never replaced afterwards.
		m_collidingVersion = new VfsVersion(getVersionedFileSystemManager(),
			m_dvCollision.getCollidingVersion());

		// If reading the resource's active version fails, the constructor falls back to the
		// collision's recorded workspace version instead of failing.
		try
		{
			m_activeVersion = new VfsVersion(getVersionedFileSystemManager(),
				m_dvCollision.getCollisionResource().getActiveVersion());
		}
		catch (VcmFailure e)
		{
			m_activeVersion = new VfsVersion(getVersionedFileSystemManager(),
				m_dvCollision.getWorkspaceVersion());
		}

		// Name clashes have no merge or discard workflow in this class, so they start OPEN. Other
		// types start UNKNOWN, which defers findCollisionState until the state is first asked for.
		if (m_dvCollision.getCollisionType() == CollisionType.NAME_CLASH)
		{
			m_state = VfsIntegrateCollisionInternalState.OPEN;
		}
		else
		{
			m_state = VfsIntegrateCollisionInternalState.UNKNOWN;
			m_discardTarget = findDiscardTarget();
		}

		m_versionHistory = null;
		// From here on the manager can call the listener methods below, which read m_state and
		// m_activeVersion, so both are set before registration.
		vfsManager.addFolderItemListener(this);
		vfsManager.addVersionListener(this);
	}

	/**
	 * Unregisters the folder-item listener when the object is finalized.
	 */
	protected void finalize() throws Throwable
	{
		super.finalize();
		m_vfsManager.removeFolderItemListener(this);
	}

	/**
	 * Gate used by most public methods: it returns the manager only while the manager is not
	 * released and otherwise throws IllegalStateException, so calls on a collision whose manager
	 * was released fail at once.
	 */
	public VersionedFileSystemManager getVersionedFileSystemManager()
	{
		if (m_vfsManager != null && !m_vfsManager.isReleased())
		{
			return m_vfsManager;
		}
		else
		{
			throw new IllegalStateException(
				"Versioned file system manager was released");
		}
	}

	/**
	 * Maps repository state to internal state: LOCKED becomes MERGE_ARROW_DRAWN and CLOSED becomes
	 * RESOLVED. For any other state the result is MERGE_VERSION_PRESENT when the active version's
	 * file in this workspace is checked out for edit, otherwise OPEN. A failure to read the state
	 * or to find the file yields OPEN instead of an exception.
	 */
	private VfsIntegrateCollisionInternalState findCollisionState()
	{
		IVfsFile file = null;

		CollisionState stateOfCollision;
		try
		{
			stateOfCollision = m_dvCollision.getCollisionResource().getCollisionState();
		}
		catch (VcmFailure e)
		{
			// Logs the failure and reports OPEN so callers can continue with a usable state.
			VfsActionRecorder.log(VfsActionType.UNSPECIFIED,
				VfsActionStatus.FAILED, this, e.getMessage());
			return VfsIntegrateCollisionInternalState.OPEN;
		}

		if (stateOfCollision.equals(CollisionState.LOCKED))
		{
			return VfsIntegrateCollisionInternalState.MERGE_ARROW_DRAWN;
		}
		else if (stateOfCollision.equals(CollisionState.CLOSED))
		{
			return VfsIntegrateCollisionInternalState.RESOLVED;
		}
		else
		{
			boolean openSuccessorFound = false;

			try
			{
				file = m_activeVersion.getCorrespondingFile(m_workspace);
				if (file != null && file.getActivityState()
					.equals(VfsFolderItemActivityState.CHECKED_OUT_FOR_EDIT))
				{
					return VfsIntegrateCollisionInternalState.MERGE_VERSION_PRESENT;
				}
				else
				{
					return VfsIntegrateCollisionInternalState.OPEN;
				}

			}
			catch (VfsException e1)
			{
				LogUtil.logException(LOCATION, e1);
				return VfsIntegrateCollisionInternalState.OPEN;
			}

		}
	}

	/**
	 * Computes the state the first time it is UNKNOWN. Later calls return the cached value until a
	 * mutating method or activityStateChanged replaces it.
	 */
	public VfsIntegrateCollisionInternalState getInternalState()
	{
		if (m_state == VfsIntegrateCollisionInternalState.UNKNOWN)
		{
			m_state = findCollisionState();
		}

		return m_state;
	}

	/**
	 * Returns the existing merge version if there is one. Otherwise it checks out the active
	 * version's file for edit in the given activity, undeleting the file first when the active
	 * version is deleted, and pairs that file with the open successor of the active version.
	 * Preconditions: a live manager, activity and workspace from this manager, an activity bound
	 * to this collision's workspace, and a modifiable target workspace.
	 */
	public IVfsMergeVersion createMergeVersion(IVfsActivity activity,
		IVfsWorkspace workspace) throws VfsException
	{
		getVersionedFileSystemManager().checkState();
		checkParameterState(activity);
		checkParameterState(workspace);
		((VfsActivity) activity).checkWorkspace(getWorkspace());
		// Wraps the modifiability failure in a clearer message and records it before rethrowing.
		try
		{
			((VfsWorkspace) workspace).checkIsModifiable();
		}
		catch (VfsException e)
		{
			VfsException ex = new VfsException(
				"Changes are not allowed because workspace is not modifiable",
				e);
			VfsActionRecorder.log(VfsActionType.UNSPECIFIED,
				VfsActionStatus.FAILED, this, ex.getMessage());
			throw ex;
		}

		// A file already checked out for edit means a merge exists, so a second call returns a
		// wrapper for it instead of checking out again.
		IVfsMergeVersion mergeVersion = getMergeVersion();

		if (mergeVersion != null)
		{

			// merge version already present
			return mergeVersion;

		}

		// When the active version still exists, its file in the target workspace becomes the merge
		// file; if no such file is found, the merge is refused with an exception.
		if (!m_activeVersion.isDeleted())
		{
			IVfsFile mergeVersionFile = m_activeVersion.getCorrespondingFile(workspace);
			if (mergeVersionFile == null)
			{
				throw new VfsException(
					"Unable to merge. File corresponding to the active version "
						+ "could not be found in the workspace : "
						+ workspace.getBrowsePath());
			}

			// Only a file that is not checked out is checked out here. A file already checked out
			// for edit is reused as is, and one checked out for delete is rejected.
			if (mergeVersionFile.getActivityState() == VfsFolderItemActivityState.NOT_CHECKED_OUT)
			{
				// Files in the SYNCED_TO_FORMER or SERVER_ONLY location state are synced before
				// checkout, so the checkout works on a synced local copy.
				if (mergeVersionFile.getLocationState()
					.equals(VfsFolderItemLocationState.SYNCED_TO_FORMER)
					|| mergeVersionFile.getLocationState()
						.equals(VfsFolderItemLocationState.SERVER_ONLY))
				{
					mergeVersionFile.sync();
				}
				mergeVersionFile.checkOutForEdit(activity);
			}
			else
			{

				if (mergeVersionFile.getActivityState() == VfsFolderItemActivityState.CHECKED_OUT_FOR_DELETE)
				{
					throw new VfsException(
						"Unable to merge. File has been checked out for Delete");
				}
			}

			// Can be null when no open successor synced in this collision's workspace exists; the
			// merge version is built with that value anyway.
			IVfsVersion openVersion = getOpenSuccessorOfActiveVersion();
			mergeVersion = new VfsVersion.VfsMergeVersion(
				(VfsVersion) openVersion, mergeVersionFile);
		}
		else
		{
			// active version has been deleted
			IVfsFile undeletedFile = (IVfsFile) ((VfsWorkspace) this.getWorkspace()).solveCollisionByUndeletingActiveVcr(m_dvCollision.getVCR()
				.getPersistentURL());
			// The undeleted file is force-synced, refreshed and checked out, and m_activeVersion
			// is then replaced with its refreshed version, so the successor lookup below starts
			// from the restored version.
			undeletedFile.syncForce();
			undeletedFile.refreshState();
			undeletedFile.checkOutForEdit(activity);
			m_activeVersion = undeletedFile.refreshAndGetVersion();

			IVfsVersion openVersion = getOpenSuccessorOfActiveVersion();
			mergeVersion = new VfsVersion.VfsMergeVersion(
				(VfsVersion) openVersion, undeletedFile);
		}

		// Ownership and state are recorded only after checkout succeeded, so any earlier exception
		// leaves both unchanged.
		m_lockingActivity = activity;
		m_state = VfsIntegrateCollisionInternalState.MERGE_VERSION_PRESENT;
		return mergeVersion;
	}

	/**
	 * Scans the active version's successor relations in order and returns the first successor that
	 * is open and synced on the client of this collision's workspace, or null if there is none.
	 * Refreshing the history on every call after the first lets successors created by a recent
	 * checkout be found.
	 */
	private IVfsVersion getOpenSuccessorOfActiveVersion()
	{
		if (m_versionHistory == null)
		{
			m_versionHistory = m_activeVersion.getVersionHistoryWithRefresh();
		}
		else
		{
			m_versionHistory.refreshVersionSet();
		}
		IVfsVersionRelation[] successorRelations = m_activeVersion.getSuccessorRelationSet();
		for (int i = 0; i < successorRelations.length; i++)
		{
			// The relation holds only the target id, so the version object is looked up in the
			// cached history.
			IVfsVersion successorVersion = m_versionHistory.getVersion(successorRelations[i].getTargetVersionId());

			// check if this successor belongs to merge. Merge version belongs
			// to
			// the workspace we use here

			if (successorVersion.isOpen())
			{
				if (successorVersion.isSyncedOnClient(m_workspace))
				{
					return successorVersion;
				}
			}
		}

		// no successor version belonging to the workspace
		return null;
	}

	/**
	 * The workspace argument is not used; the discard always runs against the collision's own
	 * workspace.
	 */
	public void discardActiveVersion(IVfsActivity activity,
		IVfsWorkspace workspace) throws VfsException
	{
		discardActiveVersion(activity);
	}

	public void discardCollidingVersion(IVfsActivity activity,
		IVfsWorkspace workspace) throws VfsException
	{
		discardCollidingVersion(activity);
	}

	/**
	 * The public single-argument forms always notify activity listeners.
	 */
	public void discardActiveVersion(IVfsActivity activity)
		throws VfsException
	{
		discardActiveVersion(activity, true);
	}

	public void discardCollidingVersion(IVfsActivity activity)
		throws VfsException
	{
		discardCollidingVersion(activity, true);
	}

	/**
	 * Discards the active version in favour of the colliding one for the given activity. It then
	 * records the colliding version in the activity, sets DISCARD_ARROW_DRAWN, and refreshes
	 * either the affected folder item or its parent folder.
	 */
	void discardActiveVersion(IVfsActivity activity,
		boolean doNotifyActivityListeners) throws VfsException
	{
		checkGeneralPreconditionForDiscard(activity);

		try
		{
			IVersion collidingVersion = m_dvCollision.getCollidingVersion();
			// The active version is read from the repository resource at this point rather than
			// from the cached m_activeVersion.
			IVersion activeVersion = m_dvCollision.getVCR().getActiveVersion();

			// The colliding version becomes the winner, so the precondition checks run on the file
			// that belongs to it.
			checkSpecialPreconditionsForDiscard(activity, collidingVersion);

			activeVersion.discard(
				collidingVersion,
				((VfsActivity) activity).getDeltaVActivity(),
				((VfsWorkspace) m_workspace).getDvWorkspace());

			VfsActionRecorder.log(VfsActionType.UNSPECIFIED,
				VfsActionStatus.SUCCEEDED, null,
				"Discard of active version completed :  "
					+ activeVersion.getXCMDecodedPath() + " in workspace "
					+ m_workspace.getAbsoluteRemotePath());

			refreshStatesAfterDiscard(activity, collidingVersion,
				doNotifyActivityListeners);
		}
		catch (VcmFailure e)
		{
			VfsActionRecorder.log(VfsActionType.UNSPECIFIED,
				VfsActionStatus.FAILED, null, "Discard failed : "
					+ e.getMessage());
			// Repository failures are logged and rethrown as VfsException carrying the failure's
			// message.
			throw new VfsException(e.getMessage());
		}

		// inform versioning listeners and activity listeners

		// check if active version was already deleted or is deleted by
		// discard
		IVfsActivityRecordedFolderItem folderItem = getActiveVersionFolderItem();
		// A missing file, or one in the DELETED state, sends the refresh to the parent folder;
		// otherwise the item itself is refreshed and possibly resynced. Example: a null folderItem
		// gives true, so refreshParentFolderAfterDiscardActive receives null and looks up the
		// colliding version's file instead.
		boolean oldActiveVersionWasDeleted = ((folderItem == null) || ((folderItem
			.getLocationState() == VfsFolderItemLocationState.DELETED) ? true
			: false));

		if (oldActiveVersionWasDeleted)
		{
			refreshParentFolderAfterDiscardActive((VfsActivityRecordedFolderItem) folderItem);
		}
		else
		{
			refreshFolderItemAfterDiscardActive((VfsActivityRecordedFolderItem) folderItem);
		}
	}

	/**
	 * Mirror of discardActiveVersion: the active version wins and the colliding version is
	 * discarded. Afterwards only a version-discarded event is fired for the active file, and a
	 * listener failure is traced rather than thrown.
	 */
	public void discardCollidingVersion(IVfsActivity activity,
		boolean doNotifyActivityListeners) throws VfsException
	{
		checkGeneralPreconditionForDiscard(activity);

		try
		{
			IVersion collidingVersion = m_dvCollision.getCollidingVersion();
			IVersion activeVersion = m_dvCollision.getVCR().getActiveVersion();

			checkSpecialPreconditionsForDiscard(activity, activeVersion);

			collidingVersion.discard(activeVersion,
				((VfsActivity) activity).getDeltaVActivity(),
				((VfsWorkspace) m_workspace).getDvWorkspace());

			VfsActionRecorder.log(VfsActionType.UNSPECIFIED,
				VfsActionStatus.SUCCEEDED, null,
				"Discard of colliding version completed : "
					+ collidingVersion.getXCMDecodedPath() + " in workspace "
					+ m_workspace.getAbsoluteRemotePath());

			refreshStatesAfterDiscard(activity, activeVersion,
				doNotifyActivityListeners);
		}
		catch (VcmFailure e)
		{
			VfsActionRecorder.log(VfsActionType.UNSPECIFIED,
				VfsActionStatus.FAILED, null, "Discard failed : "
					+ e.getMessage());
			throw new VfsException(e.getMessage());
		}

		// inform versioning listeners
		IVfsActivityRecordedFolderItem folderItem = getActiveVersionFolderItem();
		try
		{
			if (folderItem != null)
			{
				getVersionedFileSystemManager().fireEventVersionDiscarded(
					folderItem, this, this.getCollidingVersion());
			}
		}
		catch (Exception x)
		{
			LogUtil.traceCaughtException(LOCATION, x, Severity.INFO);
		}
	}

	/**
	 * Checks shared by every discard: a live manager, an activity from this manager that is bound
	 * to this collision's workspace, and a modifiable workspace for that activity.
	 */
	private void checkGeneralPreconditionForDiscard(IVfsActivity activity)
		throws VfsException
	{
		getVersionedFileSystemManager().checkState();
		checkParameterState(activity);
		((VfsActivity) activity).checkWorkspace(this.getWorkspace());
		try
		{
			((VfsWorkspace) activity.getWorkspace()).checkIsModifiable();
		}
		catch (VfsException e)
		{
			VfsException ex = new VfsException(
				"Changes are not allowed because workspace is not modifiable",
				e);
			VfsActionRecorder.log(VfsActionType.UNSPECIFIED,
				VfsActionStatus.FAILED, this, ex.getMessage());
			throw ex;
		}
	}

	/**
	 * Asks the activity whether it may resolve collisions on the winner's file. When the winner
	 * has no corresponding file in this workspace, no check runs and the discard proceeds.
	 */
	private void checkSpecialPreconditionsForDiscard(IVfsActivity activity,
		IVersion winningVersionAfterDiscard) throws VfsException
	{
		IVfsVersion winningVersion = new VfsVersion(
			getVersionedFileSystemManager(), winningVersionAfterDiscard);
		IVfsFile correspondingFile = winningVersion.getCorrespondingFile(this.getWorkspace());
		if (correspondingFile != null)
		{
			try
			{
				((VfsActivity) activity).checkPreconditionForCollisionResolving(correspondingFile.getAbsoluteRemotePath());
			}
			catch (VfsException x)
			{
				// Prefixes the message with the refusal reason and logs it at ERROR_LOG before
				// throwing.
				String errorMsg = "Not allowed: " + x.getMessage();
				VfsActionRecorder.log(VfsActionType.UNSPECIFIED,
					VfsActionStatus.ERROR_LOG, this, errorMsg);
				throw new VfsException(errorMsg);
			}
		}
	}

	/**
	 * Adds the winning version to the activity. If that brings the activity's item count to
	 * exactly 1, the activity is put in the open-activity cache, so it is cached when it gains its
	 * first item. The activity then becomes the current and locking activity, the discard target
	 * is recomputed and the state becomes DISCARD_ARROW_DRAWN.
	 */
	private void refreshStatesAfterDiscard(IVfsActivity activity,
		IVersion winningVersion, boolean doNotifyActivityListeners)
		throws VfsException
	{
		((VfsActivity) activity).addActivityElement(
			getVersionedFileSystemManager(), winningVersion);
		try
		{
			if (((VfsActivity) activity).getNumberOfItems() == 1)
			{
				((VfsWorkspace) m_workspace).addActivityToOpenActivityCache(activity);
			}
		}
		catch (VfsException e)
		{
			throw new VfsException("Get number of items of activity failed", e);
		}

		((VfsWorkspace) m_workspace).setCurrentActivity(activity);
		m_lockingActivity = activity;

		// as the winning version has now been changed, we must notify the
		// client
		// that the discard arrow must be redrawn
		m_discardTarget = findDiscardTarget();
		m_state = VfsIntegrateCollisionInternalState.DISCARD_ARROW_DRAWN;

		// Listener failures are only traced, so a discard that already went through in the
		// repository is not reported as failed.
		if (doNotifyActivityListeners)
		{
			try
			{
				getVersionedFileSystemManager().fireEventActivityItemsAddedOrRemoved(
					activity);
			}
			catch (Exception x)
			{
				LogUtil.traceCaughtException(LOCATION, x, Severity.INFO);
			}
		}
	}

	/**
	 * Runs when the active file is gone after a discard, and only if the colliding version is not
	 * deleted. An existing item's real parent is refreshed. Without an item, the colliding
	 * version's file is looked up and added to its parent folder, and folder and discard events
	 * are fired. Every exception here is traced at INFO and swallowed.
	 */
	void refreshParentFolderAfterDiscardActive(
		VfsActivityRecordedFolderItem activityRecordedFolderItem)
		throws VfsException
	{
		try
		{
			if (!getCollidingVersion().isDeleted())
			{
				if (activityRecordedFolderItem != null)
				{
					IVfsGenericFolder parentFolder = activityRecordedFolderItem.getRealParent();
					parentFolder.refreshFolderItems();
					getVersionedFileSystemManager().fireEventVersionDiscarded(
						activityRecordedFolderItem, this,
						this.getActiveVersion());
				}
				else
				{
					// Looks the file up under the persistent collision's workspace path, which is
					// null for a collision that is not persistent.
					activityRecordedFolderItem = (VfsActivityRecordedFolderItem) this.getCollidingVersionFolderItem(getWorkspacePath(),
						m_workspace.getContext());
					if (activityRecordedFolderItem != null)
					{
						IVfsGenericFolder parentGenericFolder = activityRecordedFolderItem.getParent();
						VfsFolder parentFolder = (VfsFolder) parentGenericFolder.asFolder();
						parentFolder.addFolderItem(activityRecordedFolderItem);
						getVersionedFileSystemManager().fireEventFolderItemsAddedOrRemoved(
							parentFolder);
						getVersionedFileSystemManager().fireEventVersionDiscarded(
							activityRecordedFolderItem, this,
							this.getActiveVersion());
					}
				}
			}
		}
		catch (Exception x)
		{
			LogUtil.traceCaughtException(LOCATION, x, Severity.INFO);
		}
	}

	/**
	 * Refreshes the surviving item after a discard of the active version. If the colliding version
	 * still exists, the item's VCR is refreshed from the repository. If it is deleted, a
	 * deleted-VCR resource is built from the item's object id, refreshed and installed on the
	 * item. Repository failures go to the error log and are thrown.
	 */
	void refreshFolderItemAfterDiscardActive(
		VfsActivityRecordedFolderItem activityRecordedFolderItem)
		throws VfsException
	{
		if (!getCollidingVersion().isDeleted())
		{
			try
			{
				// refresh the discarded folder item's VCR from
				// repository
				if (activityRecordedFolderItem != null)
				{
					IResource vcrResource = activityRecordedFolderItem.getVcrResource();
					if (vcrResource != null) vcrResource.refresh();
				}
			}
			catch (VcmFailure vcmFailure)
			{
				VfsException ex = new VfsException(
					"Refreshing DeltaV resource from repositoy failed: "
						+ vcmFailure.getMessage(), vcmFailure);
				Logbook.getErrorChapter().println(ex.getMessage());
				throw ex;
			}
		}
		else
		{
			if (activityRecordedFolderItem != null)
			{
				IResource deletedVCR = null;
				deletedVCR = VfsActivityRecordedFolderItem.createDeletedVcrResource(
					(VfsWorkspace) m_workspace,
					activityRecordedFolderItem.getObjectID());

				try
				{
					if (deletedVCR != null)
					{
						deletedVCR.refresh();
						activityRecordedFolderItem.setVcrResource(deletedVCR);
					}
				}
				catch (VcmFailure vcmFailure)
				{
					VfsException ex = new VfsException(
						"Refreshing DeltaV resource from repositoy failed: "
							+ vcmFailure.getMessage(), vcmFailure);
					Logbook.getErrorChapter().println(ex.getMessage());
					throw ex;
				}
			}
		}

		// The item's active version and location state are then re-read. A mounted item that is
		// neither server-only nor checked out is synced, so its local content follows the new
		// active version.
		if (activityRecordedFolderItem != null)
		{
			activityRecordedFolderItem.refreshActiveVersion();
			activityRecordedFolderItem.refreshLocationState();

			if (activityRecordedFolderItem.isMounted()
				&& activityRecordedFolderItem.getLocationState() != VfsFolderItemLocationState.SERVER_ONLY
				&& activityRecordedFolderItem.getActivityState() == VfsFolderItemActivityState.NOT_CHECKED_OUT)
			{
				activityRecordedFolderItem.sync();
			}

			// inform versioning listeners
			try
			{
				getVersionedFileSystemManager().fireEventVersionDiscarded(
					activityRecordedFolderItem, this, this.getActiveVersion());
			}
			catch (Exception x)
			{
				LogUtil.traceCaughtException(LOCATION, x, Severity.INFO);
			}
		}
	}

	/**
	 * A merge version exists exactly when the active version's file in this workspace is checked
	 * out for edit. Otherwise, or when the file lookup fails, the result is null. Each call builds
	 * a new wrapper and refreshes the version history through getOpenSuccessorOfActiveVersion.
	 */
	public IVfsMergeVersion getMergeVersion()
	{
		getVersionedFileSystemManager().checkState();
		IVfsFile mergeVersionFile;
		try
		{
			mergeVersionFile = m_activeVersion.getCorrespondingFile(m_workspace);
		}
		catch (VfsException e)
		{
			LogUtil.logException(LOCATION, e);
			return null;
		}

		// No file in the workspace means no merge version, reported as null rather than as an
		// error.
		if (mergeVersionFile == null) return null;

		if (mergeVersionFile.getActivityState() == VfsFolderItemActivityState.CHECKED_OUT_FOR_EDIT)
		{
			IVfsVersion openSuccessor = getOpenSuccessorOfActiveVersion();
			return new VfsVersion.VfsMergeVersion((VfsVersion) openSuccessor,
				mergeVersionFile);
		}
		return null;
	}

	public IVfsVersion getCollidingVersion()
	{
		getVersionedFileSystemManager().checkState();
		return m_collidingVersion;
	}

	public VfsCollisionCategory getCollisionCategory()
	{
		getVersionedFileSystemManager().checkState();
		return VfsCollisionCategory.INTEGRATE_COLLISION;
	}

	/**
	 * Built from the collision's workspace version, the same version the constructor falls back
	 * to; a new wrapper is made on every call.
	 */
	public IVfsVersion getValidSourceVersion()
	{
		getVersionedFileSystemManager().checkState();
		return new VfsVersion(
			this.getVersionedFileSystemManager(), m_dvCollision.getWorkspaceVersion());
	}

	/**
	 * Returns null for this kind of collision after the manager check.
	 */
	public IVfsVersion getWorkspaceVersion()
	{
		getVersionedFileSystemManager().checkState();
		return null;
	}

	public IVfsVersion getActiveVersion()
	{
		getVersionedFileSystemManager().checkState();
		return m_activeVersion;
	}

	public String getActiveVCRPath()
	{
		getVersionedFileSystemManager().checkState();
		return m_dvCollision.getVCR().getDecodedPath();
	}

	/**
	 * Package-private accessor without the manager-state check; getChildrenObjects reads children
	 * through it.
	 */
	IVersionControlledResource getActiveVCR()
	{
		return m_dvCollision.getVCR();
	}

	/**
	 * Returns the active version's file in this workspace, or null when the lookup fails; such
	 * failures are logged, not thrown.
	 */
	public IVfsActivityRecordedFolderItem getActiveVersionFolderItem()
	{
		getVersionedFileSystemManager().checkState();
		try
		{
			return m_activeVersion.getCorrespondingFile(m_workspace);
		}
		catch (VfsException e)
		{
			LogUtil.logException(LOCATION, e);
			return null;
		}
	}

	/**
	 * The context must be the manager's current context, or IllegalArgumentException is thrown
	 * before any lookup.
	 */
	public IVfsActivityRecordedFolderItem getCollidingVersionFolderItem(
		String workspacePath, IVfsContext context)
	{
		getVersionedFileSystemManager().checkState();
		checkParameterState(context);
		try
		{
			return m_collidingVersion.getCorrespondingFile(workspacePath,
				context);
		}
		catch (VfsException e)
		{
			LogUtil.logException(LOCATION, e);
			return null;
		}
	}

	/**
	 * Maps the three known repository collision types one to one; any other value throws
	 * IllegalStateException.
	 */
	public VfsCollisionType getCollisionType()
	{
		getVersionedFileSystemManager().checkState();
		CollisionType dvCollisionType = m_dvCollision.getCollisionType();
		if (dvCollisionType == CollisionType.PRED_SUCC)
		{
			return VfsCollisionType.PRED_SUCC;
		}
		else if (dvCollisionType == CollisionType.NAME_CLASH)
		{
			return VfsCollisionType.NAME_CLASH;
		}
		else if (dvCollisionType == CollisionType.CYCLIC_MERGE)
		{
			return VfsCollisionType.CYCLIC_MERGE;
		}
		else throw new IllegalStateException("Unknown DV collision type:"
			+ dvCollisionType);
	}

	/**
	 * Converts by enum name; the result is null for a collision that is not persistent.
	 */
	public VfsCollisionState getCollisionState()
	{
		getVersionedFileSystemManager().checkState();
		if (m_dvPersistentCollision != null)
		{
			return VfsCollisionState.getEnumFromName(m_dvPersistentCollision.getCollisionState()
				.getName());
		}
		else
		{
			return null;
		}
	}

	public String getWorkspacePath()
	{
		getVersionedFileSystemManager().checkState();
		if (m_dvPersistentCollision != null)
		{
			return m_dvPersistentCollision.getWorkspace().getDecodedPath();
		}
		else
		{
			return null;
		}
	}

	public IVfsWorkspace getWorkspace()
	{
		getVersionedFileSystemManager().checkState();
		return m_workspace;
	}

	/**
	 * This getter and the similar repository getters below log a VcmFailure and return null
	 * instead of throwing.
	 */
	public String getCreator()
	{
		getVersionedFileSystemManager().checkState();
		try
		{
			return m_dvCollision.getCollisionResource().getAuthor();
		}
		catch (VcmFailure e)
		{
			VfsActionRecorder.log(VfsActionType.UNSPECIFIED,
				VfsActionStatus.FAILED, this, e.getMessage());
			return null;
		}
	}

	public Date getCreationDate()
	{
		getVersionedFileSystemManager().checkState();
		try
		{
			return m_dvCollision.getCollisionResource().created();
		}
		catch (VcmFailure e)
		{
			VfsActionRecorder.log(VfsActionType.UNSPECIFIED,
				VfsActionStatus.FAILED, this, e.getMessage());
			return null;
		}
	}

	/**
	 * Resolves the integrated activity through this workspace's repository using the activity's
	 * object id; either kind of failure yields null.
	 */
	public IVfsActivity getIntegratedActivity()
	{
		getVersionedFileSystemManager().checkState();
		try
		{
			IActivity dvActivity = m_dvCollision.getCollisionResource()
				.getIntegratedActivity();
			IVfsActivity activity = m_workspace.getRepository().getActivityById(
				dvActivity.getXCMObjectId());
			return activity;
		}
		catch (VcmFailure e)
		{
			VfsActionRecorder.log(VfsActionType.UNSPECIFIED,
				VfsActionStatus.FAILED, this, e.getMessage());
			return null;
		}
		catch (VfsException e)
		{
			VfsActionRecorder.log(VfsActionType.UNSPECIFIED,
				VfsActionStatus.FAILED, this, e.getMessage());
			return null;
		}
	}

	public String getIntegrationSequenceNumber()
	{
		getVersionedFileSystemManager().checkState();
		try
		{
			return m_dvCollision.getCollisionResource().getISN();
		}
		catch (VcmFailure e)
		{
			VfsActionRecorder.log(VfsActionType.UNSPECIFIED,
				VfsActionStatus.FAILED, this, e.getMessage());
			return null;
		}
	}

	public IVfsActivity getLockingActivity()
	{
		getVersionedFileSystemManager().checkState();
		return m_lockingActivity;
	}

	public Date getResolutionDate()
	{
		getVersionedFileSystemManager().checkState();
		try
		{
			return m_dvCollision.getCollisionResource()
				.getResolutionDate();
		}
		catch (VcmFailure e)
		{
			VfsActionRecorder.log(VfsActionType.UNSPECIFIED,
				VfsActionStatus.FAILED, this, e.getMessage());
			return null;
		}
	}

	/**
	 * Builds a new activity wrapper on every call.
	 */
	public IVfsActivity getResolvingActivity()
	{
		getVersionedFileSystemManager().checkState();
		try
		{
			return new VfsActivity((VfsRepository) m_workspace.getRepository(),
				m_dvCollision.getCollisionResource().getResolvingActivity());
		}
		catch (VcmFailure e)
		{
			VfsActionRecorder.log(VfsActionType.UNSPECIFIED,
				VfsActionStatus.FAILED, this, e.getMessage());
			return null;
		}
	}

	public String getResolvingIntegrationSequenceNumber()
	{
		getVersionedFileSystemManager().checkState();
		try
		{
			return m_dvCollision.getCollisionResource().getResolvingISN();
		}
		catch (VcmFailure e)
		{
			VfsActionRecorder.log(VfsActionType.UNSPECIFIED,
				VfsActionStatus.FAILED, this, e.getMessage());
			return null;
		}
	}

	/**
	 * Returns the shared empty array in every case, persistent collisions included.
	 */
	public IVfsActivityRecordedFolderItem[] getParticipants()
	{
		getVersionedFileSystemManager().checkState();
		if (m_dvPersistentCollision != null)
		{
		}

		return EMPTY_PARTICIPANT_LIST;
	}

	public String getPath()
	{
		getVersionedFileSystemManager().checkState();
		if (m_dvPersistentCollision != null)
		{
			return m_dvPersistentCollision.getCollisionResource()
				.getDecodedPath();
		}
		else
		{
			return null;
		}
	}

	/**
	 * Rebinds the collision to another workspace; the later lookups, checks and state computations
	 * use it.
	 */
	void setWorkspace(IVfsWorkspace workspace)
	{
		m_workspace = workspace;
	}

	/**
	 * Requires an existing merge version, a collision that is not LOCKED, and a modifiable
	 * workspace for the merge file. It then records the colliding version as an extra predecessor
	 * of the merge file and sets MERGE_ARROW_DRAWN. A failure to read the collision state is
	 * logged and thrown.
	 */
	public void markAsResolved() throws VfsException
	{
		getVersionedFileSystemManager().checkState();

		IVfsMergeVersion mergeVersion = getMergeVersion();
		if (mergeVersion == null)
		{
			throw new VfsException("No merge version exists for the collision");
		}

		try
		{
			if (m_dvCollision.getCollisionResource()
				.getCollisionState()
				.equals(CollisionState.LOCKED))
			{
				throw new VfsException(
					"Collision currently locked. Unable to mark as resolved.");
			}
		}
		catch (VcmFailure e)
		{
			VfsException ex = new VfsException(
				"Unable to determine state of collision : " + e.getMessage(),
				e);
			VfsActionRecorder.log(VfsActionType.UNSPECIFIED,
				VfsActionStatus.FAILED, this, ex.getMessage());
			throw ex;
		}

		IVfsFile mergeVersionFile = (IVfsFile) ((VfsVersion.VfsMergeVersion) mergeVersion).getActivityRecordedFolderItem();
		try
		{
			((VfsWorkspace) mergeVersionFile.getWorkspace()).checkIsModifiable();
		}
		catch (VfsException e)
		{
			VfsException ex = new VfsException(
				"Changes are not allowed because workspace is not modifiable",
				e);
			VfsActionRecorder.log(VfsActionType.UNSPECIFIED,
				VfsActionStatus.FAILED, this, ex.getMessage());
			throw ex;
		}

		setAsMerged(mergeVersion, mergeVersionFile);
		m_state = VfsIntegrateCollisionInternalState.MERGE_ARROW_DRAWN;
	}

	/**
	 * Appends the colliding version to the working resource's predecessor set; for example,
	 * predecessors [A] become [A, C]. The merge-created event fires only after the new set has
	 * been stored.
	 */
	private void setAsMerged(IVfsMergeVersion mergeVersion,
		IVfsFile mergeVersionFile) throws VfsException
	{
		IWorkingResource dvWorkingResource = ((VfsFile) mergeVersionFile).getDvWorkingResource();

		IVersion[] existingPredecessors;
		try
		{
			existingPredecessors = dvWorkingResource.getPredecessorSet();
		}
		catch (VcmFailure e)
		{
			throw new VfsException(e.getMessage());
		}
		// One slot longer than the existing set, so the colliding version goes in the last index.
		IVersion[] dvPredecessorVersions = new IVersion[existingPredecessors.length + 1];
		for (int i = 0; i < existingPredecessors.length; i++)
		{
			dvPredecessorVersions[i] = existingPredecessors[i];
		}

		dvPredecessorVersions[existingPredecessors.length] = ((VfsVersion) m_collidingVersion).getDvVersion();

		try
		{
			dvWorkingResource.setPredecessorSet(dvPredecessorVersions);
			getVersionedFileSystemManager().fireEventMergeVersionCreated(
				mergeVersionFile, this);
		}
		catch (VcmFailure e)
		{
			throw new VfsException(e.getMessage());
		}
	}

	/**
	 * Undoes the checkout of the merge file, clears the locking activity, and recomputes the state
	 * right away instead of leaving it UNKNOWN.
	 */
	public void revertMergeVersion() throws VfsException
	{
		getVersionedFileSystemManager().checkState();

		IVfsMergeVersion mergeVersion = getMergeVersion();
		if (mergeVersion == null)
		{
			throw new VfsException("No merge version exists for the collision");
		}

		IVfsFile mergeVersionFile = (IVfsFile) ((VfsVersion.VfsMergeVersion) mergeVersion).getActivityRecordedFolderItem();
		try
		{
			((VfsWorkspace) mergeVersionFile.getWorkspace()).checkIsModifiable();
		}
		catch (VfsException e)
		{
			VfsException ex = new VfsException(
				"Changes are not allowed because workspace is not modifiable",
				e);
			VfsActionRecorder.log(VfsActionType.UNSPECIFIED,
				VfsActionStatus.FAILED, this, ex.getMessage());
			throw ex;
		}
		// The preconditions above must pass before the checkout is undone; afterwards
		// findCollisionState sees no edit checkout and reports OPEN unless the repository state
		// says otherwise.
		mergeVersionFile.uncheckout();
		m_lockingActivity = null;
		m_state = findCollisionState();
	}

	public VfsDiscardTargetVersion getDiscardTargets()
	{
		getVersionedFileSystemManager().checkState();
		return m_discardTarget;
	}

	/**
	 * Returns NONE in every case.
	 */
	private VfsDiscardTargetVersion findDiscardTarget()
	{
		return VfsDiscardTargetVersion.NONE;
	}

	/**
	 * Undo for a discarded active version: the active version is passed as source and the
	 * colliding version as target.
	 */
	public void undoDiscardActiveVersion(IVfsActivity activity)
		throws VfsException
	{
		getVersionedFileSystemManager().checkState();
		checkParameterState(activity);
		((VfsActivity) activity).checkWorkspace(this.getWorkspace());
		try
		{
			((VfsWorkspace) activity.getWorkspace()).checkIsModifiable();
		}
		catch (VfsException e)
		{
			VfsException ex = new VfsException(
				"Changes are not allowed because workspace is not modifiable",
				e);
			VfsActionRecorder.log(VfsActionType.UNSPECIFIED,
				VfsActionStatus.FAILED, this, ex.getMessage());
			throw ex;
		}

		VfsVersion activeVersion = (VfsVersion) this.getActiveVersion();
		VfsVersion collidingVersion = (VfsVersion) this.getCollidingVersion();

		internalUndoDiscard(activeVersion, collidingVersion, (VfsActivity) activity);

		// Success is logged whenever internalUndoDiscard returns, including when it returned early
		// because no predecessor relation was found.
		VfsActionRecorder.log(VfsActionType.UNSPECIFIED,
			VfsActionStatus.SUCCEEDED, null,
			"Undo discard of active version of collision completed");
	}

	/**
	 * Same checks as undoDiscardActiveVersion, with the arguments reversed: the colliding version
	 * is source and the active version is target.
	 */
	public void undoDiscardCollidingVersion(IVfsActivity activity)
		throws VfsException
	{
		getVersionedFileSystemManager().checkState();
		checkParameterState(activity);
		((VfsActivity) activity).checkWorkspace(this.getWorkspace());
		try
		{
			((VfsWorkspace) activity.getWorkspace()).checkIsModifiable();
		}
		catch (VfsException e)
		{
			VfsException ex = new VfsException(
				"Changes are not allowed because workspace is not modifiable",
				e);
			VfsActionRecorder.log(VfsActionType.UNSPECIFIED,
				VfsActionStatus.FAILED, this, ex.getMessage());
			throw ex;
		}

		VfsVersion activeVersion = (VfsVersion) this.getActiveVersion();
		VfsVersion collidingVersion = (VfsVersion) this.getCollidingVersion();

		internalUndoDiscard(collidingVersion, activeVersion, (VfsActivity) activity);

		VfsActionRecorder.log(VfsActionType.UNSPECIFIED,
			VfsActionStatus.SUCCEEDED, null,
			"Undo discard colliding version of collision completed");
	}

	/**
	 * Does nothing when the target has no predecessor relation to the source. It undoes the
	 * discard when there are several relations, or exactly one of type DISCARD_MERGE. On success
	 * it clears the locking activity and recomputes the discard target and the state.
	 */
	private void internalUndoDiscard(VfsVersion source, VfsVersion target,
		VfsActivity activity) throws VfsException
	{
		getVersionedFileSystemManager().checkState();
		checkParameterState(activity);
		checkParameterState(source);
		checkParameterState(target);

		// Example: zero relations returns here; a single relation whose type is not DISCARD_MERGE
		// passes this test, fails the next one, and leaves everything unchanged.
		if (target.getPredecessorRelations(source).length == 0)
		{
			return;
		}

		if ((target.getPredecessorRelations(source).length > 1)
			|| ((target.getPredecessorRelations(source)[0].getRelationType() == VfsVersionRelationType.DISCARD_MERGE)))
		{
			try
			{
				source.getDvVersion()
					.undoDiscard(target.getDvVersion(),
						activity.getDeltaVActivity());
				m_lockingActivity = null;
				m_discardTarget = findDiscardTarget();
				m_state = findCollisionState();
			}
			catch (VcmFailure e)
			{
				VfsActionRecorder.log(VfsActionType.UNSPECIFIED,
					VfsActionStatus.FAILED, null, "Undo discard failed: "
						+ e.getMessage());
				throw new VfsException(e.getMessage());
			}
		}
	}

	public String getActiveVersionDescription()
	{
		getVersionedFileSystemManager().checkState();
		return m_activeVersion.getLocationInGraph();
	}

	public String getCollidingVersionDescription()
	{
		getVersionedFileSystemManager().checkState();
		return m_collidingVersion.getLocationInGraph();
	}

	public String getInactiveVcrPath()
	{
		getVersionedFileSystemManager().checkState();
		return m_dvCollision.getInactiveVCR().getDecodedPath();
	}

	/**
	 * Always throws UnsupportedOperationException.
	 */
	public IVfsFolderItem getFolderItemForInactiveVcr()
	{
		throw new UnsupportedOperationException("Not yet implemented");
	}

	/**
	 * Node of the ancestor search: a version, whether its predecessors have been expanded, and its
	 * distances from the active and the colliding starting points.
	 */
	private class AncestorVertex
	{

		IVfsVersion version;
		boolean visited;
		int lengthFromActive;
		int lengthFromColliding;

		AncestorVertex(IVfsVersion version, boolean visited,
			int lengthFromActive, int lengthFromColliding)
		{
			this.version = version;
			this.visited = visited;
			this.lengthFromActive = lengthFromActive;
			this.lengthFromColliding = lengthFromColliding;
		}

		/**
		 * Equality compares only the version and ignores the flags and distances, so one version
		 * reached at different depths still matches. hashCode is not overridden, so a HashSet
		 * keeps such equal vertices as separate entries.
		 */
		public boolean equals(Object o)
		{
			if (this == o)
			{
				return true;
			}

			if (!(o instanceof AncestorVertex))
			{
				return false;
			}

			AncestorVertex vertex = (AncestorVertex) o;
			if (version.equals(vertex.version))
			{
				return true;
			}
			else
			{
				return false;
			}
		}

		/**
		 * Sum of both distances, the first ranking key used to choose among several common
		 * ancestors.
		 */
		int getTotalLength()
		{
			return lengthFromActive + lengthFromColliding;
		}
	}

	/**
	 * Returns the nearest shared ancestor of the active and colliding versions. Each pass expands
	 * one more level on both sides and then collects the colliding-side vertices whose version
	 * also appears on the active side. Ties are broken by the smallest total distance, then the
	 * smallest difference between the two distances, then the lowest VID string. The loop
	 * continues until at least one shared version is found.
	 */
	public IVfsVersion getCommonAncestor()
	{
		/*
		 * Breadth-first search run simultaneously from the active version and
		 * from the colliding version. Ancestor vertices are collected level by
		 * level until the first intersection between the ancestor bags of the
		 * active and colliding versions is found.
		 */
		HashSet activeBag = new HashSet();
		HashSet collidingBag = new HashSet();
		HashSet intersectingBag = new HashSet();
		HashSet verticesToBeAdded = new HashSet();
		// Maps a version URL to the active-side vertex that first reached it; it supplies
		// lengthFromActive for intersections, because colliding-side vertices carry 0 there.
		HashMap activeMap = new HashMap();
		// Depth given to the predecessors found in the current pass; 1 for direct predecessors.
		int level = 1;
		AncestorVertex activeVertex = new AncestorVertex(m_activeVersion,
			false, 0, 0);
		AncestorVertex collidingVertext = new AncestorVertex(
			m_collidingVersion, false, 0, 0);
		activeBag.add(activeVertex);
		collidingBag.add(collidingVertext);
		activeMap.put(activeVertex.version.getUrl(), activeVertex);

		while (intersectingBag.size() == 0)
		{
			// traverse the first level of the active tree
			for (Iterator iter = activeBag.iterator(); iter.hasNext();)
			{
				AncestorVertex element = (AncestorVertex) iter.next();

				// Only unexpanded vertices are expanded, so each pass adds exactly one new level.
				if (!element.visited)
				{
					// get predecessors of the corrent element. Predecessors are
					// on the next level
					IVfsVersion[] predecessors = element.version
						.getPredecessorSet();

					// create nodes for the next level
					AncestorVertex nextVertex;
					for (int i = 0; i < predecessors.length; i++)
					{
						nextVertex = new AncestorVertex(predecessors[i],
							false, level, 0);
						verticesToBeAdded.add(nextVertex);
						// Only the first put for a URL is kept, so the stored distance is the one
						// from the earliest level that reached the version.
						if (!activeMap.containsKey(nextVertex.version.getUrl()))
						{
							activeMap.put(nextVertex.version.getUrl(), nextVertex);
						}
					}
					element.visited = true;
				}
			}

			// New vertices are added only after the iteration, because changing the set while
			// iterating would break the iterator.
			activeBag.addAll(verticesToBeAdded);
			verticesToBeAdded.clear();

			// traverse the next level of the colliding tree
			for (Iterator iter = collidingBag.iterator(); iter.hasNext();)
			{
				AncestorVertex element = (AncestorVertex) iter.next();

				if (!element.visited)
				{
					// get predecessors of the corrent element. Predecessors are
					// on the next level
					IVfsVersion[] predecessors = element.version
						.getPredecessorSet();

					// create nodes for the next level
					AncestorVertex nextVertex;
					for (int j = 0; j < predecessors.length; j++)
					{
						nextVertex = new AncestorVertex(predecessors[j],
							false, 0, level);
						// Colliding-side vertices are not entered into activeMap; their
						// active-side distance is filled in only when they intersect.
						verticesToBeAdded.add(nextVertex);
					}
					element.visited = true;
				}
			}

			collidingBag.addAll(verticesToBeAdded);
			verticesToBeAdded.clear();

			// check for intersection
			for (Iterator iter = collidingBag.iterator(); iter.hasNext();)
			{
				AncestorVertex element = (AncestorVertex) iter.next();
				if (containedInBag(activeBag, element))
				{
					AncestorVertex vertexInActiveMap = (AncestorVertex) activeMap.get(element.version.getUrl());
					// Copies the active-side distance from the map, because colliding-side
					// vertices were created with 0 there.
					element.lengthFromActive = vertexInActiveMap.lengthFromActive;
					intersectingBag.add(element);
				}
			}
			level++;
		} // end while

		IVfsVersion commonAncestor;
		AncestorVertex[] commonAncestors = (AncestorVertex[]) intersectingBag.toArray(new AncestorVertex[intersectingBag.size()]);
		// A single intersection is returned directly; otherwise the three tie-breakers narrow the
		// set in turn.
		if (commonAncestors.length == 1)
		{
			commonAncestor = commonAncestors[0].version;
		}
		else
		{
			AncestorVertex[] shortestPathAncestors = getAncestorsWithShortestPath(commonAncestors);

			// we have the set of ancestors with the shortest path
			// now find the set of ancestors with the shortest balance factor

			if (shortestPathAncestors.length > 1)
			{
				AncestorVertex[] balancedPathAncestors = getAncestorsWithMostBalancedPath(shortestPathAncestors);

				// we have the set of ancestors with the shortest balanced path
				// now find the single ancestor with the lowest value VID

				if (balancedPathAncestors.length > 1)
				{
					commonAncestor = getLowestVIDAncestor(balancedPathAncestors);
				}
				else
				{
					commonAncestor = balancedPathAncestors[0].version;
				}
			}
			else
			{
				commonAncestor = shortestPathAncestors[0].version;
			}
		}

		return commonAncestor;
	}

	/**
	 * Linear scan using the overridden equals, because the vertices keep identity hash codes and
	 * HashSet.contains would not match two vertices with the same version.
	 */
	private boolean containedInBag(HashSet bag, AncestorVertex element)
	{
		AncestorVertex elementInBag;
		for (Iterator iter = bag.iterator(); iter.hasNext();)
		{
			elementInBag = (AncestorVertex) iter.next();
			if (elementInBag.equals(element)) // overriden equals()
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Keeps every ancestor whose total distance equals the minimum. Example: totals 3, 2, 2 keep
	 * the last two. The first element seeds the minimum, so the input must not be empty.
	 */
	private AncestorVertex[] getAncestorsWithShortestPath(
		AncestorVertex[] commonAncestors)
	{
		ArrayList shortestPathAncestors = new ArrayList();
		int currentShortestPathLength = 0;

		currentShortestPathLength = commonAncestors[0].getTotalLength();
		shortestPathAncestors.add(commonAncestors[0]);

		for (int i = 1; i < commonAncestors.length; i++)
		{

			if (commonAncestors[i].getTotalLength() < currentShortestPathLength)
			{
				shortestPathAncestors.clear();
				shortestPathAncestors.add(commonAncestors[i]);
				currentShortestPathLength = commonAncestors[i].getTotalLength();
			}
			else if (commonAncestors[i].getTotalLength() == currentShortestPathLength)
			{
				shortestPathAncestors.add(commonAncestors[i]);
			}
		}

		return (AncestorVertex[]) shortestPathAncestors.toArray(new AncestorVertex[shortestPathAncestors.size()]);
	}

	/**
	 * Keeps the ancestors with the smallest |lengthFromActive - lengthFromColliding|. Example:
	 * (1,1) and (2,0) both total 2, but their balance factors are 0 and 2, so only (1,1) is kept.
	 */
	private AncestorVertex[] getAncestorsWithMostBalancedPath(
		AncestorVertex[] shortestPathAncestors)
	{

		ArrayList balancedPathAncestors = new ArrayList();
		int currentShortestBalanceFactor = 0;

		AncestorVertex ancestor;
		int balanceFactor;

		for (int i = 0; i < shortestPathAncestors.length; i++)
		{
			ancestor = shortestPathAncestors[i];
			balanceFactor = Math.abs(ancestor.lengthFromActive
				- ancestor.lengthFromColliding);

			if (balancedPathAncestors.size() == 0)
			{
				balancedPathAncestors.add(ancestor);
				currentShortestBalanceFactor = balanceFactor;
			}
			else if (balanceFactor < currentShortestBalanceFactor)
			{
				balancedPathAncestors.clear();
				balancedPathAncestors.add(ancestor);
				currentShortestBalanceFactor = balanceFactor;
			}
			else if (balanceFactor == currentShortestBalanceFactor)
			{
				balancedPathAncestors.add(ancestor);
			}
		}

		return (AncestorVertex[]) balancedPathAncestors.toArray(new AncestorVertex[balancedPathAncestors.size()]);
	}

	/**
	 * Picks the version whose VID string is lexicographically smallest; when two VIDs are equal,
	 * the earlier element is kept.
	 */
	private static IVfsVersion getLowestVIDAncestor(
		AncestorVertex[] balancedPathAncestors)
	{
		IVfsVersion ancestorWithLowestVID = balancedPathAncestors[0].version;

		for (int i = 1; i < balancedPathAncestors.length; i++)
		{
			if (getVID(balancedPathAncestors[i].version)
				.compareTo(getVID(ancestorWithLowestVID)) < 0)
			{
				ancestorWithLowestVID = balancedPathAncestors[i].version;
			}
		}

		return ancestorWithLowestVID;
	}

	/**
	 * The version URL must have at least 32 characters, otherwise substring throws
	 * StringIndexOutOfBoundsException.
	 */
	private static String getVID(IVfsVersion version)
	{
		// get the last 32 characters from the version url, which is equivalent
		// to its VID
		String versionURL = version.getUrl();
		return versionURL.substring(versionURL.length() - 32);
	}

	/**
	 * Managers are compared by identity, so any object from another manager instance is rejected
	 * with IllegalArgumentException.
	 */
	private void checkParameterState(IVfsWorkspace workspace)
	{
		if (workspace.getVersionedFileSystemManager() != getVersionedFileSystemManager())
		{
			throw new IllegalArgumentException(
				"Internal error: parameter with different versioned file system manager");
		}
	}

	private void checkParameterState(IVfsActivity activity)
	{
		if (activity.getVersionedFileSystemManager() != getVersionedFileSystemManager())
		{
			throw new IllegalArgumentException(
				"Internal error: parameter with different versioned file system manager");
		}
	}

	private void checkParameterState(IVfsVersion version)
	{
		if (version.getVersionedFileSystemManager() != getVersionedFileSystemManager())
		{
			throw new IllegalArgumentException(
				"Internal error: parameter with different versioned file system manager");
		}
	}

	/**
	 * Contexts are also compared by identity against the manager's current context.
	 */
	private void checkParameterState(IVfsContext context)
	{
		if (context != getVersionedFileSystemManager().getCurrentContext())
		{
			throw new IllegalArgumentException(
				"Internal error: context parameter differs from context of versioned file system manager");
		}
	}

	/**
	 * Property access is delegated to the manager's properties feature, applied to the collision
	 * resource.
	 */
	public IVfsProperty[] getAllProperties() throws VfsException
	{
		getVersionedFileSystemManager().checkState();
		return getVersionedFileSystemManager().getPropertiesFeature()
			.getAllProperties(m_dvCollision.getCollisionResource());
	}

	public Map getProperties(String[] propertyNames) throws VfsException
	{
		getVersionedFileSystemManager().checkState();
		return getVersionedFileSystemManager().getPropertiesFeature()
			.getProperties(m_dvCollision.getCollisionResource(),
				propertyNames);
	}

	public IVfsProperty getProperty(String propertyName) throws VfsException
	{
		getVersionedFileSystemManager().checkState();
		return getVersionedFileSystemManager().getPropertiesFeature()
			.getProperty(m_dvCollision.getCollisionResource(), propertyName);
	}

	/**
	 * Unlike most getters, this one does not check the manager state.
	 */
	public String getUrl()
	{
		return m_dvCollision.getCollisionResource().getPersistentURL();
	}

	// ------------------------------------------------------
	// IVfsVersionListener Implementation
	// ------------------------------------------------------

	public void versionOnFolderItemChanged(
		IVfsActivityRecordedFolderItem folderItem, IVfsVersion oldVersion)
	{
		// Tracks the active version: when the changed item's old version equals the cached active
		// version, the cache is replaced with the item's refreshed version. A null refresh result
		// or a failure keeps the old value, and the failure is only logged.
		if (oldVersion != null && oldVersion.equals(m_activeVersion))
		{
			try
			{
				IVfsVersion version = folderItem.refreshAndGetVersion();
				if (version != null)
				{
					m_activeVersion = version;
				}
			}
			catch (VfsException e)
			{
				VfsActionRecorder.log(VfsActionType.UNSPECIFIED,
					VfsActionStatus.FAILED, null,
					"Failed to update active version of integrate collision: "
						+ e.getMessage());
			}
		}
	}

	// ------------------------------------------------------
	// IVfsFolderItemListener Implementation
	// ------------------------------------------------------

	public void locationStateChanged(IVfsFolderItem folderItem,
		VfsFolderItemLocationState oldState)
	{
	}

	/**
	 * Recomputes the state when an item leaves an edit or delete checkout while a merge version is
	 * present or drawn, and only if that item is the active version's file. Name clashes are
	 * ignored, because their state is changed only by acceptActiveResourceInNameClash.
	 */
	public void activityStateChanged(
		IVfsActivityRecordedFolderItem folderItem,
		VfsFolderItemActivityState oldState)
	{
		if (m_dvCollision.getCollisionType().equals(CollisionType.NAME_CLASH))
		{
			// no internal state changes possible for name clash
			return;
		}

		if ((m_state.equals(VfsIntegrateCollisionInternalState.MERGE_ARROW_DRAWN) || m_state.equals(VfsIntegrateCollisionInternalState.MERGE_VERSION_PRESENT))
			&& (oldState.equals(VfsFolderItemActivityState.CHECKED_OUT_FOR_EDIT) || oldState.equals(VfsFolderItemActivityState.CHECKED_OUT_FOR_DELETE)))
		{
			try
			{
				// Object ids are compared without regard to case.
				if (m_activeVersion.getObjectID()
					.equalsIgnoreCase(folderItem.getObjectID()))
				{
					try
					{
						// The persistent collision resource is refreshed first, so
						// findCollisionState reads the current repository state instead of cached
						// data.
						if (m_dvPersistentCollision != null)
						{
							m_dvPersistentCollision.getCollisionResource()
								.refresh();
						}
						m_state = findCollisionState();
					}
					catch (VcmFailure e1)
					{
						VfsActionRecorder.log(VfsActionType.UNSPECIFIED,
							VfsActionStatus.FAILED, null,
							"Failed to update integrate collision state : "
								+ e1.getMessage());
					}
				}
			}
			catch (VfsException e)
			{
				VfsActionRecorder.log(VfsActionType.UNSPECIFIED,
					VfsActionStatus.FAILED, null,
					"Failed to update integrate collision state : "
						+ e.getMessage());
			}
		}
	}

	public void itemsAddedOrRemoved(IVfsGenericFolder folder)
	{
	}

	/**
	 * Acts only for a name clash: the workspace deletes the inactive resource, using the given
	 * activity name and description, and the state becomes RESOLVED. For any other collision type
	 * the call does nothing.
	 */
	public void acceptActiveResourceInNameClash(String activityDisplayName,
		String activityDescription) throws VfsException
	{
		getVersionedFileSystemManager().checkState();

		if (m_dvCollision.getCollisionType().equals(CollisionType.NAME_CLASH))
		{

			((VfsWorkspace) m_workspace).solveNameClashByDeletingInactiveVcr(
				this, activityDisplayName, activityDescription);
			m_state = VfsIntegrateCollisionInternalState.RESOLVED;
		}
	}

	/**
	 * Children are read from the active VCR through the properties feature, without a
	 * manager-state check in this method.
	 */
	public Object[] getChildrenObjects() throws VfsException
	{
		return getVersionedFileSystemManager().getPropertiesFeature()
			.getChildrenObjects(getActiveVCR());
	}

}
