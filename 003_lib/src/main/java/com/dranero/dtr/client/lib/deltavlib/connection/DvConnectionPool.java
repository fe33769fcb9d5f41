package com.dranero.dtr.client.lib.deltavlib.connection;

import com.dranero.dtr.client.lib.protocol.IAuthenticator;
import com.dranero.dtr.client.lib.protocol.IConnection;
import com.dranero.dtr.client.lib.protocol.IConnectionTemplate;
import com.dranero.dtr.client.lib.protocol.ISessionContext;
import com.dranero.dtr.client.lib.protocol.URL;
import com.dranero.dtr.client.lib.protocol.pool.ConnectionPool;
import com.dranero.dtr.client.lib.protocol.pool.IConnectionPool;
import com.dranero.dtr.client.lib.protocol.pool.OutOfConnectionsException;
import com.dranero.dtr.client.lib.protocol.session.BasicAuthenticator;
import com.dranero.dtr.client.lib.protocol.session.Cookie;
import com.dranero.dtr.client.lib.protocol.session.DigestAuthenticator;
import com.dranero.dtr.client.lib.protocol.session.SSO2Authenticator;
import com.dranero.dtr.client.lib.protocol.templates.ConnectionTemplate;
import com.dranero.dtr.client.lib.protocol.templates.ITemplateProvider;
import com.dranero.dtr.client.lib.protocol.templates.InvalidTemplateIDException;
import com.dranero.dtr.client.lib.protocol.templates.TemplateException;
import com.dranero.dtr.client.lib.deltavlib.connection.impl.DvConnectionPrincipal;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * A pool of connection templates.
 * Connections are handed out by an underlying connection pool.
 */
 
public class DvConnectionPool implements ITemplateProvider, IConnectionPool {
	
	/**
	 * The name of the sso2 cookie 
	 */
	public static final String SSO_COOKIE_NAME = "MYSAPSSO2";
	
	/**
	 * Used only by toString.
	 */
	private String m_name;
	
	/**
	 * The connection templates
	 */
	private List m_connTemplates = new ArrayList();
	
	/**
	 * The real pool which handles the connections
	 */
	private IConnectionPool m_pool;
	
	/**
	 * This hashmap associates cookies with the corresponding principal,
	 * so they are restored when a connection for the same principal
	 * is acquired again
	 */
	private HashMap m_cookiesToPrincipal = new HashMap();

	/**
	 * Creates a pool with the given name
	 */
	public DvConnectionPool(String name){
	    m_name = name;
		// The underlying pool is passed this object, which implements ITemplateProvider, so it
		// resolves the template IDs handed out here.
		m_pool = new ConnectionPool(this);
	}
	
	/**
	 * Adds a connection template.
	 * @param template the connection template to be added
	 * @return a connection template ID, which can be used to acquire
	 * connections from the pool
	 */
	public synchronized int addConnectionTemplate(IConnectionTemplate template){
		// The ID is the template's list index. Nothing in this class removes templates, so IDs
		// stay stable. Adding the same template twice yields two IDs.
		int templateID = -1;
		synchronized(m_connTemplates){
			m_connTemplates.add(template);
			templateID = m_connTemplates.size()-1;
		}
		
		return templateID;
	}
	
	/**
	 * Gets the connection template behind a specified ID.
	 * @param templateId the ID of the connection template to retreive
	 * @return the connection template
	 */
	public synchronized IConnectionTemplate getConnectionTemplate(int templateId) throws InvalidTemplateIDException {
		// Valid IDs run from 0 to size()-1.
		if(templateId< 0 || templateId >= m_connTemplates.size())
			throw new InvalidTemplateIDException("Invalid template id");
		return (IConnectionTemplate) m_connTemplates.get(templateId);
	}

	/**
	 * Searches the connection template for the requested URL and returnes the
	 * IDs of these templates.
	 * @param url a given URL
	 * @return the array of templateIDs for usage with {@link #acquireConnection}
	 */
	public synchronized int[] searchTemplate(String url) throws MalformedURLException{
	
	    // A template matches when host, port and protocol are equal and the URL path starts with
	    // the base path as a plain string prefix. The result holds ascending template IDs and is
	    // empty when nothing matches.
	    URL theURL = new URL(url);
		int count = 0;
		int numberTemplares = m_connTemplates.size();
		BitSet resultSet = new BitSet(numberTemplares);
		for(int i=0;i<numberTemplares;i++){
		    IConnectionTemplate template = (IConnectionTemplate)m_connTemplates.get(i);
		    if(theURL.getHost().equals(template.getHost()) &&
			theURL.getPort() == template.getPort() &&
			theURL.getProtocol().equals(template.getProtocol().toString()) &&
			theURL.getPath().startsWith(template.getBasePath()))
		    {
			resultSet.set(i);
			count++;
		    }
		}
		
		int[] result = new int[count];
		if (count == 1) {
			// With exactly one bit set, length()-1 is its index. For example, if only bit 3 is
			// set, length() is 4 and the ID is 3.
			result[0] = resultSet.length() - 1;
		} 
		else if (count > 1) {
			int j = 0;
			for(int i=0;i<numberTemplares;i++){
				if(resultSet.get(i))
					result[j++] = i;
			}
		}
		return result;
	}
	
	/**
	 * Gets a read-only list of all connection templates in this pool
	 * @return the list of connection templates
	 */
	public synchronized List listConnectionTemplates(){
		// The view is backed by the live list, so templates added later appear in it.
		return Collections.unmodifiableList(m_connTemplates);
	}
	
	/**
	 * Acquires a connection for the specified connection template from the
	 * underlying pool and prepares its session context for the given
	 * connection principal: user, password, previously stored cookies and
	 * an authenticator matching the principal's authentication scheme.
	 *
	 * @param connTempId A connection template ID, as returned by {@link #addConnectionTemplate}
	 * @param principal the connection principal
	 * @throws TemplateException if the authentication scheme is not supported
	 * @throws OutOfConnectionsException if no connection is available from the pool
	 * @return a connection object matching the given template and principal
	 */
	public synchronized IConnection acquireConnection(int connTempId, IConnectionPrincipal principal) throws OutOfConnectionsException, TemplateException {
		IConnection conn = m_pool.acquireConnection(connTempId);
		
        // The pooled connection must also be an IConnectionTemplate, otherwise this cast throws.
        // Its context may still hold another principal's cookies, so it is cleared before this
        // principal's credentials and cookies are applied.
        ISessionContext sContext = ((IConnectionTemplate)conn).getSessionContext();
        
	    // first remove old cookies
        sContext.cookies().removeAll();
        
        sContext.setUser(principal.getUser());
	    sContext.setPassword(principal.getPassword());	        
    	    
        // second, add prev cookies
        List allCookies = (List) m_cookiesToPrincipal.get(principal);
        if(allCookies != null && allCookies.size() > 0){
            Iterator cookieIter = allCookies.iterator();
            while (cookieIter.hasNext()) {
                Cookie element = (Cookie) cookieIter.next();
                sContext.cookies().setCookie(element);
            }                        
        }                
        
        // add authenticator
        if(principal.getAuthenticationScheme().equals(AuthenticationScheme.BASIC_AUTHENTICATION)){
            sContext.setAuthenticator( new BasicAuthenticator(sContext) );
        }
        else if(principal.getAuthenticationScheme().equals(AuthenticationScheme.SSO2_AUTHENTICATION)){
            IAuthenticator sso2Auth = new SSO2Authenticator(sContext, principal.getSSO2Ticket(), new BasicAuthenticator(sContext) );
            sContext.setAuthenticator(sso2Auth);
        }
        else if(principal.getAuthenticationScheme().equals(AuthenticationScheme.DIGEST_AUTHENTICATION)){
            sContext.setAuthenticator( new DigestAuthenticator(sContext) );
        }
        else {
            // Only the three known schemes are accepted. Any other scheme is rejected here, after
            // the connection has been taken from the pool.
            throw new TemplateException("unsupported authenticationScheme ["+principal.getAuthenticationScheme().toString()+"]");
        }
		
		return conn;
	}
	
	/**
	 * Releases a connection to the underlying pool after storing its
	 * cookies for the given connection principal.
	 *
	 * @param connection The connection that was acquired with acquireConnection
	 * @param closeConnection Specify TRUE if the connection should be closed
	 * @param connPrincipal the connectionPrincipal to associat the cookies with
	 */
	public synchronized void releaseConnection(IConnection connection, boolean closeConnection, IConnectionPrincipal connPrincipal) {
	    // The cookies are read before the connection goes back to the pool, because the next
	    // acquire clears them.
	    ISessionContext sContext = ((IConnectionTemplate)connection).getSessionContext();
	    
	    // This replaces any list stored earlier for an equal principal, so the most recent release
	    // wins.
	    List allCookies = sContext.cookies().getCookies();
	    
	    // add/update the cookies associated with the connectionPrincipal
	    m_cookiesToPrincipal.put(connPrincipal, allCookies);	    
	    
	    m_pool.releaseConnection(connection, closeConnection);
	}


	
	/**
	 * Releases a connection to the underlying pool.
	 *
	 * @param connection The connection that was acquired with acquireConnection
	 * @param closeConnection Specify TRUE if the connection should be closed
	 */
	public synchronized void releaseConnection(IConnection connection, boolean closeConnection) {
	    // No cookies are stored. The next acquire for a principal reuses whatever was saved on an
	    // earlier release.
	    m_pool.releaseConnection(connection, closeConnection);
	}

	
	/**
	 * Creates a connection template from a URL.
	 * @param url the URL of the server
	 * @return templateID to be used with {@link #acquireConnection}
	 */
	public synchronized int createConnectionTemplate(String url) throws MalformedURLException {
		IConnectionTemplate template = new ConnectionTemplate(url);
		return addConnectionTemplate(template);
	}
	
	/**
	 * Creates a connection template from a URL.
	 * @param url the URL of the server
	 * @return templateID to be used with {@link #acquireConnection}
	 */
	public synchronized int createConnectionTemplate(URL url) throws MalformedURLException {
		IConnectionTemplate template = new ConnectionTemplate(url);
		return addConnectionTemplate(template);
	}
	
	/**
	 * Creates a connection principal
	 * @param user the name of the user
	 * @param password the password
	 * @return connectionPrincipal to be used with {@link #acquireConnection}
	 */
	public synchronized IConnectionPrincipal createConnectionPrincipal(String user, String password){
	    return new DvConnectionPrincipal(user, password);
	}
	
	/**
	 * Creates a connection principal
	 * @param user the name of the user
	 * @param password the password
	 * @param authenticationScheme the authenticationScheme
	 * @return connectionPrincipal to be used with {@link #acquireConnection}
	 */
	public synchronized IConnectionPrincipal createConnectionPrincipal(String user, String password, AuthenticationScheme authenticationScheme){
	    return new DvConnectionPrincipal(user, password, authenticationScheme);
	}
	
	/**
	 * Creates a connection principal which an sso2 authentication scheme
	 * @param user the name of the user
	 * @param password the password
	 * @param sso2Ticket the sso2Ticket
	 * @return connectionPrincipal to be used with {@link #acquireConnection}
	 */
	public synchronized IConnectionPrincipal createConnectionPrincipal(String user, String password, String sso2Ticket){
	    return new DvConnectionPrincipal(user, password, sso2Ticket);
	}
	
	/**
	 * Search for a free connection for the specified connection template 
	 */
	
	public IConnection acquireConnection(int connTemplId)
			throws OutOfConnectionsException, TemplateException {
		// The session context is left as it stands: no user, password, cookies or authenticator
		// are set. Unlike the other methods, this one is not synchronized.
		return m_pool.acquireConnection(connTemplId);
	}
	
	public String toString(){
	    return m_name;
	}

}
