/*
 * Callbacks for IConfiguration listeners; active-client changes pass the new client, then the old
 * one.
 */
package com.dranero.dtr.client.lib.vfs.config;

public interface IConfigurationListener
{
	public void onActiveClientChanged (IClient a_newActiveClient, IClient a_oldActiveClient);

	public void onConfigurationChanged (IConfiguration a_configuration);
}
