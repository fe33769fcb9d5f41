/*
 * Holds the connection settings for a name server (URL, user, password, trust store and key store)
 * as plain mutable fields, filled by the constructor and changed through setters. Every getter
 * turns a null field into an empty string, so callers never receive null even when the constructor
 * or a setter was given null.
 */
package com.dranero.dtr.client.lib.deltavlib.impl;

import com.dranero.dtr.client.lib.deltavlib.xcm.INameServerConfig;

public class NameServerConfigImpl implements INameServerConfig
{

  private String m_URL = null;
  private String m_user = null;
  private String m_password = null;
  private String m_trustStore = null;
  private String m_keyStore = null;
  
  public NameServerConfigImpl( String URL, String user, String password, String trustStore, String keyStore )
  {
    m_URL = URL;
    m_user = user;
    m_password = password;
    m_trustStore = trustStore;
    m_keyStore = keyStore;
  }  

  /**
   * Null is stored as given by the constructor and setURL. This getter and the others map it to ""
   * only on read, so a field set to null and one set to "" read back the same.
   */
  public String getURL()
  {
    if( m_URL == null )
      return "";
    return m_URL;
  }

  public void setURL( String URL )
  {
    m_URL = URL;
  }

  public String getUser()
  {
    if( m_user == null )
      return "";
    return m_user;
  }

  public void setUser( String user )
  {
    m_user = user;
  }

  public String getPassword()
  {
    if( m_password == null )
      return "";
    return m_password;
  }

  public void setPassword( String password )
  {
    m_password = password; 
  }

  public String getTrustStore()
  {
    if( m_trustStore == null )
      return "";
    return m_trustStore;    
  }

  public void setTrustStore( String trustStore )
  {
    m_trustStore = trustStore;
  }

  public String getKeyStore()
  {
    if( m_keyStore == null )
      return "";
    return m_keyStore;    
  }
  
  public void setKeyStore( String keyStore )
  {
    m_keyStore = keyStore;
  }
  
}
