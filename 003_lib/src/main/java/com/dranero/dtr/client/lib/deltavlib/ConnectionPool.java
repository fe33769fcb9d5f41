package com.dranero.dtr.client.lib.deltavlib;

import com.dranero.dtr.client.lib.protocol.HTTPException;
import com.dranero.dtr.client.lib.protocol.IConnection;
import com.dranero.dtr.client.lib.protocol.IConnectionTemplate;
import com.dranero.dtr.client.lib.protocol.ISessionContext;
import com.dranero.dtr.client.lib.protocol.pool.IConnectionPool;
import com.dranero.dtr.client.lib.protocol.pool.OutOfConnectionsException;
import com.dranero.dtr.client.lib.protocol.requests.http.OptionsRequest;
import com.dranero.dtr.client.lib.protocol.templates.TemplateException;
import com.dranero.dtr.client.lib.protocol.util.LogUtil;
import com.sap.tc.logging.Location;
import com.sap.tc.logging.Severity;

import java.io.IOException;

/**
 * Static entry point for retrieving a connection to the
 * DTR server.
 */
public class ConnectionPool
{
	private static final Location LOC
		= Location.getLocation(ConnectionPool.class);

	/**
	 * Instance of connection factory provier implementation.
	 */
	private static IConnectionPoolProvider CON_FACTORY_PROVIDER = null;



	/**
	 * Template provider.
	 */
	private static final TemplateProvider TEMPLATE_PROVIDER
		= new TemplateProvider();

	/**
	 * When active, threads will get their 
	 * separate pool instance for all requests.
	 */
	private static boolean _multiThreadingMode = false;



	/**
	 * Global connection pool for all threads.
	 */
	private static IConnectionPool G_CON_POOL
		= new com.dranero.dtr.client.lib.protocol.pool.ConnectionPool(TEMPLATE_PROVIDER);

	/**
	 * The shared pool gets the same default limit of 1 as each thread-local pool.
	 */
	static
	{
		((com.dranero.dtr.client.lib.protocol.pool.ConnectionPool)G_CON_POOL).setDefaultLimit(1);
	}
	
	/**
	 * Thread local global pool manager
	 */
	private static ThreadLocal TLS_CON_POOL
		= new ThreadLocal()
	{
		// Called once per thread, on that thread's first get(). Each thread gets its own pool with
		// limit 1, while all pools share the single TEMPLATE_PROVIDER.
		protected Object initialValue()
		{
			// make sure to not accidentally
			// return the global instance
			com.dranero.dtr.client.lib.protocol.pool.ConnectionPool manager
				= new com.dranero.dtr.client.lib.protocol.pool.ConnectionPool(TEMPLATE_PROVIDER);
			manager.setDefaultLimit(1);
			return manager;
		}
	};

	/**
	 * The provider is chosen here, after both pools exist. The "= null" initializer of
	 * CON_FACTORY_PROVIDER must stay above this block, or it would run afterwards and wipe out the
	 * chosen provider. CON_FACTORY_PROVIDER_NAME is a compile-time constant, so it can be read
	 * here although it is declared further down.
	 */
	static
	{
		// select the provider once all pools are set up
		initializeConnectionPoolProvider();
	}
	
	
	
	/**
	 * <tt>IConnectionPool</tt> provider interface
	 */	
	public interface IConnectionPoolProvider
	{
		/**
		 * Gets the <tt>IConnectionPool</tt> instance 
		 * for this thread
		 */
		public IConnectionPool getPool();
	}

	
	
	/**
	 * Default <tt>IConnectionPoolProvider</tt> provider implementation
	 */
	private static class DefaultPoolProvider implements IConnectionPoolProvider
	{
		public IConnectionPool getPool()
		{
			// The flag is read on every call, so flipping the mode changes what later getInstance
			// calls return. A connection must still be released to the pool it was acquired from.
			if(ConnectionPool._multiThreadingMode)
			{
				return (IConnectionPool)ConnectionPool.TLS_CON_POOL.get();
			}
			else
			{
				
				return ConnectionPool.G_CON_POOL;
			}
		}
		
	}
	
	
	
	
	/**
	 * Get the global connection pool.
	 * @return the global connection pool.
	 */
	public static IConnectionPool getInstance()
	{
		
		// Returns whatever the current provider yields; with the default provider this depends on
		// the mode at the time of the call.
		return getConnectionPoolProviderInstance().getPool();
	}

	/**
	 * Get the <code>IConnectionPoolProvider</code> implementation class.
	 * @return the <code>IConnectionPoolProvider</code> implementation class.
	 */
	public static Class getConnectionPoolProvider()
	{
		return getConnectionPoolProviderInstance().getClass();
	}

	/**
	 * Set the multi-threading mode for the default connection pool
	 * provider class.
	 * Retrieve connections via <code>getInstance(.)</code> will return thread-local 
	 * connection pool instances. Custom connection pool provider implementations are not affected.
	 * @param multiThreadingMode <code>true</code> for multi-threading mode
	 * <code>false</code> for global pool (default)
	 */
	public static void setMultiThreadingModeForDefaultPoolProvider(boolean multiThreadingMode)
	{
		_multiThreadingMode = multiThreadingMode;
		// Re-runs provider selection, so the system property is read again and a fresh provider
		// instance replaces the old one. The mode flag is only read by DefaultPoolProvider, so a
		// custom provider ignores it.
		initializeConnectionPoolProvider(); // reset instance
	}

	/**
	 * Get the multi-threading mode for the default connection pool provider class.
	 * @return <code>true</code> for multi-threading mode
	 * <code>false</code> for global pool (default)
	 */
	public static boolean isMultiThreadingModeForDefaultPoolProvider()
	{
		return _multiThreadingMode;
	}


	/**
	 * Get the template provider.
	 * @return the template provider.
	 */
	public static TemplateProvider getTemplateProvider()
	{
		return TEMPLATE_PROVIDER;
	}

	/**
	 * Initialize the connection pool instance according 
	 * to the connection provider.
	 */
	private static void initializeConnectionPoolProvider()
	{
		// Any failure other than ClassNotFoundException, for example from newInstance, is logged
		// and rethrown as RuntimeException. During class initialization that surfaces as
		// ExceptionInInitializerError, and ConnectionPool cannot be used afterwards.
		try
		{
			// get custom connection factory provider if present
			// otherwise default connection factory provider is used
			String syspropConnetionFactoryProvider = System.getProperty(CON_FACTORY_PROVIDER_NAME);

			
			// Without the system property the default provider is always used.
			if (syspropConnetionFactoryProvider != null)
			{
				Class connectionFactoryProvider = null;
				try
				{
					// load class
					connectionFactoryProvider = Class.forName(syspropConnetionFactoryProvider);
					if (connectionFactoryProvider == null)
					{
						throw new ClassNotFoundException(syspropConnetionFactoryProvider);
					}
					
					Object connectionFactoryProviderInstance = connectionFactoryProvider.newInstance();
					// A class that loads but does not implement IConnectionPoolProvider falls back
					// to the default provider with an error log, rather than failing.
					if (connectionFactoryProviderInstance instanceof IConnectionPoolProvider)
					{
						// custom provider specified
						CON_FACTORY_PROVIDER = (IConnectionPoolProvider)connectionFactoryProviderInstance;
					}
					else
					{
						// not implementing the ConnectionPoolProvider interface -> use default
						CON_FACTORY_PROVIDER = new DefaultPoolProvider();
						final String errMsg = syspropConnetionFactoryProvider +
							": custom factory provider not found. Using default";
						LOC.errorT(errMsg);
					}
				}
				catch(ClassNotFoundException cnfe)
				{
					// An unknown class name also falls back to the default provider instead of
					// failing.
					CON_FACTORY_PROVIDER = new DefaultPoolProvider();
					final String errMsg = syspropConnetionFactoryProvider +
						": custom factory provider not found. Using default";
					LOC.errorT(errMsg);
				}
			}
			else
			{
				// nothing specified --> use default
				CON_FACTORY_PROVIDER = new DefaultPoolProvider();
			}
			
		}
		catch(Exception e)
		{
			LogUtil.logException(LOC, e);
			throw new RuntimeException("failed to load custom connection factory provider");	
		}		
	}
		

	/**
	 * Get instance of connection pool provider
	 */
	private static IConnectionPoolProvider getConnectionPoolProviderInstance()
	{
		return CON_FACTORY_PROVIDER;
	}
	
	
	
	/**
	 * Constant name of system property for custom implementation of
	 * IConnectionFactoryProvider interface
	 */
	public static final String CON_FACTORY_PROVIDER_NAME = "deltavlib.connection.factoryprovider";

	/**
	 * Enable single activity trace. Experts only.
	 * @param templateID the ID of the connection template to use.
	 * @param activityURL the URL of the activity for which the persistent trace should be enabled. To switch
	 * on the trace for an entire repository, activityURL should be "/".
	 * @param traceSpecification the trace specification for the server logging	
	 * e.g. <code>*=path totrace 30,com.dranero.dtr.server.odvqmnopath /precheckin /integrate=path totrace 15</code>
	 * traces all requests to <code>/odvqmnopath</code> and its subdirectories with a tracelevel of 30 and
	 * all requests to <code>/precheckin</code> and <code>/integrate</code> and their subdirectories with a trace level
	 * of 15. Components are separated by commas.
	 * @throws VcmFailure in case of a communication error.
	 */
	public static void enableSingleActivityTrace(int templateID, String activityURL, String traceSpecification) throws VcmFailure
	{
		// The pool is fetched once and kept, so the release in finally goes to the same pool even
		// if the mode changes in between.
		IConnectionPool pool = getInstance();
		IConnection con = null;
		try
		{
			con = pool.acquireConnection(templateID);
			// Assumes the acquired connection also implements IConnectionTemplate; any other kind
			// would fail with ClassCastException.
			ISessionContext ctx = ((IConnectionTemplate)con).getSessionContext();
			// Without a session context nothing is enabled and the method returns without error.
			if(ctx != null)
			{
				ctx.enableServerSessionTrace(activityURL, traceSpecification);
			}
		}
		catch (OutOfConnectionsException e)
		{
			throw new CommunicationException("Failed to acquire connection", e);
		}
		catch (TemplateException e)
		{
			throw new CommunicationException("Failed to acquire connection", e);
		}
		finally
		{
			// con stays null when acquisition threw, so only a connection that was actually
			// acquired is released.
			if(con != null)
			{
				pool.releaseConnection(con, false);
			}
		}
	}
		
		/**
		 * Convenience method to disable the currently active persistent trace in the server. Experts only.
		 * @param templateID the ID of the connection template to use.
		 * @throws VcmFailure in case of a communication error.
		 */
		public static void disableSingleActivityTrace(int templateID) throws VcmFailure
		{
			IConnectionPool pool = getInstance();
			IConnection con = null;
			try
			{
				con = pool.acquireConnection(templateID);
				ISessionContext ctx = ((IConnectionTemplate)con).getSessionContext();
				if(ctx != null)
				{
					ctx.closeSession();                                      
				}   
	      
				// Sent on the same connection right after the session is closed.
				OptionsRequest request = new OptionsRequest("");
				request.perform(con, true);            
			}
			catch (OutOfConnectionsException e)
			{
				throw new CommunicationException("Failed to acquire connection", e);
			}
			catch (TemplateException e)
			{
				throw new CommunicationException("Failed to acquire connection", e);
			}
			catch (IOException e)
			{
				// I/O and HTTP errors of the OPTIONS request are only traced at level INFO. Only
				// failures to acquire a connection reach the caller, as CommunicationException.
				LogUtil.traceCaughtException(LOC, e, Severity.INFO);
				// ignore
			}                                           
			catch (HTTPException e)
			{
				LogUtil.traceCaughtException(LOC, e, Severity.INFO);
            	// ignore
			}          
			finally
			{
				if(con != null)
				{
					pool.releaseConnection(con, false);
				}
			}
		}
  
}
