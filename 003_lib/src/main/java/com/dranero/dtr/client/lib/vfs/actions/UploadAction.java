package com.dranero.dtr.client.lib.vfs.actions;

import com.dranero.dtr.client.lib.protocol.util.LogUtil;
import com.sap.tc.logging.Location;
import com.dranero.dtr.client.lib.macro.IOperationsGroup;
import com.dranero.dtr.client.lib.vfs.IVfsActivity;
import com.dranero.dtr.client.lib.vfs.IVfsActivityRecordedFolderItem;
import com.dranero.dtr.client.lib.vfs.IVfsBasicProgressMonitor;
import com.dranero.dtr.client.lib.vfs.IVfsRepository;
import com.dranero.dtr.client.lib.vfs.IVfsTransactionGroup;
import com.dranero.dtr.client.lib.vfs.VersionedFileSystemFactory;
import com.dranero.dtr.client.lib.vfs.VfsActionRecorder;
import com.dranero.dtr.client.lib.vfs.VfsException;

/**
 * Uploads one or more IVfsActivity or IVfsActivityRecordedFolderItem elements,
 * optionally forced. If the repository supports macro operations the upload
 * is done inside a single transaction group. Errors are logged and reported
 * to the progress monitor.
 * 
 */
public class UploadAction extends BaseAction
{
    /**
     * The IVfsActivity to be uploaded
     */
    IVfsActivity m_activity; 
    
    /**
     * The IVfsActivities to be uploaded
     */
    IVfsActivity[] m_activities;

    /**
     * The IVfsActivityRecordedFolderItem to be uploaded
     */
    IVfsActivityRecordedFolderItem m_folderItem;

    /**
     * The IVfsActivityRecordedFolderItems to be uploaded
     */
    IVfsActivityRecordedFolderItem[] m_folderItems;

    
	/**
	 * Indicates forced upload 
	 */
	boolean m_forced;

	/**
	 * Shows  if upload has finished
	 */
	volatile boolean m_hasFinished;
	
	/** The logging location. */
	private static final Location LOCATION = Location.getLocation(UploadAction.class);

    /**
     * Creates the action
     * @param folderItem The IVfsActivityRecordedFolderItem to be uploaded on execute
     * @param forced If true a forced upload is performed 
     */ 
    public UploadAction(IVfsActivityRecordedFolderItem folderItem, 
                        boolean forced)
    {
        this(folderItem, forced, (IVfsProgressMonitor) null);
    }

    /**
     * Creates the action
     * @param folderItem The IVfsActivityRecordedFolderItem to be uploaded on execute
     * @param forced If true a forced upload is performed 
     * @param progressMonitor the progress monitor to be notified
     */ 
    public UploadAction(IVfsActivityRecordedFolderItem folderItem, 
                        boolean forced, 
						IVfsProgressMonitor progressMonitor)
    {
        super(folderItem.getVersionedFileSystemManager());
        m_folderItem = folderItem;
        m_forced = forced;
		m_progressMonitor = progressMonitor;
    }
    
    /**
     * Creates the action
     * @param folderItems The IVfsActivityRecordedFolderItems to be uploaded on execute
     * @param forced If true a forced upload is performed
     */ 
    public UploadAction(IVfsActivityRecordedFolderItem[] folderItems,
                        boolean forced)
    {
        this(folderItems, forced, (IVfsProgressMonitor) null);
    }

    /**
     * Creates the action
     * @param folderItems The IVfsActivityRecordedFolderItems to be uploaded on execute
     * @param forced If true a forced upload is performed
     * @param progressMonitor the progress monitor to be notified
     */ 
    public UploadAction(IVfsActivityRecordedFolderItem[] folderItems, 
    					boolean forced, 
						IVfsProgressMonitor progressMonitor)
    {
        // A null or empty array passes a null manager. The single-target constructors dereference
        // their argument and throw NullPointerException on null.
        super((folderItems != null && folderItems.length > 0) ?
                folderItems[0].getVersionedFileSystemManager() : null);
        m_folderItems = folderItems;
        m_forced = forced;
		m_progressMonitor = progressMonitor;
    }
    
    /**
     * Creates the action 
     * @param activity The IVfsActivity to be uploaded on execute
     * @param forced If true a forced upload is performed 
     */
    public UploadAction(IVfsActivity activity, boolean forced)
    {
        this(activity,forced,(IVfsProgressMonitor) null);
    }

    /**
     * Creates the action 
     * @param activity The IVfsActivity to be uploaded on execute
     * @param forced If true a forced upload is performed 
     * @param progressMonitor the progress monitor to be notified
     */ 
    public UploadAction(IVfsActivity activity,
                        boolean forced,
						IVfsProgressMonitor progressMonitor)
    {
        super(activity.getVersionedFileSystemManager());
        m_activity = activity;
        m_forced = forced;
		m_progressMonitor = progressMonitor;
    }

    /**
     * Creates the action
     * @param activities The IVfsActivities to be uploaded on execute
     * @param forced If true a forced upload is performed 
     */
    public UploadAction(IVfsActivity[] activities, boolean forced)
    {
        this(activities,forced,(IVfsProgressMonitor) null);
    }

    /**
     * Creates the action 
     * @param activities The IVfsActivitys to be uploaded on execute
     * @param forced If true a forced upload is performed
     * @param progressMonitor the progress monitor to be notified
     */ 
    public UploadAction(IVfsActivity[] activities,
                        boolean forced,
						IVfsProgressMonitor progressMonitor)
    {
        super((activities != null && activities.length > 0) ?
                activities[0].getVersionedFileSystemManager() : null);
        m_activities = activities;
        m_forced = forced;
		m_progressMonitor = progressMonitor;
    }
    
    /**
     * Performs the upload synchronously
     */
	public void execute()
	{
		if (m_progressMonitor != null)
			m_progressMonitor.onStart();

	
		VfsActionRecorder.getRecorder().start();

		Exception exception = null;

		try {

			IVfsRepository repository = null;

			if (m_folderItem != null) {
				repository = m_folderItem.getWorkspace().getRepository();
			} else if (m_activity != null) {
				repository = m_activity.getWorkspace().getRepository(); 
			} else if (m_folderItems != null && m_folderItems.length > 0) {
				repository = m_folderItems[0].getWorkspace().getRepository();
			} else if (m_activities != null && m_activities.length > 0) {
				repository = m_activities[0].getWorkspace().getRepository();
			}

			// No target, or only a null or empty array, leaves no repository.
			if (repository == null) {
				VfsActionRecorder.getRecorder().finish();
				if (m_progressMonitor != null)
					m_progressMonitor.onFinish(null);
				m_hasFinished = true;
				return;
			}

			if (VersionedFileSystemFactory.getOperationsManager().isMacroSupportedByRepository(repository)) {
				// The operations group gets the basic adaptor, not m_progressMonitor. The caller's
				// monitor only receives onStart and onFinish.
				IOperationsGroup opsGroup = VersionedFileSystemFactory.getOperationsManager().createOperationsGroup(repository, IVfsBasicProgressMonitor.BasicProgressMonitorAdaptor);
				// Every upload is queued in one transaction group and run together by perform
				// below.
				IVfsTransactionGroup transactionGroup = (IVfsTransactionGroup) opsGroup.createTransactionGroup(false);
				// Activities are checked before folder items here, unlike in the repository
				// lookup. Each constructor sets only one target, so the order has no effect.
				if (m_activity != null) {
					if (m_forced)
						transactionGroup.createActivityUploadOperation(m_activity, true);
					else 
						transactionGroup.createActivityUploadOperation(m_activity, false);
				} else if (m_activities != null) {
					if (m_forced) {
						for (int i = 0; i < m_activities.length; i++) {
							transactionGroup.createActivityUploadOperation(m_activities[i], true);	
						}
					} else {
						for (int i = 0; i < m_activities.length; i++) {
							transactionGroup.createActivityUploadOperation(m_activities[i], false);
						} 
					}
				} else if (m_folderItem != null) {
					if (m_forced)
						transactionGroup.createUploadOperation(new IVfsActivityRecordedFolderItem[] {m_folderItem}, true);
					else 
						transactionGroup.createUploadOperation(new IVfsActivityRecordedFolderItem[] {m_folderItem}, false);
				} else if (m_folderItems != null) {
					if (m_forced) {
						transactionGroup.createUploadOperation(m_folderItems, true);
					} else { 
						transactionGroup.createUploadOperation(m_folderItems, false);
					}
				}
				opsGroup.perform();
			} else {
				// Without macro support each target is uploaded in turn. The first failure leaves
				// the loop, so earlier targets stay uploaded and later ones are skipped.
				if (m_activity != null) {
					if (m_forced)
						m_activity.forceUpload();
					else 
						m_activity.upload();
				} else if (m_activities != null) {
					if (m_forced) {
						for (int i = 0; i < m_activities.length; i++){
							m_activities[i].forceUpload();
						}
					} else { 
						for (int i = 0; i < m_activities.length; i++) {
						    m_activities[i].upload();
                        } 
					}
				} else if (m_folderItem != null) {
					if (m_forced) {
						m_folderItem.forceUpload();
					} else {
						m_folderItem.upload();
					}
				} else if (m_folderItems != null) {
					if (m_forced) {
						for (int i = 0; i < m_folderItems.length; i++) {
							    m_folderItems[i].forceUpload();
                        }	
					} else { 
						for (int i = 0; i < m_folderItems.length; i++) {
							m_folderItems[i].upload();
						}	
					}
				}
			} 
		} catch (VfsException e) { 
			// Errors are logged and kept for onFinish; no exception is rethrown to the caller.
			LogUtil.logCaughtException(LOCATION, e);
			exception = e;
		} catch (Exception e) { 
			LogUtil.logException(LOCATION, e);
			exception = e;
		}
	


		// notify recorder about finish (error if any)
		VfsActionRecorder.getRecorder().finish();
		// notify progress monitor (error if any)
		if (m_progressMonitor != null)
			m_progressMonitor.onFinish(exception);
    	
		// Set last and volatile, so a thread polling hasFinished sees true only after the monitor
		// was notified.
		m_hasFinished = true;
	}

	/* (non-Javadoc)
	 * @see com.dranero.dtr.client.lib.vfs.actions.BaseAction#hasFinished()
	 */
	public boolean hasFinished() {
		return m_hasFinished;
	}

}
