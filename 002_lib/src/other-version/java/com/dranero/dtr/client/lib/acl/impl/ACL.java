package com.dranero.dtr.client.lib.acl.impl;

import com.dranero.dtr.client.lib.acl.ACLException;
import com.dranero.dtr.client.lib.acl.IACE;
import com.dranero.dtr.client.lib.acl.IACL;
import com.dranero.dtr.client.lib.acl.IACLManager;
import com.dranero.dtr.client.lib.acl.IModifiable;
import com.dranero.dtr.client.lib.um.IPrincipal;
import com.dranero.dtr.client.lib.util.Logbook;
import com.dranero.dtr.client.lib.vfs.IVersionedFileSystemManager;
import com.dranero.dtr.client.lib.vfs.IVfsActivity;
import com.dranero.dtr.client.lib.vfs.IVfsActivityListener;
import com.dranero.dtr.client.lib.vfs.IVfsActivityRecordedFolderItem;
import com.dranero.dtr.client.lib.vfs.IVfsFile;
import com.dranero.dtr.client.lib.vfs.IVfsFolder;
import com.dranero.dtr.client.lib.vfs.IVfsFolderItem;
import com.dranero.dtr.client.lib.vfs.IVfsFolderItemListener;
import com.dranero.dtr.client.lib.vfs.IVfsGenericFolder;
import com.dranero.dtr.client.lib.vfs.VfsActivityState;
import com.dranero.dtr.client.lib.vfs.VfsException;
import com.dranero.dtr.client.lib.vfs.VfsFolderItemActivityState;
import com.dranero.dtr.client.lib.vfs.VfsFolderItemLocationState;
import com.dranero.dtr.client.lib.vfs.fileservice.IFileService;
import com.dranero.dtr.client.lib.vfs.fileservice.IVirtualFile;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * @see com.dranero.dtr.client.lib.acl.IACL
 */
class ACL extends ACLObject implements IACL {

 /**
 * Inner class for listening to CMS Events while checkin/checkout
 *
 */
private class ACLVfsFolderItemListener implements IVfsFolderItemListener {
  /**
   *	@see IVfsFolderItemListener#locationStateChanged(IVfsFolderItem,VfsFolderItemLocationState)
   */
  public void locationStateChanged(IVfsFolderItem folderItem, VfsFolderItemLocationState oldLocationState) {
    refresh(folderItem);
  }
  /**
   *	@see IVfsFolderItemListener#activityStateChanged(IVfsActivityRecordedFolderItem,VfsFolderItemActivityState)
   */
  public void activityStateChanged(IVfsActivityRecordedFolderItem e,VfsFolderItemActivityState oldVfsFolderItemActivityState) {
    refresh(e);
  }
  /**
   *	@see IVfsFolderItemListener#itemsAddedOrRemoved(IVfsGenericFolder)
   */
  public void itemsAddedOrRemoved(IVfsGenericFolder folderItem) {}
  
}

  private class ACLVfsActivityListener implements IVfsActivityListener {
    public void nameOrDescriptionChanged(IVfsActivity activity) {}

    public void itemsAddedOrRemoved(IVfsActivity activity) {}

    public void stateChanged(IVfsActivity activity, VfsActivityState oldState) {
      try {
        if (isMyActivity(activity) && activity.getState() == VfsActivityState.CLOSED) {
          // Closing the ACL's activity returns the ACL to CheckedIn. This listener does not look
          // at reactOnActivityEvents.
          ACL.this.state = getCheckedIn();
        }
      } catch (VfsException ex) {
        printWarning("Could not get state of activity \"" + activity.getName() + "\": " + ex.getMessage());
      }
    }
    
    public void deleted(IVfsActivity activity, VfsActivityState state) {}

    public void created(IVfsActivity activity) {}

    public void beforeCheckin(IVfsActivity activity) {}
    
    private boolean isMyActivity(IVfsActivity activity) {
      // A null activity, or one belonging to another ACL, never matches.
      return activity != null && activity.equals(ACL.this.activity);
    }
  }
  
  // substates of new
  private class New implements IModifiable {
    /**
     * The file is checked out before the state changes; if the checkout throws, the ACL stays in
     * its current state.
     */
    public void modify() throws ACLException {
      checkOut();
      state = getModified();
    }

    public void save() throws ACLException {
      //not allowed
    }

    public void delete() throws ACLException {
      //not allowed
    }
  }
  
  // substates of saved
  private class Modified extends Saved {
    /**
     * Validation and writing happen before the state switch, so a failed save leaves the ACL
     * Modified. Modified inherits modify and delete from Saved.
     */
    public void save() throws ACLException {
      check();
      writeToFile();
      state = getSaved();
      aclManager.fireEventSaved(ACL.this);
    }
  }
  
  /**
   * In Saved state the file is already checked out, so modify only switches the state.
   */
  private class Saved implements IModifiable {
    public void modify() throws ACLException {
      state = getModified();
    }

    public void delete() throws ACLException {
      deleteInternal();
    }

    public void save() throws ACLException {
      //not allowed
    }
  }
  
  // substates of checkedIn
  private class CheckedIn extends New {
    /**
     * The file is checked out for deletion first; if that throws, the ACEs and the state are left
     * untouched.
     */
    public void delete() throws ACLException {
      checkOutForDelete();
      deleteAllAces();
      state = getDeleted();
      aclManager.fireEventDeleted(ACL.this);
    }
  }
  
  // substates of deleted
  private class Deleted implements IModifiable {
    public void modify() throws ACLException {
      // Events stay muted so the revert below cannot be undone by a listener-driven refresh.
      // unCheckOut turns the flag back on in its finally block, though, so the refresh inside
      // revert still rereads the file.
      reactOnActivityEvents = false;
      // A copy is needed because revert's refresh clears the aces list in place; without it the
      // user's edits would be lost along with the reread entries.
      List newAces = new ArrayList(aces);

      revert();
      // Puts the user's ACEs back over whatever the reread file produced, firing removed and added
      // events for each entry.
      replaceAces(newAces);
      state = getCheckedIn();
      // The state is CheckedIn at this point, so modify checks the file out for edit and leaves
      // the ACL Modified with the restored ACEs.
      ACL.this.modify();
      
      reactOnActivityEvents = true;
    }

    public void save() throws ACLException {
      //not allowed
    }

    public void delete() throws ACLException {
      //not allowed
    }
    
  }
  
  // flag that indicates if activity planes are reacted on or not
  private boolean reactOnActivityEvents = true;
  
  // the state in life cycle of an ACL
  private IModifiable state = null;
  
  //lazy cached states of an ACL
  private IModifiable newState = null;
  private IModifiable modified = null;
  private IModifiable saved = null;
  private IModifiable checkedIn = null;
  private IModifiable deleted = null;

  /**
   * Returns the initial state "new" of lifecycle.
   * @return the state
   */
  private IModifiable getNew() {
    if (newState == null) {
      newState = new New();
    }
    return newState;
  }
  
  /**
   * Returns the state "checkedIn" of lifecycle.
   * @return the state
   */
  private IModifiable getCheckedIn() {
    if (checkedIn == null) {
      checkedIn = new CheckedIn();
    }
    return checkedIn;
  }
  
  /**
   * Returns the state "modified" of lifecycle.
   * @return the state
   */
  private IModifiable getModified() {
    if (modified == null) {
      modified = new Modified();
    }
    return modified;
  }

  /**
   * Returns the state "saved" of lifecycle.
   * @return the state
   */
  private IModifiable getSaved() {
    if (saved == null) {
      saved = new Saved();
    }
    return saved;
  }
  
  /**
   * Returns the state "deleted" of lifecycle.
   * @return the state
   */
  private IModifiable getDeleted() {
    if (deleted == null) {
      deleted = new Deleted();
    }
    return deleted;
  }
    
  /**
   * Indicates if the file representing this ACL has the given location state.
   * @return <code>true</code> if the file representing this ACL has the given location state
   */
  private boolean aclFileLocationStateEquals(VfsFolderItemLocationState locationState) {
    return aclFile != null && locationState != null && aclFile.getLocationState() == locationState;
  }
  
  /**
   * Indicates if the file representing this ACL has the given activity state.
   * @return <code>true</code> if the file representing this ACL has the given activity state
   */
  private boolean aclFileActivityStateEquals(VfsFolderItemActivityState activityState) {
    return aclFile != null && activityState != null && aclFile.getActivityState() == activityState;
  }
  
  /**
   * Indicates if the file representing this ACL does not have the given location state.
   * @return <code>true</code> if the file representing this ACL does not have the given location state
   */
  private boolean notAclFileLocationStateEquals(VfsFolderItemLocationState locationState) {
    return aclFile != null && !aclFileLocationStateEquals(locationState);
  }

  /**
   * Indicates if the file representing this ACL does not have the given activity state.
   * @return <code>true</code> if the file representing this ACL does not have the given activity state
   */
  private boolean notAclFileActivityStateEquals(VfsFolderItemActivityState activityState) {
    return aclFile != null && !aclFileActivityStateEquals(activityState);
  }

  /**
   * The list of ACEs of this ACL.
   */
  private List aces = new ArrayList();

  /**
   * The resource URL of this ACL
   */
  private String resourceURL = null;
  
  /**
   * The resource path of this ACL
   */
  private String resourcePath = null;

  /**
   * The vfs file representing this ACL. <code>null</code> if the
   * file does not exist.
   */
  private IVfsFile aclFile = null;

  /**
   * The {@link ACLManager} of this ACL
   */
  private ACLManager aclManager = null;
  
  /**
   * The activity which is used for save or delete operations
   */
  private IVfsActivity activity = null;

  /**
   * The VFS manager this ACL's listeners are registered with, and the listeners, removed again
   * when the ACL is released.
   */
  private IVersionedFileSystemManager vfsManager = null;
  private IVfsActivityListener activityListener = null;
  private IVfsFolderItemListener folderItemListener = null;

  /**
   * The inheritance type for this ACL
   */
  private int inheritType = 1;

  
  /**
   * Replace all {@link ACE}s with new ones
   * @param newAces the new ACE's
   * @throws ACLException 
   */
  private void replaceAces(List newAces) throws ACLException {
    // The list object itself is replaced, so a list obtained earlier from getLocalAces is emptied
    // and no longer tracks this ACL.
    deleteAllAces(true);
    this.aces = newAces;
    Iterator iter = newAces.iterator();
    while (iter.hasNext()) {
      aclManager.fireEventACEAdded(this, (ACE)iter.next());
    }
  }
    
  /**
   * Created the ACL for the given resource. 
   * @param aclManager The {@link ACLManager} for this ACL
   * @param resourceURL the resource for which this ACL applies
   * @throws ACLException andere exception
   */
  ACL(ACLManager aclManager, String resourceURL) throws ACLException {
    this.resourceURL = resourceURL;
    this.aclManager = aclManager;
    // The inheritance type starts at 1 until the file or a setter changes it.
    this.inheritType = 1;
    this.resourcePath = aclManager.getResourcePathForURL(resourceURL);
    this.aclFile = aclManager.getACLFileForResource(resourceURL, false);
    initializeState();
    // Every ACL registers its own pair of listeners on the VFS manager; releaseACL removes them.
    vfsManager = aclManager.getVfsManager();
    activityListener = new ACLVfsActivityListener();
    folderItemListener = new ACLVfsFolderItemListener();
    vfsManager.addActivityListener(activityListener);
    vfsManager.addFolderItemListener(folderItemListener);
  }
  
  /**
   * Initialize the lifecycle state of this object
   * (Set up the state machine based on the state of the local file).
   * @throws ACLException
   */
  private void initializeState() throws ACLException {
    try {
      reactOnActivityEvents = false;
    
      // A file of length zero is treated the same as having no ACL file at all.
      if (getACLFile() != null && aclFile.getLocalFile().length() != 0) {
        read();
        // Local only means the file has never been submitted, so it is checked out again and the
        // ACL resumes as Saved instead of CheckedIn.
        if (aclFileLocationStateEquals(VfsFolderItemLocationState.LOCAL_ONLY)) {
          checkOut();
          this.state = getSaved();
        } else {
          this.state = getCheckedIn();
        }
      } else {
        // without an ACL file, a deleted ACL keeps its deleted state
        if (!getDeleted().equals(state)) {
          this.state = getNew();
        }
      }
    } catch (Exception ex) {
      throw new ACLException("Error during initialization of ACL", ex);
    } finally {
      reactOnActivityEvents = true;
    }
      
  }

  /**
   * Assures that the file is not checked out by other users.
   *
   * @throws ACLException (file is checked out by other users)
   */
  private void assureFileNotCheckedOutByOthers() throws ACLException {
    String[] otherCheckouters = aclFile.getOtherCheckouters();
    if (otherCheckouters.length > 0) {
      throw new ACLException("ACL file is already checked out by other user(s): " + Arrays.asList(otherCheckouters));  
    }
  }

  /**
   * Reads the current workspace and attaches the activity to be used for saving or deleting.
   * If the aclFile does not exists, no aclFile will be attached and no activity is used.
   *
   * @throws ACLException (if no workspace is set up or file is already checked out for delete)
   */
  private void attachToActivity() throws ACLException {
    if (aclFile == null) {
      this.aclFile = aclManager.getACLFileForResource(resourceURL, true);
    }

    // The checkout is refused while any other user holds one on the ACL file.
    assureFileNotCheckedOutByOthers();
    this.activity = getActivity(aclFile);
  }

  /**
   * Checks out the aclFile to the workspace of this ACL.
   *
   * @throws ACLException (activity state of the file is wrong (will be uncheckedout locally)
   */
  private void checkOut() throws ACLException {
    try {
      reactOnActivityEvents = false;
      
      // A pending delete checkout is undone and the file reread, so edits start from the real ACEs
      // rather than from an empty list.
      if (aclFileActivityStateEquals(VfsFolderItemActivityState.CHECKED_OUT_FOR_DELETE)) {
        aclFile.uncheckout();
        read();
      }
      
      attachToActivity();

      // Only a file that is not checked out gets checked out; a file already checked out for edit
      // or create is used as it is.
      if (aclFileActivityStateEquals(VfsFolderItemActivityState.NOT_CHECKED_OUT)) {
        // not existing local file has to be created
        if (aclFileLocationStateEquals(VfsFolderItemLocationState.LOCAL_ONLY)) {
          // the ACL has never been submitted yet -> create temporary file
          aclFile.createAndCheckout(activity);
        } else if (aclFileLocationStateEquals(VfsFolderItemLocationState.SYNCED_TO_LATEST)) {
          // ACL file already exists
          aclFile.checkOutForEdit(activity, true);
        } else {
          // Reached when the file is neither local only nor synced to the latest version, in which
          // case editing it is refused.
          throw new ACLException("Unable to check out file of ACL for \"" + resourcePath + "\". Could not sync."
            + ((aclFile == null)
            ? "aclFile == null"
            : "Activity State = \"" + aclFile.getActivityState().getText() + "\", Location State = \"" + aclFile.getLocationState() + "\""));
        }
      }
    } catch (VfsException ex) {
      throw new ACLException("Error during check-out", ex);
    } finally {
      reactOnActivityEvents = true;
    }
  }
  
  /**
   * Checks out the aclFile to the workspace of this ACL for deletion.
   *
   * @throws ACLException (activity state of the file is wrong (will be uncheckedout locally)
   */
  private void checkOutForDelete() throws ACLException {
    attachToActivity();
    
    try {
      aclFile.checkOutAndDelete(activity);
    } catch (VfsException ex) {
      throw new ACLException("Error during check-out for deletion", ex);
    }
  }

 /**
  * Unchecks out the file
  * @throws ACLException 
  */
  private void unCheckOut() throws ACLException {
    reactOnActivityEvents = false;
    try {
      if (notAclFileActivityStateEquals(VfsFolderItemActivityState.NOT_CHECKED_OUT)) { 
        aclFile.uncheckout();
        // The file is unchecked out first, so that its parent folders can report no checked-out
        // items and be released as well.
        uncheckoutFolder(aclFile, activity);
        deleteActivity(activity);
      }
    } catch (VfsException ex) {
      throw new ACLException("Error while reverting ACL", ex);
    } finally {
      reactOnActivityEvents = true;
    }
  }

 /**
  * Unchecks out the parent folders of the given file that were checked out
  * in the given activity and have no checked out folder items.
  * @param file 
  * @param activity
  * @throws ACLException 
  */
  private void uncheckoutFolder(IVfsFile file, IVfsActivity activity) throws ACLException {
    try {
      if (file != null) {
      	IVfsFolder folder = file.getParent().asFolder();
	        
        // check parent folder of ACL file for normal checkout until top folder is reached
       
        while( folder != null && !folder.hasCheckedOutFolderItems()){
        
          // Only folders without checked-out items are visited. The walk stops at the first folder
          // that still holds items, or when a parent is not a folder.
          IVfsActivity [] acts = folder.getOpenActivities(); 
        
          for(int i=0; i<acts.length; i++){
            // Identity comparison: only a checkout made in this ACL's own activity is undone.
            if (acts[i] == activity){
              folder.uncheckout(activity);
            }
          }
        
          folder = folder.getParent().asFolder();
        
        }// end of while 

      }
    } catch (VfsException ex) {
      throw new ACLException(ex.getMessage(), ex);
    }
  }

 /**
  * Deletes the given activity if empty
  * @param activity
  * @throws ACLException
  */
  private void deleteActivity(IVfsActivity activity) throws ACLException {
    try {
      // The activity is removed only when it is empty, so other work recorded in it is kept.
      if (activity != null && activity.isEmpty()) {
        activity.delete();
      }
    } catch (VfsException e) {
      throw new ACLException(e);
    }
  }

  
  /**
   * Returns the activity which is used for saving or deleting this ACL
   * @param referenceFile Any file to which this ACL is related
   * @return the activity
   */
  private IVfsActivity getActivity(IVfsFile referenceFile) throws ACLException {
    if (aclManager != null && referenceFile != null) {
      return aclManager.getActivity(referenceFile.getWorkspace());
    }
    return null;
  }

  /**
   * Returns the activity which is used for saving or deleting this ACL
   */
  public IVfsActivity getActivity() throws ACLException {
    return getActivity(aclFile);
  }

  /**
   * Traces a warning to the log book
   * @param message the warning and an optional exception text to be traced.
   */
  private void printWarning(String message){
    StringBuffer buffer = new StringBuffer();
    buffer.append(message);
    
    Logbook.getWarnChapter(3).println(buffer.toString());
  }
  
  /**
   * Release this ACL and its ACEs
   */
  void releaseACL() {
    // release all aces
    resourcePath = null;
    resourceURL = null;
    // Removing does nothing once the VFS manager is released, as it is when the ACL manager is.
    vfsManager.removeActivityListener(activityListener);
    vfsManager.removeFolderItemListener(folderItemListener);

    Iterator iter = aces.iterator();
    while (iter.hasNext()) {
      ACE ace = (ACE)iter.next();
      ace.releaseACE();
    }
    
    super.setInvalid();
  }

  /**
   * Returns the ACL's aclFile, looking it up if it is not known yet.
   * May return <code>null</code> if no file exists.
   * 
   * @return the ACL's aclFile
   * @throws ACLException
   */
  private IVfsFile getACLFile() throws ACLException {
    if (aclFile == null) {
      // let's have a look if we find it now
      aclFile = aclManager.getACLFileForResource(resourceURL, false);
    }
    return aclFile;
  }

  /**
   * Delete this ACL.
   * 
   * For CheckedIn state:
   * Checks out the file for "delete" and reverts this ACL in Checked Out state.
   *  
   * For Deleted state:
   * Deletes the local file, removes all ACEs in ACE Management Model
   * and sets state to New.
   *
   * @throws ACLException - the ACL could not be deleted due to wrong state.
   */
  public void delete() throws ACLException {
    state.delete();
  }

 /**
  * @see IACL#refresh()
  */
  public void refresh() throws ACLException {
    // rereads the ACL from its file and notifies the listeners,
    // unless activity events are currently ignored
    
    if (reactOnActivityEvents) {
      // Refresh clears the ACEs without firing per-ACE removed events; listeners get a single
      // refreshed event instead.
      deleteAllAces();
      initializeState();
      aclManager.fireEventRefreshed(this);
    }
  }

  /**
   * Refresh this object thanks to an activity event.
   * @param folderItem The folderItem that has changed.
   */
  private void refresh(IVfsFolderItem folderItem) {
    // Identity comparison: events for other folder items are ignored, as are all events while this
    // ACL is changing its own file.
    if (folderItem == aclFile && reactOnActivityEvents) {
      try {
        refresh();
      } catch (ACLException ex) {
        printWarning("Unable to refresh ACL" + ex.getMessage());
      }
    }
    
  }

 /**
  * @see IACL#revert()
  */
  public void revert() throws ACLException {
    unCheckOut();
    refresh();
  }

 /**
  * @see IACL#modify()
  */
  public void modify() throws ACLException {
    state.modify();
  }

  /**
   * @see IACL#save()
   */
  public void save() throws ACLException {
    state.save();
  }
  
  /**
   * Return the stringRepresentation
   * @return the stringRepresentation
   */
  public String toString() {
    // state is set by the constructor, so it is non-null here; after releaseACL the path prints as
    // null.
    StringBuffer stringBuffer = new StringBuffer()
      .append(resourcePath)
      .append(" (")
      .append(state.toString())
      .append(")");
    
    return stringBuffer.toString();
  }

  /**
   * Return the ACLManager related to this Acle
   * @return the ACLManager related to this Acle
   */
  public IACLManager getACLManager() {
    return aclManager;
  }
  /**
   * Return the locally defined ACEs
   * @return the locally defined ACEs
   */
  public List getLocalAces() {
    return aces;
  }
  /**
   * Return the ACEs for the inherited ACLs
   * @return an array of IACE
   * @throws ACLException 
   */
  public IACE[] getInheritedAces()  throws ACLException {
    // The zero-length array only supplies the element type; toArray allocates an array of the
    // right size.
    return (IACE[]) aclManager.getInheritedAces(resourceURL).toArray(new IACE[0]);
  }
  /**
   * Return the parent ACLs
   * @return the parent ACLs
   * @throws ACLException 
   */
  public IACL[] getParentACLs() throws ACLException {
    return (IACL[]) aclManager.getParentACLs(resourceURL).toArray(new IACL[0]);
  }
  /**
   * Return the ACEs defined in this ACL
   * @return the ACEs defined in this ACL
   * @throws ACLException 
   */
  public IACE[] getACEs() throws ACLException {
    List result = aclManager.getAces(this.resourceURL, false);
    return (IACE[]) result.toArray(new IACE[result.size()]);
  }
  /**
   * Return the ResouceURL
   * @return the ResouceURL
   */
  public String getResourceURL() {
    return resourceURL;
  }
  /**
   * Return the resourcePath
   * @return the resourcePath
   */
  public String getResourcePath() {
    return resourcePath;
  }

  /**
   * Checks the actual ACL
   * @throws ACLException 
   */
  public void check() throws ACLException {
    // An ACL being deleted is not validated.
    if(aclFileActivityStateEquals(VfsFolderItemActivityState.CHECKED_OUT_FOR_DELETE)) {
      return;
    }
    StringBuffer result = new StringBuffer();
    if(resourceURL == null || resourceURL.equals("")) {
      result.append("ACL error: resource missing. ");
      result.append('\n');
    }
    // An ACL with no ACEs fails the check, so it cannot be saved in that form and has to be
    // deleted instead.
    if(aces.size() == 0) {
      result.append("ACL error: ACEs missing.");
      result.append('\n');
    }
    
    for (int i = 0; i < aces.size(); ++i) {
      ACE ace = (ACE) aces.get(i);
      result.append(ace.check());
    }    
    String resultString = result.toString();
    // The result string is never null. An empty string means every ACE passed its own check.
    if(resultString == null || resultString.equals("")){
      return;
    } else {
      throw new ACLException(resultString, this);
    }
    
  }

  /**
   * Deletes all ACEs from this ACL
   */
  private void deleteAllAces() {
    deleteAllAces(false);
  }

  /**
   * Deletes all ACEs from this ACL
   * @param fireEvents whether events should be fired or not
   */
  private void deleteAllAces(boolean fireEvents) {
    if (fireEvents) {
      Iterator iter = aces.iterator();
      while (iter.hasNext()) {
        aclManager.fireEventACERemoved(this, (ACE)iter.next());
      }
    }
    aces.clear();
  }

  /**
   * Adds the ACE to this ACL's localAces
   * @param principal to be granted or denied something
   * @param description textual description of the ACE
   * @param grantType Grant or deny
   * @param privileges privileges to be granted or denied
   * @return the newly created ACE
   * @throws ACLException 
   */
  public IACE createACE(IPrincipal principal, String description, int grantType, int privileges) throws ACLException {
    // The ACE joins the list first, then modify checks the file out on the first edit, then
    // listeners are told.
    ACE newACE = createACEInternal();
    newACE.setPropertiesInternal(principal, description, grantType, privileges);
    modify();
    aclManager.fireEventACEAdded(this, newACE);
    return newACE;
  }
  
  /**
   * Do not set isAutomaticallyModified because this method is used by ACLParser as well.
   * Does NOT check if ACE for principal exists,
   * Does NOT fire ACEAdded event.
   * @return the newly created ACE
   * @throws ACLException 
   */
  ACE createACEInternal() throws ACLException {
    ACE newACE = new ACE(this);
    aces.add(newACE);
    
    return newACE;
  }

  /**
   * @see com.dranero.dtr.client.lib.acl.IACL#getACEs(com.dranero.dtr.client.lib.um.IPrincipal)
   */
  public IACE[] getACEs(IPrincipal principal) {
    return null;
  }

  /**
   * @see com.dranero.dtr.client.lib.acl.IACL#isAllowed(com.dranero.dtr.client.lib.um.IPrincipal, int)
   */
  public boolean isAllowed(IPrincipal principal, int permission) {
    return false;
  }

  public boolean isChangeable() {
    return false;
  }

  public boolean isChanged() {       
    // The state fields are created lazily and may still be null, but state only ever holds
    // instances from those getters, so identity comparison is enough.
    return (state == modified) || (state == deleted);
  }

  public boolean isDeleted() {
    return state == deleted;
  }


  /**
   * Removes an ACE from this ACL
   * @param ace The ACE that should be removed
   * @throws ACLException 
   */
  public void removeACE(IACE ace) throws ACLException {
    if (ace.isInherited()) {
      throw new ACLException("Deletion of inherited ACE is forbidden. "
                             + "Delete from defining ACL ("
                             + ace.getResourcePath()
                             + ")");
    }
    // modify runs before the removal, so a failing checkout leaves the ACE in place.
    modify();
    removeACEInternal(ace);
    aclManager.fireEventACERemoved(this, (ACE)ace);
  }

  /**
   * Removes an ACE from this ACL
   * Do not set isAutomaticallyModified because this method is used by ACLParser as well.
   * @param ace The ACE that should be removed
   * @throws ACLException 
   */
  private void removeACEInternal(IACE ace) throws ACLException {
    if (aces.contains(ace)) {
      ((ACE)ace).setInvalid();
      aces.remove(ace);
    }
  }

 /**
  * The number of localAces for this ACL
  * @return the number of localAces for this ACL
  */
  public int size() {
    return aces.size();
  }

  /**
   * Reads local datafile. If the file is not checked out and not local only,
   * it is synchronized first.
   *
   * Unless the activity state is "checked out for delete" the local datafile
   * is parsed to read all ace and their constraints and the object data
   * structures are reorganized based upon the information in the ACL file.
   * @throws ACLException
   */
  private void read(boolean forceUpdate) throws ACLException {
    // Only a file that is not checked out and exists on the server is synced, so a local working
    // copy is never overwritten.
    if (aclFileActivityStateEquals(VfsFolderItemActivityState.NOT_CHECKED_OUT)) {
      if (notAclFileLocationStateEquals(VfsFolderItemLocationState.LOCAL_ONLY)) {
        try {
          if (forceUpdate) {
            aclFile.syncForce();
          } else {
            aclFile.sync();
          }
        } catch (VfsException ex) {
          throw new ACLException(ex);
        }
      }
    }

    // Callers must ensure aclFile is non-null here. A file checked out for delete is not parsed,
    // so its ACEs stay empty.
    if (aclFile.getActivityState() != VfsFolderItemActivityState.CHECKED_OUT_FOR_DELETE) {
      parse();
    }
  }

 /**
  * private read function that is invoked without parameter
  * @throws ACLException 
  */
  private void read() throws ACLException {
    read(false);
  }

  /**
   * Parses the ACL file of the resource and reorganizes this object
   * data structure based on the information in this file.
   *
   * @throws ACLException (if error occurs)
   */
  private void parse() throws ACLException {
    try {
      // An empty or missing file yields no ACEs rather than a parse error.
      if (aclFile == null || aclFile.getLength() == 0) {
        return;
      }
      
      // parse aclFile
      IACLParser aclParser = ACLParserFactory.getACLParser(this);
      aclParser.setInput(aclFile.getContent());
      aclParser.parse();
    } catch (VfsException e) {
      throw new ACLException(e);
    }
  }

  /**
   * Writes this ACL to its local file.
   * @throws ACLException
   */
  private void writeToFile() throws ACLException {
    if (aclFile == null) {
      throw new ACLException("Attempt to write empty ACL file");
    }

    try {
      IVirtualFile localFile = aclFile.getLocalFile();
      IFileService fileService = aclFile.getVersionedFileSystemManager().getCurrentContext().getFileService();

      OutputStream outputStream = fileService.constructFileOutputStream(localFile);

      try {
        // generate aclFile
        IACLAssembler aclAssembler = ACLParserFactory.getACLAssembler(this);
        aclAssembler.setOutput(outputStream);
        aclAssembler.assemble();
      } finally {
        outputStream.close();
      }
    } catch (FileNotFoundException e) {
      throw new ACLException("Saving of ACL failed", e);
    } catch (IOException e) {
      throw new ACLException("Saving of ACL failed", e);
    }
  }

  /**
   * Delete aclFile locally.
   * @throws ACLException
   */
  private void deleteAclFile() throws ACLException {
    IVirtualFile localFile =  aclFile.getLocalFile();
    localFile.delete();
    // Clearing the reference makes the next getACLFile look the file up again.
    aclFile = null;
  }


 /**
  * Deletes this ACL from ACL management model and deletes the local file.
  * @throws ACLException
  */
  private void deleteInternal() throws ACLException {
    // Activity events are muted while deleting so that the uncheckout below does not trigger a
    // refresh that would reread the file and rebuild the state mid-way.
    reactOnActivityEvents = false;
    deleteAllAces();
    
    // The activity state is captured before unCheckOut, because unCheckOut resets the file to not
    // checked out and the branch below needs the state the file had before.
    VfsFolderItemActivityState aState = aclFile.getActivityState();
    unCheckOut();
    
    // Checked out for create means the file was never submitted, so the local file is removed and
    // the ACL starts over as New. Checked out for edit means the file exists on the server, so it
    // is checked out for deletion and the ACL becomes Deleted. Any other state throws an unchecked
    // IllegalStateException.
    if (aState.equals(VfsFolderItemActivityState.CHECKED_OUT_FOR_CREATE)) {
      deleteAclFile();
      state = getNew(); 
    } else if (aState.equals(VfsFolderItemActivityState.CHECKED_OUT_FOR_EDIT)) {
      checkOutForDelete();
      state = getDeleted();
    } else {
      throw new IllegalStateException("Unexpected activity state during delete: " + aclFile.getActivityState());
    }

    aclManager.fireEventDeleted(this);
    reactOnActivityEvents = true;
  }

 /**
  * @see IACL#isRefreshable()
  */
  public boolean isRefreshable() {
    // A Modified ACL cannot be refreshed, because a refresh would discard its unsaved ACEs.
    return !state.equals(modified);
  }

 /**
  * @see IACL#isRevertable()
  */
  public boolean isRevertable() {
    // Reverting is offered only in Modified, Saved or Deleted state.
    return state.equals(modified) || state.equals(saved) || state.equals(deleted);
  }

 /**
  * @see IACL#isActive()
  */
  public boolean isActive() {
    return state == checkedIn;
  }
  /**
   * Returns the inheritance type of this ACL
   * @return the inheritance type of this ACL
   */
  public int getInheritanceType() {
    return inheritType;
  }

  /**
   * Sets the inheritance type of this ACL
   * @param type The inheritance type of this ACL
   */
  void setInheritanceTypeInternal(int type) throws ACLException{
    this.inheritType = type;  
  }

 /**
  * @see IACL#setInheritanceType(int)
  */
  public void setInheritanceType(int type) throws ACLException {
    // The new type is stored before modify and the event is fired last.
    setInheritanceTypeInternal(type);
    modify();
    aclManager.fireEventInheritanceChanged(this, type);
  }

}
