package com.dranero.dtr.client.lib.vfs.config;

import com.dranero.dtr.client.lib.vfs.IVfsRemoteLocator;

/**
 * Settings shared by all servers: address, timeouts, compression, proxy and pings. Each tunable
 * setting has a getter, a default getter and a setter.
 */
public interface IServer
{
  public String getUrl();       // URL of this Server
  public String getWebLocator(); // last part of URL used e.g. in connections
  public String getPath();		// relative path of this Server, to be appended to getUrl()

  public int getConnectionTemplateId(); // Id into the corresponding ConnectionTemplate, or -1 if not applicable
  public IVfsRemoteLocator getRemoteLocator(); // RemoteLocator, based on getUrl(), getWebLocator() and getPath()

  public ILogicalSystem getLogicalSystem(); // the LogicalSystem to which this Server belongs

  /**
   * Reports only whether the server answered; httpPing returns the response code instead.
   */
  public boolean ping (int a_timeout, int a_connectTimeout, int a_repetitions_OPT);
  public boolean ping (int a_timeout_OPT);

  // HTTP ping returns the HTTP response code, or -1 otherwise
  public int httpPing (int a_timeout, int a_connectTimeout) throws ConfigurationException;
  public int httpPing () throws ConfigurationException;
  public int httpPing (int a_timeout, int a_connectTimeout, int a_repetitions_OPT);
  public int httpPing (int a_timeout_OPT);

  // returns the language-independent value of a property, or null if no such property is known to that Server
  // note: the propertyName are case-Insensitive
  public String getProperty (String a_propertyName) throws ConfigurationException; // can also be used to evaluate if the Server is available

  /**
   * The read timeout has no unit note, unlike the connect and ping timeouts.
   */
  public int getReadTimeout ();
  public int getDefaultReadTimeout ();
  public void setReadTimeout (int a_timeout);

  public int getConnectTimeout ();             // Milliseconds
  public int getDefaultConnectTimeout ();      // Milliseconds
  public void setConnectTimeout (int a_timeout); // Milliseconds

  public boolean getCompressionSetting ();        // true or false
  public boolean getDefaultCompressionSetting ();         // true or false
  public void setCompression (boolean a_active); // true or false

  /**
   * A transient ping is set by a timeout together with a repetition count.
   */
  public int getTransientPingTimeout (); // Milliseconds
  public int getDefaultTransientPingTimeout (); // Milliseconds
  public void setTransientPingTimeout (int a_timeout); // Milliseconds

  public int getTransientPingRepetitions ();
  public int getDefaultTransientPingRepetitions ();
  public void setTransientPingRepetitions (int a_repetitions);

  /**
   * Proxy host, port and the use flag are set separately.
   */
  public void setProxyPort (int a_proxyPort);
  public void setProxyHost (String a_proxyServerName);
  public void setUseProxy (boolean a_bUseProxy);

  public int getProxyPort();
  public String getProxyHost();
  public boolean isUsingProxy();
  public String getUsername();
}
