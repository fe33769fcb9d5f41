package com.dranero.dtr.client.lib.vfs;

import java.util.Date;

/**
 * a source-control context
 *
 */
public interface IVfsActivity extends IVfsImmutablePropertySupport, IVfsVersionSet {

  /**
   * character used for delimiterting uuid and name parts of a guid.
   * In order to be used as directory names the characters have to be different to { /, \, ?, *, -, , :, ",", ".", ";" }
   */
  final static char GUID_SEPARATOR_CHAR = '_';

  /**
   * sets the name of this activity that is shown in ui
   * throws <code>ConflictingLocksException</code> in case of locked source control
   * @param name name of this activity shown in ui
   */
  void setDisplayName(String name) throws VfsException;

  /**
   * gets the name of this activity shown in ui
   * @return the name of this activity shown in ui
   */
  String getDisplayName() throws VfsException;

  /**
   * gets the name of this activity <i><b>not</b></i> shown in ui
   * @return the name of this activity
   */
  String getName();

  /**
   * Retrieves the <i>object id</i> of this activity within the repository,
   * e.g. the falcon guid or the unique persistent path name fragment.
   * This id is only unique within the corresponding repository, usually
   * "work instance" for falcon, but can be environment id wide unique when ids
   * can be generated reproducibly.
   * 
   * @return               An id unique within corresponding repository and in
   * some terms environment-id specific.
   */
  String getObjectID() throws VfsException;
  
  /**
   * @return the remote path of this activity. Path elements are slash-delimited, includes URL scheme,
   *         server, port, etc. - basically the context path plus the local path.
   */
  String getAbsoluteRemotePath();



  /**
   * gets the URL that identifies this activity and can safely be used as comparison measure
   * @return the activity URL
   */
  String getUrl();
  
  /**
   * sets the description of this activity that is shown in ui
   * throws <code>ConflictingLocksException</code> in case of locked source control
   * @param description description of this activity shown in ui
   */
  void setDescription(String description) throws VfsException;

  /**
   * gets the description of this activity shown in ui
   * @return the description of this activity shown in ui
   */
  String getDescription() throws VfsException;

  /**
   * deletes this activity and all data associated with
   * the data on server will be deleted only when uploading the activity or checking in
   * throws <code>ConflictingLocksException</code> in case of locked source control
   * this operation is not undoable
   * calling this method to release changes on server may only be used if no other methods are called on this activity
   */
  void delete() throws VfsException;

  /**
   * Retrieves the actions valid for this activity regarding the current activity state
   * like uploading, creating, pegging versions or checking in (with or without uploading changes). 
   * @see VfsActionOnActivity
   * @return              All valid actions for activity. Empty array, if none.
   */
  VfsActionOnActivity[] getActionsForCurrentState() throws VfsException;

  /**
   * true, if this instance of the activity with the same name as another
   * instance was newly created, because that other instance was released.
   * @return true if this is no longer the client activity with the name of this,
   *         but reflects the state which that activity had before.
   */
  boolean isInvalid();

  /**
   * Returns <code>true</code> if this activity has been released, e.g. by {@link #delete()}.
   * @return              If activity released.
   */
  boolean isReleased();

  /**
   * @return <code>true</code> if this activity is automatically associated with newly created elements, <code>false</code> otherwise
   */
  boolean isCurrentActivity();

  /**
   * @return <code>true</code> if this activity is associated with workspace it was created for.
   */
  boolean isDefaultActivity() throws VfsException;

  /**
   * @return <code>true</code> if this activity does not contain any elements.
   */
  boolean isEmpty() throws VfsException;

  /**
   * @return <code>true</code> if the activity is currently open
   */
  boolean isOpen() throws VfsException;

  /**
   * the items in an activity may only be activity recorded folders<p>
   * having no items in an activity is ambiguous to this creating an empty list, but the same answer is usually OK
   * @return <code>true</code> if all items are folders
   */
  boolean containsOnlyFolders() throws VfsException;

  /**
   * gets the state this activity is in regarding its locks
   * @return {@link com.dranero.dtr.client.lib.vfs.VfsActivityState#CREATED} if and only if the activity is unlocked or locked shared
   *         regardless whether it is open on server or not
   */
  VfsActivityState getState() throws VfsException;

  /**
   * gets all the sources from the <b><u>open</u></b> activity
   * the sources in an activity are altered source control folders,
   * so we get the folders exactly in the state as they exist on server
   * with all their links to activities and versions (also deleted ones)
   * @return all the elements recorded in the activity
   */
  IVfsActivityRecordedFolderItem[] getElementsFromOpenActivity() throws VfsException;

  /**
   * <i>Optional / Experimental feature</i>.
   * <br>Returns versions that are newer than versions that were checked out.
   * Every element returned is already known in its version graph to have at least a version
   * that is already part of this activity. E.g. if you check out v1.1, v1.2 and v1.3,
   * every version of the element entered in the activity has to be also in the version graph
   * of your workspace, that means every version in the activity upwards is known to your workspace.
   * 
   * @return              If something was returned - everything has been merged
   * @throws VfsException if something went wrong
   */
  IVfsActivityElement[] getElements() throws VfsException;

  /**
   * gets all the sources from the <b><u>closed</u></b> activity
   * the sources in a closed activity are source control versions,
   * so we get the versions exactly in the state as they exist on server
   * with all their links to activities and predecessors (means possibly removed ones)
   * @return all the versions needed for activity
   */
  IVfsVersion[] getElementsFromClosedActivity() throws VfsException;

  /**
   * refreshes this activity with changes from source control
   * and updates local files with content of items contained in this activity
   * usually uploads subactivities
   */
  void refresh() throws VfsException;

  /**
   * uploads all changes done in this activity to source control
   * checks out all elements in this activity and uploads their content or their updated structure (move, new folder, ...)
   * on failure, may publish a number of <b>Active local repository items</b>, some of which have their content previous to the user change uploaded
   * (using optimization of uploading contents on these elements first).
   * Should be followed by a <code>download()</code> to reestablish data consistency.
   */
  void upload() throws VfsException;

  /**
   * Variant of upload with the same VfsException signature.
   */
  void forceUpload() throws VfsException;

  /**
   * downloads all changes done in this activity from source control.
   * Brings Active local repository items into a consistent state with the activity checked-out versions
   * i.e. a consistent state of the files on server & local repository.
   * Locks you have with others are kept.
   * Call this method without {@link #upload()} on exceptions in {@link #upload()}.
   */
  void download() throws VfsException;

  /**
   * Variant of download with the same VfsException signature.
   */
  void forceDownload() throws VfsException;

  /**
   * Methods checks-in all elements in this activity and may delete this activity.
   * <b>On Failure the activity is valid.</b> Errors during the commits will lead to
   * <b>Publications</b> on {@link IVfsActivityRecordedFolderItem#getCheckinCollision()}.
   * @return array of {@link IVfsCheckinCollision}.
   *         null or empty if checkin was ok (i.e. all logically new upwards versions were committed).
   *         Non-empty if there were checkin collisions, which don't prohibit further usage of activity.
   *         Returned activity is unchanged in this case.
   * @throws VfsException On technical problems.
   */
  public IVfsCheckinCollision[] checkIn() throws VfsException;

  /**
   * Methods checks-in all elements in this activity and may delete this activity.
   * <b>On Failure the activity is valid.</b> Errors during the commits will lead to
   * <b>Publications</b> on {@link IVfsActivityRecordedFolderItem#getCheckinCollision()}.
   * @return array of {@link IVfsCheckinCollision}.
   *         null or empty if checkin was ok (i.e. all logically new upwards versions were committed).
   *         Non-empty if there were checkin collisions, which don't prohibit further usage of activity.
   *         Returned activity is unchanged in this case.
   * @throws VfsException On technical problems.
   */
  public IVfsCheckinCollision[] checkInWithoutUpload() throws VfsException;



  /**
   * Methods returns the collisions that would appear when checking in this
   * activity, while taking into account the content change capability.
   * Reproduces all the {@link IVfsCheckinCollision} publications
   * an activity is getting on its elements automatically.
   * @return all the colliding elements
   * @throws VfsException should not occur
   */
  public IVfsCheckinCollision[] getCheckinCollisions() throws VfsException;



  /**
   * The client workspace typically is the workspace to upload to.
   * For elements living in an activity belonging to another workspace,
   * use {@link #getCreationWorkspace()}.
   * <p>Note: When people with the same name from different domains (or using different delimiters)
   * create activities, the name cannot be used to identify the workspace.</p>
   * @return the workspace associated with this activity or null if workspace is deleted or unknown
   */
  IVfsWorkspace getWorkspace();


  /**
   * Returns the workspace url the activity is bound to.
   * @return workspace url or null (if no info is available)
   * @throws VfsException if the workspace url could not be fetched
   */
  String getWorkspaceUrl() throws VfsException;


  /**
   * Returns the workspace the current activity object belongs to,
   * resp. that belongs to the server activity if it is a foreign workspace.
   * @return              Current workspace. If on server it cannot be found,
   *                      the local one will be returned.
   */
  IVfsWorkspace getCreationWorkspace() throws VfsException;

  
  /**
   * Returns the workspace url the activity is bound to.
   * @return workspace url or null (if no info is available)
   * @throws VfsException if the workspace url could not be fetched
   */
  String getCreationWorkspaceUrl() throws VfsException;

  /**
   * Returns the absolute remote path of the activity's workspace, i.e. getContext().getRemotePath() + "/" + getContext().getWorkspaceOfThisClient() if same client.
   * @return null or a valid "/"-separated absolute remote path of getCreationWorkspace().
   * @throws VfsException On version error.
   */
  String getCreationWorkspaceAbsoluteRemotePath() throws VfsException;



  /**
   * @return fully initialized versioned file system manager for this workspace which been used to create this activity
   */
  public IVersionedFileSystemManager getVersionedFileSystemManager();


  /**
   * <i>Optional feature</i> - returns the fully qualified name of the author who created this activity
   * or <code>null</code> if not supported. Implementations should ensure that always a value is returned.
   * @return fully qualified username of author
   */
  String getAuthor() throws VfsException;

  /**
   * <i>Optional feature</i> - returns the date when this activity has been created
   * or <code>null</code> if not supported. Implementations should ensure that always a value is returned.
   * @return when this activity was created
   */
  Date getCreationDate() throws VfsException;

  /**
   * <i>Optional feature</i> - returns the most recent date of all elements of the activity
   * or <code>null</code> if not supported. Implementations should ensure that always a value is returned.
   * @return Date when elements of this activity got checked in.
   */
    public Date getCheckedInDate() throws VfsException;

    /**
   * cancels the changes associated with this activity and deletes it
   * always runs forceUndoCheckouts
   */
  void uncheckout() throws VfsException;

  /**
   * Works on the elements that getUnchangedActivityElements returns.
   */
  void uncheckoutUnchangedActivityElements() throws VfsException;


  /**
   * Declares VfsException like the other element queries of this interface.
   */
  IVfsActivityRecordedFolderItem[] getUnchangedActivityElements() throws VfsException;

  
  /**
   * Integrates other workspace into workspace this activity belongs to
   * @param integrateWorkspace workspace this activity is integrated into
   * @param integrateMode the integration mode
   * @throws VfsException if the activity could not be integrated (due to a communication error or the fact that
   * an integration is in progress. Colliding elements don't raise this exception.
   */
  IVfsIntegrateCollision[] integrate( IVfsWorkspace integrateWorkspace, VfsIntegrationMode integrateMode ) throws VfsException;



  /**
   * Takes the workspace to sync with, the same parameter type as integrate.
   */
  void syncContent( IVfsWorkspace syncWorkspace ) throws VfsException;

  /**
   * @return workspaces this activity was already integrated into or to be integrated into
   */
  IVfsWorkspace[] getIntegrationWorkspaces() throws VfsException;

  /**
   * @return urls of the workspaces this activity was already integrated into or to be integrated into
   */
  String[] getIntegrationWorkspacesUrls() throws VfsException;

  /**
   * Checks if this activity is already integrated in a specified workspace.
   * @param workspace workspace to check if this activity is already integrated there
   * @return true if this activity is already integrated, false otherwise
   */
  boolean isIntegratedIn( IVfsWorkspace workspace ) throws VfsException;

  /**
   * Checks if this activity is already integrated in a specified workspace url.
   * @param workspaceUrl workspace url to check if this activity is already integrated there
   * @return true if this activity is already integrated, false otherwise
   */
  boolean isIntegratedIn( String workspaceUrl ) throws VfsException;

  /**
   * Refreshes the integration infos about this activity if the activity was integrated in other workspaces.
   * @throws VfsException
   */
  void refreshIntegrations() throws VfsException;



  /**
   * @param workspace Workspace to read sequence number from.
   * @return integration sequence number of this activity in given workspace
   */
  int getIntegrationSequenceNumber( IVfsWorkspace workspace ) throws VfsException;



  /**
   * @param workspace Workspace to read integration date from.
   * @return date of integration of this activity in given workspace
   */
  Date getIntegrationDate( IVfsWorkspace workspace ) throws VfsException;


  /**
   * @return   <code>true</code> if there is no activity of current repository set that could be linked with this activity.
   */
  boolean isForeign() throws VfsException;

  /**
   * Takes a workspace URL like isIntegratedIn(String).
   */
  boolean isForceIntegrated( String workspaceUrl ) throws VfsException;
}
