package com.dranero.dtr.client.lib.vfs.impl;
import com.dranero.dtr.client.lib.deltavlib.IActivity;
import com.dranero.dtr.client.lib.deltavlib.IVersion;
import com.dranero.dtr.client.lib.deltavlib.IVersionControlledResource;
import com.dranero.dtr.client.lib.deltavlib.IWorkingResource;
import com.dranero.dtr.client.lib.deltavlib.VcmFailure;
import com.dranero.dtr.client.lib.deltavlib.xcm.ActivityCompositeDef;
import com.dranero.dtr.client.lib.deltavlib.xcm.IActivityComposite;
import com.dranero.dtr.client.lib.deltavlib.xcm.IActivityContent;
import com.dranero.dtr.client.lib.deltavlib.xcm.IClosedResource;
import com.dranero.dtr.client.lib.deltavlib.xcm.ICreatedResource;
import com.dranero.dtr.client.lib.vfs.IVersionedFileSystemManager;
import com.dranero.dtr.client.lib.vfs.IVfsActivity;
import com.dranero.dtr.client.lib.vfs.IVfsActivityElement;
import com.dranero.dtr.client.lib.vfs.IVfsActivityRecordedFolderItem;
import com.dranero.dtr.client.lib.vfs.IVfsCheckinCollision;
import com.dranero.dtr.client.lib.vfs.IVfsFolderItem;
import com.dranero.dtr.client.lib.vfs.IVfsPropagationList;
import com.dranero.dtr.client.lib.vfs.IVfsVersion;
import com.dranero.dtr.client.lib.vfs.IVfsWorkspace;
import com.dranero.dtr.client.lib.vfs.VfsActionStatus;
import com.dranero.dtr.client.lib.vfs.VfsActionType;
import com.dranero.dtr.client.lib.vfs.VfsException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Proxy for a DeltaVLib activity and the elements it contains.
 */
final class VfsActivity implements IVfsActivity, IVfsPropagationList
{
    // the underlying deltaV activity
    private IActivity m_dvActivity = null;
    // contains the activity elements in the activity   
    private HashMap m_activityElements = new HashMap();
    private static final IVfsVersion[] EMPTY_CLOSED_ACTIVITY_ITEMS;
    /**
     * Shared instance returned for empty activities instead of a new array on each call.
     */
    private static final IVfsActivityElement[] EMPTY_ACTIVITY_ELEMENTS;

    // the composite definition that will return the activity content elements as versions
    static final ActivityCompositeDef CLOSED_ACTIVITY_COMPOSITE_DEF;

    /**
     * Refreshes the activity elements in the activity proxy with new elements
     * from Vcm and local cache.
     */
    IVfsActivityElement[] refreshElementsFromOpenActivity(IVfsWorkspace workspace, IActivityContent dvActivityContentSet,
            HashMap dvVcrSet) throws VfsException
    {
        HashMap oldActivityElements = m_activityElements;
        m_activityElements = new HashMap();
        int contentSize = 0;
        int checkedOutCount = 0;
        int newCount = 0;
        int closedCount = 0;
        if (dvActivityContentSet != null)
        {
            checkedOutCount = dvActivityContentSet.checkedOutCount();
            newCount = dvActivityContentSet.createdCount();
            closedCount = dvActivityContentSet.closedCount();
            // The result array is laid out by kind: checked-out elements first, created next,
            // closed last. With 2 checked out, 1 created and 3 closed, contentSize is 6 and the
            // kinds fill indices 0-1, 2 and 3-5.
            contentSize = checkedOutCount + newCount + closedCount;
        }
        IVfsActivityElement[] refreshedElements;
        if (contentSize != 0)
        {
            refreshedElements = new IVfsActivityElement[contentSize];
            IVersionControlledResource dvVcr = null;
            ICreatedResource dvNewRes = null;
            IWorkingResource dvWRes = null;
            // refresh checked out resources 
            VfsException exception = null;
            for (int index = 0; index < checkedOutCount; index++)
            {
                // Reset on every pass so that a path missing from dvVcrSet yields null rather than
                // the previous resource's vcr.
                dvVcr = null;
                try
                {
                    dvWRes = dvActivityContentSet.nextCheckOutResource().getAsWorkingResource();
                    if (dvWRes != null) 
                    {
                        // A non-empty dvVcrSet is an already refreshed map from decoded path to
                        // vcr and saves a repository call per resource. Otherwise the vcr is
                        // fetched through the working resource.
                        if (dvVcrSet != null && dvVcrSet.size() > 0)
                        {
                            // get the corresponding vcr from the hash map which is already refreshed
                            String vcrPath = dvWRes.getUpdatedResourceDecodedPath();
                            if (vcrPath != null)
                            {
                                dvVcr = (IVersionControlledResource) dvVcrSet.get(vcrPath);
                            }
                        }
                        else
                        {
                            dvVcr = dvWRes.getUpdatedResource();
                        }
                    }
                }
                catch (VcmFailure vcmFailure)
                {
                    // Putting the old map back before throwing leaves the cache as it was before
                    // this refresh, and the partly built new map is dropped.
                    m_activityElements = oldActivityElements;
                    throw new VfsException("Get updated resource for a checked out resource failed: "
                            + vcmFailure.getMessage(), vcmFailure);
                }
                VfsActivityRecordedFolderItem checkedOutFolderItem = 
                    VfsActivityRecordedFolderItem.getVfsFolderItemForActivityElement(workspace, this, dvVcr, dvNewRes, dvWRes);
                String vfsVcrKey = checkedOutFolderItem.getAbsoluteRemotePath();
                // An element is reused only when the key it was stored under earlier
                // (getKeyForActivityCache, or the absolute remote path in addActivityElement)
                // equals the absolute remote path looked up here.
                if (!oldActivityElements.containsKey(vfsVcrKey))
                {
                    // for folders reuse the element of the first open activity on the folder
                    if (checkedOutFolderItem.asFolder() != null)
                    {
                        IVfsActivity[] vfsActivities = checkedOutFolderItem.getOpenActivities();
                        if ((vfsActivities.length != 0) && (vfsActivities[0] != null))
                        {
                            // A folder can be recorded in several open activities, and this reuses
                            // the element object of the first one. The result may still be null,
                            // which is handled below.
                            refreshedElements[index] = ((VfsActivity) vfsActivities[0]).getActivityElement(checkedOutFolderItem.getAbsoluteRemotePath());
                        }
                    }
                }
                else
                {
                    // replace the dv elements
                    refreshedElements[index] = (IVfsActivityElement) oldActivityElements.get(vfsVcrKey);
                    ((VfsActivityElement) refreshedElements[index]).setFolderItem(checkedOutFolderItem);
                }
                // Null here means a path that was not cached before, or a folder whose first open
                // activity holds no element for it.
                if (refreshedElements[index] == null)
                {
                    refreshedElements[index] = new VfsActivityElement(checkedOutFolderItem);
                }   
                m_activityElements.put(((VfsActivityElement) refreshedElements[index]).getKeyForActivityCache(), refreshedElements[index]);
            }
            // Cleared so the created-resource loop does not hand the last checked-out resource to
            // the factory along with the new one.
            dvVcr = null;
            dvWRes = null;
            // refresh created resources
            for (int index = checkedOutCount; index < checkedOutCount + newCount; index++)
            {
                try
                {
                    dvNewRes = dvActivityContentSet.nextCreatedResource();
                }
                catch (VcmFailure vcmFailure)
                {
                    m_activityElements = oldActivityElements;
                    throw new VfsException("Get new created resource failed: " + vcmFailure.getMessage(), vcmFailure);
                }
                VfsActivityRecordedFolderItem newResourceFolderItem = 
                    VfsActivityRecordedFolderItem.getVfsFolderItemForActivityElement(workspace, this, dvVcr, dvNewRes, dvWRes);
                String vfsNewKey = newResourceFolderItem.getAbsoluteRemotePath();
                if (!oldActivityElements.containsKey(vfsNewKey))
                {
                    refreshedElements[index] = new VfsActivityElement(newResourceFolderItem);
                }
                else
                {
                    // replace the dv elements
                    refreshedElements[index] = (IVfsActivityElement) oldActivityElements.get(vfsNewKey);
                    ((VfsActivityElement) refreshedElements[index]).setFolderItem(newResourceFolderItem);
                }
                m_activityElements.put(((VfsActivityElement) refreshedElements[index]).getKeyForActivityCache(), refreshedElements[index]);
            }
            // refresh closed resources
            IClosedResource dvClosedRes = null;
            for (int index = checkedOutCount + newCount; index < contentSize; index++)
            {
                try
                {
                    dvClosedRes = dvActivityContentSet.nextClosedResource();
                }
                catch (VcmFailure vcmFailure)
                {
                    m_activityElements = oldActivityElements;
                    throw new VfsException("Get closed resource failed: " + vcmFailure.getMessage(), vcmFailure);
                }
                IVfsVersion vfsVersion = new VfsVersion(getVfsManager(), dvClosedRes);
                // Closed entries are keyed by version URL, not by remote path.
                String vfsVcrKey = vfsVersion.getUrl();
                if (!oldActivityElements.containsKey(vfsVcrKey))
                {
                    refreshedElements[index] = new VfsActivityElement(vfsVersion, this);
                }
                else
                {
                    // replace the dv elements
                    refreshedElements[index] = (IVfsActivityElement) oldActivityElements.get(vfsVcrKey);
                    ((VfsActivityElement) refreshedElements[index]).setVersion(vfsVersion);
                }             
                m_activityElements.put(((VfsActivityElement) refreshedElements[index]).getKeyForActivityCache(), refreshedElements[index]);
            }
            if (exception != null)
            {
                VfsActionRecorder.log(VfsActionType.UNSPECIFIED, VfsActionStatus.FAILED, this, "Refreshing folder items in activity failed");
                throw new VfsException("Refreshing folder items in activity failed: " + this.getDisplayName() + " ( " + this.getName() + " ) ", exception);
            }
        }
        else
        {
            // update cache and remove elements from activity
            // but only if oldActivityElements is not empty
            if (!oldActivityElements.isEmpty())
            {
                Iterator oldActivityElementIterator = oldActivityElements.values().iterator();  
                while (oldActivityElementIterator.hasNext())
                {
                    VfsActivityElement oldActivityElement = (VfsActivityElement) oldActivityElementIterator.next();
                    VfsActivityRecordedFolderItem oldActivityRecordedItem = (VfsActivityRecordedFolderItem) oldActivityElement.getAsActivityRecordedFolderItem();
                    if (oldActivityRecordedItem != null) 
                    {
                        oldActivityRecordedItem.removeCheckedOutDvResource(this);
                        oldActivityRecordedItem.removeActivityAndResetActivityState(this);
                    }
                    oldActivityElement.setInvalid(true);
                }
            }
            refreshedElements = EMPTY_ACTIVITY_ELEMENTS;
        }
        
        // Every old element whose key did not survive is detached from this activity and
        // invalidated, and a writable local file is set read-only again. When the content was
        // empty, every old element reaches this loop.
        Iterator oldActivityElementIterator = oldActivityElements.values().iterator();
        while (oldActivityElementIterator.hasNext())
        {
            IVfsActivityElement oldactivityElement = (IVfsActivityElement) oldActivityElementIterator.next();
            String oldActivityElementKey = ((VfsActivityElement)oldactivityElement).getKeyForActivityCache();
            if (!m_activityElements.containsKey(oldActivityElementKey))
            {
                VfsActivityRecordedFolderItem oldActivityRecordedFolderItem =
                    (VfsActivityRecordedFolderItem) oldactivityElement.getAsActivityRecordedFolderItem();
                if (oldActivityRecordedFolderItem != null)
                {
                    oldActivityRecordedFolderItem.removeCheckedOutDvResource(this);
                    oldActivityRecordedFolderItem.removeActivityAndResetActivityState(this);
                    if (oldActivityRecordedFolderItem.asFile() != null)
                    {   
                        if (oldActivityRecordedFolderItem.getLocalFile() != null
                                && oldActivityRecordedFolderItem.getLocalFile().canWrite(false))
                        {
                            oldActivityRecordedFolderItem.getLocalFile().setReadOnly();
                        }
                    }
                }
                ((VfsActivityElement) oldactivityElement).setInvalid(true);
            }
        }
        
        // Listeners are told only when the set of keys changed. A refresh that merely replaces the
        // resources behind the same keys stays silent.
        if (oldActivityElements.size() != m_activityElements.size())
        {
            // the number of elements has changed
            getVfsManager().fireEventActivityItemsAddedOrRemoved(this);
        }
        else
        {
            Set oldKeys = oldActivityElements.keySet();
            // keySet() is a live view of the old map, so removeAll deletes those entries from
            // oldActivityElements itself, and the old map must not be read after this point. With
            // old keys {a,b} and new keys {a,c} the sizes match, {b} remains, and the event still
            // fires.
            oldKeys.removeAll(m_activityElements.keySet());
            if (!oldKeys.isEmpty())
            {
                getVfsManager().fireEventActivityItemsAddedOrRemoved(this);
            }
        }
        return refreshedElements;
    }
    
    /**
     * Refreshes the activity elements in the activity proxy.
     */
    IVfsActivityElement[] refreshElementsFromOpenActivity(IVfsWorkspace workspace) throws VfsException
    {
        IActivityContent dvActivityContentSet = null;
        try
        {
            dvActivityContentSet = m_dvActivity.getContent();
        }
        catch (VcmFailure vcmFailure)
        {
            throw new VfsException("Get activity elements from repository failed", vcmFailure);
        }
        // Passing no vcr map makes each checked-out resource fetch its vcr from the repository.
        return refreshElementsFromOpenActivity(workspace, dvActivityContentSet, null);
    }

    IVfsActivityElement getActivityElement(String urlPath)
    {
        // Returns null when nothing is cached under that key.
        return (IVfsActivityElement) m_activityElements.get(urlPath);
    }

    public IVfsActivityElement[] getElements() throws VfsException
    {
        checkState();
        // Order matters here. An empty activity never touches the cache, a filled cache is
        // returned without a repository call, and only an empty cache triggers a refresh of the
        // matching kind. Array order follows HashMap iteration, not repository order.
        if (isEmpty())
        {
            return EMPTY_ACTIVITY_ELEMENTS;
        }
        if (!m_activityElements.isEmpty())
        {
            return (IVfsActivityElement[]) m_activityElements.values().toArray(
                    new IVfsActivityElement[m_activityElements.size()]);
        }
        if (isOpen())
        {
            return refreshOpenActivityAndActivityElements();
        }
        return refreshClosedActivityAndActivityElements();
    }

    public IVfsActivityRecordedFolderItem[] getElementsFromOpenActivity() throws VfsException
    {
        checkState();
        if (isPropagationList())
        {
            // Being a propagation list here is an internal inconsistency. It is reported as an
            // unchecked exception rather than as a VfsException.
            throw new IllegalStateException("Internal error: Found activity that actually is propagation list: "
                    + this.getIdentifyingString());
        }
        if (!isOpen())
        {
            throw new VfsException("Activity is closed: " + this.getIdentifyingString());
        }
        if (isEmpty()) 
        {
            return new IVfsActivityRecordedFolderItem[0];
        }
        if (m_activityElements.isEmpty())
        {
            // The returned array is ignored, and the result is read back from the refreshed cache.
            refreshOpenActivityAndActivityElements();
        }

        return getFolderItemsFromCachedActivityElements();
    }
    
    /**
     * Elements of closed versions have no folder item and are left out, so the result can be
     * shorter than the cache.
     */
    private IVfsActivityRecordedFolderItem[] getFolderItemsFromCachedActivityElements()
    {
        List folderItems = new ArrayList();
        for (Iterator iter = m_activityElements.values().iterator(); iter.hasNext();)
        {
            IVfsActivityElement activityElement = (IVfsActivityElement) iter.next();
            IVfsActivityRecordedFolderItem folderItem = activityElement.getAsActivityRecordedFolderItem();
            if (folderItem != null)
            {
                folderItems.add(folderItem);
            }
        }
        return (IVfsActivityRecordedFolderItem[])
            folderItems.toArray(new IVfsActivityRecordedFolderItem[folderItems.size()]);
    }

    public IVfsVersion[] getElementsFromClosedActivity() throws VfsException
    {
        checkState();
        if (isOpen())
        {
            throw new VfsException("Activity is open");
        }
        if (isEmpty())
        {
            return EMPTY_CLOSED_ACTIVITY_ITEMS;
        }
        if (!m_activityElements.isEmpty())
        {
            Iterator activitIterator = m_activityElements.values().iterator();
            IVfsVersion[] vfsVersions = new IVfsVersion[m_activityElements.size()];
            int i = 0;
            // This loop only checks whether every cached entry yields a version. The answer itself
            // is rebuilt from the cache at the end.
            while (activitIterator.hasNext())
            {
                Object activityElement = activitIterator.next();
                if (activityElement instanceof IVfsVersion)
                {
                    vfsVersions[i] = (IVfsVersion) activityElement;
                }
                else if (!(activityElement instanceof IVfsActivityElement) || 
                         ((IVfsActivityElement) activityElement).getAsVersion() == null)
                {
                    // activity elements missing - refresh them
                    refreshClosedActivityAndActivityElements();
                    // The refresh replaced the map, so walking the old one stops here.
                    break;
                }
                else 
                {
                    vfsVersions[i] = ((IVfsActivityElement) activityElement).getAsVersion();
                }
                i++;
            }
        }
        else
        {
            refreshClosedActivityAndActivityElements();
        }
        
        return getVersionsFromCachedActivityElements();
    }

    private IVfsVersion[] getVersionsFromCachedActivityElements()
    {
        List versions = new ArrayList();  
        for (Iterator iter = m_activityElements.values().iterator(); iter.hasNext();)
        {
            IVfsActivityElement activityElement = (IVfsActivityElement) iter.next();
            IVfsVersion version = activityElement.getAsVersion();
            if (version != null)
            {
                versions.add(version);
            }
        }
        return (IVfsVersion[]) versions.toArray(new IVfsVersion[versions.size()]);
    }

    /**
     * Refreshes the activity elements in the cache of activity elements of an activity.
     */
    IVfsActivityElement[] refreshElementsFromClosedActivity(IActivityComposite activityComposite) throws VfsException
    {
        // The cache is replaced before anything is read, so an empty or null version set leaves it
        // empty.
        m_activityElements = new HashMap();
        IVersion dvVersions[] = activityComposite.getVersionSetComponent();
        if (dvVersions == null || dvVersions.length == 0)
        {
            return EMPTY_ACTIVITY_ELEMENTS;
        }
        IVfsActivityElement[] refreshedActivityElements = new IVfsActivityElement[dvVersions.length];
        for (int i = 0; i < dvVersions.length; i++)
        {
            refreshedActivityElements[i] =
                new VfsActivityElement(new VfsVersion(getVfsManager(), dvVersions[i]), this);
            m_activityElements.put(refreshedActivityElements[i].getUrl(), refreshedActivityElements[i]);
        }
        return refreshedActivityElements;
    }

    IVfsActivityElement[] refreshClosedActivityAndActivityElements() throws VfsException
    {
        IActivityComposite activityComposite = null;
        try
        {
            activityComposite = m_dvActivity.createComposite(CLOSED_ACTIVITY_COMPOSITE_DEF);
        }
        catch (VcmFailure vcmFailure)
        {
            throw new VfsException("Get version set from closed activity failed", vcmFailure);
        }
        // Keep the activity returned with the composite so later calls work on the refreshed one.
        m_dvActivity = activityComposite.getActivity();
        return refreshElementsFromClosedActivity(activityComposite);
    }

    int getNumberOfItems() throws VfsException
    {
        checkState();
        if (!m_activityElements.isEmpty())
        {
            return m_activityElements.size();
        }
        if (isDvActivityEmpty(m_dvActivity))
        {
            return 0;
        }
        try
        {
            // A closed activity is counted from its version paths without building elements, while
            // an open one needs a full refresh. Null paths count as 0.
            if (!m_dvActivity.isClosed())
            {
                return refreshOpenActivityAndActivityElements().length;
            }
            String[] dvVersionPaths = m_dvActivity.getVersionsPaths();
            return dvVersionPaths != null ? dvVersionPaths.length : 0;
        }
        catch (VcmFailure vcmFailure)
        {
            throw new VfsException("Get content set of activity failed", vcmFailure);
        }
    }

    void addActivityElement(IVfsFolderItem folderItem)
    {
        // Items without an activity-recorded view are not added. Entries are keyed by absolute
        // remote path.
        IVfsActivityRecordedFolderItem activityRecordedFolderItem = folderItem.asActivityRecordedFolderItem();
        if (activityRecordedFolderItem != null)
        {
            m_activityElements.put(folderItem.getAbsoluteRemotePath(), new VfsActivityElement(activityRecordedFolderItem));
        }
    }

    void addActivityElement(IVersionedFileSystemManager vfsManager, IVersion dvVersion) throws VfsException
    {
        VfsActivityElement vfsActivityElement =
            new VfsActivityElement(new VfsVersion((VersionedFileSystemManager) vfsManager, dvVersion), this);
        m_activityElements.put(vfsActivityElement.getKeyForActivityCache(), vfsActivityElement);
    }

    void resetActivityElementsAndState() throws VfsException
    {
        // Only folder-item elements are reset and invalidated, and version elements are simply
        // dropped by clear().
        for (Iterator elementIterator = m_activityElements.values().iterator(); elementIterator.hasNext();)
        {
            IVfsActivityElement vfsActivityElement = (IVfsActivityElement) elementIterator.next();
            IVfsActivityRecordedFolderItem vfsActRecItem = 
                vfsActivityElement.getAsActivityRecordedFolderItem();
            if (vfsActRecItem != null)
            {
                ((VfsActivityRecordedFolderItem) vfsActRecItem).refreshFolderItemStateAfterUncheckout(this);
                ((VfsActivityRecordedFolderItem) vfsActRecItem).refreshLocalFileSystemAfterUncheckout();
                ((VfsActivityElement) vfsActivityElement).setInvalid(true);
            }
        }
        // clean the elements in this activity
        m_activityElements.clear();
        // Workspace state is refreshed only after the cache is empty.
        refreshActivityWorkspaceStateAfterUncheckout();
    }

    void removeActivityElement(IVfsFolderItem folderItem)
    {
        m_activityElements.remove(folderItem.getAbsoluteRemotePath());
    }

    void removeActivityElement(IVfsVersion version)
    {
        m_activityElements.remove(version.getUrl());
    }

    public IVfsCheckinCollision[] checkIn() throws VfsException
    {
        checkState();
        // check if the workspace folder is modifiable
        try
        {
            // The modifiable check runs before any other step. Its failure is logged and rethrown
            // with the original cause.
            VfsWorkspace vfsWorkspace = (VfsWorkspace) getWorkspace();
            if (vfsWorkspace != null)
            {
                vfsWorkspace.checkIsModifiable();
            }
        }
        catch (VfsException vfsEx)
        {
            VfsException e =
                new VfsException("Checking in activity is not allowed because workspace folder is not modifiable", vfsEx);
            VfsActionRecorder.log(VfsActionType.UNSPECIFIED, VfsActionStatus.FAILED, this, e.getMessage());
            throw e;
        }
        if (isPropagationList())
        {
            throw new IllegalStateException("Internal error: Found activity that actually is propagation list: "
                    + this.getIdentifyingString());
        }
        VfsListenerHandler listenerHandler = getVfsManager().getListenerHandler();
        // Delayed listening is started only if it is off, and it is stopped in finally only by the
        // call that started it. This way an outer caller's delayed listening is never ended early,
        // even when checkIn throws.
        boolean wasInternalDelayedListeningTurnedOn = listenerHandler.isVfsInternalDelayedListeningTurnedOn();
        if (!wasInternalDelayedListeningTurnedOn)
        {
            listenerHandler.startVfsInternalDelayedListening();
        }
        try
        {
            return checkIn(true);
        }
        finally
        {
            if (!wasInternalDelayedListeningTurnedOn)
            {
                listenerHandler.stopVfsInternalDelayedListening();
            }
        }
    }

    /**
     * Same checks and listener handling as checkIn(); it differs only in passing false to
     * checkIn(boolean).
     */
    public IVfsCheckinCollision[] checkInWithoutUpload() throws VfsException
    {
        checkState();
        // check if the workspace folder is modifiable
        try
        {
            VfsWorkspace vfsWorkspace = (VfsWorkspace) getWorkspace();
            if (vfsWorkspace != null)
            {
                vfsWorkspace.checkIsModifiable();
            }
        }
        catch (VfsException vfsEx)
        {
            VfsException e =
                new VfsException("Checking in activity is not allowed because workspace folder is not modifiable", vfsEx);
            VfsActionRecorder.log(VfsActionType.UNSPECIFIED, VfsActionStatus.FAILED, this, e.getMessage());
            throw e;
        }
        if (isPropagationList())
        {
            throw new IllegalStateException("Internal error: Found activity that actually is propagation list: "
                    + this.getIdentifyingString());
        }
        VfsListenerHandler listenerHandler = getVfsManager().getListenerHandler();
        boolean wasInternalDelayedListeningTurnedOn = listenerHandler.isVfsInternalDelayedListeningTurnedOn();
        if (!wasInternalDelayedListeningTurnedOn)
        {
            listenerHandler.startVfsInternalDelayedListening();
        }
        try
        {
            return checkIn(false);
        }
        finally
        {
            if (!wasInternalDelayedListeningTurnedOn)
            {
                listenerHandler.stopVfsInternalDelayedListening();
            }
        }
    }
}
