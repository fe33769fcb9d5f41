package com.dranero.dtr.client.eclipse;

import com.dranero.dtr.client.lib.vfs.config.IConfiguration;

/**
 * The IConfigurationListener interface is implemented by all classes who want
 * to be notified if the {@link IConfiguration} has changed
 * 
 */
public interface IConfigurationListener {
	/**
	 * Receives the configuration that is in effect after the change.
	 */
	void configurationChanged( IConfiguration newConfiguration );
}
