/*
 * Hands out the connection pool that deltav resources use, chosen through a pluggable provider. At
 * class load a provider is built from the class named by the system property under
 * CON_FACTORY_PROVIDER_NAME, or the built-in DefaultPoolProvider is used when that property is
 * unset or unusable. The default provider returns either one shared pool or a per-thread pool,
 * depending on a static mode flag. The two trace helpers borrow a connection from the current
 * pool, change its server session trace state and give it back to the pool.
 */
package com.dranero.dtr.client.lib.deltavlib;

import com.sap.tc.logging.Location;
import com.dranero.dtr.client.lib.protocol.HTTPException;
import com.dranero.dtr.client.lib.protocol.IConnection;
import com.dranero.dtr.client.lib.protocol.IConnectionTemplate;
import com.dranero.dtr.client.lib.protocol.ISessionContext;
import com.dranero.dtr.client.lib.protocol.pool.IConnectionPool;
import com.dranero.dtr.client.lib.protocol.pool.OutOfConnectionsException;
import com.dranero.dtr.client.lib.protocol.requests.RequestBase;
import com.dranero.dtr.client.lib.protocol.requests.http.OptionsRequest;
import com.dranero.dtr.client.lib.protocol.templates.TemplateException;
import com.dranero.dtr.client.lib.protocol.util.LogUtil;

import java.io.IOException;

public class ConnectionPool {

    private final static Location LOC = Location.getLocation(ConnectionPool.class);

    /**
     * Set only by initializeConnectionPoolProvider; since it has no initializer, the value
     * assigned in the later static block is not overwritten.
     */
    private static IConnectionPoolProvider CON_FACTORY_PROVIDER;
    
    /**
     * Declared before the pool static blocks because both pools are built with it; moved below
     * them, it would still be null when they run.
     */
    private static final TemplateProvider TEMPLATE_PROVIDER = new TemplateProvider();

    /**
     * Read on every DefaultPoolProvider.getPool call, so a change applies to later lookups without
     * rebuilding any pool.
     */
    private static boolean _multiThreadingMode = false;

    private static IConnectionPool G_CON_POOL;
    static {
        // Shared pool used when multi-threading mode is off; the cast reaches setDefaultLimit on
        // the concrete pool class.
        G_CON_POOL = new com.dranero.dtr.client.lib.protocol.pool.ConnectionPool(TEMPLATE_PROVIDER);
        ((com.dranero.dtr.client.lib.protocol.pool.ConnectionPool) G_CON_POOL).setDefaultLimit(1);
    }
    
    
    private static ThreadLocal TLS_CON_POOL;
    static {
        // Each thread gets its own pool, created lazily on its first get() with the same template
        // provider and a limit of 1, and kept for as long as that thread lives.
        TLS_CON_POOL = new ThreadLocal() {
            protected Object initialValue() {
                IConnectionPool pool = new com.dranero.dtr.client.lib.protocol.pool.ConnectionPool(TEMPLATE_PROVIDER);
                ((com.dranero.dtr.client.lib.protocol.pool.ConnectionPool) pool).setDefaultLimit(1);
                return pool;
            }
            
        };
    }

    public final static String CON_FACTORY_PROVIDER_NAME = "deltavlib.connection.factoryprovider";



    static {
        // Runs after the pools and the mode flag are set up, so a provider created here can
        // already use them.
        initializeConnectionPoolProvider();
    }

    
    public static IConnectionPool getInstance() {
        // Asks the current provider on every call, so a provider replaced by
        // setMultiThreadingModeForDefaultPoolProvider is seen by later calls.
        return getConnectionPoolProviderInstance().getPool();
    }

    public static Class getConnectionPoolProvider() {
        return getConnectionPoolProviderInstance().getClass();
    }

    public static void setMultiThreadingModeForDefaultPoolProvider(final boolean mode) {
        _multiThreadingMode = mode;
        // Also re-reads the system property and replaces the provider object, so any custom
        // provider is instantiated again.
        initializeConnectionPoolProvider();
    }
    
    public static boolean isMultiThreadingModeForDefaultPoolProvider() {
        return _multiThreadingMode;
    }
    
    public static TemplateProvider getTemplateProvider() {
        return TEMPLATE_PROVIDER;
    }
    
    private static void initializeConnectionPoolProvider() {
        try {
            final String typeKey = ConnectionPool.CON_FACTORY_PROVIDER_NAME;
            final String providerClassName = System.getProperty(typeKey);
            // When the property is unset, the default provider is used silently; a named class
            // that is missing or does not implement IConnectionPoolProvider falls back to the
            // default with an error log.
            if(providerClassName != null) {
                try {
                    final Class providerClass = Class.forName(providerClassName);
                    if(providerClass == null) {
                        throw new ClassNotFoundException(providerClassName);
                    }
                
                    // Needs a public no-argument constructor; instantiation failures reach the
                    // outer catch and become a RuntimeException, which during class initialization
                    // surfaces as ExceptionInInitializerError.
                    Object provider = providerClass.newInstance();
                    if(provider instanceof IConnectionPoolProvider) {
                        CON_FACTORY_PROVIDER = (IConnectionPoolProvider)provider;
                    }
                    else {
                        CON_FACTORY_PROVIDER = new DefaultPoolProvider();
                        String msg = new StringBuffer().append(providerClassName).append(": custom factory provider not found. Using default").toString();
                        LOC.errorT(msg);                    
                    }
                }
                catch (ClassNotFoundException cnfe) {
                    CON_FACTORY_PROVIDER = new DefaultPoolProvider();
                    String msg = new StringBuffer().append(providerClassName).append(": custom factory provider not found. Using default").toString();
                    LOC.errorT(msg);                
                }
            }
            else {
                CON_FACTORY_PROVIDER = new DefaultPoolProvider();
            }
        }
        catch(Exception ex) {
            LogUtil.logException(LOC, ex);
            throw new RuntimeException("failed to load custom connection factory provider");
        }
    }
    
    private static IConnectionPoolProvider getConnectionPoolProviderInstance() {
        return CON_FACTORY_PROVIDER;
    }
        
    
    /**
     * acquire a connection from the connection pool and enable a server session trace on it
     * 
     * @param connectionTemplID the connection template identifier
     * @param activityID the trace activity identifier
     * @param traceActivity trace parameters
     * @throws VcmFailure the specified exception
     */
    public static void enableSingleActivityTrace(final int connectionTemplID, final String activityID, final String traceActivity) throws VcmFailure {
        // The connection is always handed back in the finally block, even when the cast or the
        // trace call throws; failures to acquire one become CommunicationException.
        IConnectionPool connectionPool = getInstance();
        IConnection connection = null;
        try {
            connection = connectionPool.acquireConnection(connectionTemplID);
    
            // enable server tracing
            ISessionContext sessionContext = ((IConnectionTemplate)connection).getSessionContext();
            // Without a session context nothing is enabled and the method returns normally.
            if (sessionContext != null) {
                sessionContext.enableServerSessionTrace(activityID, traceActivity);
            }
        } 
        catch (OutOfConnectionsException ocEx) {
            throw new CommunicationException("Failed to acquire connection", ocEx);
        }
        catch (TemplateException tEx) {
            throw new CommunicationException("Failed to acquire connection", tEx);
        }
        finally {
            if (connection != null) {
                connectionPool.releaseConnection(connection, false);
            }
        }
    }


    /**
     * disable a server tracing associated with connection
     * 
     * @param connectionTemplID the connection template identifier
     * @throws VcmFailure the specified exception
     */
    public static void disableSingleActivityTrace(final int connectionTemplID) throws VcmFailure {
        IConnectionPool connectionPool = getInstance();
        IConnection connection = null;
        try {
            connection = connectionPool.acquireConnection(connectionTemplID);
            
            // disable server tracing
            ISessionContext sessionContext = ((IConnectionTemplate)connection).getSessionContext();
            if (sessionContext != null) {
                // The OPTIONS request with an empty path is sent only after the session is closed,
                // over the same acquired connection.
                sessionContext.closeSession();
            }
    
            // send an OPTIONS request over the connection
            RequestBase request = new OptionsRequest("");
            request.perform(connection, true);
            
        } 
        catch (OutOfConnectionsException ocEx) {
            throw new CommunicationException("Failed to acquire connection", ocEx);
        }
        catch (TemplateException tEx) {
            throw new CommunicationException("Failed to acquire connection", tEx);
        }
        catch (IOException ioex) {
            // I/O and HTTP errors from that request are only traced, so the method still completes
            // and releases the connection.
            LogUtil.traceCaughtException(LOC, ioex, 300);
        }
        catch (HTTPException httpex) {
            LogUtil.traceCaughtException(LOC, httpex, 300);
        }
        finally {
            if (connection != null) {
                connectionPool.releaseConnection(connection, false);
            }
        }
    }

    
    private static class DefaultPoolProvider implements IConnectionPoolProvider {
        public IConnectionPool getPool() {
            // The mode is checked on every call; switching it does not discard the shared pool or
            // any existing per-thread pool.
            if (ConnectionPool._multiThreadingMode) {
                return (IConnectionPool)TLS_CON_POOL.get();            
            }            
            return G_CON_POOL;
        }
    }
    
    /**
     * Implemented by custom providers named in the system property; getPool is called on every
     * getInstance.
     */
    public static interface IConnectionPoolProvider {

        /**
         * gets an instance of the connection pool
         * 
         * @return the connection pool instance
         */
        public IConnectionPool getPool();
    }


}
