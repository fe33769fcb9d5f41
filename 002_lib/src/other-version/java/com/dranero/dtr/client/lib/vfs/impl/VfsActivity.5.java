package com.dranero.dtr.client.lib.vfs.impl;
import com.dranero.dtr.client.lib.deltavlib.IActivity;
import com.dranero.dtr.client.lib.deltavlib.IWorkingResource;
import com.dranero.dtr.client.lib.deltavlib.IWorkspace;
import com.dranero.dtr.client.lib.deltavlib.VcmFailure;
import com.dranero.dtr.client.lib.deltavlib.factory.PropertyFactoryAccess;
import com.dranero.dtr.client.lib.deltavlib.properties.IProperty;
import com.dranero.dtr.client.lib.protocol.util.LogUtil;
import com.dranero.dtr.client.lib.util.Logbook;
import com.dranero.dtr.client.lib.vfs.IVfsActivity;
import com.dranero.dtr.client.lib.vfs.IVfsActivityElement;
import com.dranero.dtr.client.lib.vfs.IVfsActivityRecordedFolderItem;
import com.dranero.dtr.client.lib.vfs.IVfsFile;
import com.dranero.dtr.client.lib.vfs.IVfsPropagationList;
import com.dranero.dtr.client.lib.vfs.IVfsProperty;
import com.dranero.dtr.client.lib.vfs.IVfsWorkspace;
import com.dranero.dtr.client.lib.vfs.VfsActionStatus;
import com.dranero.dtr.client.lib.vfs.VfsActionType;
import com.dranero.dtr.client.lib.vfs.VfsActivityState;
import com.dranero.dtr.client.lib.vfs.VfsException;
import com.dranero.dtr.client.lib.vfs.VfsFolderItemActivityState;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

final class VfsActivity implements IVfsActivity, IVfsPropagationList
{

  private IActivity m_dvActivity = null;

  /**
   * The HashMap gives no iteration order, so the bulk operations below visit elements in an
   * unspecified order.
   */
  private HashMap m_activityElements = new HashMap(); // Key/Value = Unique Key of Activity Element/Activity Element

  private VfsRepository m_repository = null;  // ref to owning repository

  /**
   * Single slot. removeWorkspace clears it, and getWorkspace treats null as "no cached workspace".
   */
  private VfsWorkspace[] m_workspaceSet = new VfsWorkspace[1];  // 0 ... n-1 workspaces

  static final String[] DEFAULT_ACTIVITY_PROPERTY_NAME_ARRAY;

  static final IProperty[] DEFAULT_ACTIVITY_PROPERTY_ARRAY;
  
  /**
   * Returns information about workspace in which the activity was created.
   * Returns null if workspace cannot be found in local cache.
   * So don't rely 100% on this information. 
   */
  public IVfsWorkspace getCreationWorkspace() throws VfsException
  {
    checkState();
    
    try
    {
      IWorkspace dvWorkspace = this.getDeltaVActivity().getWorkspace();

      // The lookup by decoded path comes first. The canonical path is tried only when it misses
      // and there is no invisible workspace.
      IVfsWorkspace workspace = 
         (IVfsWorkspace)getRepository().
            getWorkspaceByPathFromCache( dvWorkspace.getDecodedPath() );

      if ( workspace == null )
      {
        // no fallback to the canonical path in case of an invisible workspace
        if( this.getInvisibleWorkspace() != null )
        {
          workspace = null;
        }
        else
        {
          workspace = 
            (IVfsWorkspace)getRepository().
               getWorkspaceByPathFromCache( dvWorkspace.getCanonicalPath() );
        }
      }

      return workspace;
    }
    catch( VcmFailure failure )
    {
      // 404 means the DeltaV workspace was not found; the creation workspace is then reported as
      // null instead of raising an error.
      if( failure.getStatusCode() == 404 )
      {
        LogUtil.traceCaughtExceptionWithStackTrace
          ( LOCATION, failure, 300 );
        
        return null;
      }
      
      throw new VfsException( 
        "Getting creation workspace from DeltaV activity failed: " + getIdentifyingString(), failure );
    }
  }
  

  /**
   * Returns the URL of the workspace in which this activity was created.
   * If the workspace is not available in the cache, then the persistent URL
   * of the DeltaV workspace is returned. 
   */
  public String getCreationWorkspaceUrl() 
    throws VfsException
  {
    checkState();
    
    // A 404 handled inside getCreationWorkspace yields null here, so the backend call below can
    // fail again and is then wrapped.
    IVfsWorkspace workspace = this.getCreationWorkspace();
    
    if ( workspace != null )
    {
      return workspace.getUrl();
    }
    
    try
    {
      IWorkspace dvWorkspace = this.getDeltaVActivity().getWorkspace();
      
      return (dvWorkspace.getPersistentURL());
    }
    catch( VcmFailure failure )
    {
      throw new VfsException( 
        "Getting creation workspace from DeltaV activity failed: " + getIdentifyingString(), failure );
    }
  }

  /**
   * Returns the absolute remote path of the workspace in which this activity
   * was created. If the workspace is not available in the cache, then the
   * canonical path of the DeltaV workspace is returned. 
   */
  public String getCreationWorkspaceAbsoluteRemotePath()
    throws VfsException
  {
    checkState();
    
    IVfsWorkspace workspace = this.getCreationWorkspace();
    
    if ( workspace != null )
    {
      return workspace.getAbsoluteRemotePath();
    }
    
    try
    {
      IWorkspace dvWorkspace = this.getDeltaVActivity().getWorkspace();
      
      return (dvWorkspace.getCanonicalPath());
    }
    catch( VcmFailure failure )
    {
      throw new VfsException( 
        "Getting creation workspace from DeltaV activity failed: " + getIdentifyingString(), failure );
    }
  }

  /**
   * Connects the activity item to a workspace by setting the property
   * of the activity item.
   */
  private void setXcmClientWorkspace( IVfsWorkspace workspace )
    throws VfsException
  {
    IProperty[] properties = new IProperty[1];
    
    properties[0] = PropertyFactoryAccess.getFactory().createStringProperty( 
      VfsXcmClientProperty.getNamespacePrefix(), 
      VfsXcmClientProperty.WORKSPACE.getPropertyName(), workspace.getObjectID() );
    
    try 
    {
      m_dvActivity.setProperties( properties );
    }
    catch ( VcmFailure vcmFailure )
    {
      throw new VfsException(
        "Set workspace on activity failed: " + vcmFailure.getMessage(), vcmFailure );
    }
  }


  /**
   * Returns the client side workspace from the properties of the 
   * activity, or null if no workspace was set.
   */
  IVfsWorkspace getXcmClientWorkspace() throws VfsException
  { 
    return getXcmClientWorkspaceForDvActivity( m_repository, m_dvActivity );
  }
  
  /**
   * Returns the client side workspace from the properties of the 
   * activity, or null if no workspace was set.
   */
  static IVfsWorkspace getXcmClientWorkspaceForDvActivity( 
    VfsRepository repository, IActivity dvActivity )
    throws VfsException
  {
    IProperty property = null;
    
    try
    {
      property = dvActivity.getProperty( 
        VfsXcmClientProperty.WORKSPACE.getCompletePropertyName() );
    }
    catch( VcmFailure failure )
    {
      // 404 means the property is not on the backend, which is treated like "no workspace set".
      // Any other status is wrapped and thrown.
      if( failure.getStatusCode() == 404 )
      {
        LogUtil.traceCaughtExceptionWithStackTrace
          ( LOCATION, failure, 300 );
        
        return null;
      }
      
      throw new VfsException
        ( "Accessing properties of DeltaV activity failed", failure );
    }

    if ( property != null )
    {
      String oid = property.getValue();

      // The property holds the workspace object id. Only the cache is consulted, so a workspace
      // that is not cached yields null even when the property is set.
      return repository.getWorkspaceByOIDFromCache( oid );
    }

    return null;
  }

  /**
   * Returns the workspace set for the provided activity.
   * 
   * First, the property in the activity is used to determine the workspace.
   * If this property is defined on the backend but does not contain a valid 
   * value, a null is returned. If the property is not available on the ba-
   * ckend, the cached {@link VfsWorkspace} of the DeltaV workspace of the
   * activity is returned.
   * 
   * @param repository              Repository that contains the activity
   * @param dvActivity              Activity to analyze
   * 
   * @return  Vfs workspace that is related to the change list or null if no 
   *          relation to a workspace was found
   */
  static VfsWorkspace getWorkspaceForDvActivity( 
    VfsRepository repository, IActivity dvActivity )
    throws VfsException
  {
    VfsWorkspace workspace = (VfsWorkspace)getXcmClientWorkspaceForDvActivity( repository, dvActivity );
    
    if( workspace != null )
    {
      return workspace;
    }
    
    repository.getVersionedFileSystemManager().getPropertiesFeature();

    // Special treatment is only needed when no workspace property is set,
    // so we can skip the rest, when workspace property is available.
    if ( PropertiesFeature.isPropertyDefinedForDvResource( VfsXcmClientProperty.WORKSPACE.getCompletePropertyName(),
                                                           dvActivity ) )
    {
      return null;
    }
    
    try
    {
      IWorkspace dvWorkspace = dvActivity.getWorkspace();
      
      if ( dvWorkspace != null )
      {
        workspace = (VfsWorkspace)repository.getWorkspaceByPathFromCache( dvWorkspace.getDecodedPath() );

        return workspace != null ? workspace : 
          (VfsWorkspace)repository.getWorkspaceByPathFromCache(dvWorkspace.getCanonicalPath() );
      }
    }
    catch( VcmFailure failure )
    {
      // An activity whose workspace the user may not read is reported as having no workspace
      // instead of failing, so callers listing activities can skip it.
      if( failure.getStatusCode() == 403 ) // 403 = Forbidden
      {
        // log just stack trace
        LogUtil.traceCaughtExceptionWithStackTrace
          ( LOCATION, failure, 300 );
        
        // but log error message as well
        Logbook.getErrorChapter().println( "Filtered out activity of workspace where user has no access permission: " +
          getIdentifyingString( dvActivity ) );
        
        return null;
      }
      
      throw new VfsException ("Getting workspace for DeltaV activity failed", failure);
    }
    
    // Reached when the activity has no DeltaV workspace.
    return null;
  }

  /**
   * Clears slot 0 whatever workspace is passed in.
   */
  void removeWorkspace( IVfsWorkspace workspace )
  {
    checkState();

    // release reference
    m_workspaceSet[ 0 ] = null;
  }

  /**
   * Returns the workspace of the activity, or null if the activity is
   * not related to a workspace.
   *
   */
  @Override
  public IVfsWorkspace getWorkspace()
  {
    VersionedFileSystemManager vfsManager = getVfsManager();

    vfsManager.checkState();
    
    // An empty slot 0 means no cached workspace. The workspace property is then read on every
    // call, because the result is not stored back. Failures are traced and give null instead of
    // being thrown.
    if ( m_workspaceSet.length == 0  ||  
         m_workspaceSet[ 0 ] == null )
    {
      try
      {
        IVfsWorkspace workspace = 
          getXcmClientWorkspace();
        
        if( workspace != null )
          return workspace;
      }
      catch( VfsException vfse )
      {
        LogUtil.traceCaughtException( LOCATION, vfse, 300 );
      }

      return null;
    }
    
    if ( m_workspaceSet.length > 1 )
    {
     // Should never happen
     IllegalStateException ise =
       new IllegalStateException( "The changelist is related to several workspaces" );
     
     LogUtil.logException( LOCATION, ise );
     throw ise;
    }
    
    // return workspace
    return m_workspaceSet[ 0 ];
  }
  
  /* (non-Javadoc)
   * @see com.dranero.dtr.client.lib.vfs.IVfsActivity#getState()
   */
  public VfsActivityState getState() throws VfsException
  {
    checkState();
    
    return pureGetState();
  }

  /**
   * Has no checkState, so it can be used where the manager state is not checked. The only results
   * are CLOSED and OPEN.
   */
  private VfsActivityState pureGetState() throws VfsException
  {
    if ( m_dvActivity == null )
    {
      throw new VfsException( "Internal error: no DeltaV activity available" );
    }
    
    try
    {
      if ( m_dvActivity.isClosed() )
      {
        return VfsActivityState.CLOSED;
      }
    } 
    catch( VcmFailure failure )
    {
      throw new VfsException( "Get property " + 
        VfsXcmProperty.VERSION_SET_STATE.getCompletePropertyName() + " failed",  failure );
    }
    
    return VfsActivityState.OPEN;
  }

  /**
   *  Returns the name of the user who set up the activity.
   */
  public String getAuthor() throws VfsException
  {
    checkState();
    
    try
    {
      return m_dvActivity.getAuthor();
    } 
    catch( VcmFailure failure )
    {
      throw new VfsException( "Getting author failed.",  failure );
    }
  }

  /**
   * Returns the date of activity creation, or null if information is not available.
   */
  public Date getCreationDate() throws VfsException
  {
    checkState(); 
    
    try
    { 
      return m_dvActivity.created();
    } 
    catch( VcmFailure failure )
    {
      throw new VfsException( "Get creation date failed",  failure );
    }
  }
  
  /**
   * Returns the date when the activity was checked in last time.
   * Behaviour if activity is still checked out is undefined.
   * 
   * @return Date of last recent checkin of activity or null
   *  if information is not available.
   */
  public Date getCheckedInDate() throws VfsException
  {
    checkState();
    
    try
    {
      return m_dvActivity.lastModified();
    }
    catch( VcmFailure failure )
    {
      throw new VfsException( "Get checkin date failed", failure );
    }
  }

  /**
   * Returns the underlying DeltaV activity. 
   */
  IActivity getDeltaVActivity()
  {
    checkState();
    
    return m_dvActivity;
  }


  /**
   * Update the activity elements of this activity
   */
  public void refresh() throws VfsException
  {
    checkState(); 
    
    try
    {
      getDeltaVActivity().refresh();
    }
    catch( VcmFailure failure )
    {
      throw new VfsException( "Refreshing DeltaV activity failed",  failure );
    }

    // The DeltaV activity is refreshed before this branch, so the open or closed path is chosen
    // after the backend activity has been reloaded.
    if ( isOpen() )
    {
      refreshOpenActivityAndActivityElements();
    }
    else
    {
      refreshClosedActivityAndActivityElements();
    }
  }
  
  /**
   * @see java.lang.Object#toString()
   */
  public String toString()
  {
    VersionedFileSystemManager vfsManager = getVfsManager();
    
    vfsManager.checkState();
    
    try
    {
      String text = getDisplayName();
      
      // A null display name or a VfsException from it falls back to getName, so this never
      // propagates a VfsException.
      if (text == null) // should never occur...
      {
        text = getName();
      }
      
      return text;
    }
    catch( VfsException vfse )
    {
      LogUtil.traceCaughtException( LOCATION, vfse, 300 );
      return getName();
    }
  }

  /**
   * Assign a dv activity to this activity.
   */
  void setDeltaVActivity( IActivity dvActivity )
  {
    // Must be called before any accessor that reads m_dvActivity. Only pureGetState checks it for
    // null.
    m_dvActivity = dvActivity;
  }

  /**
   * Marks activity in backend as being the Default activity for this Repository.
   */
  void markAsDefaultActivity() throws VfsException
  {
    try
    {
      // The default marker is set through the property array and removed through the name array,
      // so the two static arrays must name the same properties.
      m_dvActivity.setProperties(DEFAULT_ACTIVITY_PROPERTY_ARRAY);
    } 
    catch ( VcmFailure vcmFailure )
    {
      throw new VfsException( "Set default activity on repository failed: "
        + vcmFailure.getMessage(), vcmFailure );
    }
    
  }

  
  /**
   * The array holds exactly the properties being set: the workspace object id, plus the client id
   * when a client filter exists. No null entry is passed to setProperties.
   */
  void setInitialSetOfClientProperties( IVfsWorkspace workspace )
    throws VfsException
  {
     int numberOfProps;
     
     // Get client id stored in the repository
     String clientFilter = getRepository().getContext().getClientFilter();
     
     if ( clientFilter == null )
     {
        numberOfProps = 1;
     }
     else
     {
        numberOfProps = 2;
     }

     IProperty[] properties = new IProperty[numberOfProps];
     
     // This is the same workspace property that setXcmClientWorkspace writes and
     // getXcmClientWorkspaceForDvActivity reads back.
     properties[0] = PropertyFactoryAccess.getFactory().createStringProperty( 
       VfsXcmClientProperty.getNamespacePrefix(), 
       VfsXcmClientProperty.WORKSPACE.getPropertyName(), workspace.getObjectID() );
     
     if ( clientFilter != null )
     {
        properties[1] = PropertyFactoryAccess.getFactory().createStringProperty( 
          VfsXcmClientProperty.getNamespacePrefix(), 
          VfsXcmClientProperty.CLIENT_ID.getPropertyName(), clientFilter );
     }
     
     try 
     {
       m_dvActivity.setProperties( properties );
     }
     catch ( VcmFailure vcmFailure )
     {
       throw new VfsException(
         "Set client properties on activity failed: " + vcmFailure.getMessage(), vcmFailure );
     }
     
  }
  
  /**
   * Removes Marker for Default activity in backend
   */
  void unmarkAsDefaultActivity()throws VfsException
  {
    try
    {
      m_dvActivity.removeProperties(DEFAULT_ACTIVITY_PROPERTY_NAME_ARRAY);
    }
    catch( VcmFailure failure )
    {
      throw new VfsException( "Reset default activity on repository failed",  failure );
    }
    
  }
  
  /**
   * Get the property of this VfsActivity.
   */
  public IVfsProperty getProperty(String propertyName) throws VfsException
  {
    checkState(); 
    
    return getVfsManager().getPropertiesFeature().getProperty( getDeltaVActivity(), propertyName );
  }

  /**
   * Returns all properties that may be available for an activity.
   */
  public IVfsProperty[] getAllProperties() throws VfsException
  {
    checkState();

    return getVfsManager().
      getPropertiesFeature().getAllProperties( getDeltaVActivity() );
  }
  
  public Map getProperties( String[] propertyNames ) throws VfsException
  {
    checkState();
    
    return getVfsManager().getPropertiesFeature().getProperties(
      getDeltaVActivity(), propertyNames );
  }
  
  /**
   * Returns the object id of this VfsActivity.
   */
  public String getObjectID() throws VfsException
  {
    checkState(); 
    
    return pureGetObjectId();
  }

  private String pureGetObjectId() throws VfsException
  {
    String objectRef = null;
    try
    {
      objectRef = m_dvActivity.getXCMObjectId();
    }
    catch( VcmFailure failure )
    {
      throw new VfsException( "Get object id of activity failed",  failure );
    }
    return objectRef;
  }
  
  /**
   * Returns the names of all properties of the activity. The returned
   * names are complete property names (i.e. combination of namespace and property name).  
   */
  public String[] getPropertyNames() throws VfsException
  {
    checkState();

    return getVfsManager().
      getPropertiesFeature().getPropertyNames( getDeltaVActivity() );
  }

  /**
   * Uploads changes of the files of the activity elements.
   * 
   * <p>
   * The uploaded items are stored in backend.
   */
  public void upload() throws VfsException
  {
    checkState();
    
    // Check, if workspace folder is modifiable
    try
    {
      VfsWorkspace workspace = (VfsWorkspace)getWorkspace();
      if( workspace != null )
      {
        workspace.checkIsModifiable();
      }
    }
    catch( VfsException ex )
    {
      VfsException vfsException = new VfsException( 
        "Uploading activity is not allowed because workspace folder is not modifiable", ex );
      VfsActionRecorder.log
        (VfsActionType.UNSPECIFIED, VfsActionStatus.FAILED, this, vfsException.getMessage());
      throw vfsException;
    }
    
    // Runs after the modifiability check. If either check fails, no file is touched.
    if( isPropagationList() )
    {
      // avoid accidental modification of change list
      throw new IllegalStateException( 
        "Internal error: Found activity that actually is propagation list: " + getIdentifyingString() );
    }
    
    IVfsActivityElement pdActivityElement = null;
    
    IVfsFile pdFile = null;
    
    // Only elements that are folder items and files are uploaded. The order follows the HashMap,
    // so it is not fixed across files.
    Iterator activityElementIterator = m_activityElements.values().iterator();
    
    while( activityElementIterator.hasNext() )
    {
      pdActivityElement = (IVfsActivityElement)activityElementIterator.next();

      IVfsActivityRecordedFolderItem pdFolderItem = pdActivityElement.getAsActivityRecordedFolderItem();
      if ( pdFolderItem == null )
      {
        // we are only interested in items being recognized as folder
        // items
        continue;
      }
        
      pdFile = pdFolderItem.asFile();
      
      if ( pdFile == null )
      {
        // we are only interested in files here
        continue;
      }
      else
      {
        ( (VfsFile)pdFile).pureFileUpload();
      }
    }
  }
  
  /**
   * Uploads the files of the activity elements unconditionally, skipping
   * files that are checked out for delete.
   * 
   * <p>
   * The uploaded items are stored in backend.
   */
  public void forceUpload() throws VfsException
  {
    checkState();
    
    try
    {
      VfsWorkspace workspace = (VfsWorkspace)getWorkspace();
      if( workspace != null )
      {
        workspace.checkIsModifiable();
      }
    }
    catch( VfsException ex )
    {
      VfsException vfsException = new VfsException( 
        "Uploading activity is not allowed because workspace folder is not modifiable", ex );
      VfsActionRecorder.log
        (VfsActionType.UPLOAD, VfsActionStatus.FAILED, this, vfsException.getMessage());
      throw vfsException;
    }    
    
    if( isPropagationList() )
    {
      // avoid accidental modification of change list
      throw new IllegalStateException( 
        "Internal error: Found activity that actually is propagation list: " + getIdentifyingString() );
    }
    
    // Unlike upload, every file is attempted first and the failures are collected. A single
    // exception is thrown afterwards if any file failed.
    boolean allFilesUploaded = pureforceUpload();
    
    if( ! allFilesUploaded )
    {
      VfsException vfsException = 
        new VfsException( "Uploading activity failed, because uploading some of its files failed" );
      
      VfsActionRecorder.log
        (VfsActionType.UPLOAD, VfsActionStatus.FAILED, this, vfsException.getMessage());
      
      throw vfsException;
    }
  }

  /**
   * Does force upload and returns true if force upload was possible for all
   * files or false otherwise.
   */
  private boolean pureforceUpload() throws VfsException
  {
    boolean allFilesWereHandledCorrectly = true;
    
    IVfsActivityElement pdActivityElement = null;
    
    Iterator activityElementIterator = m_activityElements.values().iterator();
    
    while( activityElementIterator.hasNext() )
    {
      pdActivityElement = (IVfsActivityElement)activityElementIterator.next();
      
      IVfsActivityRecordedFolderItem folderItem = pdActivityElement.getAsActivityRecordedFolderItem();
      if ( folderItem != null )
      {
        VfsFile pdFile = (VfsFile)folderItem.asFile();
        
        if ( pdFile != null )
        {
          try
          {
            IWorkingResource dvWorkingResource = pdFile.getDvWorkingResource();
            
            // Files checked out for delete are skipped and logged, and they do not count as
            // failures.
            if( dvWorkingResource != null && dvWorkingResource.markedForDeletion() )
            {
              // file is checked out for delete (=checked out deleted)
              VfsActionRecorder.log( VfsActionType.UPLOAD, VfsActionStatus.SKIPPED,
                                     pdFile, "File is checked-out for delete");
              continue;
            }
          }
          catch( VcmFailure failure )
          {
            VfsException vfse = 
              new VfsException( "Could not find out if folder item was checked out for delete", failure );
            LogUtil.traceCaughtException( LOCATION, vfse, 300 );
            VfsActionRecorder.log( VfsActionType.UPLOAD, VfsActionStatus.FAILED,
                                   pdFile, vfse.getMessage() );
            allFilesWereHandledCorrectly = false;
            continue;
          }
          
          if ( ! pdFile.pureUnconditionalFileUpload() )
            allFilesWereHandledCorrectly = false;
        }
      }
    } // while

    
    return allFilesWereHandledCorrectly;
  }
  
  public void download() throws VfsException
  {
    checkState();
    
    // Check, if workspace folder is modifiable
    try
    {
      VfsWorkspace workspace = (VfsWorkspace)getWorkspace();
      if( workspace != null )
      {
        workspace.checkIsModifiable();
      }
    }
    catch( VfsException ex )
    {
      VfsException vfsException = new VfsException(
        "Downloading activity is not allowed because workspace folder is not modifiable", ex );
      VfsActionRecorder.log(VfsActionType.UNSPECIFIED, VfsActionStatus.FAILED, this, vfsException.getMessage());
      throw vfsException;
    }

    if( isPropagationList() )
    {
      // avoid accidental download of change list
      throw new IllegalStateException(
        "Internal error: Found activity that actually is propagation list: " + getIdentifyingString() );
    }
    
    internaldownload( false );
  }
  
  /**
   * The flag is passed unchanged to every file; elements that are not folder items or not files
   * are skipped.
   */
  private void internaldownload ( boolean forceDownload ) throws VfsException
  {
    Iterator activityElementIterator = m_activityElements.values().iterator(); 
    
    while( activityElementIterator.hasNext() )
    {
      IVfsActivityElement element = (IVfsActivityElement)activityElementIterator.next();
      
      IVfsActivityRecordedFolderItem folderItem = element.getAsActivityRecordedFolderItem();
      if ( folderItem == null )
        continue;
      
      IVfsFile vfsFile = folderItem.asFile();
      if ( vfsFile == null )
        continue;
      
      ((VfsFile)vfsFile).download( forceDownload );
    }      
  }
  
  /**
   * Like download, but forces the download of the files of the
   * activity elements.
   */
  public void forceDownload() throws VfsException
  {
    checkState();
    
    // Check, if workspace folder is modifiable
    try
    {
      VfsWorkspace workspace = (VfsWorkspace)getWorkspace();
      if( workspace != null )
      {
        workspace.checkIsModifiable();
      }
    }
    catch( VfsException ex )
    {
      VfsException vfsException = new VfsException(
        "Downloading activity is not allowed because workspace folder is not modifiable", ex );
      VfsActionRecorder.log(VfsActionType.UNSPECIFIED, VfsActionStatus.FAILED, this, vfsException.getMessage());
      throw vfsException;
    }

    if( isPropagationList() )
    {
    // avoid accidental download of change list
      throw new IllegalStateException(
        "Internal error: Found activity that actually is propagation list: " + getIdentifyingString() );
    }
    
    internaldownload( true );
  }
  
  
  /**
   * Get the containing activity objects and undo the associated activity records.
   * 
   * Files checked out for edit, other checked out folder items and
   * checked out versions are each undone separately.
   * Closed or empty activities are skipped.
   */
  public void uncheckout() throws VfsException
  {
    checkState();
    
    // Read outside the try, because the workspace is needed for the error message below. It is
    // null when the activity has no workspace.
    VfsWorkspace workspace = (VfsWorkspace)getWorkspace();

    try
    {
      if( workspace != null )
      {
        workspace.checkIsModifiable();
      }
    }
    catch( VfsException ex )
    {
      String msg = "Uncheckout activity is not allowed because workspace is not modifiable";
      VfsActionRecorder.log(VfsActionType.UNSPECIFIED, VfsActionStatus.FAILED, this, msg );
      
      throw new VfsException( msg + ": " + getDisplayName() + " in "
          + workspace.getBrowsePath(), ex );
    }

    if( isPropagationList() )
    {
    // avoid accidental uncheckout of change list
      throw new IllegalStateException(
        "Internal error: Found activity that actually is propagation list: " + getIdentifyingString() );
    }

    boolean isActivityClosed = false;
    
    isActivityClosed = !isOpen();
    
    // The closed check comes before the empty check. Both log SKIPPED and return normally without
    // an exception.
    if ( isActivityClosed )
    {
      String msg = "Activity is closed";
      VfsActionRecorder.log
        (VfsActionType.UNCHECKOUT, VfsActionStatus.SKIPPED, this, msg );
      LogUtil.infoLogException
        ( LOCATION, new Exception( msg + ": " + getDisplayName()), true );
      return;
    }
    
    if( isEmpty() )
    {
      // we ignore the activity as it does not contain any elements
      String msg = "Activity is empty";
      VfsActionRecorder.log
        (VfsActionType.UNCHECKOUT, VfsActionStatus.SKIPPED, this, msg );
      LogUtil.infoLogException
        ( LOCATION, new Exception( msg + ": " + getDisplayName()), true );
      return;
    }
    
    // determine files or folderitems that are checked out (for edit)
    
    Iterator activityElementsIterator = m_activityElements.values().iterator();

    HashMap checkedOutForEditItems = new HashMap();
    // Sorted by absolute remote path, so a folder's path comes before every path beneath it (for
    // example "/a" before "/a/b") when the checkout-root based pass walks these items.
    TreeMap otherCheckedOutFolderItems = new TreeMap();
    Map checkedOutVersions = new HashMap();
    
    while( activityElementsIterator.hasNext() )
    {
      VfsActivityElement activityElement = (VfsActivityElement)activityElementsIterator.next();
      IVfsActivityRecordedFolderItem folderItem = 
        activityElement.getAsActivityRecordedFolderItem();
      
      // Files checked out for edit go to the first map; every other folder item, including files
      // in another state, goes to the path-sorted map. Elements that are neither folder items nor
      // versions are not undone here.
      if( folderItem != null )
      {
        if( ( folderItem.asFile() != null ) &&
            ( folderItem.getActivityState() ==
              VfsFolderItemActivityState.CHECKED_OUT_FOR_EDIT ) )
        {
          // Keyed by remote path, so two elements with the same path leave only the last one in
          // the map.
          checkedOutForEditItems.put
            ( folderItem.getAbsoluteRemotePath(), activityElement );
        }
        else
        {
          otherCheckedOutFolderItems.put( 
            folderItem.getAbsoluteRemotePath(), activityElement );
        }
      }
      else if( activityElement.getAsVersion() != null )
      {
        checkedOutVersions.put
          ( activityElement.getKeyForActivityCache(), activityElement );
      }
    }

    // The three undo passes run in this fixed order, and the workspace state refresh and the event
    // follow only after all three; an exception in any pass skips the refresh and the event.
    pureUncheckOutForEditItems( checkedOutForEditItems );
    pureUncheckOutBasedOnCheckoutRoot( otherCheckedOutFolderItems );
    pureUncheckOutVersions( checkedOutVersions );
    refreshActivityWorkspaceStateAfterUncheckout();
    getVfsManager().fireEventActivityItemsAddedOrRemoved( this );
  }
  
  
 
}
