package com.dranero.dtr.client.lib.vfs.impl;
import com.dranero.dtr.client.lib.protocol.util.LogUtil;
import com.dranero.dtr.client.lib.deltavlib.IActivity;
import com.dranero.dtr.client.lib.deltavlib.IWorkingResource;
import com.dranero.dtr.client.lib.deltavlib.IWorkspace;
import com.dranero.dtr.client.lib.deltavlib.VcmFailure;
import com.dranero.dtr.client.lib.deltavlib.factory.PropertyFactoryAccess;
import com.dranero.dtr.client.lib.deltavlib.properties.IProperty;
import com.dranero.dtr.client.lib.deltavlib.properties.IPropertyCacheControl;
import com.dranero.dtr.client.lib.util.Logbook;
import com.dranero.dtr.client.lib.vfs.IVfsActivity;
import com.dranero.dtr.client.lib.vfs.IVfsActivityElement;
import com.dranero.dtr.client.lib.vfs.IVfsActivityRecordedFolderItem;
import com.dranero.dtr.client.lib.vfs.IVfsPropagationList;
import com.dranero.dtr.client.lib.vfs.IVfsProperty;
import com.dranero.dtr.client.lib.vfs.IVfsWorkspace;
import com.dranero.dtr.client.lib.vfs.VfsActionStatus;
import com.dranero.dtr.client.lib.vfs.VfsActionType;
import com.dranero.dtr.client.lib.vfs.VfsActivityState;
import com.dranero.dtr.client.lib.vfs.VfsException;
import java.net.HttpURLConnection;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * A VFS view of one DeltaV activity. It is bound to at most one workspace, which is either cached
 * or known only as an invisible DeltaV workspace.
 */
final class VfsActivity implements IVfsActivity, IVfsPropagationList
{
  /** The corresponding DeltaV activity */
  private IActivity m_dvActivity = null;

  /** The activity elements in this activity. Each element is a IVfsActivityElement */
  private HashMap m_activityElements = new HashMap();
  

  /** Current repository. Implementation class of interface IVfsRepository */
  private VfsRepository m_repository = null;

  /** Set of workspaces to which files of this activity belong.
      Only the first entry is used. */
  private VfsWorkspace[] m_workspaceSet = new VfsWorkspace[1];
  
  /** DeltaV invisible workspace object, used when the workspace of the
      activity is not in the cache. */
  private IWorkspace m_invisibleWorkspace;
  

  /** Adds a workspace to which this changelist belongs */
  void addWorkspace( IVfsWorkspace workspace ) throws VfsException
  {
    checkState();
    // The slot is overwritten, not added to. This activity holds at most one workspace.
    m_workspaceSet[ 0 ] = (VfsWorkspace)workspace;
    
    // store the workspace on the activity if it differs from the stored one
    IVfsWorkspace clientWorkspace = getXcmClientWorkspace();
    // This is a reference comparison, so a different object for the same workspace still rewrites
    // the property on the server.
    if( clientWorkspace != workspace )
      setXcmClientWorkspace( workspace );
  }    
  
  
  /** Used for resources that are assigned to a closed activity. */
  void setWorkspaceForClosedActivity( IVfsWorkspace workspace )
  {
    // Unlike addWorkspace, this does not check state and writes no property on the DeltaV
    // activity.
    m_workspaceSet[ 0 ] = (VfsWorkspace)workspace;
  }
  /** Returns the invisible workspace object of this activity.
      
      @return the dv workspace object, null if not set.
              
      @see #setInvisibleWorkspace(IWorkspace)
      @see #getCreationWorkspace()
  */
  IWorkspace getInvisibleWorkspace()
  {
    return m_invisibleWorkspace;
  }
  /** Set method for m_invisibleWorkspace. 
  
      @param dvWorkspace
      
      @see #getInvisibleWorkspace()
  */
  void setInvisibleWorkspace( IWorkspace dvWorkspace )
  {
    m_invisibleWorkspace = dvWorkspace;
  }

  /** {@inheritDoc} */
  public String getWorkspaceUrl() throws VfsException
  {
    try
    {
      if( null != getWorkspace() )
      {
        return getWorkspace().getUrl();
      }
    }
    catch( IllegalStateException dtrEx )
    {
      // The IllegalStateException is only traced. The URL is then taken from the invisible
      // workspace, if there is one.
      LogUtil.traceCaughtExceptionWithStackTrace( LOCATION, dtrEx, 300 );
    }
    
    // If not available, construct from the invisible workspace.
    if( null != getInvisibleWorkspace() )
    {
      return getInvisibleWorkspace().getPersistentURL();
    }
    
    // Null when there is neither a visible nor an invisible workspace.
    return null;
  }
  
  /** {@inheritDoc} */
  public boolean hasSpecialWorkspaceUrl()
  {
    boolean isSpecialPath = false;
    IWorkspace dvWorkspace = getInvisibleWorkspace();

    // Without an invisible workspace, the URL is never reported as special.
    if( null != dvWorkspace )
    {
      VfsRepository repository = getRepository();
      isSpecialPath = VfsSpecialPaths.isSpecialWorkspacePath( repository,
                                                              dvWorkspace.getDecodedPath() );      
    }
    return isSpecialPath;
  }

  /** {@inheritDoc} */
  public String getWorkspaceDescription()
    throws VfsException
  {
    IWorkspace dvInvisibleWorkspace
      = getInvisibleWorkspace();
    // Without an invisible workspace, the description is the workspace URL, which can be null.
    if( null == dvInvisibleWorkspace )
    {
      return getWorkspaceUrl();
    }

    String description = null;
    // A workspace on an ordinary path is described by its persistent URL. Only a special path gets
    // the composed text.
    if( ! VfsSpecialPaths.isSpecialWorkspacePath( getRepository(),
                                                  dvInvisibleWorkspace.getDecodedPath() ) )
    {      
      description = dvInvisibleWorkspace.getPersistentURL();
    }
    else
    {
      // Both owner properties are added to the cache when their state is 4, and this happens
      // before either one is read below.
      IPropertyCacheControl cacheControl
        = dvInvisibleWorkspace.getPropertyCacheControl();
      if( cacheControl.getPropertyState("XCM:workspace-owner-repositoryid")
          == 4 )
      {
        cacheControl.addPropertyToCache
          ( "XCM:workspace-owner-repositoryid" );
      }

      if( cacheControl.getPropertyState("XCM:workspace-owner-repositoryname")
          == 4 )
      {
        cacheControl.addPropertyToCache
          ( "XCM:workspace-owner-repositoryname" );
      }

      String repositoryId = null;
      String repositoryName = null;
      
      // A 404 on either read is only traced. If the ID read fails, the name is not read, so both
      // stay null. Their labels then fall back to "unknown ...".
      try
      {
        IProperty repositoryIdProperty
          = dvInvisibleWorkspace.getProperty("XCM:workspace-owner-repositoryid");
        repositoryId = repositoryIdProperty == null ? null : repositoryIdProperty.getValue();

        IProperty repositoryNameProperty
          = dvInvisibleWorkspace.getProperty("XCM:workspace-owner-repositoryname");
        repositoryName = repositoryNameProperty == null ? null : repositoryNameProperty.getValue();
      }
      catch( VcmFailure dvVcmFailure )
      {
        if( dvVcmFailure.getStatusCode() == HttpURLConnection.HTTP_NOT_FOUND )
        {
          LogUtil.traceCaughtExceptionWithStackTrace(LOCATION, dvVcmFailure, 300);          
        }
        else
        {
          throw new VfsException
            ( "Getting repository ID and repository name failed ("
              + dvVcmFailure.getMessage() + ") for workspace: "
              + dvInvisibleWorkspace.getDecodedPath(),
              dvVcmFailure );
        }
      }

      String workspaceDisplayName = null;
      try
      {
        // Unlike the repository properties, any failure reading the display name is fatal.
        workspaceDisplayName = dvInvisibleWorkspace.getDisplayName();
      }
      catch( VcmFailure dvVcmFailure )
      {
        throw new VfsException
          ( "Get display name failed ("
            + dvVcmFailure.getMessage() + ") for workspace: "
            + dvInvisibleWorkspace.getDecodedPath(),
            dvVcmFailure );
      }

      // Example: display name "dev", ID "R1" and name "Main" give "dev in repository with ID R1
      // (Main)". With both properties missing, the result is "dev in repository with unknown
      // repository ID (unknown repository name)".
      description = workspaceDisplayName
                      + " in repository with "
                      + ( repositoryId == null ? "unknown repository ID" : "ID " + repositoryId )
                      + " (" + ( repositoryName == null ? "unknown repository name" : repositoryName ) + ")";
    }
    
    return description;
  }

  /** {@inheritDoc} */
  public IVfsWorkspace getCreationWorkspace()
    throws VfsException 
  {
    checkState();

    IVfsWorkspace workspace = null;
    try
    {
      IWorkspace dvWorkspace = getDeltaVActivity().getWorkspace();
      workspace
        = getRepository().getWorkspaceByPathFromCache( dvWorkspace.getDecodedPath() );
      // If the decoded path misses and an invisible workspace is set, the result stays null and
      // the canonical path is not tried. Without an invisible workspace, the lookup is retried by
      // canonical path.
      if( workspace == null ) 
      {
        if( getInvisibleWorkspace() != null )
        {
          workspace = null;
        }
        else
        {
          workspace = getRepository().getWorkspaceByPathFromCache( dvWorkspace.getCanonicalPath() );
        }
      }
    }
    catch( VcmFailure vcmFailure )
    {
      // A 404 means the activity has no workspace, so null is returned. Other failures are thrown.
      if( vcmFailure.getStatusCode() == HttpURLConnection.HTTP_NOT_FOUND )
      {
        // no workspace available
        LogUtil.traceCaughtExceptionWithStackTrace
          ( LOCATION, vcmFailure, 300 );
      }
      else
      {
        throw new VfsException( "Getting creation workspace from DeltaV activity failed: " +
                                getIdentifyingString(), vcmFailure );
      }
    }    
    return workspace;
  }

  /** {@inheritDoc} */
  public String getCreationWorkspaceUrl()
    throws VfsException 
  {
    checkState();

    IVfsWorkspace workspace = getCreationWorkspace();
    // Without a cached workspace, the URL of the activity's DeltaV workspace is used instead.
    if( workspace != null )
    {
      return workspace.getUrl();
    }
    else
    {
      try
      {
        IWorkspace dvWorkspace = getDeltaVActivity().getWorkspace();
        return dvWorkspace.getPersistentURL();
      }
      catch( VcmFailure vcmFailure )
      {
        throw new VfsException( "Getting creation workspace from DeltaV activity failed: " +
                                getIdentifyingString(), vcmFailure );
      }
    }
  }

  /** {@inheritDoc} */
  public String getCreationWorkspaceAbsoluteRemotePath()
    throws VfsException 
  {
    checkState();

    IVfsWorkspace workspace = getCreationWorkspace();
    // Without a cached workspace, the canonical path of the activity's DeltaV workspace is
    // returned.
    if( workspace != null )
    {
      return workspace.getAbsoluteRemotePath();
    }
    else
    {
      try
      {
        IWorkspace dvWorkspace = getDeltaVActivity().getWorkspace();
        return dvWorkspace.getCanonicalPath();
      }
      catch( VcmFailure vcmFailure )
      {
        throw new VfsException( "Getting creation workspace from DeltaV activity failed: " +
                                getIdentifyingString(), vcmFailure );
      }
    }
  }

  /** Sets the workspace to which this activity belongs as property $XCM-WORKSPACE. 
      @see #getXcmClientWorkspace()
  */
  private void setXcmClientWorkspace( IVfsWorkspace workspace )
    throws VfsException
  {
    IProperty property1
      = PropertyFactoryAccess.getFactory().createStringProperty
        ( VfsXcmClientProperty.getNamespacePrefix(),
          VfsXcmClientProperty.WORKSPACE.getPropertyName(),
          workspace.getObjectID() );
    IProperty[] properties = { property1 };
    try
    {
      // The workspace's object ID is stored. getXcmClientWorkspaceForDvActivity reads it back
      // through the repository's OID cache.
      m_dvActivity.setProperties( properties );
    }
    catch( VcmFailure dvVcmFailure )
    {
      throw new VfsException( "Set workspace on activity failed: "
                                  + dvVcmFailure.getMessage(),
                              dvVcmFailure );
    }    
  }

  /** Gets corresponding client workspace from property $XCM-WORKSPACE.
  
      @see #setXcmClientWorkspace( IVfsWorkspace )
  */
  IVfsWorkspace getXcmClientWorkspace() throws VfsException
  {
    // This uses the field m_repository directly rather than getRepository().
    return getXcmClientWorkspaceForDvActivity(m_repository, m_dvActivity);
  } 

  /** Given a DeltaV activity, return the workspace to which it belongs
      using property $XCM-WORKSPACE.
      
      @param repository Must be the repository which \c dvActivity belongs to.
  
      @see #getXcmClientWorkspace
  */
  static IVfsWorkspace getXcmClientWorkspaceForDvActivity(
    VfsRepository repository, IActivity dvActivity) throws VfsException
  {
    IProperty dvProperty = null;
    try
    {
      dvProperty
        = dvActivity.getProperty(VfsXcmClientProperty.WORKSPACE.getCompletePropertyName());
    }
    catch( VcmFailure dvVcmFailure )
    {      
      // A 404 means the activity has no such property, so null is returned. Any other failure is
      // thrown.
      if( dvVcmFailure.getStatusCode() == HttpURLConnection.HTTP_NOT_FOUND )
      {
        LogUtil.traceCaughtExceptionWithStackTrace(LOCATION, dvVcmFailure, 300);
        return null;
      }
      else
      {
        throw new VfsException( "Accessing properties of DeltaV activity failed",
                                dvVcmFailure );
      }
    }
    
    IVfsWorkspace workspace = null;
    // A property whose OID is not in the cache also yields null.
    if( dvProperty != null )
    {
      String oid = dvProperty.getValue();
      workspace = repository.getWorkspaceByOIDFromCache( oid );
    }
    return workspace;
  }

  /** Given a DeltaV activity, return the workspace to which it
      belongs. Uses property $XCM-WORKSPACE. 

      @param dvActivity must belong to \c repository
      
      @return null, if the DeltaV activity does not have any
                    corresponding workspace.
  */
  static VfsWorkspace getWorkspaceForDvActivity
    ( VfsRepository repository, IActivity dvActivity )
    throws VfsException
  {
    // Lookup order: the $XCM-WORKSPACE property first, then the DeltaV workspace path (decoded,
    // then canonical). If the property is defined but its workspace is not in the cache, null is
    // returned and the path lookup is not tried.
    VfsWorkspace workspace
      = (VfsWorkspace)getXcmClientWorkspaceForDvActivity
        ( repository, dvActivity );
    if( null != workspace )
    {
      return workspace; // found
    }
    
    repository.getVersionedFileSystemManager().getPropertiesFeature();
    if( PropertiesFeature.isPropertyDefinedForDvResource
          (VfsXcmClientProperty.WORKSPACE.getCompletePropertyName(), dvActivity) )
    {
        return null;
    }
    
    // second approach: look up the workspace of dvActivity in the cache by its path
    
    IWorkspace dvWorkspace = null;
    try
    {
      dvWorkspace = dvActivity.getWorkspace();
      if(dvWorkspace != null)
      {
        workspace
          = (VfsWorkspace)repository.getWorkspaceByPathFromCache( dvWorkspace.getDecodedPath() );
        if( workspace != null ) return workspace;
       
        return (VfsWorkspace)repository.getWorkspaceByPathFromCache(dvWorkspace.getCanonicalPath());
      }
    }
    catch( VcmFailure dvVcmFailure )
    {
      // A 403 on the activity's workspace filters the activity out: it is traced, written to the
      // error logbook, and null is returned. Any other failure, including 404, is thrown as a
      // VfsException.
      if( dvVcmFailure.getStatusCode() == HttpURLConnection.HTTP_FORBIDDEN )
      {
        // User does not have read access to activity's workspace. 
        
        LogUtil.traceCaughtExceptionWithStackTrace
          (LOCATION, dvVcmFailure, 300);
        Logbook.getErrorChapter().println
          ( "Filtered out activity of workspace where user has no access permission: "
             + getIdentifyingString( dvActivity ) );
        
        return null;
      }
      else
      {
        throw new VfsException
          ("Getting workspace for DeltaV activity failed", dvVcmFailure);
      }
    }

    // This is reached only when the activity reports no DeltaV workspace.
    return null;
  }

  
  /** For internal use only: Removes a workspace to which this changelist belongs */
  void removeWorkspace( IVfsWorkspace workspace ) 
  {
    // The argument is not compared. The slot is cleared whatever workspace is passed.
    checkState();
    m_workspaceSet[0] = null;
  }    


  /* Gets primary workspace to which this changelist belongs.
      {@inheritDoc}
   */
  public IVfsWorkspace getWorkspace()
  {
    getVfsManager().checkState();
    // An empty slot falls back to the $XCM-WORKSPACE property, but the result is not stored in the
    // slot. A VfsException is only traced, so this method returns null rather than throwing it.
    if( m_workspaceSet.length == 0 || m_workspaceSet[0] == null)
    {
      try
      {
        IVfsWorkspace clientWorkspaceFromDeltaVActivity
          = getXcmClientWorkspace();
        if( clientWorkspaceFromDeltaVActivity != null )
        {
          // client workspace is in the cache, but not assigned yet: 
          return clientWorkspaceFromDeltaVActivity; 
        }
        else
        {
          // Workspace is not in cache, so it is invisible. This is no error case.
          return null;
        }
      }
      catch (VfsException e)
      {
        LogUtil.traceCaughtException(LOCATION, e, 300);
      }      
      return null;
    }
    else if( m_workspaceSet.length > 1 )
    {
      IllegalStateException internalError
        = new IllegalStateException( "The changelist is related to several workspaces" );
      LogUtil.logException(LOCATION, internalError);
      throw internalError;      
    } 
    return m_workspaceSet[0];
  }

  /** See {@link #getState()}, without checkState. */
  private VfsActivityState pureGetState() throws VfsException
  {
    VfsActivityState result = null;
    // A DeltaV activity must have been set through setDeltaVActivity before the state can be read.
    if( m_dvActivity == null )
    {
      throw new VfsException( "Internal error: no DeltaV activity available" );
    }
    
    try
    {
      if( m_dvActivity.isClosed() )
      {
        result = VfsActivityState.CLOSED;
      }
      else
      {
        result = VfsActivityState.OPEN;
      }
    }
    catch( VcmFailure vcmFailure )
    {
      throw new VfsException
        ( "Get property "
          + VfsXcmProperty.VERSION_SET_STATE.getCompletePropertyName() +
          " failed",
          vcmFailure );
    }
    
    return result;
  }


  // Override method declared in IVfsActivity.
  public VfsActivityState getState() throws VfsException
  {
    checkState();
    // checkState runs first. pureGetState is for callers that must skip it.
    return pureGetState();
  }


  // Override method declared in IVfsActivity.
  public String getAuthor() throws VfsException
  {
    checkState();
    try 
    {
      return m_dvActivity.getAuthor(); 
    } 
    catch(VcmFailure vcmFailure)
    {
      throw new VfsException("Getting author failed.", vcmFailure);
    }
  }
  
  /**
   * Method declared in IVfsActivity.
   * @see com.dranero.dtr.client.lib.vfs.IVfsActivity#getCreationDate()
   */
  public Date getCreationDate() throws VfsException
  {
    checkState();
    try
    {
      return m_dvActivity.created();
    }
    catch( VcmFailure vcmFailure )
    {
      throw new VfsException( "Get creation date failed", vcmFailure );
    }
  }


  /**
   * @see com.dranero.dtr.client.lib.vfs.IVfsActivity#getCheckedInDate()
   */
  public Date getCheckedInDate() throws VfsException
  {
    checkState();
    try
    {
      return m_dvActivity.lastModified();
    }
    catch( VcmFailure vcmFailure )
    {
      throw new VfsException( "Get checkin date failed", vcmFailure );
    }
  }

  /** For internal use only: Gets corresponding DeltaV activity */
  IActivity getDeltaVActivity()
  {
    // The property accessors below go through this getter, so they check state too.
    checkState();
    return m_dvActivity;
  } 
    

  /** Override method declared in IVfsActivity.
      Refreshes the DeltaV activity and then the activity elements,
      depending on whether the activity is open or closed.
   */
  public void refresh()
    throws
      VfsException
  {
    checkState();

    try
    {
      getDeltaVActivity().refresh();
    }
    catch( VcmFailure vcmFailure )
    {
      throw new VfsException( "Refreshing DeltaV activity failed", vcmFailure );
    }

    // Open or closed is decided after the DeltaV refresh, so the branch follows the refreshed
    // state.
    if(isOpen())
      refreshOpenActivityAndActivityElements();
    else
      refreshClosedActivityAndActivityElements();
  }

  public String toString()
  {
    // This can still throw through the manager state check. A null or failing display name falls
    // back to getName().
    getVfsManager().checkState();
    String string = null;
    try
    {
      string = getDisplayName();
      if( string == null )
      {
        string = getName();        
      }
    }
    catch( VfsException e )
    {
      LogUtil.traceCaughtException( LOCATION, e, 300 );
      string = getName();
    }
    
    return string;
  }


  /** For internal use only: Sets IActivity for the given DeltaV resource. */
  void setDeltaVActivity( IActivity dvActivity )
  {
    m_dvActivity = dvActivity;
  }


  /* Uploads files indicated in the change list to the repository. */
  public void upload() throws VfsException
  {
    checkState();
    try
    {
      // The modifiability check is done only when a workspace is known, so an activity whose
      // workspace is invisible skips it. The failure is logged as UNSPECIFIED here, while
      // forceUpload logs it as UPLOAD.
      VfsWorkspace workspace = (VfsWorkspace)getWorkspace();
      if (workspace != null)
      {      
        workspace.checkIsModifiable();
      }
    } 
    catch (VfsException ex)
    {
      VfsException e = new VfsException
        ("Uploading activity is not allowed because workspace folder is not modifiable", ex);
      VfsActionRecorder.log
        (VfsActionType.UNSPECIFIED, VfsActionStatus.FAILED, this, e.getMessage());
      throw e;
    }
      
    if( isPropagationList() )
    {
      // The workspace check runs before this check, so a propagation list on a read-only workspace
      // fails with a VfsException instead.
      throw new IllegalStateException
        ("Internal error: Found activity that actually is propagation list: "
          + getIdentifyingString() );
    }

   
    Collection activityElements = m_activityElements.values();
    // Only elements that are recorded folder items backed by a file are uploaded; all others are
    // passed over silently. An exception from one file ends the loop, and files already uploaded
    // stay uploaded.
    for(Iterator it = activityElements.iterator(); it.hasNext(); )
    {
        IVfsActivityElement u = (IVfsActivityElement) it.next();
        
      final IVfsActivityRecordedFolderItem fsActFolderItem
        = u.getAsActivityRecordedFolderItem();
      if( fsActFolderItem != null )
      {
        VfsFile vfsActivityItem = (VfsFile)fsActFolderItem.asFile();
        if( vfsActivityItem != null )
        {
          vfsActivityItem.pureFileUpload();
        }
      }
    }
  }



    public void forceUpload() throws VfsException {
        checkState();
        try {
            VfsWorkspace workspace = (VfsWorkspace) getWorkspace();
            if (workspace != null) {
                workspace.checkIsModifiable();
            }
        }
        catch (VfsException ex) {
            VfsException e = new VfsException(
                    "Uploading activity is not allowed because workspace folder is not modifiable",
                    ex);
            VfsActionRecorder.log(VfsActionType.UPLOAD,
                                  VfsActionStatus.FAILED, this, e.getMessage());
            throw e;
        }
        if (isPropagationList()) {
            throw new IllegalStateException(
                    "Internal error: Found activity that actually is propagation list: " +
                    getIdentifyingString());
        }
        // Unlike upload(), every file is attempted first, and a single exception is raised at the
        // end if any of them failed.
        if (!pureforceUpload()) {
            String msg =
                    "Uploading activity failed, because uploading some of its files failed";
            VfsException e = new VfsException(msg);
            VfsActionRecorder.log(VfsActionType.UPLOAD, VfsActionStatus.FAILED,
                                  this,
                                 msg);
            throw e;
        }
    }

    private boolean pureforceUpload() throws VfsException {
        boolean allFilesWereHandledCorrectly = true;
        Collection activityElements = m_activityElements.values();
        for( Iterator it = activityElements.iterator(); it.hasNext(); )
        {
            IVfsActivityElement u = (IVfsActivityElement) it.next();

            final IVfsActivityRecordedFolderItem fsActFolderItem = u.getAsActivityRecordedFolderItem();
            if( fsActFolderItem != null )
            {
                VfsFile vfsActivityItem = (VfsFile) fsActFolderItem.asFile();
                if( vfsActivityItem != null )
                {
                    try
                    {
                        IWorkingResource workingResource = vfsActivityItem.getDvWorkingResource();
                        if( workingResource != null )
                        {
                            // A file checked out for delete is skipped and logged as SKIPPED. It
                            // does not make the result false.
                            if( workingResource.markedForDeletion() )
                            {
                                VfsActionRecorder.log
                                    ( VfsActionType.UPLOAD,
                                      VfsActionStatus.SKIPPED,
                                      vfsActivityItem,
                                      "File is checked-out for delete" );
                                continue;
                            }
                        }
                    }
                    catch( VcmFailure dvVcmFailure )
                    {
                        // If the deletion mark cannot be read, the file is skipped without an
                        // upload, and the overall result is not affected.
                        VfsException e = new VfsException
                            ( "Could not find out if folder item was checked out for delete",
                              dvVcmFailure );
                        continue;
                    }
                    // A failed file only clears the flag, and the loop goes on with the remaining
                    // elements.
                    if (!vfsActivityItem.pureUnconditionalFileUpload())
                    {
                        allFilesWereHandledCorrectly = false;
                    }
                }
            }
        }
        return allFilesWereHandledCorrectly;
    }

  /** 
   * {@inheritDoc}
   */
  public void download() throws VfsException
  {
    checkState();

    try
    {
      VfsWorkspace workspace = (VfsWorkspace)getWorkspace();
      if (workspace != null)
      {      
        workspace.checkIsModifiable();
      }
    } 
    catch (VfsException ex)
    {
      VfsException e = new VfsException
        ("Downloading activity is not allowed because workspace folder is not modifiable", ex);
      VfsActionRecorder.log
        (VfsActionType.UNSPECIFIED, VfsActionStatus.FAILED, this, e.getMessage());
      throw e;
    }

    if( isPropagationList() )
    {
      throw new IllegalStateException
        ("Internal error: Found activity that actually is propagation list: "
          + getIdentifyingString() );
    }

    internaldownload(false);
  }
  
  
  /** @see #markAsDefaultActivity() */
  static final String[] DEFAULT_ACTIVITY_PROPERTY_NAME_ARRAY;
    
  static final IProperty[] DEFAULT_ACTIVITY_PROPERTY_ARRAY;
  

  /** Marks this activity as default activity by setting the default activity property.

      @exception VfsException DeltaV property operation failed
    */
  void markAsDefaultActivity() throws VfsException
  {
    try
    {
      // The shared static array is passed as is. No checkState is done here, unlike the public
      // accessors.
      m_dvActivity.setProperties( DEFAULT_ACTIVITY_PROPERTY_ARRAY );
    }
    catch( VcmFailure dvVcmFailure )
    {
      throw new VfsException( "Set default activity on repository failed: "
                                + dvVcmFailure.getMessage(), dvVcmFailure );
    }
  }


  void setInitialSetOfClientProperties( IVfsWorkspace workspace ) throws VfsException
  {
    // One slot for WORKSPACE, plus a second one for CLIENT_ID only when a client filter exists.
    // For example, a null filter gives an array of length 1.
    int propertyCount = 1;
    String clientFilter = getRepository().getContext().getClientFilter();
    if( clientFilter != null )
    {
      propertyCount ++;
    }
    IProperty[] properties = new IProperty[ propertyCount ];
    properties[ 0 ]
      = PropertyFactoryAccess.getFactory().createStringProperty
        ( VfsXcmClientProperty.getNamespacePrefix(),
          VfsXcmClientProperty.WORKSPACE.getPropertyName(),
          workspace.getObjectID() );
    if( clientFilter != null )
    {
      properties[ 1 ]
        = PropertyFactoryAccess.getFactory().createStringProperty
          ( VfsXcmClientProperty.getNamespacePrefix(),
            VfsXcmClientProperty.CLIENT_ID.getPropertyName(),
            clientFilter );
    }
    try
    {
      // Both properties are written in a single setProperties call.
      m_dvActivity.setProperties( properties );
    }
    catch( VcmFailure dvVcmFailure )
    {
      throw new VfsException( "Set client properties on activity failed: "
                                + dvVcmFailure.getMessage(), dvVcmFailure );
    }    
    
  }


  /** Removes the default activity property. 

      @see #markAsDefaultActivity() 

      @exception VfsException DeltaV property operation failed
    */
  void unmarkAsDefaultActivity() throws VfsException
  {
    try
    {
      m_dvActivity.removeProperties( DEFAULT_ACTIVITY_PROPERTY_NAME_ARRAY );
    }
    catch( VcmFailure dvVcmFailure )
    {
      throw new VfsException( "Reset default activity on repository failed",
                              dvVcmFailure );
    }    
  }
  

  /** {@inheritDoc} */
  public IVfsProperty getProperty( String name )
    throws VfsException 
  {
    checkState();
    return getVfsManager().getPropertiesFeature()
      .getProperty( getDeltaVActivity(), name );
  }

  /** {@inheritDoc} */
  public IVfsProperty[] getAllProperties() throws VfsException 
  {
    checkState();
    return getVfsManager().getPropertiesFeature()
      .getAllProperties( getDeltaVActivity() );
  }

  public Map getProperties( String[] names )
    throws VfsException 
  {
    checkState();
    return getVfsManager().getPropertiesFeature().getProperties
      ( getDeltaVActivity(), names );
  }

  /** {@inheritDoc} */
  public String getObjectID() throws VfsException 
  {
    checkState();
    return pureGetObjectId();
  }
  
  /** Internal implementation. */
  private String pureGetObjectId() throws VfsException 
  {
    try
    {
      return m_dvActivity.getXCMObjectId();
    }
    catch ( VcmFailure vcmFailure )
    {
      throw new VfsException( "Get object id of activity failed", vcmFailure );
    }
  }

  /** {@inheritDoc} */
  public String[] getPropertyNames() throws VfsException 
  {
    checkState();
    return getVfsManager().getPropertiesFeature().
      getPropertyNames( getDeltaVActivity() );
  }

}
