/*
 * Adapts a DeltaV activity for the VFS layer. It answers whether the activity is integrated into a
 * workspace, builds lists of closed activities from an activity report, reverts unchanged
 * checkouts and checks preconditions for collision resolving. Integration workspaces are held in a
 * map from cached VFS workspace to DeltaV integration, which refreshIntegrationSet rebuilds from
 * the server and which the isIntegratedIn methods and isForceIntegrated read. getActivities merges
 * the open and closed lists. getClosedActivities temporarily changes the caller's query, restores
 * it in a finally block, and then has getClosedVfsActivities turn each DeltaV activity into a
 * VfsActivity bound to its creation workspace. Identity rests on the object id, which both equals
 * and hashCode use.
 */
package com.dranero.dtr.client.lib.vfs.impl;
import com.dranero.dtr.client.lib.deltavlib.IActivity;
import com.dranero.dtr.client.lib.deltavlib.IWorkspace;
import com.dranero.dtr.client.lib.deltavlib.VcmFailure;
import com.dranero.dtr.client.lib.deltavlib.properties.IProperty;
import com.dranero.dtr.client.lib.deltavlib.xcm.ActivityCompositeDef;
import com.dranero.dtr.client.lib.deltavlib.xcm.ActivityReportFactory;
import com.dranero.dtr.client.lib.deltavlib.xcm.IActivityComposite;
import com.dranero.dtr.client.lib.deltavlib.xcm.IActivityQuery;
import com.dranero.dtr.client.lib.deltavlib.xcm.IActivityReport;
import com.dranero.dtr.client.lib.deltavlib.xcm.IIntegration;
import com.dranero.dtr.client.lib.deltavlib.xcm.XCM;
import com.dranero.dtr.client.lib.protocol.util.LogUtil;
import com.dranero.dtr.client.lib.util.StringUtilities;
import com.dranero.dtr.client.lib.vfs.IVfsActivity;
import com.dranero.dtr.client.lib.vfs.IVfsActivityElement;
import com.dranero.dtr.client.lib.vfs.IVfsActivityRecordedFolderItem;
import com.dranero.dtr.client.lib.vfs.IVfsFile;
import com.dranero.dtr.client.lib.vfs.IVfsPropagationList;
import com.dranero.dtr.client.lib.vfs.IVfsVersion;
import com.dranero.dtr.client.lib.vfs.IVfsWorkspace;
import com.dranero.dtr.client.lib.vfs.VfsActionStatus;
import com.dranero.dtr.client.lib.vfs.VfsActionType;
import com.dranero.dtr.client.lib.vfs.VfsActivityState;
import com.dranero.dtr.client.lib.vfs.VfsException;
import com.dranero.dtr.client.lib.vfs.VfsRuntimeException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * One object serves both interfaces; getAsClosedActivity and getAsPropagationList decide at run
 * time which role the wrapped activity plays, based on its open state and its resource type
 * property.
 */
final class VfsActivity implements IVfsActivity,
                                   IVfsPropagationList {
    //
    // Member data
    //

    private IActivity m_dvActivity = null;

    // Activity elements, keyed by their absolute remote path
    private HashMap m_activityElements = new HashMap();

    /**
     * Maps each cached VfsWorkspace key to the IIntegration that records this activity's
     * integration there. updateIntegrationSet replaces the whole map rather than merging into it,
     * so entries that are no longer on the server disappear on each refresh.
     */
    private HashMap m_integrationSet = new HashMap();

    /**
     * Base list of activity properties requested for closed activities; getClosedActivities
     * appends the caller's additional properties to a copy of this list and does not change the
     * list itself.
     */
    static final ActivityCompositeDef CLOSED_ACTIVITY_COMPOSITE_DEF;
    
    /**
     * Typed zero-length array given to toArray so the result comes back as IVfsActivity[].
     */
    static final IVfsActivity[] EMPTY_ACTIVITY_ARRAY;

    /**
     * Typed zero-length array given to toArray so the result comes back as
     * IVfsActivityRecordedFolderItem[].
     */
    private static final IVfsActivityRecordedFolderItem[] EMPTY_OPEN_ACTIVITY_ITEMS;

    //
    // Methods
    //

    // //////////////////////////////////////////////////////////////
    // Implementation of IVfsActivity

    public boolean isIntegratedIn(IVfsWorkspace workspace) throws VfsException {
        // Looks in the cached integration map first and then in getIntegrationWorkspaces, matching
        // by reference in both cases. An open activity is rejected with an exception instead of
        // being answered with false.
        checkState();
        if (workspace == null) {
            throw new IllegalArgumentException("Null workspace given");
        }
        checkParameterState(workspace);
        if (isOpen()) {
            throw new VfsException("Activity can not be integrated into a workspace because it is still open"
                                   + ": " + getIdentifyingString());
        }

        // Keys are compared with ==, so a separate VfsWorkspace instance that stands for the same
        // workspace does not match here.
        for (Iterator dvIntegrationsIterator = getIntegrationSet().keySet()
                                                                  .iterator(); dvIntegrationsIterator
                .hasNext();) {
            VfsWorkspace integrationWorkspace = (VfsWorkspace)dvIntegrationsIterator
                    .next();
            if (integrationWorkspace == workspace) {
                return true;
            }
        }

        // Second source, consulted only when the map gives no match; candidates are again compared
        // by reference.
        IVfsWorkspace[] integrationWorkspaces = getIntegrationWorkspaces();
        for (int i = 0; i < integrationWorkspaces.length; i++) {
            IVfsWorkspace candidateWorkspace = integrationWorkspaces[i];
            if (candidateWorkspace == workspace) {
                return true;
            }
        }
        return false;
    }

    public boolean isIntegratedIn(String workspaceUrl) throws VfsException {
        checkState();
        // Null and empty URLs are both rejected. No parameter state check follows, because this
        // overload has no workspace object to check.
        if ((workspaceUrl == null) || (workspaceUrl.length() < 1)) {
            throw new IllegalArgumentException("Empty workspace Url given");
        }

        if (isOpen()) {
            throw new VfsException("Activity can not be integrated into a workspace because it is still open"
                                   + ": " + getIdentifyingString());
        }

        for (Iterator dvIntegrationsIterator = getIntegrationSet().keySet()
                                                                  .iterator(); dvIntegrationsIterator
                .hasNext();) {
            VfsWorkspace integrationWorkspace = (VfsWorkspace)dvIntegrationsIterator
                    .next();
            // The URL comparison is exact and case-sensitive, since it uses String.equals.
            if (integrationWorkspace.getUrl().equals(workspaceUrl)) {
                return true;
            }
        }

        // Fallback used when no cached workspace has a matching URL.
        String[] integrationWorkspaceUrls = getIntegrationWorkspacesUrls();
        for (int i = 0; i < integrationWorkspaceUrls.length; i++) {
            String integrationWorkspaceUrl = integrationWorkspaceUrls[i];
            if (integrationWorkspaceUrl.equals(workspaceUrl)) {
                return true;
            }
        }
        return false;
    }

    // ////////////////////////////////////////////////////////////
    // Additional private methods

    private Map getIntegrationSet() {
        return m_integrationSet;
    }

    /**
     * Rebuilds the map from the server's integrations. An integration whose workspace cannot be
     * read is traced and skipped, and one whose workspace path is not in the repository cache is
     * dropped. The map can therefore hold fewer entries than dvIntegrations: three integrations,
     * with one failing and one uncached, give a map of size one.
     */
    private void updateIntegrationSet(IIntegration[] dvIntegrations) {
        VfsRepository repository = getRepository();
        // A new map replaces the old one instead of clearing it, so a caller still holding the
        // earlier map from getIntegrationSet keeps an unchanged snapshot.
        m_integrationSet = new HashMap();
        for (int i = 0; i < dvIntegrations.length; i++) {
            IIntegration dvIntegration = dvIntegrations[i];
            IWorkspace dvIntegrationWorkspace = null;
            try {
                dvIntegrationWorkspace = dvIntegration.getWorkspace();
            } catch (VcmFailure vcmFailure) {
                String msg = "Getting one of the integration workspaces of activity failed ( "
                             + vcmFailure + " )";
                VfsException integrationException = new VfsException(msg + ": " + getIdentifyingString(),
                                 vcmFailure);
                LogUtil.traceCaughtException(LOCATION, integrationException, 300);
                continue;
            }
            // The cache is looked up by decoded path; a miss returns null, and that integration is
            // then left out.
            IVfsWorkspace workspace =
                repository.getWorkspaceByPathFromCache(dvIntegrationWorkspace
                        .getDecodedPath());
            if (workspace != null) {
                m_integrationSet.put(workspace, dvIntegration);
            }
        }
    }

    /**
     * Fetches integrations from the server. If the fetch fails, the failure is wrapped in a
     * VfsException and the existing map stays as it was, because updateIntegrationSet is never
     * reached.
     */
    private Map refreshIntegrationSet() throws VfsException {
        IIntegration[] dvIntegrations;
        try {
            dvIntegrations = m_dvActivity.getIntegrationSet();
        } catch (VcmFailure vcmFailure) {
            String msg = "Getting integration workspaces of activity failed ( "
                         + vcmFailure + " )";
            throw new VfsException(msg + ": " + getIdentifyingString(),
                                   vcmFailure);
        }
        updateIntegrationSet(dvIntegrations);
        return getIntegrationSet();
    }

    /**
     * The result lists open activities first and then closed ones, in the order the report
     * returned them.
     */
    static IVfsActivity[] getActivities(VfsRepository repository, IActivityQuery activityQuery,
            String[] additionalProperties, boolean containingFiles)
            throws VfsException {
        ArrayList activities = new ArrayList();

        activities.addAll(getOpenActivities(repository, activityQuery));
        activities.addAll(getClosedActivities(repository, activityQuery,
                                              additionalProperties, containingFiles));

        return (IVfsActivity[])activities.toArray(EMPTY_ACTIVITY_ARRAY);
    }

    static Collection getOpenActivities(VfsRepository repository, IActivityQuery activityQuery) {
        List activities = new ArrayList();

        if (activityQuery.getClosedOnly()) {
            // Return no activities
            return activities;
        }

        // Open activities are not collected here, so the result stays empty
        return activities;
    }

    /**
     * Runs an activity report at the repository's path and wraps each closed activity it returns.
     * The caller's query object is changed for the select call and restored in finally, so it
     * comes back with its original flags even when the report throws.
     */
    static Collection getClosedActivities(VfsRepository repository, IActivityQuery activityQuery,
            String[] additionalProperties, boolean containingFiles)
            throws VfsException {

        List visibleClosedDvActivities;

        // A query limited to opened activities yields no closed ones, and the report is not run at
        // all.
        if (activityQuery.getOpenedOnly()) {
            return new ArrayList();
        }

        IActivityReport activityReport = 
            ActivityReportFactory.getInstance().createReport(repository.getConnectionTemplateId(),
                                                             repository.getAbsoluteRemotePath()
        );
        IActivity[] activities = new IActivity[0];

        // Both flags are saved here so that the finally block can restore them after the select.
        boolean originalClosedOnly = activityQuery.getClosedOnly();
        boolean originalApplyToActivitiesContainingFiles = activityQuery
                .getApplyToActivitiesContainingFiles();

        // Forces the report to return only closed activities, whatever the caller set.
        activityQuery.setClosedOnly(true);

        // The caller's additional properties are appended to the base definition's properties in a
        // fresh composite definition.
        String[] properties = 
            StringUtilities.concatenateStringArrays(CLOSED_ACTIVITY_COMPOSITE_DEF.activityProperties,
                                                    additionalProperties);
        ActivityCompositeDef compositeDef = new ActivityCompositeDef();
        compositeDef.activityProperties = properties;

        // Filtering on activities that contain files is switched on only when it was requested and
        // the repository offers the CONTAINS_FILES option; otherwise the query keeps its existing
        // setting.
        if (containingFiles) {
            if (repository.getActivityQueryOptions().
                    containsKey(VfsRepositoryOptions.ActivityQueryOption.CONTAINS_FILES)) {
                activityQuery.applyToActivitiesContainingFiles(true);
            }
        }

        IActivityComposite[] activityComposite = null;
        try {
            activityComposite = activityReport.select(activityQuery,
                                                      compositeDef);
        } catch (VcmFailure vcmFailure) {
            // Status 404 from the report means there are no closed activities and yields an empty
            // array; any other status becomes a VfsException.
            if (vcmFailure.getStatusCode() != 404) {
                throw new VfsException("Activity report failed"
                                       + vcmFailure.getMessage(), vcmFailure);
            } else {
                // Not found: no closed activities
                LogUtil.traceCaughtException(LOCATION, vcmFailure, 300); 
                activityComposite = new IActivityComposite[0];
            }
        } finally {
            activityQuery.setClosedOnly(originalClosedOnly);
            activityQuery
                    .applyToActivitiesContainingFiles(originalApplyToActivitiesContainingFiles);
        }

        // Each composite is unwrapped to its IActivity, keeping the report's order.
        activities = new IActivity[activityComposite.length];
        
        for (int i = 0; i < activityComposite.length; i++) {
            activities[i] = activityComposite[i].getActivity(); 
        }  
        visibleClosedDvActivities = Arrays.asList(activities);

        return getClosedVfsActivities(repository, visibleClosedDvActivities);
    }

    /**
     * Creates the VfsActivities for the delta v activities.
     */
    static Collection getClosedVfsActivities(VfsRepository repository, 
                                             Collection visibleClosedDvActivities) {
        // Each DeltaV activity becomes a new VfsActivity. An activity whose workspace cannot be
        // read is recorded as skipped with a warning, and one without a workspace is dropped.
        // Every remaining activity gets its cached creation workspace or, when that path is not
        // cached, the raw DeltaV workspace as an invisible workspace.
        ArrayList vfsActivities = new ArrayList(visibleClosedDvActivities.size());
        Iterator dvActivityIterator = visibleClosedDvActivities.iterator();
        while (dvActivityIterator.hasNext()) {
            IActivity dvActivity = (IActivity)dvActivityIterator.next();
            VfsActivity vfsActivity = new VfsActivity(repository, dvActivity);
            IWorkspace dvWorkspace = null;
            try {
                dvWorkspace = dvActivity.getWorkspace();
            } catch (VcmFailure vcmFailure) {
                VfsException workspaceException = new VfsException("Getting workspace of activity failed" + 
                        ": " + vfsActivity.getIdentifyingString(), vcmFailure);
                String msg = "Getting closed activity failed";
                new VfsException(msg + 
                        ": " + getIdentifyingString(dvActivity), workspaceException);
                VfsActionRecorder.log(VfsActionType.UNSPECIFIED, VfsActionStatus.SKIPPED_BUT_WARN, 
                        dvActivity, msg);
                continue;
            }
            if (dvWorkspace == null) {
                // Activity can be ignored
                continue;
            }

            // The result of the cache lookup by decoded path decides between a visible and an
            // invisible creation workspace.
            IVfsWorkspace creationWorkspace = repository.getWorkspaceByPathFromCache(dvWorkspace
                    .getDecodedPath());
            if (creationWorkspace != null) {
                vfsActivity.setWorkspaceForClosedActivity(creationWorkspace);
            } else {
                vfsActivity.setInvisibleWorkspace(dvWorkspace);
            }
            vfsActivities.add(vfsActivity);
        }

        return vfsActivities;
    }

    // //////////////////////////////////////////////////////////////
    // Uncheckout of unchanged activity elements

    public void uncheckoutUnchangedActivityElements() throws VfsException {
        // Reverts checkouts of items that have no recorded changes in this activity and leaves
        // local file content untouched. The steps run in this order: the workspace must be
        // modifiable, a propagation list is rejected, and then closed or empty activities are
        // logged as skipped and return without error.
        checkState();
        VfsWorkspace workspace = (VfsWorkspace)getWorkspace();
        try {
            if (workspace != null) {
                // A null workspace skips the modifiable check entirely.
                workspace.checkIsModifiable();
            }
        } catch (VfsException ex) {
            String msg = "Uncheckout activity is not allowed because workspace is not modifiable";
            VfsActionRecorder.log(VfsActionType.UNSPECIFIED, VfsActionStatus.FAILED, 
                      this, msg);
            throw new VfsException(msg + ": " + this.getDisplayName() + " in " + workspace.getBrowsePath(), ex);
        }

        if (isPropagationList()) {
            throw new IllegalStateException(
                                            "Internal error: Found activity that actually is propagation list: "
                                            + getIdentifyingString());
        }
        if (!isOpen()) {
            String msg = "Activity is closed";
            VfsActionRecorder.log(VfsActionType.UNCHECKOUT, VfsActionStatus.SKIPPED, 
                    this, msg);
            LogUtil.infoLogException(LOCATION, new Exception(msg + ": " + this.getDisplayName()), true);
            return;
        }
        if (isEmpty()) {
            String msg = "Activity is empty";
            VfsActionRecorder.log(VfsActionType.UNCHECKOUT, VfsActionStatus.SKIPPED, 
                    this, msg);
            LogUtil.infoLogException(LOCATION, new Exception(msg + ": " + this.getDisplayName()), true);
            return;
        }

        // Nothing to revert when every element has recorded changes; this is logged as skipped.
        List unchangedActivityElements = getUnchangedItems();
        if (unchangedActivityElements.isEmpty()) {
            VfsActionRecorder.log(VfsActionType.UNCHECKOUT, VfsActionStatus.SKIPPED, 
                      this, "All activity items have been changed");
            return;
        }

        // The flag tracks partial success. A failing item is traced and does not stop the loop,
        // and the state refresh and event below run if at least one item succeeded.
        boolean atLeastOneUncheckoutDone = false;
        for (int i = 0; i < unchangedActivityElements.size(); i++) {
            VfsActivityRecordedFolderItem activityElement = 
                (VfsActivityRecordedFolderItem)unchangedActivityElements.get(i);
            try {
                // For each item, the uncheckout runs first and then the folder item state and the
                // sync database entry are refreshed, in that order; DONT_CHANGE_FILE_CONTENT keeps
                // the local file as it is.
                activityElement.pureUncheckout(this,
                                               VfsActivityRecordedFolderItem.ActionOnLocalDisc.DONT_CHANGE_FILE_CONTENT);
                activityElement.refreshFolderItemStateAfterUncheckout(this);
                activityElement.refreshSyncDBEntryAfterUncheckout();

                // Make data sets identical ...
                IVfsActivityElement element = getActivityElement(activityElement
                        .getAbsoluteRemotePath());
                // A missing activity element for that remote path is tolerated.
                if (element != null) {
                    ((VfsActivityElement)element).setInvalid(true);
                }

                atLeastOneUncheckoutDone = true;
            } catch (VfsException e) {
                LogUtil.traceCaughtException(LOCATION, e, 300); 
            }
        }

        if (atLeastOneUncheckoutDone) {
            // The state refresh receives the whole unchanged list, including items whose
            // uncheckout failed.
            refreshActivityStateAfterUncheckouts(unchangedActivityElements);
        }

        if (atLeastOneUncheckoutDone) {
            // Listeners are notified once, after all items have been processed.
            getVfsManager().fireEventActivityItemsAddedOrRemoved(this);
        }
        return;
    }

    public IVfsActivityRecordedFolderItem[] getUnchangedActivityElements() 
            throws VfsException {
        // Unlike uncheckoutUnchangedActivityElements, this makes no open or empty check and goes
        // straight to getUnchangedItems.
        checkState();
        if (isPropagationList()) {
            throw new IllegalStateException(
                                            "Internal error: Found activity that actually is propagation list: "
                                            + getIdentifyingString());
        }

        List unchangedActivityElements = getUnchangedItems();
        return (IVfsActivityRecordedFolderItem[])unchangedActivityElements
                .toArray(EMPTY_OPEN_ACTIVITY_ITEMS);
    }

    /**
     * An element counts as unchanged when hasActivityRecordedChangesIn(this) is false. The result
     * keeps the order of getElementsFromOpenActivity and is empty when there are no elements.
     */
    private List getUnchangedItems() throws VfsException {
        ArrayList unchangedActivityElements = new ArrayList();

        IVfsActivityRecordedFolderItem[] activityElements = getElementsFromOpenActivity();
        for (int i = 0; i < activityElements.length; i++) {
            VfsActivityRecordedFolderItem activityElement = 
                (VfsActivityRecordedFolderItem)activityElements[i];
            if (!activityElement.hasActivityRecordedChangesIn(this)) {
                unchangedActivityElements.add(activityElement);
            }
        }
        return unchangedActivityElements;
    }

    /**
     * Equality is decided by object id. Comparing two distinct instances that share the id of an
     * open activity throws VfsRuntimeException instead of returning true, so each open activity
     * must be represented by a single instance. Checked exceptions from the id or state lookup are
     * rethrown unchecked because equals cannot declare them.
     */
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof VfsActivity)) {
            return false;
        }

        // Two activities are equal if their object IDs match. Two distinct
        // instances of the same open activity are treated as an internal error.
        
        VfsActivity activityToCompareWith = (VfsActivity)obj;
        boolean sameObjectIds = false;

        // Try resolvement by object IDs ...
        try {
            sameObjectIds = pureGetObjectId().equals(activityToCompareWith
                    .pureGetObjectId());

        } catch (VfsException e) {
            throw new VfsRuntimeException(e.getMessage(), e);
        }

        // Detect if situation as described above is met ...
        try {
            // For closed activities, separate instances with the same id are simply equal.
            if (pureGetState() == VfsActivityState.OPEN && sameObjectIds) {
                throw new VfsRuntimeException(
                                              "Internal error: two instances of same open activity detected ("
                                              + getUrl() + ").");
            }

        } catch (VfsException e) {
            throw new VfsRuntimeException(e.getMessage(), e);
        }

        return sameObjectIds;
    }

    /**
     * Hashes the same object id that equals compares, so the two methods stay consistent.
     */
    public int hashCode() {
        try {
            return pureGetObjectId().hashCode();

        } catch (VfsException e) {
            throw new VfsRuntimeException(e.getMessage(), e);
        }
    }

    public boolean isForeign() throws VfsException {
        checkState();
        // Delegates to the static check, using this activity's repository and DeltaV activity.
        return isForeignDvActivity(getRepository(), getDeltaVActivity());
    }

    /**
     * Returns this only for an activity that is closed and is not a propagation list. A failed
     * lookup is traced and gives null rather than an exception.
     */
    public IVfsActivity getAsClosedActivity() {
        checkState();
        try {
            return (!isOpen() && !isPropagationList(getDeltaVActivity())) ? this
                                                                         : null;
        } catch (VfsException e) {
            LogUtil.traceCaughtException(LOCATION, e, 300); 
            return null;
        }
    }

    public IVfsPropagationList getAsPropagationList() {
        // Returns this when the resource type marks a propagation list; a failed lookup is traced
        // and gives null.
        checkState();
        try {
            return (isPropagationList()) ? this : null;
        } catch (VfsException e) {
            LogUtil.traceCaughtException(LOCATION, e, 300); 
            return null;
        }
    }

    public IVfsVersion[] getElementsFromVersionSet() throws VfsException {
        // The version set of this object is the element list of the closed activity.
        return getElementsFromClosedActivity();
    }

    public Date getLastModified() throws VfsException {
        // The last modification time is the check-in date.
        return getCheckedInDate();
    }

    // //////////////////////////////////////////////////////////////
    // Additional private methods

    private static boolean isPropagationList(IActivity dvActivity)
            throws VfsException {
        // Reads the resource type property. A missing property counts as not a propagation list,
        // and only the exact, case-sensitive value PROPAGATION_LIST matches.
        String resourceType = null;
        try {
            IProperty property = dvActivity
                    .getProperty(VfsXcmProperty.RESOURCE_TYPE
                            .getCompletePropertyName());
            resourceType = (property == null) ? null : property.getValue();
        } catch (VcmFailure vcmFailure) {
            throw new VfsException("Getting type of version set failed"
                                   + " (" + vcmFailure.getMessage() + "): "
                                   + dvActivity.getPath(), vcmFailure);
        }
        return resourceType != null
               && resourceType.equals("PROPAGATION_LIST");
    }

    private boolean isPropagationList() throws VfsException {
        return isPropagationList(getDeltaVActivity());
    }

    // //////////////////////////////////////////////////////////////
    // Public further methods
    public String getPropagationRequestID() throws VfsException {
        // Returns null when the activity carries no propagation request id property; a server
        // failure becomes a VfsException.
        checkState();

        try {
            IProperty property = getDeltaVActivity()
                    .getProperty(VfsXcmProperty.PROPAGATION_REQUEST_ID
                            .getCompletePropertyName());
            return property == null ? null : property.getValue();
        } catch (VcmFailure vcmFailure) {
            throw new VfsException("Getting type of version set failed"
                                   + " (" + vcmFailure.getMessage() + "): "
                                   + getIdentifyingString(), vcmFailure);
        }
    }

    // //////////////////////////////////////////////////////////////
    // Methods for helping implementing collision resolving

    void checkPreconditionForCollisionResolving(
            String absoluteRemotePathOfCorrespondingFolderItemToVersion)
            throws VfsException {
        // m_activityElements is keyed by absolute remote path, so a single key lookup tells
        // whether the folder item is already checked out in this activity.
        if (m_activityElements.containsKey(absoluteRemotePathOfCorrespondingFolderItemToVersion)) {
            throw new VfsException(
                                   "The corresponding file "
                                   + absoluteRemotePathOfCorrespondingFolderItemToVersion
                                   + " is already checked-out in the activity"
                                   + " [" + getIdentifyingString() + "].");
        }
    }

    void checkPreconditionConcerningCollisionResolving(IVfsFile file) throws VfsException {
        IVfsActivityElement activityElement;
        IVfsVersion version;
        IVfsFile vfsFile;

        // Scans every element. Each version element is mapped to its file in this activity's
        // workspace, and the check fails when that file has the same remote path as the given
        // file. Non-version elements and versions without a corresponding file are ignored.
        for (Iterator iter = m_activityElements.values().iterator(); iter.hasNext();) {
            activityElement = (IVfsActivityElement)iter.next(); 
            if ((version = activityElement.getAsVersion()) != null) {
                vfsFile = version.getCorrespondingFile(getWorkspace());
                String path = file.getAbsoluteRemotePath();
                if (vfsFile != null && vfsFile.getAbsoluteRemotePath().equals(path)) {
                    throw new VfsException("A discard target version of the resource is already in the activity \""
                                           + getIdentifyingString() + "\".");
                }
            }
        }
    }
    
    public Object[] getChildrenObjects() throws VfsException {
        // Child objects come from the manager's properties feature for the wrapped DeltaV
        // activity.
        return getVfsManager().getPropertiesFeature().getChildrenObjects(getDeltaVActivity());
    }
    
    /**
     * Returns true if the activity has been force-integrated into the
     * workspace with the given remote path, false if not.
     * 
     * @throws VfsException
     */
    public boolean isForceIntegrated(String workspaceRemotePath)
            throws VfsException {
        // Reads only the cached integration map and does not refresh it first. Workspace paths are
        // compared case-insensitively and the first match wins. Only the first child of the
        // integration options property is examined, and its name is compared case-insensitively
        // with the force-integrate name.
        boolean forceIntegratedFlag = false;
        String ForceIntegratedOption = null;
        IIntegration dvIntegration = null;

        for (Iterator dvIntegrationsIterator = getIntegrationSet().keySet()
                .iterator(); dvIntegrationsIterator.hasNext();) {
            VfsWorkspace integrationWorkspace = 
                (VfsWorkspace)dvIntegrationsIterator.next();
            if ((integrationWorkspace.getAbsoluteRemotePath())
                    .equalsIgnoreCase(workspaceRemotePath)) {
                dvIntegration = (IIntegration)(getIntegrationSet()
                        .get(integrationWorkspace));
                break;
            }
        }

        // When no workspace matches, dvIntegration stays null and the result is false, with no
        // server call.
        if (dvIntegration != null) {
            try {
                IProperty integrationOptions = dvIntegration
                        .getProperty(XCM.INTEGRATION_OPTIONS.qualifiedName);
                if ((integrationOptions != null)
                        && integrationOptions.getFirstChild() != null) {
                    ForceIntegratedOption = (integrationOptions
                            .getFirstChild()).getName();
                    if (ForceIntegratedOption
                            .equalsIgnoreCase(XCM.FORCE_INTEGRATE.localName)) {
                        forceIntegratedFlag = true;
                    }
                }
            } catch (VcmFailure e) {
                // The VcmFailure is passed on only through its message text.
                throw new VfsException("Error occured while fetching Integration options : "
                                       + e.getMessage());
            }
        }
        return forceIntegratedFlag;
    }
}
