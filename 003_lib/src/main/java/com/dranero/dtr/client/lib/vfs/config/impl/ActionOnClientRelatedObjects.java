/*
 * Keeps the client given at construction and returns it unchanged from getClient; only code in
 * this package can construct it.
 */
package com.dranero.dtr.client.lib.vfs.config.impl;

import com.dranero.dtr.client.lib.vfs.config.IClient;
import com.dranero.dtr.client.lib.vfs.config.IDeleteClientRelatedObjects;

public class ActionOnClientRelatedObjects implements IDeleteClientRelatedObjects {
	
	private IClient m_client;
	
	ActionOnClientRelatedObjects ( IClient client ) {
		m_client = client;
	}
	
	public IClient getClient() {
		return m_client;
	}	
	
}
