package com.dranero.dtr.client.lib.vfs.actions;

import com.dranero.dtr.client.lib.protocol.util.LogUtil;
import com.sap.tc.logging.Location;
import com.dranero.dtr.client.lib.exceptions.ExceptionCategory;
import com.dranero.dtr.client.lib.exceptions.ExceptionSeverity;
import com.dranero.dtr.client.lib.util.Logbook;
import com.dranero.dtr.client.lib.vfs.IVfsBasicProgressMonitor;
import com.dranero.dtr.client.lib.vfs.IVfsBatchedEventRunnable;
import com.dranero.dtr.client.lib.vfs.IVfsEventManager;
import com.dranero.dtr.client.lib.vfs.IVfsFile;
import com.dranero.dtr.client.lib.vfs.IVfsFolderItem;
import com.dranero.dtr.client.lib.vfs.VfsActionRecorder;
import com.dranero.dtr.client.lib.vfs.VfsActionType;
import com.dranero.dtr.client.lib.vfs.VfsException;
import com.dranero.dtr.client.lib.vfs.VfsExceptionCategory;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class SyncAction extends BaseAction {

	/**
	 * Creates an information container to synchronize the specified folder item.
	 * 
	 * @param folderItem  a folder item such as a file or folder.
	 * 
	 */
	public SyncAction(IVfsFolderItem folderItem) {
		
		this(folderItem, null);
	}

	/**
	 * Creates an information container to synchronize the specified folder item.
	 * 
	 * @param folderItem  a folder item such as a file or folder.
	 * @param progressMonitor  the progress monitor or null.
	 */
	public SyncAction(IVfsFolderItem folderItem, IVfsProgressMonitor progressMonitor) {
		
		this(folderItem, progressMonitor, false, false);
	}
	
	/**
	 * Creates an information container to synchronize the specified folder item (force or preview sync).
	 * 
	 * @param folderItem  a folder item such as a file or folder.
	 * @param forceSync if true then forces the synchronization when the workspace version has been modified.
	 * @param previewSync if true then just previews the synchronization result when the workspace version has been modified.
	 * 	
	 */
	public SyncAction(IVfsFolderItem folderItem, boolean forceSync, boolean previewSync) {
		
		this(folderItem, null, forceSync, previewSync);
	}
	
	/**
	 * Creates an information container to synchronize the specified folder item (force or preview sync).
	 * 
	 * @param folderItem  a folder item such as a file or folder.
	 * @param progressMonitor  the progress monitor or null.
	 * @param forceSync if true then forces the synchronization when the workspace version has been modified.
	 * @param previewSync if true then just previews the synchronization result when the workspace version has been modified.
	 * 	
	 */
	public SyncAction(IVfsFolderItem folderItem, IVfsProgressMonitor progressMonitor, boolean forceSync, boolean previewSync) {
		
		super(folderItem.getVersionedFileSystemManager());
		if (previewSync && forceSync)
		{
			// Both flags at once is rejected; with neither set, pureExecute falls through to a
			// plain sync.
			throw new IllegalStateException("Cannot set both preview and force flags simultaneously");
		}
		
		m_folderItem = folderItem;
		m_progressMonitor = progressMonitor;
		m_forceSync = forceSync;
		m_previewSync = previewSync;
	}

	/**
	 * Creates an information container to synchronize the specified folder items.
	 * 
	 * @param folderItems an array of folder items such as files or folders.
	 * 
	 */
	public SyncAction(IVfsFolderItem[] folderItems) {
		
		this(folderItems, null);
	}

	/**
	 * Creates an information container to synchronize the specified folder items.
	 * 
	 * @param folderItems an array of folder items such as files or folders.
	 * @param progressMonitor  the progress monitor or null.
	 */
	public SyncAction(IVfsFolderItem[] folderItems, IVfsProgressMonitor progressMonitor) {
		
		this(folderItems, progressMonitor, false, false);
	}
	
	/**
	 * Creates an information container to synchronize the specified folder items (force or preview sync).
	 * 
	 * @param folderItems an array of folder items such as files or folders.
	 * @param forceSync if true then forces the synchronization when the workspace version has been modified.
	 * @param previewSync if true then just previews the synchronization result when the workspace version has been modified.
	 * 	
	 */
	public SyncAction(IVfsFolderItem[] folderItems, boolean forceSync, boolean previewSync) {
		
		this(folderItems, null, forceSync, previewSync);
	}
	
	/**
	 * Creates an information container to synchronize the specified folder items (force or preview sync).
	 * 
	 * @param folderItems an array of folder items such as files or folders.
	 * @param progressMonitor  the progress monitor or null.
	 * @param forceSync if true then forces the synchronization when the workspace version has been modified.
	 * @param previewSync if true then just previews the synchronization result when the workspace version has been modified.
	 * 	
	 */
	public SyncAction(IVfsFolderItem[] folderItems, IVfsProgressMonitor progressMonitor, boolean forceSync, boolean previewSync) {	
		// A null or empty array passes a null manager to the base class, and execute then has no
		// event manager to run under.
		super(folderItems != null && folderItems.length > 0 ? folderItems[0].getVersionedFileSystemManager() : null );
		if (previewSync && forceSync)
		{
			throw new IllegalStateException("Cannot set both preview and force flags simultaneously");
		}
		
		m_folderItems = folderItems;
		m_progressMonitor = progressMonitor;
		m_forceSync = forceSync;
		m_previewSync = previewSync;

	}
	
	/**
	 * Creates an information container to synchronize the specified folder items.
	 * 
	 * @param date The date when the items should be synchronized
	 * @param folderItems an array of folder items such as files or folders.
	 * @param progressMonitor  the progress monitor or null.
	 * 	
	 */
	public SyncAction(IVfsFolderItem[] folderItems, final Date date, IVfsProgressMonitor progressMonitor) {
		// The force and preview flags stay false here, so pureExecute reaches the date branch.
		super(folderItems != null && folderItems.length > 0 ? folderItems[0].getVersionedFileSystemManager() : null );
		m_date = date;
		m_folderItems = folderItems;
		m_progressMonitor = progressMonitor;
	}

	public void execute() {
		if (m_progressMonitor != null)
		{
		    m_progressMonitor.onStart();
		}
		VfsActionRecorder.getRecorder().start();
		Throwable throwedException = null;

		try
		{		
			if (getProgressMonitor() == null)
			{
				// Cleared so that pureExecute skips task reporting even if an earlier run left a
				// monitor behind.
				m_basic_ProgressMonitor = null;
				pureExecute();
			}
			else
			 {
				final IVfsEventManager vfsEventManager[] = new IVfsEventManager[1];
				vfsEventManager[0] = null;
				if (m_folderItem != null)
				{
					vfsEventManager[0] = m_folderItem.getVersionedFileSystemManager().getEventManager();					
				}
				else
				    if ( m_folderItems != null && m_folderItems.length > 0)
				    {
				    	vfsEventManager[0] = m_folderItems[0].getVersionedFileSystemManager().getEventManager();
				    }
				// With a progress monitor but no item to get an event manager from, nothing is
				// synchronized and onFinish gets a null exception.
				if (vfsEventManager[0] != null)
				{
					vfsEventManager[0].run((new IVfsBatchedEventRunnable()
					{
			            public void run(IVfsBasicProgressMonitor vfsProgressMonitor) throws InvocationTargetException
			            {
			            	try
			            	{
			            		m_basic_ProgressMonitor = vfsProgressMonitor;
			                    pureExecute();				
			            	}
			            	catch (VfsException e)
			            	{
			            		// run may throw only InvocationTargetException, so the
			            		// VfsException is wrapped and lands in the generic catch below.
			            		throw new InvocationTargetException(e);
			            	}
			            }
					}), getProgressMonitor());
				}
			}
		}
		catch (VfsException e)
		{
			// Failures are not rethrown; callers learn of them only through onFinish and the log.
			LogUtil.logCaughtException(LOCATION, e);
			throwedException = e;
		}
		catch (Exception e)
		{
			LogUtil.logException(LOCATION, e);
			throwedException = e;
		}
    	// Only Exceptions are caught, so an Error leaves before finish and onFinish run.
    	VfsActionRecorder.getRecorder().finish();
		
		if (m_progressMonitor != null)
		{
			m_progressMonitor.onFinish(throwedException);
		}
		// Set last and volatile so that another thread polling hasFinished sees it only after
		// onFinish has run.
		m_hasFinished = true;        
	}
    
    /**
     * Items are tried in this order of flags: force, preview, date, then plain sync.
     */
    private void pureExecute() throws VfsException
    {
      boolean progressMonitorSet = false;
      if (m_basic_ProgressMonitor != null)
      {
    	// The monitor is only set after an event manager was found, which needs m_folderItem or a
    	// non-empty m_folderItems, so getTaskCount does not meet a null array.
    	int count = getTaskCount();
    	m_basic_ProgressMonitor.onTaskBegin(VfsActionType.SYNC.toString(), count);
        m_basic_ProgressMonitor.enableCancellation(true);
        progressMonitorSet = true;
      } 
      try {
        if (m_folderItem != null)
        {        	
        	if (m_forceSync)
        	{
        		m_folderItem.syncForce();
        	}
        	else if (m_previewSync)
        	{
        		m_folderItem.syncPreview();
        	}
        	else
        	{
        		m_folderItem.sync();
        	}
        }
        else
        {
        	if (m_folderItems != null)
        	{
        		// A failing item does not stop the loop; its exception is kept and the next item
        		// is tried.
        		ArrayList exceptionList = new ArrayList(m_folderItems.length);
        		if (m_forceSync)
        		{
        			for (int i = 0; i < m_folderItems.length; i ++)
        			{
        				try {
        					m_folderItems[i].syncForce();
        				}
        				catch (VfsException e)
        				{
        				    exceptionList.add(e);
        				    // Cancellation, by category or by the monitor, stops the loop, but the
        				    // exceptions gathered so far are still reported below.
        				    if (e.getCategory() == VfsExceptionCategory.OPERATION_CANCELED ||
        				    	e.getCategory() == VfsExceptionCategory.OPERATION_CANCELED_BY_VETO ||
        				     	(m_basic_ProgressMonitor != null && m_basic_ProgressMonitor.isCanceled()))
            				{
            				   break;	
        				    }        				    
        				}
        			}
        		}
        		else if (m_previewSync)
        		{
        			for (int i = 0; i < m_folderItems.length; i ++)
        			{
        				try {
        					m_folderItems[i].syncPreview();	
        				}
        				catch (VfsException e)
        				{
        				    exceptionList.add(e);
        				   	if (e.getCategory() == VfsExceptionCategory.OPERATION_CANCELED ||
        				   	    e.getCategory() == VfsExceptionCategory.OPERATION_CANCELED_BY_VETO ||
            				    (m_basic_ProgressMonitor != null && m_basic_ProgressMonitor.isCanceled()))
            				{
            				  break;
            				}
        				}
        			}
        		}
        		else if (m_date != null)
        		{
        			for (int i = 0; i < m_folderItems.length; i ++)
        			{
        				try
        				{
        					// A new Calendar is made for each item from the same date.
        					Calendar calendar = Calendar.getInstance();
        					calendar.setTime(m_date);
        					m_folderItems[i].syncToDate(calendar);	
        				}
        				catch (VfsException e)
        				{
        				    exceptionList.add(e);
        				   	if (e.getCategory() == VfsExceptionCategory.OPERATION_CANCELED ||
        				   	    e.getCategory() == VfsExceptionCategory.OPERATION_CANCELED_BY_VETO ||
            				    (m_basic_ProgressMonitor != null && m_basic_ProgressMonitor.isCanceled()))
            				{
            				  break;
            				}
        				}
        			}
        		}
        		else
        		{
        			for (int i = 0; i < m_folderItems.length; i ++)
        			{
        				try {
        					m_folderItems[i].sync();	
        				}
        				catch (VfsException e)
        				{
        				    exceptionList.add(e);
        				   	if (e.getCategory() == VfsExceptionCategory.OPERATION_CANCELED ||
        				   	    e.getCategory() == VfsExceptionCategory.OPERATION_CANCELED_BY_VETO ||
            				    (m_basic_ProgressMonitor != null && m_basic_ProgressMonitor.isCanceled()))
            				{
            				  break;
            				}
        				}
        			}
        		}
        		// One failure is rethrown as it is; for example, 2 failures out of 3 items become
        		// a single VfsException that carries both as causes.
        		switch (exceptionList.size())
        		{
        		   case 0:
        			   break;
        		   case 1:
        			   throw (VfsException)exceptionList.get(0);
        		   default:
        			   throw new VfsException(ExceptionSeverity.ERROR, ExceptionCategory.ONE_ARGUMENT_PLACEHOLDER,
        					                  new Object[]{"There were problems."}, (Throwable[])exceptionList.toArray( new Throwable[exceptionList.size()]));
        		}
        	}
        }
      }
      catch (VfsException e)
      {
          // A cancel on the monitor is logged as a failure and ends the action normally. A
          // cancel-category exception without a cancelled monitor is rethrown.
          if (m_basic_ProgressMonitor != null && m_basic_ProgressMonitor.isCanceled())
          {
        	// cancellation
        	  VfsException exception = new VfsException(VfsExceptionCategory.OPERATION_CANCELED);
        	  Logbook.getErrorChapter().println(VfsActionType.SYNC.toString() + " (FAILED: " + 
        			                            ((m_basic_ProgressMonitor.getCancellationReason() == null)?
        			                              exception.getMessage():
        			                              exception.getMessage() + " " + m_basic_ProgressMonitor.getCancellationReason()) + ")");
        	  return;
          } 
          throw e; 
      }
      finally
      {
    	  // onTaskEnd runs only if onTaskBegin did, so the two always pair.
    	  if (progressMonitorSet)
    	  {
    		  m_basic_ProgressMonitor.onTaskEnd();
    	  }
      }
    }
    
    /**
     * Returns the number of items when all are files, e.g. 3 files give 3; any folder gives -1
     * because its size is unknown.
     */
    private int getTaskCount()
    {
      if (m_folderItem != null)
      {
    	  return (m_folderItem instanceof IVfsFile)? 1: -1;
      }
      for (int i = 0; i < m_folderItems.length; i++)
      {
    	  if (!(m_folderItems[i] instanceof IVfsFile))
    	  {
    		  return -1; 
    	  }
      }
      return m_folderItems.length;        	
    }
	

    IVfsFolderItem m_folderItem;

    IVfsFolderItem[] m_folderItems;
	IVfsBasicProgressMonitor m_basic_ProgressMonitor = null;
    
    
    volatile boolean m_hasFinished = false;

    boolean m_forceSync = false;
    boolean m_previewSync = false;
    private Date m_date;
  
    public boolean hasFinished()
    {
    	return m_hasFinished;
    }
    
    private static final Location LOCATION = Location.getLocation(SyncAction.class);
    
    
}
