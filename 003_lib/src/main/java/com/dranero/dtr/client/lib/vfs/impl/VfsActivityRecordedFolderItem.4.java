package com.dranero.dtr.client.lib.vfs.impl;
import com.dranero.dtr.client.lib.protocol.util.LogUtil;
import com.dranero.dtr.client.lib.deltavlib.IActivity;
import com.dranero.dtr.client.lib.deltavlib.ICheckedOutResource;
import com.dranero.dtr.client.lib.deltavlib.ICollection;
import com.dranero.dtr.client.lib.deltavlib.IPersistentResourceFactory;
import com.dranero.dtr.client.lib.deltavlib.IVersion;
import com.dranero.dtr.client.lib.deltavlib.IWorkingResource;
import com.dranero.dtr.client.lib.deltavlib.VcmFailure;
import com.dranero.dtr.client.lib.deltavlib.factory.ResourceFactoryManager;
import com.dranero.dtr.client.lib.deltavlib.properties.IProperty;
import com.dranero.dtr.client.lib.deltavlib.xcm.ICreatedResource;
import com.dranero.dtr.client.lib.exceptions.ExceptionCategory;
import com.dranero.dtr.client.lib.exceptions.ExceptionSeverity;
import com.dranero.dtr.client.lib.vfs.IVfsActivity;
import com.dranero.dtr.client.lib.vfs.IVfsActivityRecordedFolderItem;
import com.dranero.dtr.client.lib.vfs.IVfsFile;
import com.dranero.dtr.client.lib.vfs.IVfsVersion;
import com.dranero.dtr.client.lib.vfs.VfsActionOnFolderItem;
import com.dranero.dtr.client.lib.vfs.VfsActionStatus;
import com.dranero.dtr.client.lib.vfs.VfsActionType;
import com.dranero.dtr.client.lib.vfs.VfsActivityState;
import com.dranero.dtr.client.lib.vfs.VfsException;
import com.dranero.dtr.client.lib.vfs.VfsExceptionCategory;
import com.dranero.dtr.client.lib.vfs.VfsFolderItemActivityState;
import com.dranero.dtr.client.lib.vfs.VfsFolderItemLocationState;
import com.dranero.dtr.client.lib.vfs.syncdb.SyncDB;
import com.dranero.dtr.client.lib.vfs.syncdb.SyncEntry;
import java.util.Arrays;

/**
 * Base for folder items whose changes are recorded in activities. It checks items out for edit,
 * either straight on the server or, under a macro lock, as commands of the current operation, and
 * it manages the exclusive checkout lock.
 */
abstract class VfsActivityRecordedFolderItem extends VfsFolderItem implements IVfsActivityRecordedFolderItem
{

	private VfsWorkspace m_workspace;

	/**
	 * When true, an edit checkout becomes a command of m_operation and is not sent to the server.
	 * A forced operation with an existing local file may then also check out SERVER_ONLY and
	 * SYNCED_TO_FORMER items.
	 */
	private boolean m_macroLock = false;

	private VfsOperation m_operation = null;

	/**
	 * Creates a folder resource on repository.
	 * 
	 * @param decodedAbsoluteRemotePath
	 *            Absolute remote decoded path of the folder
	 * @param persistentFactory
	 *            The persistent factory
	 * @return The created DeltaV folder resource
	 * @throws VfsException
	 */
	private ICollection createFolderResourceOnRepository(String decodedAbsoluteRemotePath,
			IPersistentResourceFactory persistentFactory) throws VfsException
	{

		try {
			ICollection dvCollection = persistentFactory.createCollection(m_workspace.getConnectionTemplateId(),
					decodedAbsoluteRemotePath);
			// Every attempt logs exactly one ADD entry, SUCCEEDED here or FAILED below, before
			// returning or throwing.
			VfsActionRecorder.log(VfsActionType.ADD, VfsActionStatus.SUCCEEDED, this, null);
			return dvCollection;
		} catch (VcmFailure vcmFailure) {
			// Handle Error 405
			if (vcmFailure.getStatusCode() == 405) {
				// Status 405 is taken to mean the folder already exists on the server. Any other
				// failure is reported with the server message.
				VfsActionRecorder.log(VfsActionType.ADD, VfsActionStatus.FAILED, this,
						"Folder already exists in repository");
				throw new VfsException("Folder already exists on repository", vcmFailure);

			} else {
				VfsActionRecorder.log(VfsActionType.ADD, VfsActionStatus.FAILED, this, vcmFailure.getMessage());
				throw new VfsException("Create folder resource on repository failed", vcmFailure);
			}
		}
	}

	/**
	 * Creates a folder resource on repository.
	 * 
	 * @param decodedAbsoluteRemotePath
	 *            Absolute remote decoded path of the folder
	 * @param dvActivity
	 *            The DeltaV activity
	 * @return The created DeltaV folder resource
	 * @throws VfsException
	 */
	private ICreatedResource createFolderResourceOnRepository(String decodedAbsoluteRemotePath, IActivity dvActivity)
			throws VfsException
	{

		// Same as the factory overload, but the folder is created inside the given activity.
		try {
			ICreatedResource dvCollection = dvActivity.addNewCollection(decodedAbsoluteRemotePath);
			VfsActionRecorder.log(VfsActionType.ADD, VfsActionStatus.SUCCEEDED, this, null);
			return dvCollection;
		} catch (VcmFailure vcmFailure) {
			// Handle Error 405
			if (vcmFailure.getStatusCode() == 405) {
				VfsActionRecorder.log(VfsActionType.ADD, VfsActionStatus.FAILED, this,
						"Folder already exists in repository");
				throw new VfsException("Folder already exists on repository", vcmFailure);

			} else {
				VfsActionRecorder.log(VfsActionType.ADD, VfsActionStatus.FAILED, this, vcmFailure.getMessage());
				throw new VfsException("Create folder resource on repository failed", vcmFailure);
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void checkOutForEdit(IVfsActivity activity) throws VfsException
	{
		checkOutForEdit(activity, false);
	}

	/**
	 * {@inheritDoc}
	 */
	public void checkOutForEdit(IVfsActivity activity, boolean exclusive) throws VfsException
	{
		// The manager state is checked first because performPreconditionalChecksForEdit relies on
		// it and does not check it.
		getVfsManager().checkState();

		// Check that activity is not null
		checkParameterState(activity);

		// CHECKSTYLE:OFF
		((VfsActivity) activity).checkWorkspace(getWorkspace());
		// CHECKSTYLE:ON

		// Check that workspace is modifiable
		try {
			checkIsModifiable();
		} catch (VfsException ex) {
			VfsException e = new VfsException("Checkout is not allowed because workspace is not modifiable", ex);
			VfsActionRecorder.log(VfsActionType.EDIT, VfsActionStatus.FAILED, this, e.getMessage());
			throw e;
		}

		// The public entry always notifies listeners.
		checkOutForEdit(activity, exclusive, true);
	}

	/**
	 * Package-level entry that skips the manager state, activity and modifiability checks. Callers
	 * must have done them and choose whether listeners are notified.
	 */
	void checkOutForEdit(IVfsActivity activity, boolean exclusive, boolean notifyListener) throws VfsException
	{
		// Nothing to do if the checkout status check says the item needs no further checkout
		if (checkCheckoutStatus(activity, VfsFolderItemActivityState.CHECKED_OUT_FOR_EDIT)) {
			return;
		}
		checkoutForEditInternal(activity, exclusive, notifyListener);
	}

	/**
	 * Checks the pre-conditions and checks out the folder resource on the repository
	 * for the given activity, either standard or exclusive.
	 * 
	 * @param activity
	 *            Activity for which checkout shall be performed
	 * @param exclusive
	 *            Parameter that indicates if checkout shall be exclusive or
	 *            non-exclusive
	 * @param notifyListener
	 *            Indicates whether listeners should be notified
	 * @throws VfsException
	 */
	private void checkoutForEditInternal(IVfsActivity activity, boolean exclusive, boolean notifyListener)
			throws VfsException
	{
		// Preconditions run before the cancellation check, so a state error is thrown as itself
		// and not as OPERATION_CANCELED.
		performPreconditionalChecksForEdit(activity, exclusive, notifyListener);
		// Now perform checkout at the server
		// Check the cancellation status before progressing; if cancellation was
		// requested, quit with an OPERATION_CANCELED exception
		VfsInternalProgressMonitor currentProgressMonitor = getVfsManager().getCurrentProgressMonitor();
		// Cancellation is checked only once, before the server call. A checkout that has started
		// is not interrupted.
		if (currentProgressMonitor.isCanceled()) {
			VfsException e = new VfsException(VfsExceptionCategory.OPERATION_CANCELED);
			// The cancellation reason, if any, is appended after a space, e.g. "<message>
			// <reason>".
			VfsActionRecorder.log(
					VfsActionType.EDIT,
					VfsActionStatus.FAILED,
					this,
					currentProgressMonitor.getCancellationReason() == null ? e.getMessage() : new StringBuffer()
							.append(e.getMessage()).append(" ")
							.append(currentProgressMonitor.getCancellationReason()).toString());
			throw e;
		}
		currentProgressMonitor
				.setTaskName(!exclusive ? VfsActionOnFolderItem.CHECKOUT_FOR_EDIT.getText()
						: VfsActionOnFolderItem.CHECKOUT_FOR_EDIT_EXCLUSIVE.getText());
		currentProgressMonitor.onSubTaskBegin(getName());

		// CHECKSTYLE:OFF
		((VfsActivity) activity).setClientIDOnActivtiyIfNotSet();
		// CHECKSTYLE:ON

		pureCheckOutForEdit(activity, exclusive, notifyListener);

		// One progress unit per item, reported only if the checkout did not throw.
		currentProgressMonitor.onProgress(1);
	}

	/**
	 * Checks various pre-conditions before edit actions.
	 * Note this method doesn't checks for the vfs manager state, so must be called after checking that the state is
	 * correct.
	 * 
	 * @param activity
	 *           DeltaV activity that shall be used for checkout
	 * @param exclusive
	 *          Boolean indicating whether checkout shall be performed exclusively (true)
	 *          or non-exclusively (false)
	 * @param notifyListener
	 *          Indicates whether listener should be notified about the activity state changes (true)
	 *          or not (false)
	 * @throws VfsException
	 */
	protected void performPreconditionalChecksForEdit(IVfsActivity activity, boolean exclusive, boolean notifyListener)
			throws VfsException
	{
		// Items synced to a former version throw an unchecked UnsupportedOperationException. The
		// only exception is a forced operation under macro lock whose local file exists.
		if (getLocationState() == VfsFolderItemLocationState.SYNCED_TO_FORMER) {
			if ((m_macroLock) && (getOperation() != null)) {
				boolean forcedOperation = getOperation().isForcedOperation();

				// if the checkout happens as a part of a forced operation, and a local resource exists,
				// we don't break, because then this checkout happens within a macro operation
				if (!(forcedOperation && getLocalFile().exists())) {
					//UnsupportedOperationException is a runtime exception, which means that it won't be declared in
					//the API 
					throw new UnsupportedOperationException(
							"Checkout folder items which are synced to former version is still not supported");
				}
			} else {
				//UnsupportedOperationException is a runtime exception, which means that it won't be declared in the API 
				throw new UnsupportedOperationException(
						"Checkout folder items which are synced to former version is still not supported");
			}
		}

		// Get the activity to be used for checkout
		IVfsActivity properActivity = checkAndGetProperActivityForCheckout(activity);

		if (properActivity == null) {
			// Activity became closed
			VfsActionRecorder.log(VfsActionType.EDIT, VfsActionStatus.FAILED, this, "Activity is closed");
			throw new VfsException("Checkout not possible: activity is closed.");
		} else {
			// The replacement activity is used only for the remaining checks in this method. The
			// caller still hands its own activity to pureCheckOutForEdit.
			if (properActivity != activity) {
				// use the activity returned by the check instead
				activity = properActivity;
			}
		}

		// If the client is not compatible to the activity then refresh the activities, notify the listeners
		// and fail.
		// CHECKSTYLE:OFF
		if (!((VfsActivity) activity).isClientIDCompatible()) {
			// CHECKSTYLE:ON
			// CHECKSTYLE:OFF
			((VfsActivity) activity).refreshActivitiesFromRepository();
			// CHECKSTYLE:ON

			getVfsManager().fireEventActivityDeleted(activity, VfsActivityState.OPEN);
			VfsActionRecorder.log(VfsActionType.EDIT, VfsActionStatus.FAILED, this,
					"Activity no more belongs to the current Client");
			throw new VfsException("Activity no more belongs to the current Client");
		}

		// Check folder location state. Remote folders cannot be checked out,
		// unless it is a forced operation within a macro operation and the local resource exists.
		if ((getLocationState() == VfsFolderItemLocationState.SERVER_ONLY)) {
			boolean forcedUpdate = false;
			if (m_macroLock && (getOperation() != null)) {
				forcedUpdate = getOperation().isForcedOperation();
				// if the checkout happens as a part of a forced operation, and a local resource exists, 
				// we don't break, because then this checkout happens within a macro operation
				if (forcedUpdate && getLocalFile().exists()) {
					// pass
				} else {
					VfsActionRecorder
							.log(VfsActionType.EDIT, VfsActionStatus.FAILED, this, "Folder item is remote");
					throw new VfsException("Checkout not possible: Folder item is remote");
				}

			} else {
				VfsActionRecorder.log(VfsActionType.EDIT, VfsActionStatus.FAILED, this, "Folder item is remote");
				throw new VfsException("Checkout not possible: Folder item is remote");
			}
		}

		// Check deleted state
		if ((getLocationState() == VfsFolderItemLocationState.DELETED)) {
			VfsActionRecorder.log(VfsActionType.EDIT, VfsActionStatus.FAILED, this, "Folder item is deleted");
			throw new VfsException("Checkout not possible: Folder item is deleted");
		}

		// A DeltaV resource is needed for the checkout
		if (m_dvVcr == null) {
			VfsActionRecorder.log(VfsActionType.EDIT, VfsActionStatus.FAILED, this, "No DeltaV resource available");
			throw new VfsException("Internal error: no DeltaV resource available");
		}

		// Check whether the target version is discarded in one of the open activities
		this.checkDiscardTargetVersionInOpenActivities(VfsActionType.EDIT);
	}

	/**
	 * This method does the pure check out without checking the pre-conditions
	 * 
	 * @param activity
	 *            DeltaV activity that shall be used for checkout
	 * @param exclusive
	 *            Boolean indicating whether checkout shall be performed exclusively (<code>true</code>) or
	 *            non-exclusively (<code>false</code>)
	 * @param notifyListener
	 *            Indicates whether listener should be notified about the activity state changes (<code>true</code>)
	 *            or not (<code>false</code>)
	 * @throws VfsException
	 */
	void pureCheckOutForEdit(IVfsActivity activity, boolean exclusive, boolean notifyListener) throws VfsException
	{
		ICheckedOutResource dvCheckedOutResource;

		IActivity singleActivity = ((VfsActivity) activity).getDeltaVActivity();

		// checkout mode: exclusive or standard
		int checkoutMode = exclusive ? 18 : 2;
		try {

			//If we are in a macro operation, we have to create proper commands

			if (m_macroLock) {
				((VFSOperationsManager) VFSOperationsManager.getInstance()).createEditCommandForOperation(this,
						m_dvVcr.getAsVersionControlled().getAsCheckedIn(), activity, checkoutMode, m_operation);
				// In the macro path this returns at once. Version refresh, sync entry update,
				// working resource registration, activity state and listener events are all
				// skipped here.
				return;

			} else {
				dvCheckedOutResource = m_dvVcr.getAsVersionControlled().getAsCheckedIn().checkout(
						new IActivity[] { singleActivity }, checkoutMode);
				String details = null;
				if (this instanceof IVfsFile && asFile().isCheckedOutByOthers()) {
					details = new StringBuffer().append(
							"Note: the file is also checked-out by other users: ")
							.append(Arrays.asList(asFile().getOtherCheckouters())).toString();
				}

				//Log the action
				VfsActionRecorder.log(VfsActionType.EDIT, VfsActionStatus.SUCCEEDED, this, details);

				// If checkout is exclusive mark the local vcr item as exclusive checked out locally. 
				if (exclusive) {
					try
					{
						// The exclusive mark is local only. A failure is logged and the server
						// checkout still counts as done.
						getVcrResource().getAsVersionControlled().localExlusiveCheckoutUpdate(activity.getAbsoluteRemotePath());
					}
					catch (VcmFailure vcmFailure)
					{
						LogUtil.logCaughtException(LOCATION, vcmFailure);
						// If local operation won't work for any reason, do not interrupt further processing.
					}
				}
			}

		} catch (VcmFailure vcmFailure) {
			String details = null;
			// A 409 is explained in terms of other users' checkouts only when the item is known to
			// be checked out by others. Any other failure falls back to the raw server message.
			if (vcmFailure.getStatusCode() == 409 && this.isCheckedOutByOthers()) {
				if (exclusive) {
					details = new StringBuffer().append("Exclusive checkout not possible, because ")
							.append((getCategory()).getText()).append(
									" is checked-out by other users: ").append(
									Arrays.asList(this.getOtherCheckouters())).toString();
				} else {
					if (this.isExclusiveCheckedOutByOthers()) {
						details = new StringBuffer().append("The ").append((this.getCategory()).getText())
								.append(" is exclusively checked-out by another user: ").append(
										Arrays.asList(this.getOtherCheckouters())).toString();
					} else {
						details = new StringBuffer().append("The ").append((this.getCategory()).getText())
								.append(" is checked-out-for-delete by another user: ").append(
										Arrays.asList(this.getOtherCheckouters())).toString();
					}
				}
			}
			if (details == null) {
				details = new StringBuffer().append("server response: ").append(vcmFailure.getMessage()).toString();
			}

			//Log the action
			VfsActionRecorder.log(VfsActionType.EDIT, VfsActionStatus.FAILED, this, details);

			// Example message: "Checkout <category> failed (<details>):<identifying string>".
			throw new VfsException(new StringBuffer().append("Checkout ").append((getCategory()).getText()).append(
					" failed (").append(details).append("):").append(this.getIdentifyingString()).toString(),
					vcmFailure);
		}

		 /* Check if the checked-out version differs from the synced version. If so,
          * the resource is refreshed and the checked-out version is downloaded. */
        VfsFile vfsFile = (VfsFile) this.asFile();
		// Only files get the version refresh, because the cast yields null for other folder items.
		if (vfsFile != null) {
			try {
				
				IVersion dvCheckedOutPredecessor = null;
				IVfsVersion syncedVersion = getSyncedVersion();
				String checkedOutVersionPath = dvCheckedOutResource.getAsWorkingResource()
						.getCheckedOutVersionPath();

				/* If the checked-out version path is not known, determine it from the latest predecessor
				 * of the working resource.
				 */
				if (checkedOutVersionPath == null) {

					// If the server gives no checked-out version path, the latest predecessor of
					// the working resource supplies it. That same version is later the download
					// source, so no proxy has to be created.
					dvCheckedOutPredecessor = VfsVersionHistory.preliminary__getLatestPredecessor(
							dvCheckedOutResource.getAsWorkingResource(), (VfsWorkspace) this.getWorkspace());
					checkedOutVersionPath = dvCheckedOutPredecessor.getDecodedPath();
				}

				// Refresh is needed when nothing is synced yet or when the synced version is not
				// the one checked out.
				boolean updateNeeded = (syncedVersion == null || !checkedOutVersionPath.equals(syncedVersion.getPath()));
				if (updateNeeded) {

					// Refresh the server resource
					getVcrResource().refresh();

					// Case-insensitive match against the active version decides between
					// SYNCED_TO_LATEST and SYNCED_TO_FORMER.
					VfsFolderItemLocationState locationState = checkedOutVersionPath
								.equalsIgnoreCase(this.getActiveVersion().getPath()) ? VfsFolderItemLocationState.SYNCED_TO_LATEST
								: VfsFolderItemLocationState.SYNCED_TO_FORMER;

					if (dvCheckedOutPredecessor == null) {
						dvCheckedOutPredecessor = ResourceFactoryManager.getInstance().getProxyFactory().
								createVersion(this.getConnectionTemplateId(), checkedOutVersionPath);
					}

					/* Download the checked-out version if the local file is read-only */
					if ((vfsFile.getLocalFile() != null) && !vfsFile.getLocalFile().canWrite()) {
						// Only a read-only local file is replaced. A writable local file keeps its
						// content.
						getVfsManager().getSyncRemoveFeature().syncToVersion(vfsFile, dvCheckedOutPredecessor, false);
					}
					setLocationState(locationState);
					if (locationState == VfsFolderItemLocationState.SYNCED_TO_LATEST) {
						// The sync entry is updated only for the latest version. It is created if
						// missing, keyed by local path with the XCM object id.
						SyncEntry entry = getSyncDB().getEntry(getLocalPath());
						if (entry == null) {
							entry = getSyncDB().createEntry(getLocalPath(), m_dvVcr.getXCMObjectId());
						}
						entry.setVersionUrlAndRemoteSyncTime(dvCheckedOutPredecessor.getPersistentURL(), getVcrResource()
								.lastModified().getTime());
					}
					String details = locationState == VfsFolderItemLocationState.SYNCED_TO_LATEST ? "Latest version was downloaded and checked-out. "
							: "Checked-out version was downloaded";

					if (this.asFile() != null && this.asFile().isCheckedOutByOthers()) {
						details = new StringBuffer().append(details).append(
								"Note: the file is also checked-out by other users.").toString();
					}
					//Log the successful operation
					VfsActionRecorder.log(VfsActionType.EDIT, VfsActionStatus.SUCCEEDED, this, details);
				}
			} catch (VcmFailure vcmFailure) {
				new VfsException(new StringBuffer().append("Refresh checked out version failed, please download file: ")
						.append(getLocalPath()).toString(), vcmFailure);
			}
		}

		// Set the local upload time right after checkout from the local file's timestamp
		if (this.asFile() != null) {
			// Runs after any download, so the upload time reflects the file as it is after
			// checkout.
			SyncDB syncDb = getSyncDB();
			SyncEntry entry = syncDb.getEntry(getLocalPath());
			entry.setLocalUploadTime(m_localFile.lastModified());
		}

		// checkout was successful, register the working resource for the activity
		try {
			// The server checkout has already succeeded at this point. A failure here is reported
			// as an internal error.
			addDvWorkingResource((VfsActivity) activity, dvCheckedOutResource.getAsWorkingResource());
		} catch (VcmFailure vcmFailure) {
			throw new VfsException("Internal error: invalid working resource", vcmFailure);
		}
		// marks the local item as checked out
		addActivityAndActivityState(activity, VfsFolderItemActivityState.CHECKED_OUT_FOR_EDIT);

		// Add the folder item as item of the activity
		((VfsActivity) activity).addActivityElement(this);

		//adds the corresponding activity to the list of open activities of the workspace
		int num;
		try {
			// This count includes the item just added above, so 1 means this item opened the
			// activity.
			num = ((VfsActivity) activity).getNumberOfItems();
		} catch (VfsException e) {
			throw new VfsException("Get number of items of activity failed", e);
		}
		//Only if this is the first item of the activity
		if (num == 1) {
			m_workspace.addActivityToOpenActivityCache(activity);
		}

		//set the current activity in the current workspace
		m_workspace.setCurrentActivity(activity);

		//set local resources to writable
		if ((asFile() != null) && !m_localFile.canWrite(true) && !m_localFile.setWritable()) {
			// A failed chmod is logged as FAILED but does not undo or fail the checkout.
			VfsActionRecorder.log(VfsActionType.EDIT, VfsActionStatus.FAILED, this,
					"Set writable for local file failed");
		}
		if (notifyListener) {
			// Fire VFS event
			getVfsManager().fireEventActivityItemsAddedOrRemoved(activity);
		}
	}

	/**
	 * True only if this item is checked out for edit by the current user and the
	 * exclusive-checkout property holds a non-empty activity path.
	 */
	public boolean isExclusiveCheckedOut() throws VfsException
	{

		getVfsManager().checkState();

		String activityUrl = getExclusiveCheckoutActivityPath(true);
		if ((activityUrl == null) || (activityUrl.length() == 0)) {
			return false; //Not checked out or not exclusively checked out
		} else {
			return true; //Exclusively checked out
		}

	}

	/**
	 * True only if the current user has not checked the item out for edit and the property holds a
	 * non-empty path.
	 */
	public boolean isExclusiveCheckedOutByOthers() throws VfsException
	{

		getVfsManager().checkState();

		String activityUrl = getExclusiveCheckoutActivityPath(false);
		if ((activityUrl == null) || (activityUrl.length() == 0)) {
			return false; //Not checked out or not exclusively checked out
		} else {
			return true; //Exclusively checked out
		}

	}

	/**
	 * Returns the path of the activity which exclusively has the lock for this VFS folder item.
	 * 
	 * @param isMyActivity
	 *            <code>true</code> to check the checkout of the current user, <code>false</code> for other users
	 * @return Activity path
	 * @throws VfsException
	 */
	private String getExclusiveCheckoutActivityPath(boolean isMyActivity) throws VfsException
	{

		// Items that are local only, newly created in an activity, deleted, or whose DeltaV
		// resource is deleted cannot carry a server lock.
		if (getLocationState() == VfsFolderItemLocationState.LOCAL_ONLY
				|| getActivityState() == VfsFolderItemActivityState.CHECKED_OUT_FOR_CREATE
				|| getLocationState() == VfsFolderItemLocationState.DELETED || isDvResourceDeleted(getVcrResource())) {
			return null;
		}

		// With isMyActivity, the lock is read only when we hold an edit checkout. Without it, the
		// lock is read only when we do not. So the two queries never both return a path.
		if ((isMyActivity && getActivityState() != VfsFolderItemActivityState.CHECKED_OUT_FOR_EDIT)
				|| (!isMyActivity && getActivityState() == VfsFolderItemActivityState.CHECKED_OUT_FOR_EDIT)) {
			return null;
		}

		// Read the exclusive checkout property of the underlying resource
		IProperty exclusiveCheckedOutProperty = null;

		try {
			exclusiveCheckedOutProperty = getVcrResource().getAsVersionControlled().getProperty(
					VfsXcmProperty.EXCLUSIVE_CHECKOUT.getCompletePropertyName());
		} catch (VcmFailure vcmFailure) {
			throw new VfsException(ExceptionSeverity.INFO, ExceptionCategory.ONE_ARGUMENT_PLACEHOLDER, new Object[] {
					new StringBuffer().append("Accessing exclusive checkout lock for DeltaV resource failed: ").append(
							getBrowsePath()).toString() }, new Throwable[] { vcmFailure });
		}

		// The lock value is the first child of the property. A missing property means no exclusive
		// lock.
		return (exclusiveCheckedOutProperty == null ? null : exclusiveCheckedOutProperty.getFirstChild().getValue());
	}

	/**
	 * Unlike setExclusiveCheckoutLock, every unmet condition is logged as SKIPPED and returns
	 * without an exception.
	 */
	public void resetExclusiveCheckoutLock() throws VfsException
	{

		getVfsManager().checkState();

		//Checks if this element is in correct state
		if (getActivityState() != VfsFolderItemActivityState.CHECKED_OUT_FOR_EDIT) {
			VfsActionRecorder.log(VfsActionType.UNSPECIFIED, VfsActionStatus.SKIPPED, this,
					"Folder item is not checked out for edit");
			return;
		}

		//checks if the element is checked out in only one activity
		IVfsActivity[] activities = getOpenActivities();
		if (activities.length > 1) {
			VfsActionRecorder.log(VfsActionType.UNSPECIFIED, VfsActionStatus.SKIPPED, this,
					"Folder is checked out in several activities");
			return;
		}

		//checks if this element is exclusive checked out
		if (!isExclusiveCheckedOut()) {
			VfsActionRecorder.log(VfsActionType.UNSPECIFIED, VfsActionStatus.SKIPPED, this,
					"Folder item is not exclusive checked out");
			return;
		}

		// get the working resource of the activity
		IWorkingResource dvWorkingResource = getDvWorkingResource((VfsActivity) activities[0]);

		// activities[0] is the single activity holding the checkout, as ensured by the length
		// check above.
		setExclusiveCheckoutLock(dvWorkingResource, false);
	}

	/**
	 * Every unmet condition is logged as FAILED and throws. Unlike the reset, the lock is also
	 * refused while other users hold checkouts.
	 */
	public void setExclusiveCheckoutLock() throws VfsException
	{

		getVfsManager().checkState();

		// Checks if this element is in correct state
		if (getActivityState() != VfsFolderItemActivityState.CHECKED_OUT_FOR_EDIT) {
			String msg = "Folder item is not checked out for edit";
			VfsActionRecorder.log(VfsActionType.UNSPECIFIED, VfsActionStatus.FAILED, this,
					"Folder item is not checked out for edit");
			throw new VfsException("Folder item is not checked out for edit: " + getBrowsePath());
		}

		//Checks if the element is checked out in only one activity
		IVfsActivity[] activities = getOpenActivities();
		if (activities.length > 1) {
			String msg = "Folder item is checked out in several activities";
			VfsActionRecorder.log(VfsActionType.UNSPECIFIED, VfsActionStatus.FAILED, this,
					"Folder item is checked out in several activities");
			throw new VfsException("Folder item is checked out in several activities: " + getBrowsePath());
		}

		if (isCheckedOutByOthers()) {
			String msg = new StringBuffer().append("Folder item is already checked out by other users ").append(
					Arrays.asList(this.getOtherCheckouters())).toString();
			VfsActionRecorder.log(VfsActionType.UNSPECIFIED, VfsActionStatus.FAILED, this, msg);
			throw new VfsException(new StringBuffer().append(msg).append(": ").append(this.getBrowsePath()).toString());
		}

		// Get the working resource of the activity
		IWorkingResource dvWorkingResource = getDvWorkingResource((VfsActivity) activities[0]);

		setExclusiveCheckoutLock(dvWorkingResource, true);
	}

}
