package com.dranero.dtr.client.lib.vfs.impl;

import com.dranero.dtr.client.lib.protocol.util.LogUtil;
import com.dranero.dtr.client.lib.deltavlib.IActivity;
import com.dranero.dtr.client.lib.deltavlib.IWorkingResource;
import com.dranero.dtr.client.lib.deltavlib.VcmFailure;
import com.dranero.dtr.client.lib.vfs.IVersionedFileSystemManager;
import com.dranero.dtr.client.lib.vfs.IVfsActivity;
import com.dranero.dtr.client.lib.vfs.IVfsActivityElement;
import com.dranero.dtr.client.lib.vfs.IVfsActivityRecordedFolderItem;
import com.dranero.dtr.client.lib.vfs.IVfsCheckinCollision;
import com.dranero.dtr.client.lib.vfs.IVfsGenericFolder;
import com.dranero.dtr.client.lib.vfs.IVfsPropagationList;
import com.dranero.dtr.client.lib.vfs.IVfsVersion;
import com.dranero.dtr.client.lib.vfs.IVfsWorkspace;
import com.dranero.dtr.client.lib.vfs.VfsActionOnFolderItem;
import com.dranero.dtr.client.lib.vfs.VfsActionStatus;
import com.dranero.dtr.client.lib.vfs.VfsActionType;
import com.dranero.dtr.client.lib.vfs.VfsException;
import com.dranero.dtr.client.lib.vfs.VfsExceptionCategory;
import com.dranero.dtr.client.lib.vfs.VfsFolderItemActivityState;
import com.dranero.dtr.client.lib.vfs.VfsFolderItemLocationState;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

final class VfsActivity implements IVfsActivity, IVfsPropagationList {

    private VersionedFileSystemManager m_vfsManager = null;
    private IActivity m_dvActivity = null;
    private HashMap m_activityElements = new HashMap<>();
    /**
     * Holds at most one workspace, always in slot 0; null when none is associated.
     */
    private VfsWorkspace[] m_workspaceSet = new VfsWorkspace[1];
    private static final IVfsCheckinCollision[] EMPTY_CHECKIN_COLLISIONS;

    /**
     * When set, uncheckout runs under the item's macro lock with m_operation. The element
     * bookkeeping and refreshes are then left untouched.
     */
    private boolean m_macroLock = false;
    private VfsOperation m_operation = null;
    
    /**
     * Undoes the checkouts in checkout-root order. The TreeMap's first value is the checkout root,
     * handled alone first. The second pass handles items still CHECKED_OUT_FOR_EDIT. The third
     * pass handles CREATE/DELETE items whose parent is no longer checked out. State is read again
     * on each item, so items already reset by an earlier uncheckout are skipped. A cancellation
     * aborts the whole run; any other VfsException is traced and the next item is tried.
     */
    private void pureUncheckOutBasedOnCheckoutRoot(TreeMap checkedOutItemsBasedOnCheckoutRoot)
    throws VfsException{
        if(checkedOutItemsBasedOnCheckoutRoot.isEmpty()){
            return;
        }
        
        // uncheckout all folder items and the activity state of their children.
        VfsInternalProgressMonitor monitor = getVfsManager().getCurrentProgressMonitor();
        Iterator it = checkedOutItemsBasedOnCheckoutRoot.values().iterator();
        // Never fails on an empty map, because the empty case returned above.
        IVfsActivityElement activityElementRoot = (IVfsActivityElement)it.next();
        VfsActivityRecordedFolderItem folderItemRoot = 
                        (VfsActivityRecordedFolderItem)activityElementRoot.getAsActivityRecordedFolderItem();
        try{//step 1: first deal with the root; only a cancellation is rethrown.
            // Cancellation is checked before each item. The monitor's reason, when present, is
            // appended to the logged message before the exception is thrown.
            if(monitor.isCanceled()){
                VfsException e = new VfsException(VfsExceptionCategory.OPERATION_CANCELED);
                VfsActionRecorder.log(VfsActionType.UNCHECKOUT, VfsActionStatus.FAILED, folderItemRoot, 
                         monitor.getCancellationReason() == null ? e.getMessage() : 
                                    (e.getMessage() + monitor.getCancellationReason())  );
                throw e;                 
            }
            monitor.setTaskName(VfsActionOnFolderItem.UNCHECKOUT.getText());
            monitor.onSubTaskBegin(folderItemRoot.getName());
            
            // Under the macro lock, only the uncheckout itself runs, with m_operation set on the
            // item. Removing the activity element and refreshing state and the sync DB are left
            // out in that mode.
            if(m_macroLock){
                folderItemRoot.setMacroLock(true, m_operation);
                folderItemRoot.pureUncheckout(this);
                folderItemRoot.setMacroLock(false, null);
            }else{
                folderItemRoot.pureUncheckout(this);
            }
            if(!m_macroLock){
                m_activityElements.remove(folderItemRoot.getAbsoluteRemotePath());
                folderItemRoot.refreshFolderItemStateAfterUncheckout(this);
                folderItemRoot.refreshSyncDBEntryAfterUncheckout();
                // An element whose item ended up NOT_CHECKED_OUT is flagged invalid rather than
                // relying on its removal alone.
                if(folderItemRoot.getActivityState() == VfsFolderItemActivityState.NOT_CHECKED_OUT){
                    ((VfsActivityElement)activityElementRoot).setInvalid(true);//avoid check-in error.
                }                
            }            
        }catch(VfsException e){
            // Only cancellation (explicit, by veto, or flagged on the monitor) stops the run.
            // Other failures are traced so the remaining items are still processed.
            if( e.getCategory() == VfsExceptionCategory.OPERATION_CANCELED ||
                e.getCategory() == VfsExceptionCategory.OPERATION_CANCELED_BY_VETO ||
                    monitor.isCanceled() ){
                    throw e;                
            }      		
            LogUtil.traceCaughtException(LOCATION, e, 300);            
        }
      
        while(it.hasNext()){
            IVfsActivityElement activityElement = (IVfsActivityElement)it.next();
            VfsActivityRecordedFolderItem folderItem = 
                            (VfsActivityRecordedFolderItem)activityElement.getAsActivityRecordedFolderItem();
            // Read now, not when the map was built: if an earlier uncheckout in this run already
            // reset this item, it no longer matches and is skipped.
            if(folderItem.getActivityState() != VfsFolderItemActivityState.CHECKED_OUT_FOR_EDIT){//depends on the sequence!
                continue;
            }
            // From here on folderItemRoot is the current item, so the calls below and the error
            // handling act on this item, not on the first root.
            folderItemRoot = folderItem;//keep the value for the error handling.
            try{
                if(monitor.isCanceled()){
                    VfsException e = new VfsException(VfsExceptionCategory.OPERATION_CANCELED);
                    VfsActionRecorder.log(VfsActionType.UNCHECKOUT, VfsActionStatus.FAILED, folderItem, 
                             monitor.getCancellationReason() == null ? e.getMessage() : 
                                    (e.getMessage() + monitor.getCancellationReason())  );
                    throw e;                 
                }
                monitor.setTaskName(VfsActionOnFolderItem.UNCHECKOUT.getText());
                monitor.onSubTaskBegin(folderItem.getName());
                
                if(m_macroLock){
                    folderItemRoot.setMacroLock(true, m_operation);
                    folderItemRoot.pureUncheckout(this);
                    folderItemRoot.setMacroLock(false, null);
                    continue;
                }
                folderItemRoot.pureUncheckout(this);
                m_activityElements.remove(folderItemRoot.getAbsoluteRemotePath());
                folderItemRoot.refreshFolderItemStateAfterUncheckout(this);
                folderItemRoot.refreshSyncDBEntryAfterUncheckout();
                if(folderItemRoot.getActivityState() == VfsFolderItemActivityState.NOT_CHECKED_OUT){
                    ((VfsActivityElement)activityElement).setInvalid(true);//avoid check-in error.
                }
                monitor.onProgress(1);
            }catch(VfsException e){
                if( e.getCategory() == VfsExceptionCategory.OPERATION_CANCELED ||
                    e.getCategory() == VfsExceptionCategory.OPERATION_CANCELED_BY_VETO ||
                        monitor.isCanceled() ){
                        throw e;                
                }      		
                LogUtil.traceCaughtException(LOCATION, e, 300);
            }
            
        }//end for first while

        // With the macro lock the CREATE/DELETE pass is skipped entirely, so locally added files
        // and their state stay as they are.
        if(m_macroLock){
            return;
        }
        
        it = checkedOutItemsBasedOnCheckoutRoot.values().iterator();
        while(it.hasNext()){
            IVfsActivityElement activityElement = (IVfsActivityElement)it.next();
            VfsActivityRecordedFolderItem folderItem = 
                            (VfsActivityRecordedFolderItem)activityElement.getAsActivityRecordedFolderItem();
            if( folderItem.getActivityState() != VfsFolderItemActivityState.CHECKED_OUT_FOR_CREATE &&
                folderItem.getActivityState() != VfsFolderItemActivityState.CHECKED_OUT_FOR_DELETE){//depends on the sequence!
                continue;
            }
    		IVfsGenericFolder vfsFolder = null;
    		try{
    			// If the parent cannot be resolved, the item is traced and skipped; it stays in
    			// m_activityElements.
    			vfsFolder = folderItem.getRealParent();
    		}catch(VfsException e){
    		    LogUtil.traceCaughtException(LOCATION, e, 300);
    		    continue;
    		}
            // An item whose real parent is still checked out in this activity is skipped here and
            // stays recorded.
            if((vfsFolder.asActivityRecordedFolderItem() != null) && 
                                    ((VfsActivityRecordedFolderItem)vfsFolder).isCheckedOut(this)){
                continue;
            }
            
            try{
                if(monitor.isCanceled()){
                    VfsException e = new VfsException(VfsExceptionCategory.OPERATION_CANCELED);
                    VfsActionRecorder.log(VfsActionType.UNCHECKOUT, VfsActionStatus.FAILED, folderItem, 
                             monitor.getCancellationReason() == null ? e.getMessage() : 
                                    (e.getMessage() + monitor.getCancellationReason())  );
                    throw e;                 
                }
                // Runs before the state and sync DB refresh and before the element is dropped, so
                // the local files are handled while the item is still recorded.
                folderItem.refreshLocalFileSystemAfterUncheckout();// Will remove the corresponding locally added files/folders
                folderItem.refreshFolderItemStateAfterUncheckout(this);
                folderItem.refreshSyncDBEntryAfterUncheckout();
                m_activityElements.remove(folderItem.getAbsoluteRemotePath());
                if(folderItem.getActivityState() == VfsFolderItemActivityState.NOT_CHECKED_OUT){
                    ((VfsActivityElement)activityElement).setInvalid(true);//avoid check-in error.
                }                
            }catch(VfsException e){
                if( e.getCategory() == VfsExceptionCategory.OPERATION_CANCELED ||
                    e.getCategory() == VfsExceptionCategory.OPERATION_CANCELED_BY_VETO ||
                        monitor.isCanceled() ){
                        throw e;                
                }      		
                LogUtil.traceCaughtException(LOCATION, e, 300);               
            }
                      
        }
    }
    /**
     * Undoes the discard of each checked-out version. Other failures are logged against this
     * activity, not the version, and the loop goes on; cancellation is rethrown.
     */
    private void pureUncheckOutVersions(Map checkedOutVersions)
    throws VfsException{
        if(checkedOutVersions.isEmpty()){
            return;
        }
    	VfsInternalProgressMonitor monitor = getVfsManager().getCurrentProgressMonitor();
        Iterator activityElementsIterator = checkedOutVersions.values().iterator();
        while(activityElementsIterator.hasNext()) {
            IVfsActivityElement activityElement = (IVfsActivityElement)activityElementsIterator.next();
            IVfsVersion destinationVersion = activityElement.getAsVersion();
            try{
                if(monitor.isCanceled()){
                    VfsException e = new VfsException(VfsExceptionCategory.OPERATION_CANCELED);
                    VfsActionRecorder.log(VfsActionType.UNCHECKOUT, VfsActionStatus.FAILED, activityElement, 
                             monitor.getCancellationReason() == null ? e.getMessage() : 
                                    (e.getMessage() + monitor.getCancellationReason())  );
                    throw e;                 
                }
                monitor.setTaskName(VfsActionOnFolderItem.UNCHECKOUT.getText());
                monitor.onSubTaskBegin(destinationVersion.getDisplayName());
                ((VfsVersion)destinationVersion).undoDiscard(this, false,false);
                monitor.onProgress(1);
            }catch(VfsException e){
                if( e.getCategory() == VfsExceptionCategory.OPERATION_CANCELED ||
                    e.getCategory() == VfsExceptionCategory.OPERATION_CANCELED_BY_VETO ||
                        monitor.isCanceled() ){
                        throw e;                
                }      		
                VfsActionRecorder.log(VfsActionType.UNSPECIFIED, VfsActionStatus.FAILED, this, e.getMessage());
                LogUtil.traceCaughtException(LOCATION, e, 300);              
            }
        }
    }
    
    /**
     * The first value is taken as the root. Later items either have no working resource or lie
     * under the root's path prefix; they are refreshed only if the root's uncheckout succeeded.
     * Any other item becomes the new root.
     */
    private void pureUncheckOutBasedOnCheckoutRoot_old(TreeMap checkedOutItemsBasedOnCheckoutRoot){
        if(checkedOutItemsBasedOnCheckoutRoot.isEmpty()){
            return;
        }
        Iterator it = checkedOutItemsBasedOnCheckoutRoot.values().iterator();
        VfsActivityRecordedFolderItem folderItemRoot = null;
        boolean isRootRefreshed = false;
        folderItemRoot = (VfsActivityRecordedFolderItem)it.next();
        try{
            folderItemRoot.pureUncheckout(this);
            isRootRefreshed = true;
            m_activityElements.remove(folderItemRoot.getAbsoluteRemotePath());
            folderItemRoot.refreshFolderItemStateAfterUncheckout(this);
            folderItemRoot.refreshSyncDBEntryAfterUncheckout();
        }catch(VfsException e){
            LogUtil.traceCaughtException(LOCATION, e, 300);
        }        
      
        while(it.hasNext()){
            VfsActivityRecordedFolderItem folderItem = null;
            folderItem = (VfsActivityRecordedFolderItem)it.next();
            if(folderItem.getDvWorkingResource(this) == null){
                if(!isRootRefreshed){
                    continue;
                }
                try{
                    folderItem.refreshLocalFileSystemAfterUncheckout();
                    folderItem.refreshFolderItemStateAfterUncheckout(this);
                    folderItemRoot.refreshSyncDBEntryAfterUncheckout();
                    m_activityElements.remove(folderItem.getAbsoluteRemotePath());
                }catch(VfsException e){                     
                    LogUtil.traceCaughtException(LOCATION, e, 300);
                }
                continue;
            }
            if(folderItem.getAbsoluteRemotePath().startsWith(folderItemRoot.getAbsoluteRemotePath())){
                if(!(isRootRefreshed)){
                    continue;
                }
                try{
                    folderItem.refreshLocalFileSystemAfterUncheckout();
                    folderItem.refreshFolderItemStateAfterUncheckout(this);
                    folderItemRoot.refreshSyncDBEntryAfterUncheckout();
                    m_activityElements.remove(folderItem.getAbsoluteRemotePath());
                }catch(VfsException e){                   
                    LogUtil.traceCaughtException(LOCATION, e, 300);                
                }
            }else{
                folderItemRoot = folderItem;
                isRootRefreshed = false;
                try{
                    folderItemRoot.pureUncheckout(this);
                    isRootRefreshed = true;
                    m_activityElements.remove(folderItemRoot.getAbsoluteRemotePath());
                    folderItemRoot.refreshFolderItemStateAfterUncheckout(this);
                    folderItemRoot.refreshSyncDBEntryAfterUncheckout();
                }catch(VfsException e){
                    LogUtil.traceCaughtException(LOCATION, e, 300);
                }
            }
        }
    }

    /**
     * Removes every working resource of this activity. If all removals succeed, every element is
     * refreshed and the map cleared. Otherwise only the successfully removed items and the keys
     * that follow them with their path as prefix are dropped. Failed items stay recorded.
     */
    public void uncheckout_oldRealization() throws VfsException {
        checkState();
        Iterator activityElementsIterator = m_activityElements.values().iterator();
        ArrayList uncheckedoutFolderItems = new ArrayList(m_activityElements.size());
        boolean atLeastOneFailure = false;
        while (activityElementsIterator.hasNext()) {
            IVfsActivityElement activityElement = (IVfsActivityElement)activityElementsIterator.next();
            VfsActivityRecordedFolderItem folderItem = (VfsActivityRecordedFolderItem)activityElement.getAsActivityRecordedFolderItem();
            if (folderItem == null)
                continue;
            IWorkingResource dvWorkingResource = folderItem.getDvWorkingResource(this);
            if (dvWorkingResource == null) {
                // folder or document hasn't been checked out for this activity
                continue;
            }
            try {
                dvWorkingResource.remove();
            } catch (VcmFailure vcmFailure) {
                atLeastOneFailure = true;
                VfsActionRecorder.log(VfsActionType.UNCHECKOUT, VfsActionStatus.FAILED, folderItem,
                    folderItem.asFolder() != null? "Failed including new added files and folders below" : null);
                if (folderItem.asFile() != null) {
                    new VfsException("Uncheckout file failed: " + folderItem.getLocalFile().getAbsolutePath(), vcmFailure);
                } else {
                    new VfsException("Uncheckout folder and the new added folders and files under this folder failed: " +
                        folderItem.getLocalFile().getAbsolutePath(), vcmFailure);
                } 
                continue;
            }
            VfsActionRecorder.log(VfsActionType.UNCHECKOUT, VfsActionStatus.SUCCEEDED, folderItem, null);
            uncheckedoutFolderItems.add(folderItem);
        }
        if (!atLeastOneFailure) {
            activityElementsIterator = m_activityElements.values().iterator();
            while (activityElementsIterator.hasNext()) {
                VfsActivityRecordedFolderItem folderItem = (VfsActivityRecordedFolderItem)activityElementsIterator.next();
                folderItem.refreshLocalFileSystemAfterUncheckout();
                folderItem.refreshFolderItemStateAfterUncheckout(this);
                folderItem.refreshSyncDBEntryAfterUncheckout();
            }
            m_activityElements.clear();
        } else {
            ArrayList keyList = new ArrayList(m_activityElements.keySet());
            // binarySearch below needs this sorted order. Sorting also puts descendants right
            // after their ancestor's path.
            Collections.sort(keyList);
            for (int i = 0; i < uncheckedoutFolderItems.size(); i++) {
                VfsActivityRecordedFolderItem folderItem = (VfsActivityRecordedFolderItem)uncheckedoutFolderItems.get(i);
                String absoluteRemotePath = folderItem.getAbsoluteRemotePath();
                int pos = Collections.binarySearch(keyList, absoluteRemotePath);
                // A successfully removed item must still have its key here; a miss means the
                // activity bookkeeping is out of step.
                if (pos < 0) {
                    throw new VfsException("Internal error: inconsistent internal activity state");
                }
                folderItem.refreshLocalFileSystemAfterUncheckout();
                m_activityElements.remove(absoluteRemotePath);
                folderItem.refreshFolderItemStateAfterUncheckout(this);
                folderItem.refreshSyncDBEntryAfterUncheckout();
                // delete all successive descendants as well
                for (int j = pos + 1; j < keyList.size(); j++) {
                    String key = (String)keyList.get(j);
                    if (! key.startsWith(absoluteRemotePath))
                        break;
                    folderItem = (VfsActivityRecordedFolderItem) m_activityElements.remove(key);
                    folderItem.refreshLocalFileSystemAfterUncheckout();
                    folderItem.refreshFolderItemStateAfterUncheckout(this);
                }
            }
        }
        refreshActivityWorkspaceStateAfterUncheckout();
        getVfsManager().fireEventActivityItemsAddedOrRemoved(this);
    }



    void refreshActivityStateAfterUncheckout(VfsActivityRecordedFolderItem folderItem) throws VfsException {
        m_activityElements.remove(folderItem.getAbsoluteRemotePath());
        refreshActivityWorkspaceStateAfterUncheckout();
    }

    /**
     * All items are removed before the workspace state is refreshed once, so the activity is
     * detached at most once for the whole batch.
     */
    void refreshActivityStateAfterUncheckouts(List folderItems) throws VfsException {
        for (int i = 0; i < folderItems.size(); i++) {
            VfsActivityRecordedFolderItem folderItem = (VfsActivityRecordedFolderItem)folderItems.get(i);
            m_activityElements.remove(folderItem.getAbsoluteRemotePath());
        }
        refreshActivityWorkspaceStateAfterUncheckout();
    }

    /**
     * Does nothing while elements remain. Once the map is empty, the DeltaV activity is refreshed,
     * unless isEmpty() reports it has no items. Then the activity is dropped from its workspace's
     * open-activity cache and the association removed. Both refresh failures are rethrown as
     * VfsException.
     */
    void refreshActivityWorkspaceStateAfterUncheckout() throws VfsException {
        if (m_activityElements.isEmpty()) {
            try {
                if (! isEmpty()) {
                    m_dvActivity.refresh();
                }
            } catch (VfsException e1) {
                throw new VfsException("Get number of activity items failed", e1);
            } catch (VcmFailure vcmFailure) {
                throw new VfsException("Refresh DeltaV activity failed", vcmFailure);
            }
            // remove the workspace association once the activity has no
            // pending items left.
            VfsWorkspace workspace = m_workspaceSet[0];
            if (workspace != null) {
                workspace.removeActivityFromOpenActivityCache(this);
                removeWorkspace(workspace);
           }
        }
    }

    /**
     * Only an open, real activity can be asked. A propagation list is an internal error
     * (IllegalStateException); a closed activity gets a VfsException. Every recorded folder item
     * in SYNCED_TO_FORMER state counts as one collision.
     */
    public IVfsCheckinCollision[] getCheckinCollisions() throws VfsException {
        checkState();
        if (isPropagationList()) {
            throw new IllegalStateException("Internal error: Found activity that actually is propagation list: "
                    + getIdentifyingString());
        }
        if (! isOpen()) {
            throw new VfsException("Closed activity cannot have checkin collisions: " + getIdentifyingString());
        }
        ArrayList collisions = new ArrayList();
        Iterator iterator = m_activityElements.values().iterator();
        while (iterator.hasNext()) {
            IVfsActivityElement activityElement = (IVfsActivityElement)iterator.next();
            IVfsActivityRecordedFolderItem folderItem = activityElement.getAsActivityRecordedFolderItem();
            if (folderItem != null
                    && folderItem.getLocationState() == VfsFolderItemLocationState.SYNCED_TO_FORMER) {
                collisions.add(new VfsCheckinCollision(getVfsManager(), folderItem));
            }
        }
        // With no collisions the shared empty array is returned; otherwise toArray allocates a new
        // array of the right type.
        return (IVfsCheckinCollision[])collisions.toArray(EMPTY_CHECKIN_COLLISIONS);
    }

    public IVersionedFileSystemManager getVersionedFileSystemManager() {
        return getVfsManager();
    }

    /**
     * Every access goes through here, so a released or missing manager fails fast. The message
     * reports hashCode 0 when no manager was ever set.
     */
    VersionedFileSystemManager getVfsManager() {
        
        if ( m_vfsManager == null || m_vfsManager.isReleased() ){
            
            throw new IllegalStateException(
                                    "Versioned file system manager was released(old manager's hashCode = " 
                                    + ((m_vfsManager != null ) ? m_vfsManager.hashCode() : 0) + ")");
        }
        return m_vfsManager;
    }

    public void syncContent(IVfsWorkspace workspace) throws VfsException {
        checkState();
        getVfsManager().getSyncRemoveFeature().syncActivityContent(this, workspace);
    }
    
}
