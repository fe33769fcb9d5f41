/*
 * Contract for one configuration rooted in a config folder, as handed out by
 * Configuration.getConfiguration. It owns logical systems, clients, the active and default client,
 * settings, login data and configuration listeners, and saveAll writes the state and may throw
 * IOException.
 */
package com.dranero.dtr.client.lib.vfs.config;

import com.dranero.dtr.client.lib.deltavlib.ISessionContextBag;
import com.dranero.dtr.client.lib.vfs.fileservice.IVirtualFile;

import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.util.Iterator;

public interface IConfiguration
{
	static public final String USERFILENAME = "user.xml"; // the default name for the user file
	static public final String SERVERFILENAME = "servers.xml"; // the default name for the servers file
  
	public IVirtualFile getConfigFolder ();

	public void saveAll() throws IOException;

	public Iterator logicalSystems ();
	/**
	 * Logical systems are created, looked up and removed by their id string; removal hands back an
	 * ILogicalSystem.
	 */
	public ILogicalSystem createLogicalSystem (String a_lsId);
	public ILogicalSystem getLogicalSystem (String a_lsId);
	public ILogicalSystem removeLogicalSystem (ILogicalSystem a_logicalSystem);

	public IClient getClient (String a_directoryName);
	public IClient createClient (String a_absoluteLocalRoot, String a_filterPath, ILogicalSystem a_logicalSystem);
	public IClient deleteClient(String a_clientName);
	public void deleteClientForcedWithNoMercy(String a_clientName);
	public Iterator clients ();

	public void setActiveClient(IClient a_client);
	public IClient getActiveClient();

	public ISettings getSettings ();

	public boolean isMasterLogin ();
	public boolean isClientLogin ();

	public void setMasterLogin (String a_username, String a_password);
	/**
	 * The overload with key stores may throw KeyStoreException, while the plain username and
	 * password overload declares no checked exception.
	 */
	public void setMasterLogin (String a_username, String a_password, KeyStore a_keyStore, KeyStore a_trustStore)
    throws KeyStoreException;

	public void setDefaultClient (IClient a_defaultClient);
	public IClient getDefaultClient ();

	public void addConfigurationListener(IConfigurationListener a_l);
	public void removeConfigurationListener(IConfigurationListener a_l);

	/**
	 * Declared as Object, so callers must cast to whatever the implementation returns.
	 */
	public Object repositoryServers();

  public void setSingleActivityTrace(boolean a_bTrace);
  
  public ISessionContextBag getSessionContextBag();
}
