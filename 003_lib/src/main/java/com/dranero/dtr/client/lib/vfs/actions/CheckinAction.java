package com.dranero.dtr.client.lib.vfs.actions;

import com.dranero.dtr.client.lib.protocol.util.LogUtil;
import com.sap.tc.logging.Location;
import com.dranero.dtr.client.lib.macro.IOperationStatus;
import com.dranero.dtr.client.lib.macro.IOperationsGroup;
import com.dranero.dtr.client.lib.macro.ITransactionStatus;
import com.dranero.dtr.client.lib.vfs.IVfsActivity;
import com.dranero.dtr.client.lib.vfs.IVfsActivityStatus;
import com.dranero.dtr.client.lib.vfs.IVfsBasicProgressMonitor;
import com.dranero.dtr.client.lib.vfs.IVfsCheckinCollision;
import com.dranero.dtr.client.lib.vfs.IVfsTransactionGroup;
import com.dranero.dtr.client.lib.vfs.VersionedFileSystemFactory;
import com.dranero.dtr.client.lib.vfs.VfsActionRecorder;
import com.dranero.dtr.client.lib.vfs.VfsException;

/**
 * Checks in an activity, either as a single operations group when the repository supports macros
 * or directly through the activity, and keeps the resulting collisions.
 */
public class CheckinAction extends BaseAction {

  IVfsActivity m_activity;
  boolean m_withoutUpload = false;
  volatile boolean m_hasFinished = false;

  private static final Location LOCATION = Location.getLocation(CheckinAction.class);

  /**
   * Starts empty, so getCollisions returns an empty array, not null, when execute fails before
   * collisions are assigned or when no status reports any.
   */
  IVfsCheckinCollision[] m_checkinCollisions = new IVfsCheckinCollision[0];

  /**
   * A default constructor of Action which supports performing 
   * Activity Check-in. 
   *
   * @param activity non-null {@link IVfsActivity} 
   */
  public CheckinAction(IVfsActivity activity) {
    this(activity, (IVfsProgressMonitor)null);
  }

  /**
   * A default constructor of Action which supports performing 
   * Activity Check-in. 
   *
   * @param activity non-null {@link IVfsActivity} 
   */
  public CheckinAction(IVfsActivity activity, boolean withoutUpload) {
    this(activity, withoutUpload, null);
  }

  /**
   * A default constructor of Action which supports performing 
   * Activity Check-in. 
   *
   * @param activity non-null {@link IVfsActivity} 
   * @param progressMonitor the progress monitor to inform
   */
  public CheckinAction(
    IVfsActivity activity,
    IVfsProgressMonitor progressMonitor) {

    // activity must be non-null; its manager becomes the action's manager.
    super(activity.getVersionedFileSystemManager());

    m_activity = activity;
    m_progressMonitor = progressMonitor;
  }

  /**
   * A default constructor of Action which supports performing 
   * Activity Check-in. 
   *
   * @param activity non-null {@link IVfsActivity} 
   * @param progressMonitor the progress monitor to inform
   */
  public CheckinAction(
    IVfsActivity activity,
    boolean withoutUpload,
    IVfsProgressMonitor progressMonitor) {

    super(activity.getVersionedFileSystemManager());

    m_activity = activity;
    m_withoutUpload = withoutUpload;
    m_progressMonitor = progressMonitor;
  }

  public void execute(){
    if(m_progressMonitor != null) {
      m_progressMonitor.onStart();
    }
    
    VfsActionRecorder.getRecorder().start();

    Throwable throwable = null;
    try {

      if( VersionedFileSystemFactory.getOperationsManager().isMacroSupportedByRepository(m_activity.getWorkspace().getRepository())) {
        // The group reports to the shared adaptor monitor, not to a monitor set on this action.
        IOperationsGroup opsGroup = VersionedFileSystemFactory.getOperationsManager().createOperationsGroup(m_activity.getWorkspace().getRepository(), IVfsBasicProgressMonitor.BasicProgressMonitorAdaptor);
        /*
        ; add new transaction group
        */
        IVfsTransactionGroup transactionGroup = (IVfsTransactionGroup)opsGroup.createTransactionGroup(false);

        transactionGroup.createActivityCheckInOperation(m_activity, m_withoutUpload);
        /*
        ; perform all operations
        */
        ITransactionStatus[] transactionStatus = opsGroup.perform();
        
        if (transactionStatus != null) {
        	for (int i=0; i<transactionStatus.length;i++) {
        		IOperationStatus[] operationStatus = transactionStatus[i].getOperationsStatus();
        		if (operationStatus != null) {
        			for (int j=0; j<operationStatus.length; j++) {
        				// Each operation status that reports collisions replaces the stored array,
        				// so the last one in transaction order wins.
        				if (operationStatus[j] != null && operationStatus[j].getActivityStatus() != null && ((IVfsActivityStatus)operationStatus[j].getActivityStatus()).getCollisions() != null) 
        					m_checkinCollisions = (IVfsCheckinCollision[]) ((IVfsActivityStatus)operationStatus[j].getActivityStatus()).getCollisions();
        			}
        		}
        	}
        }
      } else {
      	if (m_withoutUpload)
      	  m_checkinCollisions = m_activity.checkInWithoutUpload();
      	else
      	  m_checkinCollisions = m_activity.checkIn();
      }

    } catch(VfsException x) {
      LogUtil.logCaughtException(LOCATION, x);
      throwable = x;
    } catch(Exception x) {
      LogUtil.logException(LOCATION, x);
      // Exceptions are logged and handed to onFinish instead of being thrown; callers read the
      // outcome through the monitor and getCollisions.
      throwable = x;
    }

    VfsActionRecorder.getRecorder().finish();
    
    if (m_progressMonitor != null) {
      m_progressMonitor.onFinish(throwable);
    }

    // Volatile and set last, so a polling thread sees true only after onFinish has run.
    m_hasFinished = true;
  }
  
  /**
  * Returns collisions for the check in action.
  * 
  * @return A list of {@link IVfsCheckinCollision} instances.
  */
  public IVfsCheckinCollision[] getCollisions() {
    return m_checkinCollisions;
  }
  
  /**
   * Returns whether action has finished
   * 
   */
  public boolean hasFinished() {
    return m_hasFinished;
  }

}
