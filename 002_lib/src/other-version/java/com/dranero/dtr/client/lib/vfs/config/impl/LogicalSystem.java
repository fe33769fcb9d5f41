/*
 * Manages the named set of repository and build servers for one configuration, keyed by URL with a
 * trailing slash. Adding a server by URL builds a session context from the given or master
 * credentials and registers it for that URL in the configuration's session context bag. It then
 * makes sure the shared template provider holds a connection template for the URL with matching
 * credentials, and wraps that template's id in a server object. Lookups by URL normalize the slash
 * the same way, while lookups by id scan the stored servers. At most one repository server is
 * accepted, while build servers are limited only by unique URLs.
 */
package com.dranero.dtr.client.lib.vfs.config.impl;

import com.dranero.dtr.client.lib.deltavlib.TemplateProvider;
import com.dranero.dtr.client.lib.protocol.IConnectionTemplate;
import com.dranero.dtr.client.lib.protocol.ISessionContext;
import com.dranero.dtr.client.lib.protocol.templates.ConnectionTemplate;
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

final class LogicalSystem implements ILogicalSystem
{
  private Configuration m_configuration;
  private String m_name;
  /**
   * Every key goes through SessionContextBag.assureTrailingSlash, so put, get and remove agree on
   * one form of each URL. The add methods keep this map at one entry at most.
   */
  private Map m_repositoryServersByUrl = new HashMap();  // maps URL -> RepositoryServer
  /**
   * Uses the same slash-normalized keys as the repository map, but the number of entries has no
   * limit.
   */
  private Map m_buildServersByUrl = new HashMap();  // maps URL -> BuildServer

  /**
   * The configuration is checked before the name, so if both are null the configuration message is
   * the one thrown.
   */
  LogicalSystem( Configuration configuration, String name )
  {
    _initConfiguration( configuration );

    _initName( name );
  }

  private void _initName( String name )
  {
    if ( name == null )
    {
      throw new IllegalArgumentException( "Parameter 'name' must be non-null." );
    }
    else
    {
      m_name = name;
    }
  }

  private void _initConfiguration( Configuration configuration )
  {
    if ( configuration == null )
    {
      throw new IllegalArgumentException( "Parameter 'configuration' must be non-null." );
    }
    else
    {
      m_configuration = configuration;
    }
  }

  public String toString()
  {
    return "LogicalSystem<" + getName() + ">";
  }

  /**
   * Registers the given template with the provider as it is and keeps the id that call returns.
   * Unlike the URL variant, this sets up no session context, credentials or certificates.
   */
  public IRepositoryServer addRepositoryServer( IConnectionTemplate connectionTemplate )
  {
    String url = connectionTemplate.getUrl();

    // This check runs first, so once one server exists any further call fails with this message,
    // even for the same URL.
    if( m_repositoryServersByUrl.size() >= 1 )
    {
      throw new IllegalStateException( "Only 1 repository server per logical system supported." );
    }
    else if( m_repositoryServersByUrl.containsKey( SessionContextBag.assureTrailingSlash( url ) ) )
    {
      throw new IllegalStateException( "Cannot create repository server. Another one with the same URL '" + url + "' already exists." );
    }
    else
    {
      TemplateProvider tp = Configuration.getTemplateProvider();

      int connectionTemplateId = tp.addConnectionTemplate( connectionTemplate );
      RepositoryServer repositoryServer = new RepositoryServer( this, connectionTemplateId );
      m_repositoryServersByUrl.put( SessionContextBag.assureTrailingSlash( url ), repositoryServer );
      return repositoryServer;
    }
  }

  /**
   * Adds the single repository server for a URL. It prepares a session context and reuses, creates
   * or replaces the provider's connection template so the template carries these credentials.
   */
  public IRepositoryServer addRepositoryServer( String url, String user, String password ) throws MalformedURLException
  {
    if( m_repositoryServersByUrl.size() >= 1 )
    {
      throw new IllegalStateException( "Only 1 repository server per logical system supported." );
    }
    else if( m_repositoryServersByUrl.containsKey( SessionContextBag.assureTrailingSlash( url ) ) )
    {
      throw new IllegalStateException( "Cannot create repository server. Another one with the same URL '" + url + "' already exists." );
    }
    else
    {

      Configuration config = (Configuration) getConfiguration();
      // In master login mode the caller's user and password are ignored. The master credentials
      // are used throughout, including in the template comparison below.
      if (config.isMasterLoginMode()) {
        user = config.getMasterUsername();
        password = config.getMasterPassword();
      }

      // Normalized once here so the session bag, the template lookup and the map key all use the
      // same form of the URL.
      url = SessionContextBag.assureTrailingSlash( url );

      TemplateProvider tp = Configuration.getTemplateProvider();

      SessionContextBag bag = m_configuration.getSessionContexts();
      // The user and password are set again on the new context, so it holds exactly these values
      // before it is stored.
      ISessionContext context = bag.createSessionContext( user, password );
      context.setUser( user );
      context.setPassword( password );

      // Prepare the connection template
      // Set certificates and Enable them.
      if (config.isMasterLoginMode()) {
        KeyStore certs = config.getServerCerts();
        if (certs != null) {
          try {
            context.certificates().setServerCertificates(certs);
          } catch (KeyStoreException ke) {
            throw new IllegalStateException(ke.getMessage());
          }
          context.certificates().setAuthenticateThem(true);
        }
      }

      bag.setSessionContextForServer( url, context );

      IConnectionTemplate connectionTemplate = tp.getConnectionTemplate( url );
      // There are three cases. With no template for the URL, one is created on the new context and
      // added. With a template whose user or password differs, it is replaced by one on the new
      // context. With matching credentials, the existing template is kept as it is.
      if( connectionTemplate == null )
      {
        connectionTemplate = new ConnectionTemplate( url, context );
        tp.addConnectionTemplate( connectionTemplate );
      }
      else if( !sameStrings( user, connectionTemplate.getSessionContext().getUser() ) || !sameStrings( password, connectionTemplate.getSessionContext().getPassword() ) )
      {
        IConnectionTemplate newConnectionTemplate = new ConnectionTemplate( url, context );
        tp.replaceConnectionTemplate( connectionTemplate, newConnectionTemplate );
      }

      // OK, get the index for the newly added connection template
      // and add it to the repositories list

      int[] templateIndices = tp.searchTemplate( connectionTemplate.getUrl() );
      // The first index the provider reports for the template's URL becomes the server's id. An
      // empty result makes this access throw ArrayIndexOutOfBoundsException.
      int connectionTemplateId = templateIndices[ 0 ];

      RepositoryServer repositoryServer = new RepositoryServer( this, connectionTemplateId );
      m_repositoryServersByUrl.put( url, repositoryServer );
      return repositoryServer;
    }
  }

  /**
   * Null-tolerant equality: the same reference or both null gives true. With one side null the
   * result is false; for example, (null, "a") evaluates "a".equals(null).
   */
  static boolean sameStrings( String s1, String s2 )
  {
    if( s1 == s2 )
    {
      return true;
    }
    else if( s1 == null )
    {
      return s2.equals( s1 );
    }
    else
    {
      return s1.equals( s2 );
    }
  }

  public String getName()
  {
    return m_name;
  }

  /**
   * A linear scan over the stored servers that returns the first whose template id matches, or
   * null.
   */
  public IRepositoryServer getRepositoryServer( int connectionTemplateId )
  {
    for( Iterator it = m_repositoryServersByUrl.values().iterator(); it.hasNext(); )
    {
      IRepositoryServer repositoryServer = ( IRepositoryServer ) it.next();

      if( repositoryServer.getConnectionTemplateId() == connectionTemplateId )
      {
        return repositoryServer;
      }
    }

    return null;
  }

  public IRepositoryServer getRepositoryServer( String url )
  {
    return ( IRepositoryServer ) m_repositoryServersByUrl.get( SessionContextBag.assureTrailingSlash( url ) );
  }

  /**
   * Removes only the map entry, which frees the single repository slot so an add call can succeed
   * again. The provider's template and the bag's session context are not touched.
   */
  public IRepositoryServer removeRepositoryServer( String url )
  {
    return ( IRepositoryServer ) m_repositoryServersByUrl.remove( SessionContextBag.assureTrailingSlash( url ) );
  }

  /**
   * The iterator comes from an unmodifiable view, so calling its remove throws
   * UnsupportedOperationException.
   */
  public Iterator repositoryServers()
  {
    return Collections.unmodifiableMap( m_repositoryServersByUrl ).values().iterator();
  }

  /**
   * Follows the same flow as the URL-based addRepositoryServer, but the only limit is the
   * duplicate URL check, so several build servers can coexist.
   */
  public IBuildServer addBuildServer( String url, String user, String password ) throws MalformedURLException
  {
    if( m_buildServersByUrl.containsKey( SessionContextBag.assureTrailingSlash( url ) ) )
    {
      throw new IllegalStateException( "Cannot create build server. Another one with the same URL '" + url + "' already exists." );
    }
    else
    {

      Configuration config = (Configuration) getConfiguration();
      if (config.isMasterLoginMode()) {
        user = config.getMasterUsername();
        password = config.getMasterPassword();
      }

      url = SessionContextBag.assureTrailingSlash( url );

      TemplateProvider tp = Configuration.getTemplateProvider();

      SessionContextBag bag = m_configuration.getSessionContexts();
      ISessionContext context = bag.createSessionContext( user, password );
      context.setUser( user );
      context.setPassword( password );

      // Prepare the connection template
      // Set certificates and Enable them.
      if (config.isMasterLoginMode()) {
        KeyStore certs = config.getServerCerts();
        if (certs != null) {
          try {
            context.certificates().setServerCertificates(certs);
          } catch (KeyStoreException ke) {
            throw new IllegalStateException(ke.getMessage());
          }
          context.certificates().setAuthenticateThem(true);
        }
      }

      bag.setSessionContextForServer( url, context );

      IConnectionTemplate connectionTemplate = tp.getConnectionTemplate( url );
      if( connectionTemplate == null )
      {
        connectionTemplate = new ConnectionTemplate( url, context );
        tp.addConnectionTemplate( connectionTemplate );
      }
      else if( !sameStrings( user, connectionTemplate.getSessionContext().getUser() ) || !sameStrings( password, connectionTemplate.getSessionContext().getPassword() ) )
      {
        IConnectionTemplate newConnectionTemplate = new ConnectionTemplate( url, context );
        tp.replaceConnectionTemplate( connectionTemplate, newConnectionTemplate );
      }

      // OK, get the index for the newly added template
      // and add it to the build server list

      int[] templateIndices = tp.searchTemplate( connectionTemplate.getUrl() );
      int connectionTemplateId = templateIndices[ 0 ];

      BuildServer buildServer = new BuildServer( this, connectionTemplateId );
      m_buildServersByUrl.put( url, buildServer );
      return buildServer;
    }
  }

  public Iterator buildServers()
  {
    // Read-only iteration, as for repository servers.
    return Collections.unmodifiableMap( m_buildServersByUrl ).values().iterator();
  }

  /**
   * Scans like the repository lookup by id and returns null when no build server uses that
   * template id.
   */
  public IBuildServer getBuildServer( int connectionTemplateId )
  {
    for( Iterator it = m_buildServersByUrl.values().iterator(); it.hasNext(); )
    {
      IBuildServer buildServer = ( IBuildServer ) it.next();

      if( buildServer.getConnectionTemplateId() == connectionTemplateId )
      {
        return buildServer;
      }
    }

    return null;
  }

  public IBuildServer getBuildServer( String url )
  {
    return ( IBuildServer ) m_buildServersByUrl.get( SessionContextBag.assureTrailingSlash( url ) );
  }

  public IBuildServer removeBuildServer( String url )
  {
    // Removes only the map entry. The template and session context registered for the URL remain
    // in place.
    return ( IBuildServer ) m_buildServersByUrl.remove( SessionContextBag.assureTrailingSlash( url ) );
  }

  public IConfiguration getConfiguration()
  {
    // Returns the Configuration given to the constructor, which the add methods cast back to read
    // the master login settings.
    return m_configuration;
  }

}
