/*
 * Adapts a ConnectionTemplate to IConnectionTemplate by forwarding every method unchanged to the
 * wrapped instance. Nothing is cached or altered, so each call reflects the wrapped template's
 * current state, and the session context handed out is whatever that template returns.
 */
package com.dranero.dtr.client.lib.deltavlib.connection.impl;

import com.dranero.dtr.client.lib.protocol.IConnectionTemplate;
import com.dranero.dtr.client.lib.protocol.ISessionContext;
import com.dranero.dtr.client.lib.protocol.Protocol;
import com.dranero.dtr.client.lib.protocol.URL;
import com.dranero.dtr.client.lib.protocol.ssl.ISecureSocketProvider;
import com.dranero.dtr.client.lib.protocol.templates.ConnectionTemplate;
import com.dranero.dtr.client.lib.deltavlib.connection.DvConnectionPool;

public class DvConnectionTemplate implements IConnectionTemplate {
	private ConnectionTemplate m_connTemplate;
	private DvConnectionPool m_dvPool;
	
	/**
	 * Neither argument is checked; a null template surfaces only as a NullPointerException on the
	 * first forwarded call.
	 */
	public DvConnectionTemplate(ConnectionTemplate connTemplate, DvConnectionPool dvPool) {
		m_connTemplate = connTemplate;
		m_dvPool = dvPool;
	}

	/** Obtaines the URL for a connection template */
	public String getUrl(){
		// Gives the template URL as a string, while the overload below returns a URL object for a
		// path.
		return m_connTemplate.getUrl();
	}
	
	/** Obtaines the URL for an absolute path on the specified connection template */
	public URL getUrl(String path){
		return m_connTemplate.getUrl(path);
	}
		
	/**
	 * DvConnectionPool.searchTemplate selects a template only when this host, the port, the
	 * protocol's string form and the base path all match the requested URL.
	 */
	public String getHost(){
		return m_connTemplate.getHost();
	}
	
	public int getPort(){
		return m_connTemplate.getPort();
	}

	/**
	 * The proxy and SOCKS settings below come from the wrapped template as they are, with no
	 * defaults applied here.
	 */
	public String getProxyUrl(){
		return m_connTemplate.getProxyUrl();
	}

	public String getProxyHost(){
		return m_connTemplate.getProxyHost();
	}
	
	public int getProxyPort(){
		return m_connTemplate.getProxyPort();
	}
	
	public boolean isUsingProxy(){
		return m_connTemplate.isUsingProxy();
	}
		
	public boolean isUsingSOCKS(){
		return m_connTemplate.isUsingSOCKS();
	}

	public boolean isTunnelingProxy(){
		return m_connTemplate.isTunnelingProxy();
	}
			
	public Protocol getProtocol(){
		return m_connTemplate.getProtocol();
	}
	
	public boolean isSecureProtocol(){
		return m_connTemplate.isSecureProtocol();
	}

	public ISecureSocketProvider getSecureSocketProvider(){
		return m_connTemplate.getSecureSocketProvider();
	}

	public String getHTTPVersion(){
		return m_connTemplate.getHTTPVersion();
	}
	
	public boolean usingHTTP10(){
		return m_connTemplate.usingHTTP10();
	}
	
	/**
	 * searchTemplate matches when the request path starts with this value, so a base path of /repo
	 * accepts /repo/a as well as /repository.
	 */
	public String getBasePath(){
		return m_connTemplate.getBasePath();
	}
		
	public String getAbsolutePath(String path){
		return m_connTemplate.getAbsolutePath(path);
	}

	/**
	 * Timeouts are passed on in whatever unit the wrapped template uses; nothing is converted
	 * here.
	 */
	public int getSocketReadTimeout(){
		return m_connTemplate.getSocketReadTimeout();	
	}
	
	public int getSocketConnectTimeout(){
		return m_connTemplate.getSocketConnectTimeout();
	}
	
	public int getSocketExpirationTimeout(){
		return m_connTemplate.getSocketExpirationTimeout();
	}
	
	public int getRequestRepetitions(){
		return m_connTemplate.getRequestRepetitions();
	}	

	public boolean getRepeatOnTimeout(){
		return m_connTemplate.getRepeatOnTimeout();
	}		

	public int getReceiveBufferSize(){
		return m_connTemplate.getReceiveBufferSize();
	}

	public int getSendBufferSize(){
		return m_connTemplate.getSendBufferSize();
	}

	public boolean isCompressionEnabled(){
		return m_connTemplate.isCompressionEnabled();
	}
	
	public String getCompressionAlgorithm(){
		return m_connTemplate.getCompressionAlgorithm();
	}


	public boolean isRequestCompressionEnabled(){
		return m_connTemplate.isRequestCompressionEnabled();
	}


	public boolean isResponseCompressionEnabled(){
		return m_connTemplate.isResponseCompressionEnabled();
	}

	public boolean isResponseDigestEnabled(){
		return m_connTemplate.isResponseDigestEnabled();
	}

	public String getDigestAlgorithm(){
		return m_connTemplate.getDigestAlgorithm();
	}

	/**
	 * Returns whether redirects of requests are followed
	 */
	public boolean getFollowRedirects() {
		return m_connTemplate.getFollowRedirects();
	}

	/**
	 * Returns whether permanent redirects of requests are followed
	 */
	public boolean getFollowPermanentRedirects() {
		return m_connTemplate.getFollowPermanentRedirects();
	}		

	public String getUserAgent(){
		return m_connTemplate.getUserAgent();
	}

	/**
	 * Gets the session context for this connection template.
	 */
	public ISessionContext getSessionContext() {
		// Connection contexts obtained through this interface method are where DvConnectionPool
		// clears cookies, sets user, password and authenticator, and later reads the cookies back
		// on release.
		return m_connTemplate.getSessionContext();
	}

	/**
	 * Checks if this connection template represents a fusion collaboration system. 
	 */
	public boolean isFusionAware(){
		return m_connTemplate.isFusionAware();
	}
	
}
