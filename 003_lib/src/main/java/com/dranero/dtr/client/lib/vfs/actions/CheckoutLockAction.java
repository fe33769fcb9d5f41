/*
 * Sets or resets the exclusive checkout lock on a list of files or folders, or on one folder, as
 * one recorded action. execute tells the optional progress monitor of the start, wraps the work in
 * the action recorder's start and finish, and hands any caught exception to onFinish instead of
 * throwing it. Folders take the lock to the given depth.
 */
package com.dranero.dtr.client.lib.vfs.actions;

import com.dranero.dtr.client.lib.protocol.util.LogUtil;
import com.sap.tc.logging.Location;
import com.dranero.dtr.client.lib.vfs.IVfsActivityRecordedFolderItem;
import com.dranero.dtr.client.lib.vfs.IVfsFile;
import com.dranero.dtr.client.lib.vfs.IVfsFolder;
import com.dranero.dtr.client.lib.vfs.VfsActionRecorder;
import com.dranero.dtr.client.lib.vfs.VfsException;

public class CheckoutLockAction extends BaseAction {

	private IVfsFolder m_folder;
	private IVfsActivityRecordedFolderItem[] m_folderItems;
	private int m_depth;
	private boolean m_setLock = false;
	/**
	 * These name the setLock argument: true sets the lock, false resets it.
	 */
	public static final boolean SET_LOCK = true;
	public static final boolean RESET_LOCK = false;

	private volatile boolean m_hasFinished = false;

	private static final Location LOCATION = Location.getLocation(CheckoutLockAction.class);

	/**
	 * folderItems must hold at least one item, because its first item supplies the manager.
	 */
	public CheckoutLockAction(IVfsActivityRecordedFolderItem[] folderItems, int depth,
			boolean setLock, IVfsProgressMonitor progressMonitor) {

		super(folderItems[0].getVersionedFileSystemManager());

		m_folderItems = folderItems;
		m_depth = depth;
		m_setLock = setLock;
		m_progressMonitor = progressMonitor;
	}

	public CheckoutLockAction(IVfsFolder folder, int depth,
			boolean setLock, IVfsProgressMonitor progressMonitor) {
		
		super(folder.getVersionedFileSystemManager());

		m_folder = folder;
		m_depth = depth;
		m_setLock = setLock;
		m_progressMonitor = progressMonitor;
	}

	public void execute() {
		if (m_progressMonitor != null) {
			m_progressMonitor.onStart();
		}
    VfsActionRecorder.getRecorder().start();
		
    Throwable throwable = null;
	  try{
			// When the item array was given it is used; otherwise the folder from the other
			// constructor is used.
			if( m_folderItems != null && m_folderItems[0] != null ){
				// The first item's type decides the cast for every item, so the array must hold
				// only files or only folders.
				if( m_folderItems[0] instanceof IVfsFile ){
					for( int i=0; i < m_folderItems.length; i++ ){
						if( !m_setLock ){
							((IVfsFile)m_folderItems[i]).resetExclusiveCheckoutLock();
						}else{
							((IVfsFile)m_folderItems[i]).setExclusiveCheckoutLock();
						}				
					}
				}
	
				if( m_folderItems[0] instanceof IVfsFolder ){
					for( int i=0; i < m_folderItems.length; i++ ){
						if( !m_setLock ){
							((IVfsFolder)m_folderItems[i]).resetExclusiveCheckoutLock(m_depth);							
						}else{
							((IVfsFolder)m_folderItems[i]).setExclusiveCheckoutLock(m_depth);
						}				
					}
				}
			}else if( m_folder != null ){
				if( !m_setLock ){
					m_folder.resetExclusiveCheckoutLock(m_depth);							
				}else{
					m_folder.setExclusiveCheckoutLock(m_depth);
				}
			}

    } catch(VfsException ignoreAlreadyLogged) {
      LogUtil.logCaughtException(LOCATION, ignoreAlreadyLogged);
      throwable = ignoreAlreadyLogged;
    } catch (Exception x)
    {
      LogUtil.logException(LOCATION, x);
      throwable = x;
		}


    VfsActionRecorder.getRecorder().finish();
	  if (m_progressMonitor != null)
    {
      m_progressMonitor.onFinish(throwable);
    }

    // Set after onFinish, so a thread polling hasFinished sees true only once all work and
    // reporting are done.
    m_hasFinished = true;
  }

	
	/**
	 * Returns whether action has finished
	 * 
	 */
	public boolean hasFinished() {
		return m_hasFinished;
	}

}
