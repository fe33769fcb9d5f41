/*
 * Pairs a template ID with an optional DvConnectionPool and principal, all fixed at construction
 * with no setters. getConnectionTemplate resolves the ID through the pool when one is set and
 * otherwise through the global provider from ConnectionPool. Equality and hashing use only the
 * template ID and the principal, never the pool.
 */
package com.dranero.dtr.client.lib.deltavlib.connection.impl;

import com.dranero.dtr.client.lib.protocol.IConnectionTemplate;
import com.dranero.dtr.client.lib.protocol.templates.InvalidTemplateIDException;
import com.dranero.dtr.client.lib.deltavlib.ConnectionPool;
import com.dranero.dtr.client.lib.deltavlib.connection.DvConnectionPool;
import com.dranero.dtr.client.lib.deltavlib.connection.IConnectionIdentifier;
import com.dranero.dtr.client.lib.deltavlib.connection.IConnectionPrincipal;

public class ConnectionIdentifier implements IConnectionIdentifier {

    private int m_connectionTemplateID;
    private DvConnectionPool m_dvPool;
    private IConnectionPrincipal m_dvConnPrincipal;
    
    public ConnectionIdentifier(int connTempId, DvConnectionPool dvPool, IConnectionPrincipal dvConnPrincipal){
        m_connectionTemplateID = connTempId;
        m_dvPool = dvPool; // may be null if we have a delta-v connection
        m_dvConnPrincipal = dvConnPrincipal; // may be null if we have a delta-v connection
    }
    
    public int getConnectionTemplateId(){
        return m_connectionTemplateID;
    }
    
    public DvConnectionPool getConnectionPool(){
        return m_dvPool;
    }
    
    public IConnectionPrincipal getConnectionPrincipal(){
        return m_dvConnPrincipal;
    }
    
    public IConnectionTemplate getConnectionTemplate() throws InvalidTemplateIDException{
        IConnectionTemplate connectionTemplate; 
        // With a pool, an ID below zero or at or above its template count throws
        // InvalidTemplateIDException.
        if ( m_dvPool != null ) {
            connectionTemplate = m_dvPool.getConnectionTemplate(m_connectionTemplateID);
        } else {
            connectionTemplate = ConnectionPool.getTemplateProvider().getConnectionTemplate(m_connectionTemplateID); 
        }
        
        return connectionTemplate;  
    }
    
    
    public boolean equals(Object object){
        if(this== object)
            return true;

        // Accepts any IConnectionIdentifier implementation and compares through its getters.
        if(object == null || !(object instanceof IConnectionIdentifier))
            return false;
            
        IConnectionIdentifier connectionIdentifier = (IConnectionIdentifier)object;
        
        if(connectionIdentifier.getConnectionTemplateId() != getConnectionTemplateId())
            return false;
            
        // A non-null principal decides by its own equals, e.g. DvConnectionPrincipal comparing all
        // four fields; a null principal matches only another null principal.
        IConnectionPrincipal connectionPrincipal = getConnectionPrincipal();
        if(connectionPrincipal != null)
            return connectionPrincipal.equals(connectionIdentifier.getConnectionPrincipal());
        
        return (connectionIdentifier.getConnectionPrincipal() == null);            
    }

    /**
     * Consistent with equals since both skip the pool: template ID 2 with a principal hashing to
     * 100 gives 102, and ID 2 without a principal gives 2.
     */
    public int hashCode() {
        if(getConnectionPrincipal() != null)
            return getConnectionTemplateId() + getConnectionPrincipal().hashCode();
        return getConnectionTemplateId();
    }
}
