package com.dranero.dtr.client.lib.deltavlib;

import com.dranero.dtr.client.lib.protocol.ISessionContext;

import java.net.MalformedURLException;
import java.util.Iterator;

/**
 * Bag for session context. Session context need not be valid or resolved beyond
 * 'ENCODING' automaton state (cf. interface ISessionContext, concept of session
 * context states).
 *
 */
public interface ISessionContextBag {

  /**
   * Retrieves default session context.
   *
   * @return Default session context in 'ENCODED' state.
   * @see com.dranero.dtr.client.lib.protocol.ISessionContext
   */
  public ISessionContext getDefaultSessionContext();

  /**
   * Retrieves session context for server given by host and port.
   *
   * @param hostAndPort host and port in format 'host:port'.
   * @return Session context for server, resolved to state 'ENCODED' at most. If
   *         no session context has been set for the server, default session
   *         context is returned. If default session context is not 'ENCODED' it
   *         is not resolved to this state.
   * @see com.dranero.dtr.client.lib.protocol.ISessionContext
   */
  public ISessionContext getSessionContextForServer(String hostAndPort);

  /**
   * Sets session context for server denoted by URL. The port must be specified
   * explicitly. If no port is given in the URL or the port is equal to that
   * retrieved by URL.getDefaultPort() (meaning the port is unspecified) this
   * method sets the session context, which will be used for any host at any
   * port by default. If session contexts are mixed (for any host and port as
   * well as for specific host:port) current implementation always preferres the
   * most specific context.
   *
   * @param hostAndPort The URL of the server. The port must be set explicitly.
   * @param ctx Session context. Context will be set as given. The path of the
   *          'ENCODING' state of session context may be 'null'.
   * @throws MalformedURLException In case of error.
   */
  public void setSessionContextForServer(String hostAndPort, ISessionContext ctx)
      throws MalformedURLException;

  /**
   * Returns an iterator of pairs (host, context) with host in format 'host:port'.
   *
   * @return iterator of pairs (host, context) of all servers.
   */
  public Iterator sessionContexts();
}
