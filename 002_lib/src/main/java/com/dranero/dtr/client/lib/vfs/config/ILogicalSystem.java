/*
 * A named group within an IConfiguration that holds repository servers and build servers, each
 * found by URL or by numeric server id and removed by URL.
 */
package com.dranero.dtr.client.lib.vfs.config;

import com.dranero.dtr.client.lib.protocol.IConnectionTemplate;

import java.net.MalformedURLException;
import java.util.Iterator;

public interface ILogicalSystem
{
	static public String LOGICALSYSTEM_FILEEXTENSION = ".system";

	public IConfiguration getConfiguration ();
	public String getName ();

	public Iterator repositoryServers ();
	public IRepositoryServer getRepositoryServer (String a_url);
	public IRepositoryServer getRepositoryServer (int a_serverId);

  /**
   * The URL form can throw MalformedURLException, while the connection-template form declares
   * none; build servers have only the URL form.
   */
  public IRepositoryServer addRepositoryServer(String a_url, String a_webLocator, String a_path) throws MalformedURLException;
  public IRepositoryServer addRepositoryServer(IConnectionTemplate a_connTempl);
	public IRepositoryServer removeRepositoryServer (String url);

  public Iterator buildServers ();
  public IBuildServer getBuildServer (String a_url);
  public IBuildServer getBuildServer (int a_serverId);

  public IBuildServer addBuildServer(String a_url, String a_webLocator, String a_path) throws MalformedURLException;
  
  public IBuildServer removeBuildServer (String a_url);

}
