package com.dranero.dtr.client.lib.vfs.impl;
import com.dranero.dtr.client.lib.protocol.util.LogUtil;
import com.dranero.dtr.client.lib.deltavlib.IActivity;
import com.dranero.dtr.client.lib.deltavlib.IWorkspace;
import com.dranero.dtr.client.lib.deltavlib.VcmFailure;
import com.dranero.dtr.client.lib.deltavlib.xcm.ActivityCompositeDef;
import com.dranero.dtr.client.lib.deltavlib.xcm.ActivityReportFactory;
import com.dranero.dtr.client.lib.deltavlib.xcm.IActivityComposite;
import com.dranero.dtr.client.lib.deltavlib.xcm.IActivityQuery;
import com.dranero.dtr.client.lib.deltavlib.xcm.IActivityReport;
import com.dranero.dtr.client.lib.deltavlib.xcm.IIntegration;
import com.dranero.dtr.client.lib.util.PathUtilities;
import com.dranero.dtr.client.lib.util.StringUtilities;
import com.dranero.dtr.client.lib.vfs.IVfsActionRecorder;
import com.dranero.dtr.client.lib.vfs.IVfsActivity;
import com.dranero.dtr.client.lib.vfs.IVfsActivityElement;
import com.dranero.dtr.client.lib.vfs.IVfsActivityRecordedFolderItem;
import com.dranero.dtr.client.lib.vfs.IVfsPropagationList;
import com.dranero.dtr.client.lib.vfs.IVfsWorkspace;
import com.dranero.dtr.client.lib.vfs.VfsActionOnFolderItem;
import com.dranero.dtr.client.lib.vfs.VfsActionStatus;
import com.dranero.dtr.client.lib.vfs.VfsActionType;
import com.dranero.dtr.client.lib.vfs.VfsException;
import com.dranero.dtr.client.lib.vfs.VfsExceptionCategory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

final class VfsActivity implements IVfsActivity, IVfsPropagationList {

	/**
	 * The underlying deltaV activity.
	 */
	private IActivity m_dvActivity = null;

	/**
	 * Maps integration workspaces to {@link com.dranero.dtr.client.lib.deltavlib.xcm.IIntegration}
	 * objects. The map is recreated each time the integration set is updated.
	 */
	private HashMap m_integrationSet = new HashMap();

	/**
	 * @see #getIntegrationSet
	 */
	private Map getIntegrationSet() {
		return m_integrationSet;
	}

	/**
	 * Updates the local {@link #getIntegrationSet() integration set} cache by trying to
	 * map all integration objects to VFS workspace objects in the local cache.
	 * The integration object is only stored in the cache if the mapped VFS workspace 
	 * already is instantiated and stored in the cache.
	 * @param dvIntegrations -
	 *            the integration objects
	 */
	private void updateIntegrationSet(IIntegration[] dvIntegrations) {
		VfsRepository repository = getRepository();
		// The map is replaced, not cleared, so a map returned earlier by getIntegrationSet stays
		// an unchanged snapshot of the previous state.
		m_integrationSet = new HashMap();
		for (int i = 0; i < dvIntegrations.length; ++i) {
			IIntegration dvIntegration = dvIntegrations[i];
			// get VCM workspace object
			IWorkspace dvIntegrationWorkspace = null;
			// A failing integration is skipped, and the remaining ones are still mapped.
			try {
				dvIntegrationWorkspace = dvIntegration.getWorkspace();
			} catch (VcmFailure vcmFailure) {
				String msg = "Getting one of the integration workspaces of activity failed"
					+ " (" + " " + vcmFailure + " " + ")";
				VfsException vfsException = new VfsException(msg + ": " + getIdentifyingString(), vcmFailure);	
				// continue with the next integration
				continue;
			}
			// Only an already cached workspace is looked up by decoded path; none is created here.
			IVfsWorkspace workspace = repository.getWorkspaceByPathFromCache(dvIntegrationWorkspace.getDecodedPath());
			// Only add VFS workspaces that are already instantiated.
			// A VFS workspace is not instantiated here.
			if (workspace != null) {
				// Keys are the cached workspace instances, and isIntegratedIn compares them by
				// identity, so a workspace object not taken from the repository cache never
				// matches.
				m_integrationSet.put(workspace, dvIntegration);
			}
		}
	}

	/**
	 * Updates the local {@link #getIntegrationSet() integration set} and returns
	 * it.
	 */
	private Map refreshIntegrationSet() throws VfsException {
		// If the server call fails, the exception is thrown before the map is touched, so the
		// previous map stays in place.
		IIntegration[] dvIntegrations;
		try {
			dvIntegrations = m_dvActivity.getIntegrationSet();
		} catch (VcmFailure vcmFailure) {			
			String msg = "Getting integration workspaces of activity failed"
				+ " (" + " " + vcmFailure + " " + ")";
			throw new VfsException(msg + ": " + getIdentifyingString(), vcmFailure);
		}
		updateIntegrationSet(dvIntegrations);
		return getIntegrationSet();
	}

	
	private IIntegration getDvIntegration(IVfsWorkspace workspace) throws VfsException {
		try {
			// This always asks the server and neither reads nor updates the cached integration
			// map.
			IIntegration[] dvIntegrations = m_dvActivity.getIntegrationSet();

			// get url of 'workspace without trailing separator'
			String givenWorkspaceUrl = PathUtilities.preventTrailingSeparator(workspace.getUrl(), PathUtilities.REMOTE_FILESERVICE);
			for (int i = 0; i < dvIntegrations.length; ++i) {
				IIntegration dvIntegration = dvIntegrations[i];
				// get url of integration workspace without trailing separator
				String integratedWorkspaceUrl = PathUtilities.preventTrailingSeparator(
				    dvIntegration.getWorkspace().getPersistentURL(), PathUtilities.REMOTE_FILESERVICE);
				if (integratedWorkspaceUrl.equals(givenWorkspaceUrl)) {
					return dvIntegration;
				}
			}
			// Null means the activity has no integration in the given workspace.
			return null;
		} catch (VcmFailure vcmFailure) {		
			throw new VfsException("Getting the integration objects for activity"
				+ " ( " + this + " ) "
				+ "in workspace ( " + workspace + " ) failed"
				+ " ( " + vcmFailure.getMessage() + ")", vcmFailure);
		}
	}
	
	
	public IVfsWorkspace[] getIntegrationWorkspaces() throws VfsException {
		checkState();

		// we always refresh the map and return its current key set
		return (IVfsWorkspace[])refreshIntegrationSet().keySet().toArray(EMPTY_WORKSPACE_ARRAY);
	}

	public String[] getIntegrationWorkspacesUrls() throws VfsException {
		checkState();
		// This also refreshes the integration map as a side effect.
		IWorkspace[] dvIntegrationWorkspaces = getDvIntegrationWorkspaces();
		String[] workspaceUrls = new String[dvIntegrationWorkspaces.length];
		for (int i = 0; i<dvIntegrationWorkspaces.length; ++i) {
			IWorkspace dvIntegrationWorkspace = dvIntegrationWorkspaces[i];			
			workspaceUrls[i] = dvIntegrationWorkspace.getPersistentURL();
		}
		return workspaceUrls;
	}

  /**
   * Return the workspaces into which the activity is already integrated.
   * @throws VfsException in case the deltaV function to get the list failed
   * @return the dv integration workspaces
   */
	private IWorkspace[] getDvIntegrationWorkspaces() throws VfsException {
		IIntegration[] dvIntegrations;
		try { 
			dvIntegrations = m_dvActivity.getIntegrationSet();
		} catch (VcmFailure vcmFailure) {
			String msg = "Getting integration workspaces of activity failed"
				+ " ( " +  vcmFailure + " " + ")";
			throw new VfsException(msg + ": " + getIdentifyingString(), vcmFailure);
		}
		
		// update the activity integration map
		updateIntegrationSet(dvIntegrations);
		
		ArrayList dvIntegrationWorkspaces = new ArrayList();
		for (int i = 0; i < dvIntegrations.length; ++i) {
			IIntegration dvIntegrationObject = dvIntegrations[i];
			IWorkspace dvWorkspace = null;
			try {
				dvWorkspace = dvIntegrationObject.getWorkspace();
			} catch (VcmFailure vcmFailure) {
				String msg = "Internal error: Getting one of the integration workspaces of activity failed";
				VfsException vfsException = new VfsException(msg + ": " + getIdentifyingString(), vcmFailure);
				// Failing integrations are skipped, so the result can be shorter than the
				// integration set.
				continue;
			}
			
			dvIntegrationWorkspaces.add(dvWorkspace);
		}
		return (IWorkspace[])dvIntegrationWorkspaces.toArray(EMPTY_DV_WORKSPACE_ARRAY);
	}

  public boolean isIntegratedIn(IVfsWorkspace workspace) throws VfsException {
		checkState();
		if (workspace == null) {
			throw new IllegalArgumentException("Null workspace given");
		}
		checkParameterState(workspace);
		
		// first of all: existence of an activity does NOT imply existence
		// of integration objects! (e.g. open activities are not yet integrated)
		if (isOpen()) {
			throw new VfsException("Activity can not be integrated into a workspace"
				+ " because it is still open: " + getIdentifyingString());
		}
				
		// search in temporary integration map
		for (Iterator dvIntegrationsIterator = getIntegrationSet().keySet().iterator(); dvIntegrationsIterator.hasNext();) {
			VfsWorkspace integrationWorkspace = (VfsWorkspace)dvIntegrationsIterator.next();
			if (integrationWorkspace == workspace) {
				// found 'workspace' in temporary integration set
				return true;
			}
		}
		
		// search in workspaces of integrations
		IVfsWorkspace[] integrationWorkspaces = getIntegrationWorkspaces();
		for (int i = 0; i < integrationWorkspaces.length; ++i) {
			IVfsWorkspace integrationWorkspace = integrationWorkspaces[i];
			if (integrationWorkspace == workspace) {
				return true;
			}
		}	
		// no 'workspace' was found in map and integrations
		return false;
	}

	public boolean isIntegratedIn(String workspaceUrl) throws VfsException {
		checkState();
		if (workspaceUrl == null || workspaceUrl.length() < 1) {
			throw new IllegalArgumentException("Empty workspace Url given");
		}

		// first of all: existence of an activity does NOT imply existence
		// of integration objects! (e.g. open activities are not yet integrated)
		if (isOpen()) {
			throw new VfsException("Activity can not be integrated into a workspace"
				+ " because it is still open: " + getIdentifyingString());
		}
		
		// search in temporary integration map
		for (Iterator dvIntegrationsIterator = getIntegrationSet().keySet().iterator(); dvIntegrationsIterator.hasNext();) {
			VfsWorkspace workspace = (VfsWorkspace)dvIntegrationsIterator.next();
			// URLs are compared with String.equals without trimming separators, so the given URL
			// must be spelled exactly as the cached or persistent one.
			if (workspace.getUrl().equals(workspaceUrl)) {
				// found 'workspace' in temporary integration set
				return true;
			}
		}
		
		// search in workspaces of integrations
		String[] integrationWorkspaceUrls = getIntegrationWorkspacesUrls();
		for (int i = 0; i < integrationWorkspaceUrls.length; ++i) {			
			String integrationWorkspaceUrl = integrationWorkspaceUrls[i];
			if (integrationWorkspaceUrl.equals(workspaceUrl)) {
				return true;
			}
		}	
		// no 'workspace' was found in map and integrations
		return false;
	}

	/**
	 * Array for conversion.
	 */
	final static IVfsWorkspace[] EMPTY_WORKSPACE_ARRAY;

	/**
	 * Array for conversion.
	 */
	final static IWorkspace[] EMPTY_DV_WORKSPACE_ARRAY;

	/**
	 * Array for conversion.
	 */
	final static IVfsActivity[] EMPTY_ACTIVITY_ARRAY;
		
	/**
	 * Collects the open activities followed by the closed activities that match the query.
	 * @return activities with the given properties
	 * @throws VfsException if getting the closed activities failed
	 */
	static IVfsActivity[] getActivities(VfsRepository repository, IActivityQuery activityQuery, 
		String[] additionalProperties, boolean containingFiles) throws VfsException {

		// Open activities come first in the result, followed by the closed ones.
		ArrayList activities = new ArrayList();

		// get 'open' activities
		activities.addAll(getOpenActivities(repository, activityQuery));
		
		// get closed activities
		activities.addAll(getClosedActivities(repository, activityQuery, additionalProperties, containingFiles));
		
		return (IVfsActivity[])activities.toArray(EMPTY_ACTIVITY_ARRAY);
	}

	
  /**
   * Open activities are not retrieved here; the returned list is always empty.
   * @return list with open activities
   */
	static Collection getOpenActivities(VfsRepository repository, IActivityQuery activityQuery) {
		// Both branches return an empty list.
		List activities = new ArrayList();
		if (activityQuery.getClosedOnly()) {
			return activities;
		}
		return activities;
	}

	static final ActivityCompositeDef CLOSED_ACTIVITY_COMPOSITE_DEF;
	
	/**
	 * @return a collection of closed activities
	 * @throws VfsException in case the activity report failed
	 */
	static Collection getClosedActivities(VfsRepository repository, IActivityQuery activityQuery, String[] additionalProperties, boolean containingFiles)
	throws VfsException {

		// An opened-only query cannot match closed activities, so the server is not asked.
		if (activityQuery.getOpenedOnly()) {
			return new ArrayList();
		}
		
		IActivityReport activityReport = ActivityReportFactory.getInstance().createReport(
			repository.getConnectionTemplateId(), repository.getAbsoluteRemotePath());
		
		IActivity[] visibleClosedDvActivities = new IActivity[0];
		
		// The query object belongs to the caller and is changed here, so its closed-only and
		// containing-files settings are saved first and put back in the finally block, even when
		// the report fails.
		final boolean originalClosedOnly = activityQuery.getClosedOnly();
		final boolean originalApplyToActivitiesContainingFiles = activityQuery.getApplyToActivitiesContainingFiles();
		activityQuery.setClosedOnly(true);
		
		// add 'additionalProperties' to the properties of 'CLOSED_ACTIVITY_COMPOSITE_DEF'
		String[] properties = StringUtilities.concatenateStringArrays(CLOSED_ACTIVITY_COMPOSITE_DEF.activityProperties,
			additionalProperties);
		
		// A new definition is built, so the shared CLOSED_ACTIVITY_COMPOSITE_DEF keeps its own
		// properties.
		ActivityCompositeDef compositeDef = new ActivityCompositeDef();
		compositeDef.activityProperties = properties;

		// The containing-files filter is only switched on when the caller asks for it and the
		// repository supports it; otherwise the caller's setting is used.
		if (containingFiles && repository.getActivityQueryOptions().containsKey(VfsRepositoryOptions.ActivityQueryOption.CONTAINS_FILES)) {
			activityQuery.applyToActivitiesContainingFiles(true);
		}

		IActivityComposite[] activityComposite;
		try {
			activityComposite = activityReport.select(activityQuery, compositeDef);
		} catch (VcmFailure vcmFailure) {
			// A 404 from the activity report counts as "no closed activities" and gives an empty
			// result; any other status code is thrown.
			if (vcmFailure.getStatusCode() != 404) {
				throw new VfsException("Activity report failed" + vcmFailure.getMessage(), vcmFailure);
			}
			
			// activity report returned 404 (not found)
			// in this case NO exception is thrown
			LogUtil.traceCaughtException(LOCATION, vcmFailure, 300);
			
			activityComposite = new IActivityComposite[0];
		} finally {
			activityQuery.setClosedOnly(originalClosedOnly);
			activityQuery.applyToActivitiesContainingFiles(originalApplyToActivitiesContainingFiles);
		}

		visibleClosedDvActivities = new IActivity[activityComposite.length];
		for (int i = 0; i < activityComposite.length; i++) {
			visibleClosedDvActivities[i] = activityComposite[i].getActivity();
    }

		return getClosedVfsActivities(repository, Arrays.asList(visibleClosedDvActivities));
	}

  /**
   * Creates the corresponding VFS objects for all the given closed activities.
   * Activities whose workspace cannot be determined are skipped.
   */
	static Collection getClosedVfsActivities(VfsRepository repository, Collection visibleClosedDvActivities) {
		ArrayList vfsActivities = new ArrayList(visibleClosedDvActivities.size());
		for (Iterator dvActivityIterator = visibleClosedDvActivities.iterator(); dvActivityIterator.hasNext();) {
			IActivity dvActivity = (IActivity) dvActivityIterator.next();
			// The VFS object is created before the workspace lookup so its identifying string can
			// go into the failure message.
			VfsActivity vfsActivity = new VfsActivity(repository, dvActivity);
			
			// get DV workspace object
			IWorkspace dvWorkspace;
			try {
				dvWorkspace = dvActivity.getWorkspace();
			} catch (VcmFailure vcmFailure) {
				VfsException vfsException = new VfsException("Getting workspace of activity failed" + ": " + vfsActivity.getIdentifyingString(), vcmFailure);
				String msg = "Getting closed activity failed";
				vfsException = new VfsException(msg + ": " + VfsActivity.getIdentifyingString(dvActivity),
					vfsException);
					VfsActionRecorder.log(VfsActionType.UNSPECIFIED, VfsActionStatus.SKIPPED_BUT_WARN, dvActivity, msg);
					// continue with next dv activity
					continue;
			}

			// An activity without a workspace is skipped without a recorder entry.
			if (dvWorkspace == null) {
				// continue with next dv activity
				continue;
			}
			
			// Workspaces not in the local cache are kept as invisible workspaces, so such
			// activities are still returned.
			IVfsWorkspace creationWorkspace = repository.getWorkspaceByPathFromCache(dvWorkspace.getDecodedPath());		
			if (creationWorkspace != null) {
				// workspace of activity can be found as visible VFS workspace in local structure
				vfsActivity.setWorkspaceForClosedActivity(creationWorkspace);
			}
			else {
				// workspace of activity cannot be found as visible VFS workspace in local structure
				vfsActivity.setInvisibleWorkspace(dvWorkspace);
			}
			vfsActivities.add(vfsActivity);
		}
		return vfsActivities;
	}
	
  /**
	 * Uncheckout all items that have not been changed in this open activity.
	 * Failures of single items are only traced; the operation goes on with the next item.
	 * @throws VfsException if the workspace is not modifiable or the operation was canceled
	 * (VfsExceptionCategory.OPERATION_CANCELED or VfsExceptionCategory.OPERATION_CANCELED_BY_VETO)
	 */
	public void uncheckoutUnchangedActivityElements() throws VfsException {
		checkState();
		
		// The workspace may be null; then the modifiability check is skipped.
		final VfsWorkspace workspace = (VfsWorkspace)getWorkspace();
		try {
			if (workspace != null) {
				workspace.checkIsModifiable();
			}
		} catch (VfsException vfsException) {
			String msg = "Uncheckout activity is not allowed because workspace is not modifiable";
			VfsActionRecorder.log(VfsActionType.UNSPECIFIED, VfsActionStatus.FAILED, this, msg);
			VfsException exception = new VfsException(msg + ": " + getDisplayName() + " in " + workspace.getBrowsePath(), vfsException);
			throw exception;
		}

		// This runs after the modifiability check, so a read-only workspace is reported first.
		if (isPropagationList()) {
			throw new IllegalStateException("Internal error: Found activity that actually is"
					+ " propagation list: " + getIdentifyingString());
		}
		
		// A closed or empty activity is not an error: it is recorded as skipped and the method
		// returns normally.
		if (!isOpen()) {
			String msg = "Activity is closed";
			VfsActionRecorder.log(VfsActionType.UNCHECKOUT, VfsActionStatus.SKIPPED, this, msg);
			LogUtil.infoLogException(LOCATION, 
				new Exception(msg + ": " + getDisplayName()), true);
			return;
		}
		if (isEmpty()) {
			String msg = "Activity is empty";
			VfsActionRecorder.log(VfsActionType.UNCHECKOUT, VfsActionStatus.SKIPPED, this, msg);
			LogUtil.infoLogException(LOCATION, 
				new Exception(msg + ": " + getDisplayName()), true);
			return;
		}
		
		List unchangedActivityElements = getUnchangedItems();
		if (unchangedActivityElements.isEmpty()) {
			String msg = "All activity items have been changed";
			VfsActionRecorder.log(VfsActionType.UNCHECKOUT, VfsActionStatus.SKIPPED, this, msg);
			return;
		}
		boolean atLeastOneUncheckoutDone = false;
		
		VfsInternalProgressMonitor currentProgressMonitor = getVfsManager().getCurrentProgressMonitor();		
		
		// set if the loop was left by an exception; failed recorder entries are corrected then
		boolean exceptionOccured = false;

		try {			
			for (int i = 0; i < unchangedActivityElements.size(); i++) {
				VfsActivityRecordedFolderItem activityElement = (VfsActivityRecordedFolderItem)unchangedActivityElements.get(i);
				try {
					// Cancellation is checked before each item, so the items finished before it
					// stay unchecked out.
					if (currentProgressMonitor.isCanceled()) {
						VfsException vfsException = new VfsException(VfsExceptionCategory.OPERATION_CANCELED);
						// record the failed item in the VfsActionRecorder
						String msg = vfsException.getMessage();
						if (currentProgressMonitor.getCancellationReason() != null) {
							// The reason is appended directly to the message, with no separator.
							msg += currentProgressMonitor.getCancellationReason();
						}
						VfsActionRecorder.log(VfsActionType.UNCHECKOUT, VfsActionStatus.FAILED, activityElement, msg);
						throw vfsException;
					}
					currentProgressMonitor.setTaskName(VfsActionOnFolderItem.UNCHECKOUT.getText());
					currentProgressMonitor.onSubTaskBegin(activityElement.getName());
					
					// The content of the local file is left unchanged.
					activityElement.pureUncheckout(this, VfsActivityRecordedFolderItem.ActionOnLocalDisc.DONT_CHANGE_FILE_CONTENT);
					
					// The folder item state is refreshed before the sync database entry, in the
					// same order as the uncheckout.
					activityElement.refreshFolderItemStateAfterUncheckout(this);
					activityElement.refreshSyncDBEntryAfterUncheckout();
					
					// The element is looked up again by path after the refresh and marked invalid,
					// so holders of it can tell it is gone.
					IVfsActivityElement refreshedActivityElement = getActivityElement(activityElement.getAbsoluteRemotePath());						
					// mark the activity element as no longer valid
					if (refreshedActivityElement != null) {
						((VfsActivityElement)refreshedActivityElement).setInvalid(true);
					}

					currentProgressMonitor.onProgress(1);
					// This is set only after every step for the item has passed, so a failure
					// partway through does not trigger the refresh.
					atLeastOneUncheckoutDone = true;
				} catch (VfsException vfsException) {
					// cancellations are rethrown, other failures are only traced
					if (vfsException.getCategory() == VfsExceptionCategory.OPERATION_CANCELED || 
						vfsException.getCategory() == VfsExceptionCategory.OPERATION_CANCELED_BY_VETO ||
						currentProgressMonitor.isCanceled()) {
						
						// Only cancellations leave the loop; any other failure of a single item is
						// traced, and the next item is tried.
						throw vfsException;
					}
					LogUtil.traceCaughtException(LOCATION, vfsException, 300);
				}
			}
		} catch (VfsException e) {
			// Cancellation is signalled to the monitor before the exception propagates.
			currentProgressMonitor.checkIfCanceledAndNotify();
			exceptionOccured = true;
			throw e;
		} finally {
			// This also runs when the loop is left by a cancellation, so items that were already
			// unchecked out are still refreshed and announced.
			if (atLeastOneUncheckoutDone) {
				refreshActivityStateAfterUncheckouts(unchangedActivityElements);
			}
			if (atLeastOneUncheckoutDone) {
				getVfsManager().fireEventActivityItemsAddedOrRemoved(this);
			}
			
			// failed entries of items that are no longer in the activity are marked as succeeded
			if (exceptionOccured) {
				// The elements are read after the refresh above, so they reflect the activity
				// after the uncheckouts.
				IVfsActivityElement[] elements = getElements();
				VfsActionRecorder actionRecorder = VfsActionRecorder.getInstance();
				List list = actionRecorder.getAllActionEntries();
				for (int i = 0; i<list.size(); ++i) {
					IVfsActionRecorder.ActionEntry entry =
						(IVfsActionRecorder.ActionEntry) list.get(i);
					Object object = entry.getInvolvedObject();
					// Only failed entries about activity-recorded folder items are looked at; all
					// other entries stay as they are.
					if (   object instanceof IVfsActivityRecordedFolderItem
					    && entry.getStatus() == VfsActionStatus.FAILED) {
						boolean found=false;
						for (int j=0; j<elements.length; ++j) {
							// Paths are compared ignoring case here, unlike the URL comparisons
							// used for integrations.
							if (elements[j].getAsActivityRecordedFolderItem().getAbsoluteRemotePath().equalsIgnoreCase(
											((IVfsActivityRecordedFolderItem)object).getAbsoluteRemotePath())) {
								found = true;
								break;
							}
						}
						if (!found) {
							//replace entry in actionRecorder with entry with status success				
							VfsActionEntry newEntry =
								new VfsActionEntry(entry.getType(), VfsActionStatus.SUCCEEDED,
									                 entry.getInvolvedObject(), entry.getDetails(),
																	 entry.getInvolvedType());
							// The entry is replaced at the same index, so the list size and the
							// loop position stay the same.
							list.remove(i);
							list.add(i, newEntry);	
						}
					}
				}
			}
		}
	}
	  
}
