/*
 * Holds the access-control entries of one resource, stored in a versioned file, and runs them
 * through a state machine whose inner state objects (New, CheckedIn, Modified, Saved, Deleted)
 * decide what modify, save and delete do. Construction looks the file up, syncs and parses it, and
 * derives the start state from the file's activity and location states. Listeners registered with
 * the VFS manager refresh the ACL when its file changes, or move it to CheckedIn or New when its
 * activity closes. The reactOnActivityEvents flag is cleared around the ACL's own check-out,
 * revert and delete steps so those steps do not trigger a refresh midway. releaseACL unregisters
 * the listeners again.
 */
package com.dranero.dtr.client.lib.acl.impl;

import com.dranero.dtr.client.lib.acl.ACLException;
import com.dranero.dtr.client.lib.acl.ACLInheritanceTypes;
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

class ACL extends ACLObject implements IACL
{
  /**
   * Locally defined entries, all ACE instances. getLocalAces hands out this same list, and
   * replaceAces swaps in the caller's list rather than copying it.
   */
  private List aces = new ArrayList();
  private String resourceURL = null;
  private String resourcePath = null;
  
  /**
   * ACL file representing this instance.
   */
  private IVfsFile aclFile = null;
  
  private ACLManager aclManager = null;
  /**
   * Set by attachToActivity from the manager for the file's workspace; the activity listener
   * compares closed activities against it.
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
   * Type of inheritance of ACL<br>
   * Default = <code>ACLInheritanceTypes.DEFAULT</code>
   */
  private int inheritType = ACLInheritanceTypes.DEFAULT;
  
  /**
   * Flag to specify whether to react on workspace events or not.<br>
   * It is switched off during workspace actions like check out, revert etc.,
   * while the state of the acl file changes.<br>
   * Default = <code>true</code>
   */
  private boolean reactOnActivityEvents = true;
  
  /**
   * Current state object that modify, save and delete delegate to. isChanged, isDeleted and
   * isActive compare it by identity with the lazily created fields below, so states must always
   * come from the getters.
   */
  private IModifiable state = null;
  private IModifiable newState = null;
  private IModifiable modified = null;
  private IModifiable saved = null;
  private IModifiable checkedIn = null;
  private IModifiable deleted = null;
  
  /**
   * Forwards activity and location state changes of every folder item to refresh(item), which
   * ignores any item other than this ACL's file.
   */
  private class ACLVfsFolderItemListener implements IVfsFolderItemListener {

    public void itemsAddedOrRemoved(IVfsGenericFolder folder) {
      // do nothing
    }

    public void activityStateChanged(IVfsActivityRecordedFolderItem item,
                                     VfsFolderItemActivityState oldState) {
      refresh(item);
    }

    public void locationStateChanged(IVfsFolderItem item,
                                     VfsFolderItemLocationState oldState) {
      refresh(item);
    }
    
  }
  
  private class ACLVfsActivityListener implements IVfsActivityListener {

    public void created(IVfsActivity activity) {
      // do nothing
    }

    public void nameOrDescriptionChanged(IVfsActivity activity) {
      // do nothing
    }

    public void beforeCheckin(IVfsActivity activity) {
      // do nothing
    }

    /**
     * When this ACL's activity closes, a pending deletion has been committed, so the ACL goes back
     * to New and forgets the file; otherwise the checked-out edits were checked in and the state
     * becomes CheckedIn. This runs regardless of reactOnActivityEvents.
     */
    public void stateChanged(IVfsActivity activity,
                             VfsActivityState oldState) {
      
      try {
        if (!isMyActivity(activity))
          return;
    
        if (activity.getState() == VfsActivityState.CLOSED) {
          if (state == getDeleted()) {
            state = getNew();
            aclFile = null;
          } else {
            state = getCheckedIn();
          }
        }
      }
      catch (VfsException e) {
        printWarning("Could not get state of activity \""
                     + activity.getName()
                     + "\": "
                     + e.getMessage());
      }
    }
    
    public void itemsAddedOrRemoved(IVfsActivity activity) {
      // do nothing
    }
    
    public void deleted(IVfsActivity activity, VfsActivityState oldState) {
      // do nothing
    }

    /**
     * A null activity never matches, so events from any activity are ignored until
     * attachToActivity has set one.
     */
    private boolean isMyActivity(IVfsActivity activity) {
      return (activity != null) && activity.equals(ACL.this.activity);
    }

  }

  /**
   * State with no file content behind it: modify checks the file out, creating it if needed, and
   * moves to Modified; save and delete have nothing to act on.
   */
  private class New implements IModifiable {

    public void modify() throws ACLException {
      checkOut();
      state = getModified();
    }

    public void save() throws ACLException {
      // ACL is not modifiable
    }

    public void delete() throws ACLException {
      // ACL is not existent any more
    }

  }

  /**
   * Inherits modify (stays Modified) and delete from Saved. save validates first; if check throws,
   * nothing is written and the state stays Modified.
   */
  private class Modified extends Saved {

    private Modified() {
      super();
    }

    public void save() throws ACLException {
      check();
      writeToFile();
      state = getSaved();
      aclManager.fireEventSaved(ACL.this);
    }
  }

  /**
   * File is checked out and holds the written entries, so modify needs no new check-out, and
   * delete undoes the check-out through deleteInternal.
   */
  private class Saved implements IModifiable {

    public void modify() throws ACLException {
      state = getModified();
    }

    public void delete() throws ACLException {
      deleteInternal();
    }

    public void save() throws ACLException {
      // ACL is not modifiable
    }

  }

  /**
   * Inherits New's check-out-on-modify. delete checks the file out for deletion, clears the
   * entries without firing per-entry events, and moves to Deleted.
   */
  private class CheckedIn extends New {

    private CheckedIn() {
      super();
    }

    public void delete() throws ACLException {
      checkOutForDelete();
      deleteAllAces();
      state = getDeleted();
      aclManager.fireEventDeleted(ACL.this);
    }

  }

  private class Deleted implements IModifiable {

    /**
     * Turning a deletion back into an edit. unCheckOut inside revert sets the flag back to true in
     * its finally block, so revert's refresh does run and re-reads the file. replaceAces then
     * fires removed events for the re-read entries and added events for the remembered ones.
     * Finally the state passes through CheckedIn so that modify checks the file out for edit and
     * lands in Modified.
     */
    public void modify() throws ACLException {
      reactOnActivityEvents = false;
      
      // Remember current list of ACEs, revert() clears it
      List newAces = new ArrayList(aces);
      
      revert();
      
      // restore the remembered ACEs
      replaceAces(newAces);
      
      state = getCheckedIn();
      ACL.this.modify();
      reactOnActivityEvents = true;
    }

    public void save() throws ACLException {
      // ACL is not modifiable
    }

    public void delete() throws ACLException {
      // file has already been deleted
    }

  }

  /**
   * Each state object is created once and reused. A field that is still null means that state was
   * never entered, which the identity checks in isChanged and isActive rely on.
   */
  private IModifiable getNew() {
    if (newState == null) {
      newState = new New();
    }
    return newState;
  }

  private IModifiable getCheckedIn() {
    if (checkedIn == null) {
      checkedIn = new CheckedIn();
    }
    return checkedIn;
  }

  private IModifiable getModified() {
    if (modified == null) {
      modified = new Modified();
    }
    return modified;
  }

  private IModifiable getSaved() {
    if (saved == null) {
      saved = new Saved();
    }
    return saved;
  }

  private IModifiable getDeleted() {
    if (deleted == null) {
      deleted = new Deleted();
    }
    return deleted;
  }

  /**
   * Both arguments must be non-null for a match. The not-variants below are also false when
   * aclFile is null, so they are not plain negations: with no file, aclFileLocationStateEquals(X)
   * and notAclFileLocationStateEquals(X) are both false.
   */
  private boolean aclFileLocationStateEquals(VfsFolderItemLocationState locationState) {
    return aclFile != null 
            && locationState != null 
            && aclFile.getLocationState() == locationState;
  }

  private boolean aclFileActivityStateEquals(VfsFolderItemActivityState activityState) {
    return aclFile != null && activityState != null
           && aclFile.getActivityState() == activityState;
  }

  private boolean notAclFileLocationStateEquals(VfsFolderItemLocationState locationState) {
    return aclFile != null && !aclFileLocationStateEquals(locationState);
  }

  private boolean notAclFileActivityStateEquals(VfsFolderItemActivityState activityState) {
    return aclFile != null && !aclFileActivityStateEquals(activityState);
  }

  /**
   * Removed events fire for the current entries before the list is cleared; the given list then
   * becomes the entry list itself and an added event fires for each of its elements.
   */
  private void replaceAces(List newAces) throws ACLException {
    deleteAllAces(true);
    aces = newAces;
    for (Iterator iter = newAces.iterator(); iter.hasNext();) {
      aclManager.fireEventACEAdded(this, (ACE) iter.next());
    }
  }
 

  /**
   * The file is only looked up here, never created. Each ACL registers its own listeners with the
   * VFS manager, and releaseACL removes them.
   */
  ACL(ACLManager aclManager, String resourceURL) throws ACLException
  {
    // URL and manager must be set before the file lookup. initializeState runs before the
    // listeners are registered, so if it throws, nothing is left registered.
    this.resourceURL = resourceURL;
    this.aclManager = aclManager;
    this.inheritType = ACLInheritanceTypes.DEFAULT;
    this.resourcePath = aclManager.getResourcePathForURL(resourceURL);
    this.aclFile = aclManager.getACLFileForResource(resourceURL, false);
    initializeState();
    vfsManager = aclManager.getVfsManager();
    activityListener = new ACLVfsActivityListener();
    folderItemListener = new ACLVfsFolderItemListener();
    vfsManager.addActivityListener(activityListener);
    vfsManager.addFolderItemListener(folderItemListener);
  }
  
  private void initializeState() throws ACLException {
    // parse the ACL
    try {
      // Check for the various constellations of states of ACL file and
      // underlying CV node and derive the state of this ACL from them.
      reactOnActivityEvents = false;
      // New when there is no file, or when the file is checked out in some way but its local copy
      // is empty. An ACL already in Deleted keeps that state on refresh.
      if (getACLFile() == null || 
              (!aclFileActivityStateEquals(VfsFolderItemActivityState.NOT_CHECKED_OUT) && 
              (aclFile.getLocalFile().length() == 0))) {
        if (!(getDeleted().equals(state))) {
          state = getNew();
        }
      }
      else {
        // Entries are synced and parsed before the state is chosen, so every branch below starts
        // with the file's contents loaded.
        read();
  
        // File exists only locally: it is checked out for creation and treated as Saved.
        if (aclFileLocationStateEquals(VfsFolderItemLocationState.LOCAL_ONLY)) {
          // new ACL file
          checkOut();
          state = getSaved();
        }
        else if (aclFileLocationStateEquals(VfsFolderItemLocationState.DELETED)) {
          state = getNew();
          aclFile = null;
        }
        else if (aclFileActivityStateEquals(VfsFolderItemActivityState.CHECKED_OUT_FOR_EDIT)) {
          state = getSaved();
        }
        else {
          state = getCheckedIn();
        }
      }
    }catch (Exception e){
      throw new ACLException("Error during initialization of ACL", e);
    }finally {
      reactOnActivityEvents = true;      
    }
  }
  
  /**
   * Any other user holding a check-out blocks this one; the message lists their names.
   */
  private void assureFileNotCheckedOutByOthers() throws ACLException {
    String[] otherCheckouters = aclFile.getOtherCheckouters();
    if (otherCheckouters.length > 0) {
      throw new ACLException("ACL file is already checked out by other user(s): "
                             + Arrays.toString(otherCheckouters));
    }
  }

  /**
   * Unlike getACLFile, this creates the file when it is missing (true argument) before checking
   * for other check-outs and fetching the workspace's activity.
   */
  private void attachToActivity() throws ACLException {
    if (aclFile == null) {
      aclFile = aclManager.getACLFileForResource(resourceURL, true);
    }
    assureFileNotCheckedOutByOthers();
    activity = getActivity(aclFile);
  }

  /**
   * A check-out for deletion is first undone and the file re-read. After attaching to the
   * activity, a file that is not checked out is created and checked out when LOCAL_ONLY, checked
   * out for edit when SYNCED_TO_LATEST, and otherwise refused. A file already checked out for edit
   * or create needs no further step.
   */
  private void checkOut() throws ACLException {
    try {
      reactOnActivityEvents = false;
      
        // reset state from "checked-out for deletion" to "NOT_CHECKED_OUT"
      if (aclFileActivityStateEquals(VfsFolderItemActivityState.CHECKED_OUT_FOR_DELETE)) {
        aclFile.uncheckout();
        read();
      }
  
      attachToActivity();
      
      if (aclFileActivityStateEquals(VfsFolderItemActivityState.NOT_CHECKED_OUT)) {
        if (aclFileLocationStateEquals(VfsFolderItemLocationState.LOCAL_ONLY)) {
          aclFile.createAndCheckout(activity);
        }
        else if (aclFileLocationStateEquals(VfsFolderItemLocationState.SYNCED_TO_LATEST)) {
          aclFile.checkOutForEdit(activity, true);
        }
        else {
          throw new ACLException("Unable to check out file of ACL for \""
                                 + resourcePath
                                 + "\". Could not sync."
                                 + (aclFile == null
                                 ? "aclFile == null"
                                 : "Activity State = \""
                                   + aclFile.getActivityState().getText()
                                   + "\", Location State = \""
                                   + aclFile.getLocationState() + "\""));
        }
      }
    }
    catch (VfsException e) {
      throw new ACLException("Error during check-out", e);
    } finally {
      reactOnActivityEvents = true;      
    }
  }

  /**
   * Unlike checkOut, this leaves reactOnActivityEvents untouched.
   */
  private void checkOutForDelete() throws ACLException {

    attachToActivity();

    try {
      aclFile.checkOutAndDelete(activity);
    }
    catch (VfsException e) {
      throw new ACLException("Error during check-out for deletion", e);
    }

  }

  /**
   * Only acts when a file exists and is checked out. It undoes the file check-out, then the empty
   * parent folders, then deletes the activity if nothing else remains in it.
   */
  private void unCheckOut() throws ACLException {
    reactOnActivityEvents = false;
    
    try {
      if (notAclFileActivityStateEquals(VfsFolderItemActivityState.NOT_CHECKED_OUT)) {
        aclFile.uncheckout();
      
        // Special case "nested new ACL". It is not enough to uncheckout 
        // file, parent folder also neesd to be unchecked-out, if is has
        // been created for holding this ACL.
        uncheckoutFolder(aclFile, activity);
      
        // also delete the activity if it is empty now
        deleteActivity(activity);
  
      }
    }
    catch (VfsException e) {
      throw new ACLException("Error while reverting ACL", e);
    }
    finally {
      reactOnActivityEvents = true;      
    }
  }

  /**
   * Walks up the ancestors while they contain no checked-out items, undoing a folder's check-out
   * only when this exact activity (compared by identity) is among its open ones. The walk stops at
   * a folder that still holds checked-out items, or when a parent is not a folder.
   */
  private void uncheckoutFolder(IVfsFile file, IVfsActivity activity) throws ACLException {
    try {
      if (file != null) {
        IVfsFolder parentFolder = file.getParent().asFolder();
        while (parentFolder != null && !parentFolder.hasCheckedOutFolderItems()) {
          // still no checked-out subfolder items. Uncheckout recursively.
          IVfsActivity[] activities = parentFolder.getOpenActivities();
          for (int i = 0; i < activities.length; i++) {
            if (activities[i] == activity) {
              parentFolder.uncheckout(activity);
            }
          }
          parentFolder = parentFolder.getParent().asFolder();
        }
      }
    }
    catch (VfsException e) {
      throw new ACLException(e.getMessage(), e);
    }
  }

  private void deleteActivity(IVfsActivity activity) throws ACLException {
    try {
      if (activity != null) {
        if (activity.isEmpty()) {
          activity.delete();
        }
      }
    }
    catch (VfsException e) {
      throw new ACLException(e);
    }
  }

  /**
   * Null when there is no manager or no file.
   */
  private IVfsActivity getActivity(IVfsFile aclFile) throws ACLException {
    IVfsActivity activity = null;
    if (aclManager != null && aclFile != null) {
      activity = aclManager.getActivity(aclFile.getWorkspace());
    }
    return activity;
  }
  
  
  public IVfsActivity getActivity() throws ACLException {
    return getActivity(aclFile);
  }
  
  private void printWarning(String message) {
    StringBuffer buffer = new StringBuffer();
    buffer.append(message);
    Logbook.getWarnChapter(Logbook.BOTH).println(buffer.toString());
  }

  /**
   * After this, getResourceURL and getResourcePath return null. Each ACE is released before the
   * ACL itself is marked invalid.
   */
  void releaseACL() {
    resourcePath = null;
    resourceURL = null;
    // Removing does nothing once the VFS manager is released, as it is when the ACL manager is.
    vfsManager.removeActivityListener(activityListener);
    vfsManager.removeFolderItemListener(folderItemListener);
    
    for (Iterator it = aces.iterator(); it.hasNext();) {
      ACE ace = (ACE) it.next();
      ace.releaseACE();
    }
    
    super.setInvalid();
  }

  /**
   * Returns the ACL file representing this instance.
   * 
   * @return the ACL file representing this instance.
   */
  private IVfsFile getACLFile() throws ACLException
  {
    if (aclFile == null) {
      aclFile = aclManager.getACLFileForResource(resourceURL, false);
    }
    return aclFile;
  }

  public void delete() throws ACLException {
    state.delete();
  }


  /**
   * Skipped while reactOnActivityEvents is false, so the ACL's own VFS operations do not re-read
   * it midway. Entries are cleared without events, and then the state is derived again from the
   * file.
   */
  public void refresh() throws ACLException {
    if (reactOnActivityEvents) {
      // reset properties
      deleteAllAces();
  
      // read again from file
      initializeState();
      
      aclManager.fireEventRefreshed(this);
    }
  }

  /**
   * Only this ACL's own file (by identity) triggers a refresh; failures are logged as warnings
   * instead of propagating into the listener.
   */
  private void refresh(IVfsFolderItem folderItem) {
    if (folderItem == aclFile) {
      if (reactOnActivityEvents) {
        try {
          refresh();
        }
        catch (ACLException e) {
          printWarning("Unable to refresh ACL"+e.getMessage());
        }
      }
    }
  }

  /**
   * The refresh runs because unCheckOut leaves reactOnActivityEvents set to true.
   */
  public void revert() throws ACLException {
    unCheckOut();
    refresh();
  }

  public void modify() throws ACLException {
    state.modify();
  }

  public void save() throws ACLException {
    state.save();
  }

  public String toString() {
    return resourcePath + " (" + state.toString() + ")";
  }
  
  public IACLManager getACLManager() {
    return aclManager;
  }

  //TODO: are these 2 really needed? Also need to check application impact on removing these.

  public List getLocalAces() {
    return this.aces;
  }
  
  public IACE[] getInheritedAces() throws ACLException {
    return (IACE [])aclManager.getInheritedAces(resourceURL).toArray(new IACE[0]);
  }
  
  public IACL[] getParentACLs() throws ACLException {
    return (IACL[]) aclManager.getParentACLs(resourceURL).toArray(new IACL[0]);
  }

  public IACE[] getACEs() throws ACLException {
    List result = aclManager.getAces(resourceURL, false);
    return (IACE[]) result.toArray(new IACE[result.size()]);
  }


  public String getResourceURL() {
    return this.resourceURL;
  }

  public String getResourcePath() {
    return this.resourcePath;
  }


  /**
   * Nothing is checked while the file is checked out for deletion. Otherwise every problem is
   * collected into one message, for example a missing resource and an empty list give two lines,
   * and the exception carries this ACL.
   */
  public void check() throws ACLException {
    // if file is checked out for deletion, the ACEs are not checked
    if (aclFileActivityStateEquals(VfsFolderItemActivityState.CHECKED_OUT_FOR_DELETE)) {
      return;
    }
    
    StringBuffer result = new StringBuffer();

    if (resourceURL == null || resourceURL.equals("")) {
      result.append("ACL error: resource missing. ");
      result.append('\n');
    }

    if (aces.size() == 0) {
      result.append("ACL error: ACEs missing.");
      result.append('\n');
    }

    for (int i=0; i < aces.size(); i++) {
      result.append(((ACE)aces.get(i)).check());
    }

    String resultString = result.toString();
    if (resultString != null && !resultString.equals("")) {
      throw new ACLException(resultString, this);
    }
  }

  private void deleteAllAces() {
    deleteAllAces(false);    
  }
  
  /**
   * With events, a removed event fires for each entry before the list is cleared; refresh and
   * delete use the silent form.
   */
  private void deleteAllAces(boolean fireEvents) {
    if (fireEvents) {
      for (Iterator iter = aces.iterator(); iter.hasNext();) {
        aclManager.fireEventACERemoved(this, (ACE) iter.next());
      }
    }
    aces.clear();
  }

  //TODO: review the necessity of this method.
  public IACE[] getACEs(IPrincipal principal) {
    return null;
  }

  /**
   * The new entry joins the list and gets its properties before modify, which in New or CheckedIn
   * checks the file out; the added event fires last.
   */
  public IACE createACE(IPrincipal principal, String description,
                        int grantType, int privileges) throws ACLException
  {
    ACE newACE = createACEInternal();
    newACE.setPropertiesInternal(principal, description, grantType, privileges);
    modify();
    aclManager.fireEventACEAdded(this, newACE);
    return newACE;
  }
  
  /**
   * Adds to the list only, without changing state or firing events.
   */
  ACE createACEInternal() throws ACLException { 
    ACE newACE = new ACE(this);
    aces.add(newACE);
    return newACE;
  }

  //TODO: review the necessity of this method.
  public boolean isAllowed(IPrincipal principal, int privilege) {
    return false;
  }

  //TODO: review the necessity of this method.
  public boolean isChangeable() {
    return false;
  }

  /**
   * True in Modified or Deleted.
   */
  public boolean isChanged() {
    return state == modified || state == deleted;
  }

  public boolean isDeleted() {
    return state == deleted;
  }

  /**
   * Inherited entries are rejected. Removing the only remaining entry deletes the whole ACL
   * through the state rather than leaving an empty list, which check would reject. Otherwise the
   * ACL is marked modified before the entry is removed, and the removed event fires in both cases.
   */
  public void removeACE(IACE ace) throws ACLException {
    // inherited ACEs can only be deleted from their defining ACL
    if (ace.isInherited()) {
      throw new ACLException("Deletion of inherited ACE is forbidden. Delete from defining ACL ("
                             + ace.getResourcePath()
                             + ")"); 
    }
    // if last ACE is to be removed, remove ACL on whole
    if (aces.size() == 1 && aces.contains(ace)) {
      delete();
    }
    else {
      modify();
      removeACEInternal(ace);
    }
    aclManager.fireEventACERemoved(this, (ACE)ace);
  }

  private void removeACEInternal(IACE ace) throws ACLException
  {
     // An entry not in the list is left alone; a matching one is invalidated and then removed.
     if (aces.contains(ace)) {
      ((ACE)ace).setInvalid();
      aces.remove(ace);
    }
  }

  public int size() {
    return aces.size();
  }


  private void read(boolean forceUpdate) throws ACLException {
    // Syncs only a file that is not checked out and not local-only. A forced read uses syncForce.
    // A file shown as synced or deleted first has its parent listing refreshed and is synced only
    // if it then turns out not to be on the latest version. Any other location state is synced
    // directly.
    if (aclFileActivityStateEquals(VfsFolderItemActivityState.NOT_CHECKED_OUT) &&
          notAclFileLocationStateEquals(VfsFolderItemLocationState.LOCAL_ONLY)) {
      // sync the file only if it is not checked out and not local only
      try {
        if (forceUpdate) {
          aclFile.syncForce();
        }
        else if (aclFile.getLocationState() == VfsFolderItemLocationState.SYNCED_TO_LATEST || 
                 aclFile.getLocationState() ==VfsFolderItemLocationState.DELETED) {
          // refresh the parent folder and sync only if the file
          // turns out not to be synced to latest
          aclFile.getParent().refreshFolderItems();
          if (aclFile.getLocationState() != VfsFolderItemLocationState.SYNCED_TO_LATEST) {
            aclFile.sync();
          }
        }
        else {
          aclFile.sync();
        }
      }
      catch (VfsException e) {
        throw new ACLException(e);
      }
    }
    // Dereferences aclFile, so callers must already have a file; nothing is parsed for a file
    // checked out for deletion or deleted.
    if (aclFile.getActivityState() != VfsFolderItemActivityState.CHECKED_OUT_FOR_DELETE && 
          !aclFileLocationStateEquals(VfsFolderItemLocationState.DELETED)) {
      parse();
    }
  }

  private void read() throws ACLException
  {
    read(false);
  }
  
  private void parse() throws ACLException {
    try {
      // A missing or zero-length file leaves the entry list as it is.
      if (aclFile == null || aclFile.getLength() == 0) {
        return;
      }

      
      // The parser is bound to this ACL and reads the file content.
      IACLParser aclParser = ACLParserFactory.getACLParser(this);
      aclParser.setInput(aclFile.getContent());
      aclParser.parse();
    }
    catch (VfsException e) {
      throw new ACLException(e);
    }    
  }

  private void writeToFile() throws ACLException
  {
    // Writing needs a file; save only reaches here from Modified, after a check-out.
    if (aclFile == null) {
      throw new ACLException("Attempt to write empty ACL file");
    }
    
    try {
      IVirtualFile localFile = aclFile.getLocalFile();
      // The local copy is written through the current context's file service, and the stream is
      // closed even if assembly fails.
      IFileService fileService = aclFile.getVersionedFileSystemManager().getCurrentContext().getFileService();
      OutputStream outputStream = fileService.constructFileOutputStream(localFile);
      try {
        IACLAssembler aclAssembler = ACLParserFactory.getACLAssembler(this);
        aclAssembler.setOutput(outputStream);
        aclAssembler.assemble();
      } finally {
        outputStream.close();
      }
    }
    catch (FileNotFoundException e) {
      throw new ACLException("Saving of ACL failed", e);
    }
    catch (IOException e) {
      throw new ACLException("Saving of ACL failed", e);
    }
  }

  private void deleteAclFile() throws ACLException {
    // Dropping the reference makes getACLFile look the file up again later.
    IVirtualFile localFile = aclFile.getLocalFile();
    localFile.delete();
    aclFile = null;
  }

  private void deleteInternal() throws ACLException {
    reactOnActivityEvents = false;
    deleteAllAces();
    
    // The activity state is captured before unCheckOut, which changes it.
    VfsFolderItemActivityState activityState = aclFile.getActivityState();
    // Undo all changes of the current activity before deleting
    unCheckOut();
    // A file only checked out for creation was never committed, so its local copy is removed and
    // the ACL becomes New; a file checked out for edit is checked out again for deletion and
    // becomes Deleted.
    if (activityState.equals(VfsFolderItemActivityState.CHECKED_OUT_FOR_CREATE)) {
      deleteAclFile();      
      state = getNew();
    }
    else if (activityState.equals(VfsFolderItemActivityState.CHECKED_OUT_FOR_EDIT)) {
      checkOutForDelete();
      state = getDeleted();
    }
    else {
      // unexpected activity state during delete
      throw new IllegalStateException("Unexpected activity state during delete: "
                                      + aclFile.getActivityState());
    }
    aclManager.fireEventDeleted(this);
    reactOnActivityEvents = true;
  }

  public boolean isRefreshable()
  {
    // Refresh clears and re-reads the entries, so only unsaved Modified state rules it out.
    return !state.equals(modified);
  }

  public boolean isRevertable()
  {
    // True in the states that hold a check-out: Modified, Saved and Deleted.
    return state.equals(modified) || state.equals(saved) || state.equals(deleted);
  }

  public boolean isActive()
  {
    // Only CheckedIn counts as active.
    return state == checkedIn;
  }

  public int getInheritanceType() {
    return inheritType;
  }
  
  /**
   * Sets the value without changing state or firing events; setInheritanceType adds both.
   */
  void setInheritanceTypeInternal(int type) throws ACLException {
    this.inheritType = type;    
  }


  public void setInheritanceType(int type) throws ACLException {
    setInheritanceTypeInternal(type);
    modify();
    aclManager.fireEventInheritanceChanged(this, type);
  }

}
