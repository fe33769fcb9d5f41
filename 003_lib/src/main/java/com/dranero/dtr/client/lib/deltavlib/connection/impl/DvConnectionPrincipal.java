/*
 * Holds one principal's credentials as a value object whose equality and hash cover user,
 * password, scheme and SSO2 ticket. The constructor chosen sets the scheme: basic by default, the
 * given scheme, or SSO2 when a ticket string is passed. DvConnectionPool keys stored cookies by
 * these instances.
 */
package com.dranero.dtr.client.lib.deltavlib.connection.impl;

import com.dranero.dtr.client.lib.deltavlib.connection.AuthenticationScheme;
import com.dranero.dtr.client.lib.deltavlib.connection.IConnectionPrincipal;

public class DvConnectionPrincipal implements IConnectionPrincipal {
    
    private String m_user;
    private String m_password;
    private AuthenticationScheme m_authenticationScheme;
    private String m_sso2Ticket;
    
    public DvConnectionPrincipal(String user, String password){
        m_user = user;
        m_password = password;
        m_authenticationScheme = AuthenticationScheme.BASIC_AUTHENTICATION;
        m_sso2Ticket = null;
    }
    
    /**
     * A literal null as third argument does not compile, since it matches both this and the ticket
     * constructor.
     */
    public DvConnectionPrincipal(String user, String password, AuthenticationScheme scheme){
        m_user = user;
        m_password = password;
        m_authenticationScheme = scheme;
        m_sso2Ticket = null;
    }
    
    public DvConnectionPrincipal(String user, String password, String sso2Ticket){
        m_user = user;
        m_password = password;
        m_authenticationScheme = AuthenticationScheme.SSO2_AUTHENTICATION;
        m_sso2Ticket = sso2Ticket;
    }
        
	public String getUser() {
		return m_user;
	}
	
	/**
	 * Changing any field through a setter changes equals and hashCode, so cookies stored under
	 * this principal before the change may no longer be found for it.
	 */
	public void setUser(String user){
	  m_user = user;
	}

	public String getPassword() {
		return m_password;
	}
	
	public void setPassword(String password){
	  m_password = password;
	}
	
	public AuthenticationScheme getAuthenticationScheme(){
	  return m_authenticationScheme;
	}
	
	public void setAuthenticationScheme(AuthenticationScheme authScheme){
	  m_authenticationScheme = authScheme;
	}
	
	public String getSSO2Ticket(){
	  return m_sso2Ticket;
	}
	public void setSSO2Ticket(String ticket){
	  m_sso2Ticket = ticket;
	}
	
	public boolean equals(Object object){
	    if(object == null || !(object instanceof DvConnectionPrincipal))
	        return false;
	        
	    DvConnectionPrincipal principal = (DvConnectionPrincipal)object;
	    // The other principal's user is dereferenced directly, and hashCode does the same with
	    // this one's, so a non-null user is required.
	    if(!principal.getUser().equals(getUser()))
	        return false;
	 
	    // Password, scheme and ticket are nullable and compared null-safely: two nulls match, null
	    // against non-null does not.
	    if(principal.getPassword() != null){
	        if(!principal.getPassword().equals(getPassword()))
	            return false;
	    }
	    else {
	        if(getPassword() != null)
	            return false;	        
	    }
	    
	    if(principal.getAuthenticationScheme() != null){
	        if(!principal.getAuthenticationScheme().equals(getAuthenticationScheme()))
	            return false;
	    }
	    else {
	        if(getAuthenticationScheme() != null)
	            return false;
	    }
	    
	    if(principal.getSSO2Ticket() != null)
	        return   principal.getSSO2Ticket().equals(getSSO2Ticket());
	    else {
	        return getSSO2Ticket() == null;
	    }	        	        
	}
	
	public int hashCode(){
	    // Sums the hashes of the non-null fields; equal principals have equal fields, so they get
	    // the same sum.
	    int hashCode = getUser().hashCode();
	    if(getPassword() != null)
	        hashCode += getPassword().hashCode();
	    if(getAuthenticationScheme() != null)
	        hashCode += getAuthenticationScheme().hashCode();
	    if(getSSO2Ticket() != null)
	        hashCode += getSSO2Ticket().hashCode();
	    return hashCode;
	}		
}
