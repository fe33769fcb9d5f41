/*
 * An IServer that works under an absolute remote root and keeps path filters and workspace
 * filters, each tagged with a VfsFilterType, along with login data.
 */
package com.dranero.dtr.client.lib.vfs.config;

import com.dranero.dtr.client.lib.vfs.IVfsRemoteLocator;
import com.dranero.dtr.client.lib.vfs.VfsFilterType;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.util.Iterator;

public interface IRepositoryServer extends IServer
{
  public String getAbsoluteRemoteRoot ();

	public Iterator filters ();

	public VfsFilterType getFilterType(String a_serverPathFilter);


	public void setPassword(String a_username, String a_newPassword, String a_groupName) throws ConfigurationException;

	public void assureRemotePathExists(String a_remotePath) throws ConfigurationException;
	public void assureEmptyRemotePathNotExists(String a_remotePath) throws ConfigurationException;

  /**
   * Filters are keyed by a server path string, the same key that getFilterType and removeFilter
   * take.
   */
  public void setFilter(String a_serverPathFilter, VfsFilterType a_filterType);
  public void removeFilter(String a_serverPathFilter);
	public IVfsRemoteLocator[] getWorkspaceFilters();
  public void setWorkspaceFilter(String a_workspace, VfsFilterType a_filterType);

  /**
   * Takes username, password and both key stores together, and can throw KeyStoreException.
   */
  public void setLoginData (String a_username, String a_password, KeyStore a_keyStore, KeyStore a_trustStore)
    throws KeyStoreException;
}
