package com.dranero.dtr.client.lib.deltavlib;

import com.dranero.dtr.client.lib.protocol.ISessionContext;

import java.net.MalformedURLException;
import java.util.Iterator;

/**
 * Holds session contexts registered per server.
 */
public interface ISessionContextBag {
   /**
    * @return the default instance of <code>ISessionContext</code>.
    */
   public ISessionContext getDefaultSessionContext();

   /**
    * Return a previously registered session context for the specified server.
    * 
    * @param domainURL the URL of the domain
    * @return an instance of <code>ISessionContext </code> registered for the given domain.
    */
   public ISessionContext getSessionContextForServer(String domainURL);

   /**
    * Associates a session context to a domain.
    * 
    * @param domainURL the URL of the domain
    * @param ctx the session context
    */
   public void setSessionContextForServer(String domainURL, ISessionContext ctx)
         throws MalformedURLException;

   /**
    * Returns an iterator over the set of registered session contexts.
    */
   public Iterator sessionContexts();
}
