package com.dranero.dtr.client.lib.vfs.actions;

import com.dranero.dtr.client.lib.vfs.IVersionedFileSystemManager;
import com.dranero.dtr.client.lib.vfs.IVfsBasicProgressMonitor;
import com.dranero.dtr.client.lib.vfs.VfsException;

/**
 * Base class for implementation of actions. 
 * 
 */
public abstract class BaseAction implements IVfsAction {

	private IVersionedFileSystemManager m_manager;
  IVfsProgressMonitor m_progressMonitor;
  IVfsBasicProgressMonitor m_basicProgressMonitor;

	/**
   * @param progressMonitor an IVfsProgressMonitor to set
   */
  public void setProgressMonitor(IVfsProgressMonitor progressMonitor) {
    // Setting this monitor clears the basic one. The subclasses' constructors keep their monitor
    // in this same field, and execute informs it of start and finish.
    m_progressMonitor = progressMonitor;
    m_basicProgressMonitor = null;
  }
  
	/**
   * @param progressMonitor an IVfsBasicProgressMonitor to set
   */
  public void setProgressMonitor(IVfsBasicProgressMonitor progressMonitor) {
    // The start and finish monitor stays: callers give it to the constructor and then set the
    // basic monitor for the work.
    m_basicProgressMonitor = progressMonitor;
  }
  
	/**
   * @return A IVfsBasicProgressMonitor instance
   */
  public IVfsBasicProgressMonitor getProgressMonitor() {
    // Returns null when the last setter used took an IVfsProgressMonitor.
    return m_basicProgressMonitor;
  }

  /**
	 * @param manager A {@link IVersionedFileSystemManager} instance.
	 */
	public BaseAction(IVersionedFileSystemManager manager) {
    // Rejects a null manager; subclasses pass the manager of their first item or of their
    // activity.
    if (manager == null) {
      throw new IllegalArgumentException();
    }
    m_manager = manager;
	}

	/**
   * @return A {@link IVersionedFileSystemManager} instance.
   */
  public IVersionedFileSystemManager getVersionedFileSystemManager() {
    return m_manager;
  }
  
	/**
	 * Returns whether action has finished
	 * 
	 */
	public abstract boolean hasFinished();

	/* (non-Javadoc)
   * @see com.dranero.dtr.client.lib.vfs.actions.IVfsAction#execute()
   */
  public abstract void execute() throws VfsException;

}
