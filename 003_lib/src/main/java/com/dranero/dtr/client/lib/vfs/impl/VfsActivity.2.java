package com.dranero.dtr.client.lib.vfs.impl;
import com.dranero.dtr.client.lib.protocol.util.LogUtil;
import com.dranero.dtr.client.lib.deltavlib.IActivity;
import com.dranero.dtr.client.lib.deltavlib.IWorkspace;
import com.dranero.dtr.client.lib.deltavlib.VcmFailure;
import com.dranero.dtr.client.lib.deltavlib.properties.IProperty;
import com.dranero.dtr.client.lib.deltavlib.xcm.IActivityComposite;
import com.dranero.dtr.client.lib.deltavlib.xcm.IActivityContent;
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

final class VfsActivity implements IVfsActivity, IVfsPropagationList {

  /**
   * Manages the VFS file system this activity is part of
   */
  private VersionedFileSystemManager m_vfsManager = null;
  
  private boolean m_isInvalid = false;
  private IActivity m_dvActivity = null;
  private HashMap m_activityElements = new HashMap();

  /**
   * The repository the activity is part of.
   */
  private VfsRepository m_repository = null;

  /** The workspace the activity is part of. */
  private VfsWorkspace[] m_workspaceSet = new VfsWorkspace[1];

  private static final VfsActionOnActivity[] EMPTY_ACTIONS_ARRAY;
  
  static final String DEFAULT_ACTIVITY_PROPERTY_NAME;
      
  /**
   * Creates a name for an activity based on its absolute remote path.
   * 
   * @param absoluteRemotePath The absolute remote path. May be in URL format or plain path format
   *                 
   * @return a activity name
   */
  static String mangleRemotePath(String absoluteRemotePath) { 

    // --- Remove leading and trailing slash
    
    final int begin = absoluteRemotePath.charAt(0) == '/' ? 1 : 0;
    
    // The path must be non-empty, because charAt(0) throws on an empty string. For example,
    // "/a/b/" gives begin 1 and end 4, leaving "a/b".
    final int end = absoluteRemotePath.charAt(absoluteRemotePath.length()-1) == '/' ?
               absoluteRemotePath.length() - 1 : absoluteRemotePath.length();

    final int len = end - begin;
    
    final char[] pathWithoutLeadingAndTrailingSlash = new char[len];
    
    absoluteRemotePath.getChars(begin, end, pathWithoutLeadingAndTrailingSlash, 0);
    
    // --- Replace all / by _ ---
    
    final StringBuffer pathWithReplacedSlashes = new StringBuffer( len );
    // Inserting at offset 0 of the empty buffer is the same as appending the trimmed characters.
    pathWithReplacedSlashes.insert(0, pathWithoutLeadingAndTrailingSlash);
    
    for ( int i = 0; i < pathWithReplacedSlashes.length(); ++i ) {
      if ( pathWithReplacedSlashes.charAt(i) == '/' ) {
        pathWithReplacedSlashes.setCharAt( i, '_' );
      }
    }
    
    // --- Escape all chars other than A-Za-Z0-9 --- 
    
    return mangleActivityName( pathWithReplacedSlashes.toString(), false );
  } // mangleRemotePath  
  
  static String generateNameForActivityInWorkspace ( IVfsWorkspace workspace ) {
    return generateNameForActivityInWorkspace( workspace, "act" );
  }
  
  static String generateNameForDefaultActivityInWorkspace ( IVfsWorkspace workspace ) {
    return generateNameForActivityInWorkspace( workspace, "default" );
  }
  
  static String generateNameForActivityInWorkspace ( IVfsWorkspace workspace, String prefix ) {
    // The workspace must be a VfsWorkspace, because the cast is needed to get the connection
    // template id.
    final String userName = mangleUserName( workspace.getContext().getUserName( ((VfsWorkspace) workspace).getConnectionTemplateId() ) );

    final String currentTime = getCurrentTimeInActivityFormat();

    String workspacePath = null;
    // If the browse path cannot be read, the absolute remote path is used instead. The failure is
    // only traced, not rethrown.
    try {
      workspacePath = mangleRemotePath( workspace.getBrowsePath() ); 
    } catch ( VfsException e ) {
      LogUtil.traceCaughtException(LOCATION, e, 300);
      workspacePath = mangleRemotePath( workspace.getAbsoluteRemotePath() );
    }

    // The delimiters "_w_", "_u_" and "_t_" add 9 characters. The 37 characters for the hash
    // suffix are reserved even though this method does not append one.
    final int numberOfDelimibersInGeneratedName = 9; // = 1 + number of delimiters in activity name format
    final int lengthOfHashSuffix = 37;

    final int calculatedNameLength =
      prefix.length() + workspacePath.length() + userName.length() + currentTime.length()
      + numberOfDelimibersInGeneratedName
      + lengthOfHashSuffix;

    // fall back to the mangled workspace name if the generated name would be too long
    if ( calculatedNameLength > 255 ) {
      workspacePath = mangleActivityName( workspace.getName(), false );
    }

    final StringBuffer activityBuffer = new StringBuffer();
    activityBuffer
    .append( prefix ).append( "_w_" )
    .append( workspacePath ).append( "_u_" ) 
    .append( userName ).append( "_t_" ) 
    .append( currentTime );
    return activityBuffer.toString();
  } 
  
  
  /** Sets the display name of the activity. */
  public void setDisplayName( String displayName ) throws VfsException {
    checkState();
    
    // An activity without a workspace skips the modifiability check. A refusal is logged as a
    // failed action before it is rethrown.
    try {
      VfsWorkspace workspace = (VfsWorkspace) getWorkspace();
      if ( workspace != null ) {
        workspace.checkIsModifiable();
      }
    } catch ( VfsException ex ) {
      // Replace the message with an informative one and keep the original exception as cause.
      final VfsException e = new VfsException(
              "Changing activity is not allowed because workspace folder is not modifiable",
              ex );
      VfsActionRecorder.log( VfsActionType.UNSPECIFIED, VfsActionStatus.FAILED, this, e.getMessage() );
      throw e;
    }
    
    // A null display name is sent to DeltaV as an empty string.
    if ( displayName == null ) {
      displayName = ""; //$NON-NLS-1$
    }
    
    try {
      m_dvActivity.setDisplayName( displayName );
      getVfsManager().fireEventActivityNameOrDescriptionChanged( this );
    } catch ( VcmFailure vcmFailure ) {
      throw new VfsException( "Setting display name failed: " + vcmFailure.getMessage(), vcmFailure );    
    }
    
  } // setDisplayName
  
  /**
   * Gets the display name of the activity.
   *
   * @return the display name of the activity.
   * @throws VfsException
   */
  public String getDisplayName() throws VfsException {
    // Only the manager state is checked, so a deleted activity is not rejected here, unlike in
    // checkState().
    getVfsManager().checkState();
    try {
      return m_dvActivity.getDisplayName();
    } catch ( VcmFailure vcmFailure ) {
      throw new VfsException( "Getting display name failed.", vcmFailure );   //$NON-NLS-1$
    }
  } // getDisplayName
  
  /**
   * Gets the name of the activity.
   * @see IVfsActivity#getName()
   */
  public String getName() {
    // Like getDisplayName(), this does not reject a deleted activity.
    getVfsManager().checkState();    
    return m_dvActivity.getName();
  } // getName
  
  String getIdentifyingString() {
    return getIdentifyingString( getDeltaVActivity() );
  }

  /** Returns the identification of an activity: the <code>getName()</code> if no
   * display name is set, otherwise the <code>getDisplayName()</code> followed by
   * the <code>getName()</code> in parantheses.
   *  
   * @param dvActivity the activity to be identified
   * @return the identification
   */
  static String getIdentifyingString( IActivity dvActivity ) {
    try {
      // With a display name set, the result looks like "Fix ( act_w_x_u_y_t_z ) ". If the display
      // name cannot be read, the plain name is returned instead.
      return dvActivity.getDisplayName() == null ? dvActivity.getName() : dvActivity.getDisplayName() + " ( " + dvActivity.getName() + " ) "; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    } catch ( VcmFailure vcmFailure ) {
      LogUtil.traceCaughtExceptionWithStackTrace(LOCATION, vcmFailure, 500);
    }
    return dvActivity.getName();
  } // getIdentifyingString
  
  /**
   * See {@link IVfsActivity#getAbsoluteRemotePath()}
   */
  public String getAbsoluteRemotePath() {
    checkState();
    return m_dvActivity.getDecodedPath();
  } // getAbsoluteRemotePath
  
  public String getUrl() {
    checkState();
    return m_dvActivity.getPersistentURL();
  } // getUrl

  /**
   * Gets a user-define description of the activity.
   *
   * @return the description.
   * @throws VfsException
   */
  public String getDescription() throws VfsException {
    checkState();
    
    try {
      return m_dvActivity.getComment();
    } catch ( VcmFailure vcmFailure ) {
      throw new VfsException( "Getting description failed.", vcmFailure );      
    }
  } // getDescription
  
  /**
   * Sets the description of an open activity.
   * 
   * @see IVfsActivity#setDescription(java.lang.String)
   */
  public void setDescription( String description ) throws VfsException {
    checkState();

    try {
      VfsWorkspace workspace = (VfsWorkspace) getWorkspace();
      if ( workspace != null ) {
        workspace.checkIsModifiable();
      }
    } catch ( VfsException ex ) {
      // Replace the message with an informative one and keep the original exception as cause.
      final VfsException e = new VfsException(
              "Changing activity is not allowed because workspace folder is not modifiable",
              ex );
      VfsActionRecorder.log( VfsActionType.UNSPECIFIED, VfsActionStatus.FAILED, this, e.getMessage() );
      throw e;
    }

    // Modifiability is checked before the open state, so a non-modifiable workspace reports that
    // error first.
    if ( ! isOpen() ) {
      throw new VfsException( "Activity is not open: " + getIdentifyingString() ); //$NON-NLS-1$
    }

    try {
      m_dvActivity.setComment( description );
      getVfsManager().fireEventActivityNameOrDescriptionChanged( this );    
    } catch ( VcmFailure vcmFailure ) {
      throw new VfsException( "Setting description failed.", vcmFailure );   //$NON-NLS-1$
    }

  } // setDescription
  
  /**
   * Deletes the activity from the DTR. The activity has to be empty.
   *
   * @throws VfsException
   */
  public void delete() throws VfsException {
    checkState();
    
    try {
      VfsWorkspace workspace = (VfsWorkspace) getWorkspace();
      if ( workspace != null ) {
        workspace.checkIsModifiable();
      }
    } catch ( VfsException ex ) {
      // Replace the message with an informative one and keep the original exception as cause.
      final VfsException e = new VfsException(
              "Deleting activity is not allowed because workspace folder is not modifiable",
              ex );
      VfsActionRecorder.log( VfsActionType.UNSPECIFIED, VfsActionStatus.FAILED, this, e.getMessage() );
      throw e;
    }

    // A propagation list must never be deleted through this method.
    if ( isPropagationList() ) {
      throw new IllegalStateException( "Internal error: Found activity that actually is propagation list: " //$NON-NLS-1$
                                        + getIdentifyingString() );
    }
    String activityString = null;
    // The identifying string is taken before removal so the failure log can still name the
    // activity.
    activityString = getIdentifyingString();
    if ( !isEmpty() ) {
      VfsActionRecorder.log( VfsActionType.DELETE, VfsActionStatus.FAILED, this, "Activity is not empty" ); //$NON-NLS-1$     
      throw new VfsException( "Activity is not empty" ); //$NON-NLS-1$
    }
    
    // The old state is captured before remove(), because after the activity is invalidated
    // isOpen() would throw. The deletion event needs this state.
    VfsActivityState oldState = (isOpen())? VfsActivityState.OPEN : VfsActivityState.CLOSED;
    
    try {
      m_dvActivity.remove();
      VfsActionRecorder.log( VfsActionType.DELETE, VfsActionStatus.SUCCEEDED, this, "Deleted activity" );
    } catch ( VcmFailure vcmFailure ) {
      VfsActionRecorder.log( VfsActionType.DELETE, VfsActionStatus.FAILED, this, "Deleting activity failed: " + activityString ); //$NON-NLS-1$
      throw new VfsException( "Deleting activity failed.", vcmFailure );      
    }

    // This runs only after a successful remove(). From then on every checkState() call throws.
    refreshStateAfterDelete();    
    
    getVfsManager().fireEventActivityDeleted(this, oldState);    
  } // delete
  
  private void refreshStateAfterDelete() {
    getRepository().removeEmptyActivity( this );
    
    setInvalid();
  } // refreshStateAfterDelete
  
  /**
   * Checks run in order: a released manager first, then deletion, then a missing DeltaV activity.
   */
  private void checkState() {
    getVfsManager().checkState();
    
    if ( isInvalid() ) {
      throw new IllegalStateException( "Activity was already deleted" ); //$NON-NLS-1$
    }
    
    if ( m_dvActivity == null ) {
      throw new IllegalStateException( "Internal error: no DeltaV activity available" );  //$NON-NLS-1$
    }
  }
  
  /**
   * Both objects must belong to the same versioned file system manager.
   */
  private void checkParameterState( IVfsWorkspace workspace ) {
    if ( workspace.getVersionedFileSystemManager() != getVersionedFileSystemManager() ) {
      throw new IllegalArgumentException( "Internal error: parameter with different versioned file system manager" ); //$NON-NLS-1$
    }
  } // checkParameterState

  public boolean isInvalid() {
    return m_isInvalid;
  }

  private void setInvalid() {
    m_isInvalid = true;
  }
  
  public boolean isReleased() {
    // A missing manager counts as released.
    return ( m_vfsManager == null ) || m_vfsManager.isReleased();
  }

  /**
   * Return true when the activity does not contain any items other than folders.
   *
   * @return true, when the activity contains only folders.
   * @throws VfsException
   */
  public boolean containsOnlyFolders() throws VfsException {
    // An activity with no elements counts as containing only folders.
    if ( isOpen() ) {
      IVfsActivityRecordedFolderItem[] activityElements = getElementsFromOpenActivity();
      for ( int i = 0; i < activityElements.length; i++ ) {
        IVfsActivityRecordedFolderItem activityElement = activityElements[i];
        if ( activityElement.asFile() != null ) {
          // found a file
          return false;
        }
      }
    } else {
      IVfsVersion[] activityElements = getElementsFromClosedActivity();
      for ( int i = 0; i < activityElements.length; i++ ) {
        IVfsVersion activityElement = activityElements[i];
        if ( activityElement.isFile() ) {
          // found a file
          return false;
        }
      }      
    }
    
    return true;    
  }
  
  public VfsActionOnActivity[] getActionsForCurrentState() throws VfsException {
    checkState();    
    
    ArrayList actions = new ArrayList();
    actions.add( VfsActionOnActivity.HANDLE_PROPERTIES );
    actions.add( VfsActionOnActivity.REFRESH );
    
    // Properties and refresh are always offered. An open activity gets nothing more if it has no
    // workspace, the workspace is not modifiable, or it is a propagation list. Closed activities
    // always get integrate, activate and consolidate, whatever the workspace.
    if ( isOpen() ) {
      if ( ( getWorkspace() != null ) && getWorkspace().isModifiable() ) {
        if ( isPropagationList() ) {
          // EMPTY_ACTIONS_ARRAY only fixes the element type of the returned array.
          return (VfsActionOnActivity[]) actions.toArray(EMPTY_ACTIONS_ARRAY);
        } 

        if ( isEmpty() ) {
          actions.add( VfsActionOnActivity.DELETE );
        } else {
          actions.add( VfsActionOnActivity.CHECKIN );
          actions.add( VfsActionOnActivity.UNCHECKOUT );
          actions.add( VfsActionOnActivity.UNCHECKOUT_UNCHANGED_ITEMS );
          actions.add( VfsActionOnActivity.UPLOAD );
          actions.add( VfsActionOnActivity.FORCE_UPLOAD );
          actions.add( VfsActionOnActivity.DOWNLOAD );
          actions.add( VfsActionOnActivity.FORCE_DOWNLOAD );
        }
      }
    } else {
      actions.add( VfsActionOnActivity.INTEGRATE );
      actions.add( VfsActionOnActivity.ACTIVATE );
      actions.add( VfsActionOnActivity.CONSOLIDATE );        
    }
    
    return (VfsActionOnActivity[]) actions.toArray(EMPTY_ACTIONS_ARRAY);
  }

  /**
   * @see IVfsActivity#isCurrentActivity()
   */
  public boolean isCurrentActivity() {
    checkState();    
    
    if ( this == getWorkspace().getCurrentActivity() ) {
      try {
        
        // Asking this has a side effect: a closed current activity is deselected on its workspace.
        // If the open state cannot be read, the activity is still reported as current.
        if ( ! isOpen() ) {
          // De-select current activity, if it is closed
          ((VfsWorkspace) getWorkspace()).setCurrentActivity( null );
          return false;
        }
      } catch ( VfsException e ) {
        LogUtil.traceCaughtException(LOCATION, e, 300);
      }
      return true;
    } else {
      return false;
    }
  } // isCurrentActivity


  /**
   * @see IVfsActivity#isDefaultActivity()
   */
  public boolean isDefaultActivity() throws VfsException {
    checkState();

    VfsWorkspace workspace = (VfsWorkspace) getWorkspace();
    if ( workspace != null ) {
      IVfsActivity activity = null;
      try {
        // While the workspace reports its default activity as initial, no lookup is made and the
        // result is false.
        if ( !workspace.isDefaultActivityInitial() ) {
          activity = workspace.getDefaultActivity();
        }
      } catch ( VfsException e ) {
        throw new VfsException( "Get default activity of workspace failed", e );
      }
      if ( this == activity ) {
        // this activity is the default activity
        return true;
      }
    }

    return false;
  } // isDefaultActivity


  /**
   * Returns <code>true</code> iff the DeltaV activity carries the default-activity
   * property.
   * <p>
   * This operation does not check the state of the activity.
   * 
   * @return <code>true</code> if the activity is the default activity, <code>false</code> otherwise
   */
  boolean isDvActivityDefaultActivity() {
    IProperty defaultActivity = null;
    try {
      defaultActivity = m_dvActivity.getProperty( VfsActivity.DEFAULT_ACTIVITY_PROPERTY_NAME );
    } catch ( VcmFailure vcmFailure ) {
      // A 404 means the property is absent, so it is traced at a lower level. Any failure yields
      // false.
      if ( vcmFailure.getStatusCode() != 404 ) {
        LogUtil.traceCaughtExceptionWithStackTrace(LOCATION, vcmFailure, 500);
      }
      else {
        LogUtil.traceCaughtExceptionWithStackTrace(LOCATION, vcmFailure, 300);
      }
    }

    return defaultActivity != null;
  }

  /**
   * The activity has no content in the IVfsFile system view.
   * 
   * @return true, when the activity is empty. 
   * @throws VfsException
   * @see IVfsActivity#isEmpty()
   */
  public boolean isEmpty() throws VfsException {
    checkState();

    // Cached elements prove the activity is not empty without a server call. An empty cache does
    // not prove it empty, so DeltaV is asked.
    if ( !m_activityElements.isEmpty() ) {
      // m_activityElements contains cached data
      return false;
    }

    return isDvActivityEmpty( m_dvActivity );
  } // isEmpty

  /**
   * Checks whether the activity is open or closed.
   *
   * @return true, when the activity is open.
   * @throws VfsException
   * @see IVfsActivity#isOpen()
   */
  public boolean isOpen() throws VfsException {
    checkState();

    try {
      // A failed query is raised as an error rather than treated as open or closed.
      if ( m_dvActivity.isClosed() ) {
        return false;
      } 
    } catch ( VcmFailure vcmFailure ) {
      throw new VfsException( "Getting activity state from repository failed", vcmFailure );      
    }
    
    return true;
  }

  IVfsActivityElement[] refreshOpenActivityAndActivityElements() throws VfsException {
    boolean new_realization = true;
    if(new_realization){      
      IActivityComposite activityComposite = null;
      try {
        // The composite fetches activity and content in one request. m_dvActivity is then replaced
        // with the fresh activity it carries.
        activityComposite = m_dvActivity.createComposite(m_repository.getOpenActivityCompositeDef());
      } catch (VcmFailure vcmFailure) {
        throw new VfsException( "Get content from open activity failed", vcmFailure );
      }
      m_dvActivity = activityComposite.getActivity();
      
      // cleanup openActivity cache of workspaces
      
      final VfsWorkspace oldWorkspace = m_workspaceSet.length == 0 ? null : m_workspaceSet[0];
      VfsWorkspace newWorkspace = null; 
      try {        
        final IWorkspace dvWorkspace = m_dvActivity.getWorkspace();        
        if ( dvWorkspace != null ) {
        	// The path cache is tried first, then the object id cache. A workspace missing from
        	// both cannot be mapped.
        	newWorkspace = (VfsWorkspace) getRepository().getWorkspaceByPathFromCache( dvWorkspace.getDecodedPath() );
          if ( newWorkspace == null ) {
            newWorkspace = (VfsWorkspace) getRepository().getWorkspaceByOIDFromCache( dvWorkspace.getXCMObjectId() );
          }
          if ( newWorkspace == null ) {
            throw new VfsException( "Internal error: new workspace of activity is excluded by filter in client definition" );
          }
        }
      } catch (VcmFailure vcmFailure) {
        throw new VfsException("Get workspace of activity failed", vcmFailure);
      }
      final IVfsActivityElement[] elements = refreshElementsFromOpenActivity( newWorkspace, activityComposite );
      
      // This check follows the element refresh, so it sees the cache as the refresh left it. An
      // activity with no elements is dropped from the old workspace's open activity cache.
      if ( m_activityElements.isEmpty() ) {
        if ( oldWorkspace != null ) {          
          oldWorkspace.removeActivityFromOpenActivityCache(this);
        }
      }
      else if ( oldWorkspace != newWorkspace ) {
        if ( oldWorkspace != null ) {
          // remove this activity from open activity cache of old workspace
          // and maintain default activity, current activity of this workspace
          if ( isDefaultActivity() ) {
            oldWorkspace.resetDefaultActivity();
          }
          if ( isCurrentActivity() ) {
            oldWorkspace.resetCurrentActivity();            
          }
          oldWorkspace.removeActivityFromOpenActivityCache(this);
        }        
        newWorkspace.addActivityToOpenActivityCache(this);
        // The DeltaV default-activity property makes this activity the default of the new
        // workspace.
        if ( isDvActivityDefaultActivity() ) {
          newWorkspace.initializeDefaultActivityOnWorkspace(this);          
        }
      }
      return elements;
    }
    return refreshElementsFromOpenActivity( m_workspaceSet[0] );
  }

  IVfsActivityElement[] refreshElementsFromOpenActivity( IVfsWorkspace workspace,
      IActivityComposite activityComposite ) throws VfsException {
    final IActivityContent dvActivityContentSet = 
      activityComposite.getActivityContentComponent();
    final HashMap dvVcrSet = activityComposite.getVcrSet();

    return refreshElementsFromOpenActivity( workspace, dvActivityContentSet, dvVcrSet );
  }

}
