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
import com.dranero.dtr.client.lib.vfs.IVfsRepository;
import com.dranero.dtr.client.lib.vfs.IVfsTransactionGroup;
import com.dranero.dtr.client.lib.vfs.VersionedFileSystemFactory;
import com.dranero.dtr.client.lib.vfs.VfsActionOnFolderItem;
import com.dranero.dtr.client.lib.vfs.VfsActionRecorder;
import com.dranero.dtr.client.lib.vfs.VfsActionType;
import com.dranero.dtr.client.lib.vfs.VfsException;
import com.dranero.dtr.client.lib.vfs.VfsExceptionCategory;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Provides uncheckout of an IVfsActivity, an IVfsActivityRecordedFolderItem or
 * a pair of IVfsActivity and IVfsActivityRecordedFolderItem.
 * 
 */
public class UncheckoutAction extends BaseAction
{
    /**
     * The IVfsActivity to be uncheckout
     */
    IVfsActivity m_activity = null; 
    
    /**
     * The IVfsActivitys to be uncheckout
     */
    IVfsActivity[] m_activities = null;


    /**
     * The IVfsActivityRecordedFolderItem to be uncheckout
     */
    IVfsActivityRecordedFolderItem m_folderItem = null;

    /**
     * The IVfsActivityRecordedFolderItems to be uncheckout
     */
    IVfsActivityRecordedFolderItem[] m_folderItems = null;
    
    /**
     * A pair of IVfsActivityRecordedFolderItem and IVfsActivity to be uncheckout
     */
    FolderItemAndActivityTuppel[] m_tupples = null;
        

	/**
	 * Signalize that the action is finished.
	 */
	volatile boolean m_hasFinished = false;
	
	/**
	 * Basic progress monitor passed to the VFS macro operation implementation.
	 */
	IVfsBasicProgressMonitor m_basic_ProgressMonitor = null;
	
	/** The logging location. */
	private static final Location LOCATION = Location.getLocation(UncheckoutAction.class);
	
	/** Indicates that the DAV file should not be removed from the client */
	private static final boolean DONT_REMOVE_FROM_CLIENT = false;     

    /**
     * Creates the action 
     * @param activity The IVfsActivity to be uncheckout on execute
     */
    public UncheckoutAction(IVfsActivity activity)
    {
        this(activity,(IVfsProgressMonitor) null);
    }

    /**
     * Creates the action 
     * @param activity The IVfsActivity to be uncheckout on execute
     * @param progressMonitor the progress monitor to be notified
     */ 
    public UncheckoutAction(IVfsActivity activity, IVfsProgressMonitor progressMonitor)
    {
        super(activity.getVersionedFileSystemManager());
        m_activity = activity;
		m_progressMonitor = progressMonitor;
    }

    /**
     * Creates the action
     * @param folderItem The IVfsActivityRecordedFolderItem to be uncheckout on execute
     */ 
    public UncheckoutAction(IVfsActivityRecordedFolderItem folderItem)
    {
        this(folderItem, (IVfsProgressMonitor) null);
    }

    /**
     * Creates the action
     * @param folderItem The IVfsActivityRecordedFolderItem to be uncheckout on execute
     * @param progressMonitor the progress monitor to be notified
     */ 
    public UncheckoutAction(IVfsActivityRecordedFolderItem folderItem, IVfsProgressMonitor progressMonitor)
    {
        super(folderItem.getVersionedFileSystemManager());
        m_folderItem = folderItem; 
		m_progressMonitor = progressMonitor;
    }
    
    /**
     * Creates the action
     * @param folderItem The IVfsActivityRecordedFolderItem to be uncheckout on execute
     * @param activity The IVfsActivity on which to be uncheckout on execute
     */
    public UncheckoutAction(IVfsActivityRecordedFolderItem folderItem, IVfsActivity activity)
    {
        this(folderItem,activity,null); 
    }

    /**
     * Creates the action
     * @param folderItem The IVfsActivityRecordedFolderItem to be uncheckout on execute
     * @param activity The IVfsActivity on which to be uncheckout on execute
     * @param progressMonitor the progress monitor to be notified
     */
    public UncheckoutAction(IVfsActivityRecordedFolderItem folderItem, IVfsActivity activity, IVfsProgressMonitor progressMonitor)
    {
        super(activity.getVersionedFileSystemManager());
        m_folderItem = folderItem;
        m_activity = activity;
        m_progressMonitor = progressMonitor;
    }
    
    /**
     * Creates the action 
     * @param activities The IVfsActivitys to be uncheckout on execute
     */
    public UncheckoutAction(IVfsActivity[] activities)
    {
        this(activities,(IVfsProgressMonitor) null);
    }

    /**
     * Creates the action 
     * @param activities The IVfsActivitys to be uncheckout on execute
     * @param progressMonitor the progress monitor to be notified
     */ 
    public UncheckoutAction(IVfsActivity[] activities, IVfsProgressMonitor progressMonitor)
    {
    		// A null or empty array passes a null manager to the base class. The single-target
    		// constructors instead dereference their argument and throw NullPointerException on
    		// null.
    		super((activities != null && activities.length > 0) ?
    		activities[0].getVersionedFileSystemManager() : null);
    		m_activities = activities;
    		m_progressMonitor = progressMonitor;
    }

    /**
     * Creates the action
     * @param folderItems The IVfsActivityRecordedFolderItems to be uncheckout on execute
     */ 
    public UncheckoutAction(IVfsActivityRecordedFolderItem[] folderItems)
    {
        this(folderItems, (IVfsProgressMonitor) null);
    }

    /**
     * Creates the action
     * @param folderItems The IVfsActivityRecordedFolderItems to be uncheckout on execute
     * @param progressMonitor the progress monitor to be notified
     */ 
    public UncheckoutAction(IVfsActivityRecordedFolderItem[] folderItems, IVfsProgressMonitor progressMonitor)
    {
        super((folderItems != null && folderItems.length > 0) ? 
                folderItems[0].getVersionedFileSystemManager() : null);
        m_folderItems = folderItems;
        m_progressMonitor = progressMonitor;
    }
    
    /**
     * Creates the action
     * @param tupples The pairs of IVfsActivityRecordedFolderItem and IVfsActivity to be 
     * uncheckout on execute
     */ 
    public UncheckoutAction(FolderItemAndActivityTuppel[] tupples)
    {
        this(tupples, (IVfsProgressMonitor) null);
    }

    /**
     * Creates the action
     * @param tupples The pairs of IVfsActivityRecordedFolderItem and IVfsActivity to be 
     * uncheckout on execute
     * @param progressMonitor the progress monitor to be notified
     */ 
    public UncheckoutAction(FolderItemAndActivityTuppel[] tupples, IVfsProgressMonitor progressMonitor)
    {
        // The manager is taken from the first tuple's activity, so that activity must not be null.
        super((tupples != null && tupples.length > 0) ? 
                tupples[0].activity.getVersionedFileSystemManager() : null);
        m_tupples = tupples;
        m_progressMonitor = progressMonitor;
    }
    /**
     * Performs the uncheckout synchronously
     */
    public void execute()
    {
        // notify progressMonitor that the operation started.
        if(m_progressMonitor != null) {
            m_progressMonitor.onStart();
        }

    	// notify recorder that the operation started.
        VfsActionRecorder.getRecorder().start();
        
        Exception exception = null; 

        boolean alreadyLoggedInActionLog = false;
        
        // Execute the uncheckout
        try {
            if(getProgressMonitor() == null) { 
                // There is no progress monitor, call pureExecute without blocking events.
            	m_basic_ProgressMonitor = null;
            	pureExecute();
            }
            else {
                // There is a progress monitor, provide blocking events
                IVfsEventManager vfsEventManager = null;
                if(m_folderItem != null) {
                    vfsEventManager = m_folderItem.getVersionedFileSystemManager().getEventManager();
                }
                else if(m_activity != null) {
                    vfsEventManager = m_activity.getVersionedFileSystemManager().getEventManager();
                }
                else if(m_folderItems != null && m_folderItems.length > 0) {
                    vfsEventManager = m_folderItems[0].getVersionedFileSystemManager().getEventManager();    
                }
                else if(m_activities != null && m_activities.length > 0) {
                    vfsEventManager = m_activities[0].getVersionedFileSystemManager().getEventManager();    
                }
                else if(m_tupples != null && m_tupples.length > 0) {
                    vfsEventManager = m_tupples[0].folderItem.getVersionedFileSystemManager().getEventManager();
                }
                
                // With every target null or empty, no event manager is found and nothing runs. The
                // recorder and monitor are still notified below.
                if(vfsEventManager != null) {
                    vfsEventManager.run(new IVfsBatchedEventRunnable() {
                        public void run(IVfsBasicProgressMonitor vfsProgressMonitor) throws InvocationTargetException {
							try {
								// pureExecute reads this field for the operations group and for
								// task progress, so it must be set before the call.
								m_basic_ProgressMonitor = vfsProgressMonitor;
								pureExecute();
							} catch (VfsException e) {
								// run may only throw InvocationTargetException, so the
								// VfsException is wrapped here. In that form it reaches the
								// generic catch in execute, and alreadyLoggedInActionLog stays
								// false.
								throw new InvocationTargetException(e);
							}
                        }
                    }, getProgressMonitor());	
                }
            }
        }
        catch(VfsException e) {
        	LogUtil.logCaughtException(LOCATION, e);
            exception = e;
            // Only a directly caught VfsException is marked as already logged; the flag is handed
            // to onFinish.
            alreadyLoggedInActionLog = true;
        }
        catch(Exception e) {
        	LogUtil.logException(LOCATION, e);
            exception = e;
        }
        
        // notify recorder about finish (error if any)
        VfsActionRecorder.getRecorder().finish();
        
        // notify progress monitor (error if any)
        if(m_progressMonitor != null) {
            m_progressMonitor.onFinish(exception, alreadyLoggedInActionLog);
        }
        // Set last and volatile, so a thread polling hasFinished sees true only after the recorder
        // and monitor were notified.
        m_hasFinished = true;
    }
    
    /**
     * Pure uncheckout functionality
     * @throws VfsException
     */
    private void pureExecute() throws VfsException {
        boolean progressMonitorStarted = false;
    	try {
            // check that using VFS or Macro Facade class 

            IVfsRepository repository = null;
            if(m_folderItem != null) {
                repository = m_folderItem.getWorkspace().getRepository();
            }
            else if(m_activity != null) {
                repository = m_activity.getWorkspace().getRepository();
            }
            else if(m_folderItems != null && m_folderItems.length > 0) {
                repository = m_folderItems[0].getWorkspace().getRepository();
            }
            else if(m_activities != null && m_activities.length > 0) {
                repository = m_activities[0].getWorkspace().getRepository();
            }
            else if(m_tupples != null && m_tupples.length > 0) {
                repository = m_tupples[0].folderItem.getWorkspace().getRepository();
            }
            
            // No target, or only a null or empty array, leaves no repository, and the action does
            // nothing.
            if (repository == null) {
            	return;
            }

            if (VersionedFileSystemFactory.getOperationsManager().isMacroSupportedByRepository(repository)) {
            	// All reverts are queued in one transaction group and run together by perform.
            	// m_basic_ProgressMonitor is null here when execute had no progress monitor.
            	IOperationsGroup opsGroup = VersionedFileSystemFactory.getOperationsManager().createOperationsGroup(repository, m_basic_ProgressMonitor);
            	IVfsTransactionGroup transactionGroup = (IVfsTransactionGroup) opsGroup.createTransactionGroup(false);
            	// Same precedence as the repository lookup. When both a folder item and an
            	// activity are set, the item is reverted within that activity.
            	if (m_folderItem != null) {
            		if (m_activity != null)
            			transactionGroup.createRevertOperation(new IVfsActivityRecordedFolderItem[] {m_folderItem}, m_activity);
            		else
            			transactionGroup.createRevertOperation(new IVfsActivityRecordedFolderItem[] {m_folderItem});
            	} else if (m_activity != null) {
    				transactionGroup.createRevertOperation(m_activity);
            	} else if (m_folderItems != null) {
            		// if the folder items are files, revert them grouped by their open activity
            		// otherwise revert all folder items in one operation
            		if (m_folderItems[0].asFile() != null) {
                		HashMap activitiesMTFolderItems = getActivitiesToFolderItemsMap();
                		// HashMap iteration order is unspecified. One revert is created per
                		// activity, but the order across activities need not follow the order of
                		// m_folderItems.
                		for (Iterator iterator = activitiesMTFolderItems.keySet().iterator(); iterator.hasNext();) {
							IVfsActivity activity = (IVfsActivity)iterator.next();
							IVfsActivityRecordedFolderItem[] folderItems = 
							    (IVfsActivityRecordedFolderItem[])((ArrayList)activitiesMTFolderItems.get(activity)).toArray(new IVfsActivityRecordedFolderItem[0]);
							transactionGroup.createRevertOperation(folderItems, activity);
						}
            		}
            		else {
						transactionGroup.createRevertOperation(m_folderItems);
            		}
            	} else if (m_activities != null) {
					for (int i = 0; i < m_activities.length; i++) {
						transactionGroup.createRevertOperation(m_activities[i]);
					}
            	} else if (m_tupples != null) {
            		for (int i = 0; i < m_tupples.length; i++) {
						transactionGroup.createRevertOperation(new IVfsActivityRecordedFolderItem[] {m_tupples[i].folderItem}, m_tupples[i].activity);
            		}
            	}
				
				
            	opsGroup.perform();
			} else {
                if(m_basic_ProgressMonitor != null) {
                	// Computed only for the direct path. Example: two activities with 3 and 4
                	// elements give 7 tasks.
                	int totalTaskCount = getTaskCount();
                	m_basic_ProgressMonitor.onTaskBegin(VfsActionOnFolderItem.UNCHECKOUT.getText(), totalTaskCount);
                	// Cancellation is offered only in this direct path. The catch below turns a
                	// failure after cancellation into a log entry.
                	m_basic_ProgressMonitor.enableCancellation(true);
                	progressMonitorStarted = true;
                }
				
                if(m_folderItem != null) {
                    if(m_activity != null) {
                        m_folderItem.uncheckout(m_activity);    
                    }
                    else {
                        m_folderItem.uncheckout();
                    }
                }
                else if(m_activity != null) {
                    m_activity.uncheckout();
                }
                else if(m_folderItems != null) {
                    // if the folder items are files, use the batch uncheckout of the IVfsWorkspace per activity
                    // otherwise uncheckout each folder item separately
                    if (m_folderItems[0].asFile() != null) {
                        HashMap activitiesMTFolderItems = getActivitiesToFolderItemsMap();
                        int failedCount = 0;
                        for (Iterator iterator = activitiesMTFolderItems.keySet().iterator(); iterator.hasNext();) {
                            IVfsActivity activity = (IVfsActivity)iterator.next();
                            IVfsActivityRecordedFolderItem[] folderItems = 
                                (IVfsActivityRecordedFolderItem[])((ArrayList)activitiesMTFolderItems.get(activity)).toArray(new IVfsActivityRecordedFolderItem[0]);
                            // For each activity group, the batch call runs on the first item's
                            // workspace and keeps the local files (DONT_REMOVE_FROM_CLIENT). The
                            // items it could not undo are counted and fail the action at the end.
                            IVfsActivityRecordedFolderItem[] failedItems = folderItems[0].getWorkspace().uncheckout(folderItems, activity, DONT_REMOVE_FROM_CLIENT);
                            failedCount += failedItems == null ? 0 : failedItems.length;
                        }
                        if (failedCount > 0) {
                            throw new VfsException("Uncheckout failed for " + failedCount + " folder item(s)");
                        }
                    }
                    else {
                        // The first failing item ends the loop. Earlier items stay unchecked out
                        // and later ones are not touched. The loops below behave the same way.
                        for(int i=0; i < m_folderItems.length; i++) {
                            m_folderItems[i].uncheckout();
                        }
                    }
                }
                else if(m_activities != null) {
                	for(int i=0; i < m_activities.length; i++) {
                		m_activities[i].uncheckout();
                	}	
                }
                else if(m_tupples != null) {
                    for(int i=0; i < m_tupples.length; i++) {
                        m_tupples[i].folderItem.uncheckout(m_tupples[i].activity);
                    }
                }	
			}
        } catch(VfsException e) {
			// A failure after the user cancelled is written to the error chapter and swallowed.
			// execute then sees no exception and passes null to onFinish. Any other VfsException
			// is rethrown.
			if (m_basic_ProgressMonitor != null && m_basic_ProgressMonitor.isCanceled()) {
				VfsException ex = new VfsException(VfsExceptionCategory.OPERATION_CANCELED);
				Logbook.getErrorChapter().println(VfsActionType.UNCHECKOUT.toString() + " (FAILED: " + ((m_basic_ProgressMonitor.getCancellationReason() == null) ?
						ex.getMessage() : (ex.getMessage() + " " + m_basic_ProgressMonitor.getCancellationReason() + ")")));
			} else {
                throw e;
			}
		} finally {
			// onTaskEnd pairs with onTaskBegin, which only runs in the direct path with a basic
			// monitor. The flag keeps the macro path and the no-monitor path from ending a task
			// that was never begun.
			if (progressMonitorStarted) m_basic_ProgressMonitor.onTaskEnd();
		}
    }

    
/**
 * retrieves all the folder items bound to an activity
 * @return the map containing all the folder items per activity
 */
private HashMap getActivitiesToFolderItemsMap() {
    HashMap activitiesMTFolderItems = new HashMap();
    for(int i=0 ; i < m_folderItems.length ; i++) {
        // Each item is grouped under its first open activity only. An item with no open activity
        // makes this index throw ArrayIndexOutOfBoundsException. Example: items A, B and C whose
        // first open activities are X, X and Y give {X: [A, B], Y: [C]}, which means two calls.
        IVfsActivity currentActivity = m_folderItems[i].getOpenActivities()[0];
        ArrayList currentFolderItems = 
            (ArrayList)(activitiesMTFolderItems.get(currentActivity));
        if(currentFolderItems == null) {
            currentFolderItems = new ArrayList();
            activitiesMTFolderItems.put(currentActivity,currentFolderItems);
        }
        currentFolderItems.add(m_folderItems[i]);
    }
    return activitiesMTFolderItems;
}

	/* (non-Javadoc)
	 * @see com.dranero.dtr.client.lib.vfs.actions.BaseAction#hasFinished()
	 */
	public boolean hasFinished() {
		
		return m_hasFinished;
	}

	/**
	 * Gets the number of task for the given action.
	 * @return int
	 * @throws VfsException
	 */
	private int getTaskCount() throws VfsException {
		// -1 remains when no target is set.
		int taskCount = -1;
    	
		if (m_folderItem != null) {
			taskCount = 1;
		}
		else if (m_activity != null) {
			// Each element of the activity counts as one task.
			taskCount = m_activity.getElements().length;
		}
		else if (m_folderItems != null && m_folderItems.length > 0) {
			taskCount = m_folderItems.length;
		}
		else if (m_activities != null && m_activities.length > 0) {
			taskCount = 0;
			for (int i = 0; i <  m_activities.length; i++) 
				taskCount += m_activities[i].getElements().length;
    	}
		else if(m_tupples != null && m_tupples.length > 0) {
			taskCount = m_tupples.length;
		}
    	
		return taskCount;
	}
}
