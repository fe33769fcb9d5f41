package com.dranero.dtr.client.lib.vfs.actions;

import com.dranero.dtr.client.lib.protocol.util.LogUtil;
import com.sap.tc.logging.Location;
import com.dranero.dtr.client.lib.macro.IOperationsGroup;
import com.dranero.dtr.client.lib.util.Logbook;
import com.dranero.dtr.client.lib.vfs.IVfsActivity;
import com.dranero.dtr.client.lib.vfs.IVfsActivityRecordedFolderItem;
import com.dranero.dtr.client.lib.vfs.IVfsBasicProgressMonitor;
import com.dranero.dtr.client.lib.vfs.IVfsBatchedEventRunnable;
import com.dranero.dtr.client.lib.vfs.IVfsEventManager;
import com.dranero.dtr.client.lib.vfs.IVfsFolder;
import com.dranero.dtr.client.lib.vfs.IVfsTransactionGroup;
import com.dranero.dtr.client.lib.vfs.VersionedFileSystemFactory;
import com.dranero.dtr.client.lib.vfs.VfsActionRecorder;
import com.dranero.dtr.client.lib.vfs.VfsActionType;
import com.dranero.dtr.client.lib.vfs.VfsException;
import com.dranero.dtr.client.lib.vfs.VfsExceptionCategory;

import java.lang.reflect.InvocationTargetException;

/**
 * This class is the implementation of adding the file system folders to version management.
 *
 */
public class AddAction extends BaseAction {

  IVfsFolder m_folder;
  IVfsActivityRecordedFolderItem[] m_folderItems;
  IVfsActivity m_activity;
  int m_depth;
  volatile boolean m_hasFinished = false;

  IVfsBasicProgressMonitor m_basic_ProgressMonitor = null;
    
  private static final Location LOCATION = Location.getLocation(AddAction.class);

  /**
     * The constructor of the AddAction class.
     *
     * @param folder a folder to add
     * @param activity an activity to perform adding
     * @param depth the depth of resource tree that should be added to version
     * management. Can be DEPTH_INFINITE, DEPTH_ZERO or DEPTH_ONE.
     */
  public AddAction(IVfsFolder folder, IVfsActivity activity, int depth) {

    this(folder, activity, depth, null);
  }

  /**
   * @param folder a folder to add
   * @param activity an activity to perform adding
   * @param depth the depth of resource tree that should be added to version
   * management. Can be DEPTH_INFINITE, DEPTH_ZERO or DEPTH_ONE.
   * @param progressMonitor the progress monitor to inform
   */
  public AddAction(
    IVfsFolder folder,
    IVfsActivity activity,
    int depth,
    IVfsProgressMonitor progressMonitor) {

    // Wraps the single folder in a one-element array so all constructors share the array path.
    this(
      new IVfsActivityRecordedFolderItem[] {
        folder },
      activity,
      depth,
      progressMonitor);
  }

  /**
     * The constructor of the AddAction class.
     *
     * @param folderItems the file system items that should be added to version management
     * @param activity an activity to perform adding
     * @param depth the depth of resource tree that should be added to version
     * management. Can be DEPTH_INFINITE, DEPTH_ZERO or DEPTH_ONE.
     */
  public AddAction(
    IVfsActivityRecordedFolderItem[] folderItems,
    IVfsActivity activity,
    int depth) {

    this(folderItems, activity, depth, null);
  }

  /**
     * The constructor of the AddAction class.
     *
     * @param folderItems the file system items that should be added to version management
     * @param activity an activity to perform adding
     * @param depth the depth of resource tree that should be added to version
     * management. Can be DEPTH_INFINITE, DEPTH_ZERO or DEPTH_ONE.
     * @param progressMonitor the progress monitor to inform
     */
  public AddAction(
    IVfsActivityRecordedFolderItem[] folderItems,
    IVfsActivity activity,
    int depth,
    IVfsProgressMonitor progressMonitor) {

    // folderItems must hold at least one element; the first item's manager serves the whole action
    // and must be non-null, or the base constructor throws.
    super(folderItems[0].getVersionedFileSystemManager());

    m_folderItems = folderItems;
    m_activity = activity;
    m_depth = depth;
    m_progressMonitor = progressMonitor;
  }
  /**
   * Executes the AddAction.
   * Adds the corresponding file system folder to version management. Furthermore, 
   * this method informs all progress listeners with new progress information.
   */
  public void execute() {
  	if(m_progressMonitor != null)
  	  m_progressMonitor.onStart();
  	
  	VfsActionRecorder.getRecorder().start();

  	Throwable throwable = null;
  	try
  	{
  	  // getProgressMonitor() returns the basic monitor set through setProgressMonitor, not the
  	  // monitor given to the constructor; only with a basic monitor does the add run inside the
  	  // event manager's batch.
  	  if (getProgressMonitor() == null)
  	  {
  	  	m_basic_ProgressMonitor = null;
  	  	pureExecute();
  	  }
  	  else
  	  {
  		  IVfsEventManager vfsEventManager = null;
  		  
  		  if (m_folderItems != null && m_folderItems.length > 0)
  		  {
  		  	vfsEventManager = m_folderItems[0].getVersionedFileSystemManager().getEventManager();
  		  }
  		  
  		  if (vfsEventManager != null)
  		  	vfsEventManager.run
  		  	(
      		   new IVfsBatchedEventRunnable()
      		   {
  		  		  public void run(IVfsBasicProgressMonitor vfsProgressMonitor)
  		  		  		throws InvocationTargetException
  		  		  {
  		  		  	try
  		  		  	{
  		  		  		// Stores the monitor the event manager supplies, so pureExecute reports
  		  		  		// progress to it and checks it for cancellation.
  		  		  		m_basic_ProgressMonitor = vfsProgressMonitor;
  		  		  		pureExecute();
  				  	} catch (VfsException x)
  				  	{
  				  		// run may only throw InvocationTargetException, so the VfsException
  				  		// travels wrapped.
  				  		throw new InvocationTargetException(x);
  				  	}
  		  		  }
      		   },
      		   getProgressMonitor()
  		  	);
  	  }
  	}
  	catch(VfsException x)
  	{
      throwable = x;
      
      LogUtil.logCaughtException(LOCATION, x);  		 
  	} catch (Exception x)
  	{
  	  // Exceptions are logged and handed to onFinish rather than thrown, so the recorder finish
  	  // below still runs.
  	  throwable = x;
  	  
      LogUtil.logException(LOCATION, x);
  	}
    VfsActionRecorder.getRecorder().finish();
  	if (m_progressMonitor != null)
  	  m_progressMonitor.onFinish(throwable);

  	// Set last and volatile, so a thread polling hasFinished sees true only after onFinish has
  	// returned.
  	m_hasFinished = true;
  }
  
  private void pureExecute() throws VfsException {
  	boolean progressMonitorStarted = false;
  	try
  	{
      // A null or empty item array makes this a no-op.
      if(m_folderItems != null && m_folderItems.length > 0) {
        /*
        ; check if activity exists
        */
        if(m_activity == null) {
          // Only the first item's workspace is consulted, here and for the repository and checkout
          // below.
          m_activity = m_folderItems[0].getWorkspace().getDefaultActivity();
        }
  
        if(VersionedFileSystemFactory.getOperationsManager().isMacroSupportedByRepository( m_folderItems[0].getWorkspace().getRepository()) ) {
          IOperationsGroup opsGroup = VersionedFileSystemFactory.getOperationsManager().createOperationsGroup(m_folderItems[0].getWorkspace().getRepository(), m_basic_ProgressMonitor );
          /*
           ; add new transaction group
          */
          IVfsTransactionGroup transactionGroup = (IVfsTransactionGroup)opsGroup.createTransactionGroup(false);
    
          transactionGroup.createAddOperation(m_folderItems, m_depth, m_activity, false);
          /*
          ; perform all operations
          */
          opsGroup.perform();
          
        } else {
          if (m_basic_ProgressMonitor != null)
          {
          	// -1: the number of tasks is not known in advance
          	int totalTaskCount =
          	  m_depth != Integer.MAX_VALUE &&
          	  (
              !(m_folderItems[0] instanceof IVfsFolder) ||
              m_depth == 0
              ) ? m_folderItems.length : -1;
          	
            m_basic_ProgressMonitor.onTaskBegin
            (
          	  VfsActionType.ADD.toString(),
          	  totalTaskCount
            );
            m_basic_ProgressMonitor.enableCancellation(true);
            // Recorded so the finally block ends the task only when onTaskBegin was called.
            progressMonitorStarted = true;
          }

          m_folderItems[0].getWorkspace().createAndCheckout(m_folderItems, m_activity, m_depth);
        }
      }
  	}
  	catch (VfsException x)
  	{
  	  // handle cancellation aspects
  	  if (m_basic_ProgressMonitor != null &&
  	  	  m_basic_ProgressMonitor.isCanceled())
  	  {
  	  	// On cancellation the exception is swallowed: the reason goes to the error logbook, and
  	  	// execute then reports onFinish with no throwable.
  	  	VfsException canceled =
  	  	  new VfsException(VfsExceptionCategory.OPERATION_CANCELED);
  	  	
  	  	String markupMsg = VfsActionType.CREATE.toString();
  	  	String message =
  	  	  m_basic_ProgressMonitor.getCancellationReason() == null ?
  	  	  canceled.getMessage() :
  	  	  canceled.getMessage() + " " +
  	  	  m_basic_ProgressMonitor.getCancellationReason() + ")";
  	  	
  	  	Logbook.getErrorChapter().
  	  	  println(markupMsg + " (FAILED: " + message);
  	  	return;
  	  }
  	  
  	  // otherwise simply forward the exception
  	  throw x;
  	}
  	finally
  	{
  	  if (progressMonitorStarted)
  	  {
  	  	m_basic_ProgressMonitor.onTaskEnd();
  	  }
  	}
  }

  /**
   * Counts one task per item and returns -1 at the first folder when the depth is infinite.
   * Example: two files and one folder at depth 1 give 3.
   */
  private int getTaskCount()
  {
  	int count = 0;
  	for (int i = 0; i < m_folderItems.length; i++)
  	{
  	  if (m_folderItems[i] instanceof IVfsFolder)
  	  {
  	  	if (m_depth == Integer.MAX_VALUE)
  	  	  return -1;
  	  	else
  	  	  ++count;
  	  }
  	  else
  	  	++count;
  	}
  	
  	return count;
  }
  
	/**
	 * Returns whether action has finished
	 * 
	 */
	public boolean hasFinished() {
		return m_hasFinished;
	}
    
}
