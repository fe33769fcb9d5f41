package com.dranero.dtr.client.lib.vfs.config;

import com.dranero.dtr.client.lib.vfs.IVfsContext;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.util.Iterator;

/**
 * A client root in the configuration, bound to one logical system. Its mount points link local
 * paths to repository server paths.
 */
public interface IClient
{
  public static final String CLIENTSFILENAME = "clients.xml";	// the default name for the clients file
  
  public IConfiguration getConfiguration ();
  public IVfsContext getContext ();

  public String getName ();                     // the Moniker under which this Client is known in the configuration
  public String getAbsoluteLocalRoot ();        // absolute path to local root directory
  public ILogicalSystem getLogicalSystem ();    // the logical system to which this Client connects

  public Iterator mountPoints ();
  public IMountPoint createMountPoint (IRepositoryServer a_repositoryServer, String a_relativeLocalRoot, String a_relativeRemoteRoot);
  public void deleteMountPoint (IMountPoint a_mountPoint);
  public void deleteMountPoints (IMountPoint a_mountPoints[]);
  /**
   * The forms with a boolean say whether the deletion is temporary.
   */
  public void deleteMountPoint (IMountPoint a_mountPoint, boolean a_bIsTemporary);
  public void deleteMountPoints (IMountPoint a_mountPoints[], boolean a_bIsTemporary);
  /**
   * Finds the mount point for an absolute local file name.
   */
  public IMountPoint getMountPointForLocalPath (String a_absoluteFileName);

  public void setClientFilter(String a_clientFilter) throws ConfigurationException;
  public String getClientFilter();

  public void setCredentials (String a_username, String a_password, KeyStore a_keyStore, KeyStore a_trustStore)
    throws KeyStoreException;
}
