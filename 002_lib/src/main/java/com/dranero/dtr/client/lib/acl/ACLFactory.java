package com.dranero.dtr.client.lib.acl;

import com.dranero.dtr.client.lib.acl.impl.ACLManager;
import com.dranero.dtr.client.lib.vfs.IVersionedFileSystemManager;
import com.dranero.dtr.client.lib.vfs.IVfsContext;
import com.dranero.dtr.client.lib.vfs.config.ILogicalSystem;

/**
 * The Class ACLFactory is responsible for creating an instance of a subclass of ACLManager. The class hides access to ACLManager. This class is
 * placed further below in class lattice (see class description of ACLManager). The class is defined with static methods and can be used
 * directly.
 */
public class ACLFactory {

  /**
   * This method simply invokes the ACLManager getACLManager and creates and gets the respective subclass.
   * 
   * @param logicalSystem
   *          is the resource and the operation is applied to this object.
   * @return A global ACLManager.
   * @throws ACLException
   *           If an error occurred during creation of ACLManager an exception is thrown.
   * @see com.dranero.dtr.client.lib.acl.impl.ACLManager#getACLManager(ILogicalSystem)
   */
  public static IACLManager getACLManager(ILogicalSystem logicalSystem) throws ACLException {
    // Every factory method only delegates to ACLManager. Callers work with IACLManager and never
    // import the impl package; any ACLException comes straight from ACLManager.
    return ACLManager.getACLManager(logicalSystem);
  }

  /**
   * This method simply invokes the ACLManager getACLManager and creates and gets the respective subclass.
   * 
   * @param context
   *          is the resource and the operation is applied to this object.
   * @return A global ACLManager.
   * @throws ACLException
   *           If an error occurred during creation of ACLManager an exception is thrown.
   * @see com.dranero.dtr.client.lib.acl.impl.ACLManager#getACLManager(com.dranero.dtr.client.lib.vfs.IVfsContext)
   */
  public static IACLManager getACLManager(IVfsContext context) throws ACLException {
    // Same delegation as the logical-system variant, taking a VFS context as the source instead.
    return ACLManager.getACLManager(context);
  }
  
  /**
   * This method simply invokes the ACLManager getACLManager.
   * 
	 * @param logicalSystem
	 *          is the resource and the operation is applied to this object.
	 * @param localRoot				Root URL of a local DTR domain. Has to be used if at 
	 * 															 least one non Java Application is running on the Sever JVM.  
	 * @return A global ACLManager.
	 * @throws ACLException
	 *           If an error occured during creation of ACLManager an exception is thrown.
   * @see com.dranero.dtr.client.lib.acl.impl.ACLManager#getACLManager(ILogicalSystem, String)
   */
  public static IACLManager getACLManager(ILogicalSystem logicalSystem, String localRoot) throws ACLException {
    // localRoot is passed through unchanged. Its documented use is on a server JVM that also runs
    // non-Java applications.
    return ACLManager.getACLManager(logicalSystem, localRoot);
  }

  /**
   * This method simply invokes the ACLManager getACLManager.
   * 
   * @param vfsManager
   *          is the resource and the operation is applied to this object.
   * @return A global ACLManager.
   * @throws ACLException
   *           If an error occurred during creation of ACLManager an exception is thrown.
   * @see com.dranero.dtr.client.lib.acl.impl.ACLManager#getACLManager(IVersionedFileSystemManager)
   */
  public static IACLManager getACLManager(IVersionedFileSystemManager vfsManager) throws ACLException {
    // Same delegation, taking an existing versioned file system manager as the source.
    return ACLManager.getACLManager(vfsManager);
  }

  /**
   * This method hides class ACLManager. The corresponding static method is invoked and the aclManager instance is released.
   * 
   * @param aclManager
   *          is the resource and the operation is applied to this object.
   * @see com.dranero.dtr.client.lib.acl.impl.ACLManager#releaseACLManager(IACLManager)
   */
  public static void releaseACLManager(IACLManager aclManager) {
    // Pass the instance returned by one of the getACLManager methods above; releasing is delegated
    // as well.
    ACLManager.releaseACLManager(aclManager);
  }
}
