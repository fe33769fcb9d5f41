/*
 * Keeps a named logical system's repository and build servers in two maps keyed by server URL,
 * each URL first passed through SessionContextBag.assureTrailingSlash. Adding a server by URL and
 * credentials creates a session context, binds it to the URL in the configuration's session
 * context bag, then adds or replaces a connection template in the shared template provider and
 * wraps the template id in a server object. In master login mode the configuration's master
 * credentials replace the ones passed in, and its server certificates are installed when present.
 * Lookups, removal and iteration normalize URLs the same way, so keys match. At most one
 * repository server is accepted, while build servers have no such cap.
 */
package com.dranero.dtr.client.lib.vfs.config.impl;

import com.dranero.dtr.client.lib.protocol.IConnectionTemplate;
import com.dranero.dtr.client.lib.protocol.ISessionContext;
import com.dranero.dtr.client.lib.protocol.templates.ConnectionTemplate;
import com.dranero.dtr.client.lib.deltavlib.TemplateProvider;
import com.dranero.dtr.client.lib.vfs.config.IBuildServer;
import com.dranero.dtr.client.lib.vfs.config.IConfiguration;
import com.dranero.dtr.client.lib.vfs.config.ILogicalSystem;
import com.dranero.dtr.client.lib.vfs.config.IRepositoryServer;

import java.net.MalformedURLException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

final class LogicalSystem implements ILogicalSystem {

	/**
	 * Holds at most one entry, because both repository add methods throw once the map is
	 * non-empty.
	 */
	private Map m_repositoryServersByUrl = new HashMap();
	/**
	 * No size limit; only a second server under the same normalized URL is refused.
	 */
	private Map m_buildServersByUrl = new HashMap();
	private String m_name;
	private Configuration m_configuration;

	LogicalSystem ( Configuration conf, String logSysName ) {
		// Configuration is checked first, so a null configuration is reported even when the name
		// is also null.
		_initConfiguration( conf );
		_initName( logSysName );
	}
	
	private void _initName ( String logSysName ) {
		if ( logSysName == null ) {
			throw new IllegalArgumentException( "Parameter 'name' must be non-null." );
		}
		m_name = logSysName;
	}
	
	private void _initConfiguration ( Configuration conf ) {
		if ( conf == null ) {
			throw new IllegalArgumentException( "Parameter 'configuration' must be non-null." );
		}
		m_configuration = conf;
	}
	
	public String toString() {
		return new StringBuffer().append( "LogicalSystem<" ).append( getName() ).append( ">" ).toString();
	}
		
	/**
	 * Registers the caller's template directly with the template provider and uses the id it
	 * returns. No session context is created here and master login settings are not applied. The
	 * URL is read before the cap check, so a null template fails with NullPointerException.
	 */
	public IRepositoryServer addRepositoryServer ( IConnectionTemplate connTmpl ) {

		final String serverUrl = connTmpl.getUrl();

		// Any existing repository server blocks a second one, whatever its URL;
		// removeRepositoryServer frees the slot.
		if ( m_repositoryServersByUrl.size() >= 1 ) {
			throw new IllegalStateException( "Only 1 repository server per logical system supported." );
		}
		
		if ( m_repositoryServersByUrl.containsKey( SessionContextBag.assureTrailingSlash( serverUrl ) ) ) {
			throw new IllegalStateException( 
				new StringBuffer()
				.append( "Cannot create repository server. " )
				.append( "Another one with the same URL '" )
				.append( serverUrl )
				.append( "' already exists." ).toString() 
			);
		}

		final TemplateProvider tmplProv = Configuration.getTemplateProvider();
	
		final int connTmplId = tmplProv.addConnectionTemplate( connTmpl );

		final IRepositoryServer server = new RepositoryServer( this, connTmplId );

		// Stored under the same normalized key that getRepositoryServer and removeRepositoryServer
		// compute.
		m_repositoryServersByUrl.put( SessionContextBag.assureTrailingSlash( serverUrl ), server );

		return server;
		
	}
	
	/**
	 * The user and password passed in are ignored in master login mode.
	 */
	public IRepositoryServer addRepositoryServer ( String serverUrl, String user, String password ) throws MalformedURLException {
						
		if ( m_repositoryServersByUrl.size() >= 1 ) {
			throw new IllegalStateException( "Only 1 repository server per logical system supported." );
		}
		
		if ( m_repositoryServersByUrl.containsKey( SessionContextBag.assureTrailingSlash( serverUrl ) ) ) {
			throw new IllegalStateException( 
				new StringBuffer()
				.append( "Cannot create repository server. " )
				.append( "Another one with the same URL '" )
				.append( serverUrl )
				.append( "' already exists." ).toString() 
			);
		}

		final Configuration conf = (Configuration) getConfiguration();
		if ( conf.isMasterLoginMode() ) {
			user = conf.getMasterUsername();
			password = conf.getMasterPassword();			
		}

		// Normalized once here, so the session bag, the template lookup and the map key all use
		// the same string.
		serverUrl = SessionContextBag.assureTrailingSlash( serverUrl );

		final ISessionContext sessCtx;
		final TemplateProvider tmplProv = Configuration.getTemplateProvider();
	
		final SessionContextBag sessCtxBag = m_configuration.getSessionContexts();
	
		sessCtx = sessCtxBag.createSessionContext( user, password );
		sessCtx.setUser( user );
		sessCtx.setPassword( password );
		// Certificates are installed only in master mode, and peer authentication is switched on
		// only when a keystore is present. A KeyStoreException becomes an IllegalStateException
		// that carries only its message.
		if ( conf.isMasterLoginMode() ) {
			KeyStore serverCerts = conf.getServerCerts();
			if ( serverCerts != null ) {
				try { 
					sessCtx.certificates().setServerCertificates( serverCerts );
				} catch ( KeyStoreException e ) {
					throw new IllegalStateException( e.getMessage() );
				}
				sessCtx.certificates().setAuthenticateThem( true );
			}
		}
	
		// The context is bound to the URL before the template lookup, so the bag is updated even
		// when an existing template is reused unchanged.
		sessCtxBag.setSessionContextForServer( serverUrl, sessCtx );
	
		IConnectionTemplate connTmpl = tmplProv.getConnectionTemplate( serverUrl );
	
		// An existing template is kept when both user and password match, with two nulls counting
		// as equal. Otherwise a new template built on the fresh context replaces it in the
		// provider.
		if ( connTmpl == null ) {
			connTmpl = new ConnectionTemplate( serverUrl, sessCtx );
			tmplProv.addConnectionTemplate( connTmpl );
		}
		else {
			if ( !sameStrings( user, connTmpl.getSessionContext().getUser() ) || !sameStrings( password, connTmpl.getSessionContext().getPassword() ) ) {
				final ConnectionTemplate newConnTmpl = new ConnectionTemplate( serverUrl, sessCtx );
				tmplProv.replaceConnectionTemplate( connTmpl, newConnTmpl );
			}
		}		
	
		// Only the URL of connTmpl is read, so it does not matter that it may be the template just
		// replaced; the first id in the search result is used.
		final int templateId = tmplProv.searchTemplate( connTmpl.getUrl() )[0];
	
		final RepositoryServer server = new RepositoryServer( this, templateId );
	
		m_repositoryServersByUrl.put( serverUrl, server );
	
		return server;
	}

	/**
	 * Null-tolerant equality. Example: ("a","a") gives true through equals, (null,null) gives true
	 * through the reference check, and (null,"x") gives false through "x".equals(null).
	 */
	static boolean sameStrings ( final String a, final String b ) {
		if ( a == b ) {
			return true;
		}
		
		if ( a == null ) {
			return b.equals( a );
		} else {
			return a.equals( b );
		}
	}

	public String getName() {
		return m_name;
	}
	
	/**
	 * Linear scan over the values; returns the first server whose template id matches, or null if
	 * none does.
	 */
	public IRepositoryServer getRepositoryServer ( int connectionTemplateId ) {
		Iterator iter = m_repositoryServersByUrl.values().iterator();
		while ( iter.hasNext() ) {
			IRepositoryServer curServer = (IRepositoryServer) iter.next();
			if ( curServer.getConnectionTemplateId() == connectionTemplateId )
				return curServer;
		}
		return null;
	}

	public IRepositoryServer getRepositoryServer ( String repositoryServerUrl ) {
		return (IRepositoryServer) m_repositoryServersByUrl.get( SessionContextBag.assureTrailingSlash( repositoryServerUrl ) );
	}
	
	public IRepositoryServer removeRepositoryServer ( String serverUrl ) {
		return ( IRepositoryServer ) m_repositoryServersByUrl.remove( SessionContextBag.assureTrailingSlash( serverUrl ) );
	}
	
	/**
	 * The iterator comes from an unmodifiable view, so its remove throws
	 * UnsupportedOperationException, yet it still reads the live map.
	 */
	public Iterator repositoryServers() {
		return Collections.unmodifiableMap( m_repositoryServersByUrl ).values().iterator();
	}
	
	public IConfiguration getConfiguration() {
		return m_configuration;
	}

	// -------------------------------------------------------------------------------------------------
	// BUILD SERVERS 
	
	public IBuildServer addBuildServer ( String serverUrl, String user, String password ) throws MalformedURLException {
		// Follows the same steps as the URL-based addRepositoryServer, without the one-server cap.
		if ( m_buildServersByUrl.containsKey( SessionContextBag.assureTrailingSlash( serverUrl ) ) ) {
			throw new IllegalStateException( 
				new StringBuffer()
				.append( "Cannot create build server. " )
				.append( "Another one with the same URL '" )
				.append( serverUrl )
				.append( "' already exists." ).toString() 
			);
		}
	
		final Configuration conf = (Configuration) getConfiguration();
		if ( conf.isMasterLoginMode() ) {
			user = conf.getMasterUsername();
			password = conf.getMasterPassword();			
		}

		serverUrl = SessionContextBag.assureTrailingSlash( serverUrl );

		final ISessionContext sessCtx;	
		final TemplateProvider tmplProv = Configuration.getTemplateProvider();
	
		final SessionContextBag sessCtxBag = m_configuration.getSessionContexts();
	
		sessCtx = sessCtxBag.createSessionContext( user, password );
		sessCtx.setUser( user );
		sessCtx.setPassword( password );
		if ( conf.isMasterLoginMode() ) {
			KeyStore serverCerts = conf.getServerCerts();
			if ( serverCerts != null ) {
				try { 
					sessCtx.certificates().setServerCertificates( serverCerts );
				} catch ( KeyStoreException e ) {
					throw new IllegalStateException( e.getMessage() );
				}
				sessCtx.certificates().setAuthenticateThem( true );
			}
		}
		
		sessCtxBag.setSessionContextForServer( serverUrl, sessCtx );
	
		IConnectionTemplate connTmpl = tmplProv.getConnectionTemplate( serverUrl );
	
		if ( connTmpl == null ) {
			connTmpl = new ConnectionTemplate( serverUrl, sessCtx );
			tmplProv.addConnectionTemplate( connTmpl );
		}
		else {
			if ( !sameStrings( user, connTmpl.getSessionContext().getUser() ) || !sameStrings( password, connTmpl.getSessionContext().getPassword() ) ) {
				final ConnectionTemplate newConnTmpl = new ConnectionTemplate( serverUrl, sessCtx );
				tmplProv.replaceConnectionTemplate( connTmpl, newConnTmpl );
			}
		}		
	
		final int templateId = tmplProv.searchTemplate( connTmpl.getUrl() )[0];
	
		final BuildServer server = new BuildServer( this, templateId );
	
		m_buildServersByUrl.put( serverUrl, server );
	
		return server;
	}

	/**
	 * Same read-only iterator behaviour as repositoryServers.
	 */
	public Iterator buildServers() {
		return Collections.unmodifiableMap( m_buildServersByUrl ).values().iterator();
	}
	
	/**
	 * Returns the first build server with a matching template id, or null.
	 */
	public IBuildServer getBuildServer ( int connectionTemplateId ) {
		Iterator iter = m_buildServersByUrl.values().iterator();
		while ( iter.hasNext() ) {
			IBuildServer curServer = (IBuildServer) iter.next();
			if ( curServer.getConnectionTemplateId() == connectionTemplateId )
				return curServer;
		}
		return null;
	}

	public IBuildServer getBuildServer ( String buildServerUrl ) {
		return (IBuildServer) m_buildServersByUrl.get( SessionContextBag.assureTrailingSlash( buildServerUrl ) );
	}
	
	public IBuildServer removeBuildServer ( String serverUrl ) {
		// Returns null when no server is stored under the normalized URL. Only the map entry is
		// removed; the session context and connection template created for the URL stay in place.
		return ( IBuildServer ) m_buildServersByUrl.remove( SessionContextBag.assureTrailingSlash( serverUrl ) );
	}
}
