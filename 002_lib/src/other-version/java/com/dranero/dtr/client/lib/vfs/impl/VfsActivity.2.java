/*
 * Wraps a DeltaV activity for the versioned file system layer and keeps it in step with its
 * workspace. Methods that change or read the activity first run checkState, and the ones that
 * change it also require a modifiable workspace. They then delegate to m_dvActivity, turn
 * VcmFailure into VfsException and fire manager events on success. A successful delete removes the
 * activity from the repository and marks it invalid, after which checkState rejects every call
 * that runs it. refreshOpenActivityAndActivityElements reloads the activity through a composite
 * and moves it between the open-activity caches of its old and new workspace.
 */
package com.dranero.dtr.client.lib.vfs.impl;

import com.dranero.dtr.client.lib.deltavlib.IActivity;
import com.dranero.dtr.client.lib.deltavlib.IWorkspace;
import com.dranero.dtr.client.lib.deltavlib.VcmFailure;
import com.dranero.dtr.client.lib.deltavlib.properties.IProperty;
import com.dranero.dtr.client.lib.deltavlib.xcm.IActivityComposite;
import com.dranero.dtr.client.lib.deltavlib.xcm.IActivityContent;
import com.dranero.dtr.client.lib.protocol.util.LogUtil;
import com.dranero.dtr.client.lib.vfs.IVfsActivity;
import com.dranero.dtr.client.lib.vfs.IVfsActivityElement;
import com.dranero.dtr.client.lib.vfs.IVfsActivityRecordedFolderItem;
import com.dranero.dtr.client.lib.vfs.IVfsPropagationList;
import com.dranero.dtr.client.lib.vfs.IVfsVersion;
import com.dranero.dtr.client.lib.vfs.IVfsWorkspace;
import com.dranero.dtr.client.lib.vfs.VfsActionOnActivity;
import com.dranero.dtr.client.lib.vfs.VfsActionStatus;
import com.dranero.dtr.client.lib.vfs.VfsActionType;
import com.dranero.dtr.client.lib.vfs.VfsActivityState;
import com.dranero.dtr.client.lib.vfs.VfsException;

import java.util.ArrayList;
import java.util.HashMap;

final class VfsActivity implements IVfsActivity, IVfsPropagationList
{	
	/**
	 * A null manager makes isReleased return true.
	 */
	private VersionedFileSystemManager         m_vfsManager = null;
	/**
	 * Set only by setInvalid after a successful delete; from then on checkState throws.
	 */
	private boolean                            m_isInvalid = false;
	/**
	 * Replaced during refreshOpenActivityAndActivityElements by the activity taken from the
	 * freshly built composite.
	 */
	private IActivity                          m_dvActivity = null;
	/**
	 * A non-empty map lets isEmpty answer false without asking the repository; the refresh also
	 * reads it to decide which workspace caches to update.
	 */
	private HashMap                            m_activityElements = new HashMap();
	private VfsRepository                      m_repository = null;
	/**
	 * Slot 0 is read as the previous workspace during a refresh; a zero-length array is treated as
	 * no workspace.
	 */
	private VfsWorkspace[]                     m_workspaceSet = new VfsWorkspace[1];  // VfsWorkspace = IVfsWorkspace 

	/**
	 * Passed to toArray only to fix the result type; toArray allocates a new array of the list's
	 * size when the list does not fit.
	 */
	private final static VfsActionOnActivity[] EMPTY_ACTIONS_ARRAY;

	/**
	 * Name of the DeltaV property whose mere presence marks the activity as a workspace's default
	 * activity.
	 */
	static final String      DEFAULT_ACTIVITY_PROPERTY_NAME;

	/**
	 * Steps run in a fixed order: state check, workspace modifiability check (its failure is
	 * logged as UNSPECIFIED/FAILED and rethrown wrapped), null name replaced, name set, event
	 * fired.
	 */
	public void setDisplayName(String displayName)  throws VfsException
	{
		checkState();
		try {
			final VfsWorkspace workspace = (VfsWorkspace)getWorkspace();
			if (workspace != null) {
				workspace.checkIsModifiable();
			}
		}
		catch (VfsException ex) {
			final VfsException e = new VfsException("Changing activity is not allowed because workspace folder is not modifiable", ex);
			VfsActionRecorder.log(VfsActionType.UNSPECIFIED, VfsActionStatus.FAILED, this, e.getMessage());
			throw e;
		}
		// A null name is stored as an empty string, so a later read returns "" rather than null.
		if (displayName == null) {
			displayName = "";
		}
		try {
			m_dvActivity.setDisplayName(displayName);
			// The event fires only after the repository accepted the new name, because a
			// VcmFailure skips this line.
			getVfsManager().fireEventActivityNameOrDescriptionChanged(this);
		} catch (VcmFailure vcmFailure) {
			throw new VfsException("Setting display name failed: " + vcmFailure.getMessage(),
								   vcmFailure);
		}
	}

	public String    getDisplayName()  throws VfsException
	{
		getVfsManager().checkState();
		try {
			return m_dvActivity.getDisplayName();
		}
		catch (VcmFailure vcmFailure) {
			throw new VfsException("Getting display name failed.", vcmFailure);
		}
	}

	public String    getName()
	{
		getVfsManager().checkState();
		return       m_dvActivity.getName();
	}
	
	String getIdentifyingString()
    {
	    return getIdentifyingString(getDeltaVActivity());
    }
	
	/**
	 * Produces "display ( name ) " when a display name exists, for example "Fix" and "act1" give
	 * "Fix ( act1 ) " with a trailing space; with no display name, or if reading it fails (traced
	 * at importance 500), only the name is returned.
	 */
	static String getIdentifyingString(IActivity dvActivity)
	{
		try {
	    	return (dvActivity.getDisplayName() == null) ? dvActivity.getName()
	    													: dvActivity.getDisplayName() + " ( " + dvActivity.getName() + " ) ";
		} catch (VcmFailure vcmFailure) {
			LogUtil.traceCaughtExceptionWithStackTrace(LOCATION, vcmFailure, 500 /*importance*/);
	    	return dvActivity.getName();
	    }
	}

	public String    getAbsoluteRemotePath()
	{
		checkState();
		return    m_dvActivity.getDecodedPath();
	}

	public String    getUrl()
	{
		checkState();
		return    m_dvActivity.getPersistentURL();
	}

	public void    setDescription(String description)  throws VfsException
	{
		checkState();
		try {
			final VfsWorkspace workspace = (VfsWorkspace)getWorkspace();
			if (workspace != null) {
				workspace.checkIsModifiable();
			}
		}
		catch (VfsException ex) {
			final VfsException e = new VfsException("Changing activity is not allowed because workspace folder is not modifiable", ex);
			VfsActionRecorder.log(VfsActionType.UNSPECIFIED, VfsActionStatus.FAILED, this, e.getMessage());
			throw e;
		}
		// Unlike the display name, the description can only be changed while the activity is open.
		if (!isOpen()) {
			throw new VfsException("Activity is not open: " + getIdentifyingString());
		}
		try {
			m_dvActivity.setComment(description);
			getVfsManager().fireEventActivityNameOrDescriptionChanged(this);
		} catch (VcmFailure vcmFailure) {
			throw new VfsException("Setting description failed.", vcmFailure);
		}
	}

	public String   getDescription()  throws VfsException
	{
		checkState();
		try {
			return 		m_dvActivity.getComment();
		} catch (VcmFailure vcmFailure) {
			throw new VfsException("Getting description failed.", vcmFailure);
		}
	}

	public void    delete()  throws VfsException
	{
		checkState();
		try {
			final VfsWorkspace workspace = (VfsWorkspace)getWorkspace();
			if (workspace != null) {
				workspace.checkIsModifiable();
			}
		}
		catch (VfsException ex) {
			final VfsException e = new VfsException("Deleting activity is not allowed because workspace folder is not modifiable", ex);
			VfsActionRecorder.log(VfsActionType.UNSPECIFIED, VfsActionStatus.FAILED, this, e.getMessage());
			throw e;
		}
		// A propagation list must never reach deletion here, so it is reported as an internal
		// error instead of a VfsException.
		if (isPropagationList()) {
			throw new IllegalStateException("Internal error: Found activity that actually is propagation list: " + getIdentifyingString());
		}
		String activityString = null;
		// Taken before removal so the failure log can still name the activity.
		activityString = getIdentifyingString();
		 
		// Only empty activities may be deleted; the refusal is recorded as a failed DELETE.
		if (!isEmpty()) {
			VfsActionRecorder.log(VfsActionType.DELETE, VfsActionStatus.FAILED, this, "Activity is not empty");
			throw new VfsException("Activity is not empty"); 
		}
		// Captured before removal because, once setInvalid runs, isOpen fails in checkState and
		// the old state could no longer be read for the event.
		VfsActivityState oldState = (isOpen() ? VfsActivityState.OPEN : VfsActivityState.CLOSED);
		try {
			m_dvActivity.remove();
			VfsActionRecorder.log(VfsActionType.DELETE, VfsActionStatus.SUCCEEDED, this, "Deleted activity");
		} catch (VcmFailure vcmFailure) {
			VfsActionRecorder.log(VfsActionType.DELETE, VfsActionStatus.FAILED, this, "Deleting activity failed: " + activityString);
			throw new VfsException("Deleting activity failed.", vcmFailure);
		}
		// Reached only after a successful remove; unregisters the activity from the repository and
		// invalidates this object.
		refreshStateAfterDelete();
		getVfsManager().fireEventActivityDeleted(this, oldState);		
	}

	private void    refreshStateAfterDelete()
	{
		getRepository().removeEmptyActivity(this);
		setInvalid();
	}
	
	/**
	 * Throws unchecked exceptions if the manager's own state check fails, the activity was
	 * deleted, or no DeltaV activity is attached.
	 */
	private void checkState()
	{
		getVfsManager().checkState();
		if (isInvalid()) {
			throw new IllegalStateException("Activity was already deleted");
		}
		if (m_dvActivity == null) {
			throw new IllegalStateException("Internal error: no DeltaV activity available");
		}
	}
	
	private void checkParameterState(IVfsWorkspace workspace)
	{
		// Compares managers by reference, so an equal but distinct manager is still rejected.
		if (workspace.getVersionedFileSystemManager() != getVersionedFileSystemManager()) {
			throw new IllegalArgumentException("Internal error: parameter with different versioned file system manager");
		}
	}

	public boolean isInvalid()
	{
		return m_isInvalid;
	}
	
	private void setInvalid()
	{
		m_isInvalid = true;
	}

	public boolean isReleased()
	{
		return (m_vfsManager == null) || m_vfsManager.isReleased();
	}

	/**
	 * Open activities are judged by their recorded folder items (a non-null asFile means a file),
	 * closed ones by their versions; an activity with no elements counts as containing only
	 * folders.
	 */
	public boolean containsOnlyFolders() throws VfsException
	{
		if (isOpen()) {
			IVfsActivityRecordedFolderItem[] activityElements = getElementsFromOpenActivity();
			for (int i = 0 ; i < activityElements.length ; i++) {
				IVfsActivityRecordedFolderItem activityElement = activityElements[i];
				if (activityElement.asFile() != null) {
					return false;
				}
			}
			return true;
		}
		else {  // closed activity
			IVfsVersion[] activityElements = getElementsFromClosedActivity();
			for (int i = 0 ; i < activityElements.length ; i++) {
				IVfsVersion activityElement = activityElements[i];
				if (activityElement.isFile()) {
					return false;
				}
			}
			return true;
		}
	}
	
	/**
	 * Always offers HANDLE_PROPERTIES and REFRESH. An open activity adds nothing more when its
	 * workspace is missing or unmodifiable or it is a propagation list, adds DELETE when empty,
	 * and otherwise adds seven checkin/upload/download actions, nine in total. A closed activity
	 * adds INTEGRATE, ACTIVATE and CONSOLIDATE whatever its workspace.
	 */
	public VfsActionOnActivity[] getActionsForCurrentState() throws VfsException
	{
		checkState();
		final ArrayList actions = new ArrayList();
		actions.add(VfsActionOnActivity.HANDLE_PROPERTIES);
		actions.add(VfsActionOnActivity.REFRESH);
		
		if (isOpen()) {
			// The null test comes first so isModifiable is never called on a missing workspace.
			if (getWorkspace() == null  ||  getWorkspace().isModifiable() == false) {
				// no further actions are allowed on an activity in an unmodifiable workspace folder
			}
			else if (isPropagationList()) {
				// only properties allowed
				return (VfsActionOnActivity[])actions.toArray(EMPTY_ACTIONS_ARRAY);			
			}
			else if (isEmpty()) {
				actions.add(VfsActionOnActivity.DELETE);
			}
			else {
				actions.add(VfsActionOnActivity.CHECKIN);
				actions.add(VfsActionOnActivity.UNCHECKOUT);
				actions.add(VfsActionOnActivity.UNCHECKOUT_UNCHANGED_ITEMS);
				actions.add(VfsActionOnActivity.UPLOAD);
				actions.add(VfsActionOnActivity.FORCE_UPLOAD);
				actions.add(VfsActionOnActivity.DOWNLOAD);
				actions.add(VfsActionOnActivity.FORCE_DOWNLOAD);
			};
		}
		else {
			actions.add(VfsActionOnActivity.INTEGRATE);
			actions.add(VfsActionOnActivity.ACTIVATE);
			actions.add(VfsActionOnActivity.CONSOLIDATE);
		}
		return (VfsActionOnActivity[])actions.toArray(EMPTY_ACTIONS_ARRAY);
	}

	public boolean isCurrentActivity()
    {
		checkState();
	    // Identity comparison: only this very instance counts as current.
	    if (this == getWorkspace().getCurrentActivity()) {
	    	try {
	            if (!isOpen()) {
	                // a closed activity is no longer the current one
		            ((VfsWorkspace)getWorkspace()).setCurrentActivity(null);
		            return false;
	            }
            } catch (VfsException e) {
	            // If the open state cannot be read, the failure is only traced and the activity is
	            // still reported as current.
	            LogUtil.traceCaughtException(LOCATION, e, 300 /*importance*/);
            }
            return true;
	    }
	    else {
	    	return false;
	    }
    }

	/**
	 * The workspace's default is consulted only when it is not in its initial state; otherwise the
	 * result is false.
	 */
	public boolean isDefaultActivity() throws VfsException
    {
		checkState();
		final VfsWorkspace workspace = (VfsWorkspace)getWorkspace();
		if (workspace != null) {
			IVfsActivity activity = null;
			try {
				if (!workspace.isDefaultActivityInitial()) {
					activity = workspace.getDefaultActivity();
				}
			}
			catch (VfsException e) {
				throw new VfsException("Get default activity of workspace failed", e);
			}
			if (this == activity) {
				return true;
			}
		}
    	return false;
    }

	/**
	 * Returns true only if the property could be read; every VcmFailure yields false, with 404
	 * traced at importance 300 and other codes at 500.
	 */
	boolean isDvActivityDefaultActivity()
	{
		IProperty defaultActivity = null;
		try {
			defaultActivity = m_dvActivity.getProperty(DEFAULT_ACTIVITY_PROPERTY_NAME);
		} catch (VcmFailure vcmFailure) {
			if (vcmFailure.getStatusCode() != 404) {
				LogUtil.traceCaughtExceptionWithStackTrace(LOCATION, vcmFailure, 500 /*importance*/);
			}
			else {
				// NOT_FOUND is traced with lower importance
				LogUtil.traceCaughtExceptionWithStackTrace(LOCATION, vcmFailure, 300 /*importance*/);
			}
		}
		return (defaultActivity != null);
	}

	/**
	 * Locally known elements decide first; only with none does the repository get asked.
	 */
	public boolean isEmpty()  throws VfsException
	{
		checkState();
		if (!m_activityElements.isEmpty()) {
			return false;
		}
		return isDvActivityEmpty(m_dvActivity);
	}
	
	/**
	 * Open is simply the inverse of the repository's closed flag; a failed lookup becomes a
	 * VfsException.
	 */
	public boolean isOpen() throws VfsException
	{
		checkState();
		try {
        	if (m_dvActivity.isClosed()) {
   				return false;
        	}
        	return true;
        } catch (VcmFailure vcmFailure) {
	        throw new VfsException("Getting activity state from repository failed", vcmFailure);
        }		
	}

	/**
	 * Reloads the activity and its elements, resolves its current workspace and, when elements
	 * exist and the workspace changed, moves cache entries and default/current markers from the
	 * old workspace to the new one.
	 */
	IVfsActivityElement[] refreshOpenActivityAndActivityElements() throws VfsException
	{
		final boolean new_realization = true;
		if (new_realization) {
			IActivityComposite activityComposite = null;
			try {
				activityComposite = m_dvActivity.createComposite(m_repository.getOpenActivityCompositeDef());
	        } catch(VcmFailure vcmFailure) {
	            throw new VfsException("Get content from open activity failed", vcmFailure);
	        }
	        // From here on every other method sees the reloaded activity.
	        m_dvActivity = activityComposite.getActivity();
           
	        final VfsWorkspace oldWorkspace = (m_workspaceSet.length == 0) ? null : m_workspaceSet[0];
	        VfsWorkspace newWorkspace = null;
	        try {
		        final IWorkspace dvWorkspace = m_dvActivity.getWorkspace();
				if (dvWorkspace != null) {
					// The workspace is looked up by decoded path first and by object id second; if
					// both miss, the refresh fails. An activity without a DeltaV workspace leaves
					// newWorkspace null.
					newWorkspace = (VfsWorkspace)getRepository().getWorkspaceByPathFromCache(dvWorkspace.getDecodedPath());
					if (newWorkspace == null) {
						newWorkspace = (VfsWorkspace)getRepository().getWorkspaceByOIDFromCache(dvWorkspace.getXCMObjectId());
					}
					if (newWorkspace == null) {
						throw new VfsException("Internal error: new workspace of activity is excluded by filter in client definition");
					}
				}
			} catch (VcmFailure vcmFailure) {
				throw new VfsException("Get workspace of activity failed", vcmFailure);
			}
	        // m_activityElements is read after this call to choose the cache update.
	        final IVfsActivityElement[] elements = refreshElementsFromOpenActivity(newWorkspace, activityComposite);
	        
	        // With no elements the activity is only dropped from the old workspace's open-activity
	        // cache.
	        if (m_activityElements.isEmpty()) {
				if (oldWorkspace != null) {
					oldWorkspace.removeActivityFromOpenActivityCache(this);
				}
	        }
	        else {
				if (oldWorkspace != newWorkspace) {
					// update workspace cache and default/current activities of workspace
					if (oldWorkspace != null) {
						// Default and current status are checked before the cache entry is
						// removed, so the old workspace's markers are reset first.
						if (isDefaultActivity()) {
							oldWorkspace.resetDefaultActivity();
						}
						if (isCurrentActivity()) {
							oldWorkspace.resetCurrentActivity();
						}
						oldWorkspace.removeActivityFromOpenActivityCache(this);
					}
					newWorkspace.addActivityToOpenActivityCache(this);
					
					// The new workspace learns of its default activity from the DeltaV property,
					// since the old workspace's marker was just reset.
					if (isDvActivityDefaultActivity()) {
						// set as default activity on workspace
						newWorkspace.initializeDefaultActivityOnWorkspace(this);
					}
				}
	        }
	        return elements;
		}
		else {
			return refreshElementsFromOpenActivity(m_workspaceSet[0]);
		}
	}
	
	IVfsActivityElement[] refreshElementsFromOpenActivity(IVfsWorkspace workspace, IActivityComposite activityComposite) throws VfsException
	{
		// Splits the composite into its content component and its VCR set map, which the
		// three-argument overload consumes.
		final IActivityContent dvActivityContentSet = activityComposite.getActivityContentComponent();
		final HashMap	   dvVcrSet = activityComposite.getVcrSet();
       	return refreshElementsFromOpenActivity(workspace, dvActivityContentSet, dvVcrSet);
	}
}
