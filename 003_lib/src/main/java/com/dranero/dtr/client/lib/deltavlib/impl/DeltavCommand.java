package com.dranero.dtr.client.lib.deltavlib.impl;

import com.dranero.dtr.client.lib.protocol.HTTPException;
import com.dranero.dtr.client.lib.protocol.IConnection;
import com.dranero.dtr.client.lib.protocol.IRequest;
import com.dranero.dtr.client.lib.protocol.IResponse;
import com.dranero.dtr.client.lib.protocol.entities.ErrorEntity;
import com.dranero.dtr.client.lib.protocol.pool.IConnectionPool;
import com.dranero.dtr.client.lib.protocol.pool.OutOfConnectionsException;
import com.dranero.dtr.client.lib.protocol.templates.TemplateException;
import com.sap.tc.logging.Location;
import com.dranero.dtr.client.lib.deltavlib.CommunicationException;
import com.dranero.dtr.client.lib.deltavlib.ConnectionPool;
import com.dranero.dtr.client.lib.deltavlib.DeltavException;
import com.dranero.dtr.client.lib.deltavlib.VcmFailure;
import com.dranero.dtr.client.lib.deltavlib.connection.DvConnectionPool;
import com.dranero.dtr.client.lib.deltavlib.connection.IConnectionIdentifier;
import com.dranero.dtr.client.lib.deltavlib.connection.IConnectionPrincipal;
import com.dranero.dtr.client.lib.deltavlib.util.requestobserver.Request;
import com.dranero.dtr.client.lib.deltavlib.util.requestobserver.RequestObserver;
import com.dranero.dtr.client.lib.deltavlib.util.requestobserver.RequestType;

import java.io.IOException;

/**
 * This class handles sending delta-V requests over connections.
 */
public abstract class DeltavCommand {

  /**
   * Interface for an interrupt callback. 
   */
  public interface InterruptRequestCallback {
    /**
     * Returns <code>true</code> if the executed request shall interrupt after 
     * the next socket read. 
     * @return <code>true</code> if the request was interrupted.
     */
    public boolean isInterrupted();
    /**
     * Interrupts the executed request.
     */
    public void interrupt();
  }      
    
  /**
   * An interrupt callback handler.
   */
  public interface InterruptCallbackHandler {
    /**
     * Adds a callback.
     * 
     * @param callback the callback to be added.
     */
    public void addCallback(InterruptRequestCallback callback);
  }

  /**
   * Logging location for this class.
   */
  private final static Location LOC = Location
      .getLocation(DeltavCommand.class);
  /**
   * The one and only constructor.
   */
  private DeltavCommand() {
  }

  /**
   * Convenience method that sends a request and checks the response for
   * communication or deltaV errors. If a communication error or a deltaV check
   * error has occurred the appropriate exception is thrown.
   * 
   * @param connectionID
   *          Specifies which connection to use. Must be a valid connection
   *          identifier.
   * @param request
   *          the request that shall be sent. Must not be null.
   *          
   * @return the response.
   * 
   * @throws VcmFailure in case of an error.
   */
  public static IResponse execute(IConnectionIdentifier connectionID,
      IRequest request) throws VcmFailure {
    // A null response from uncheckedExecute is reported as a communication error, so callers of
    // execute never receive null.
    IResponse response = uncheckedExecute(connectionID, request);

    if (response == null) {
      throw new CommunicationException("Invalid response from server");
    }
    return checkResponseStatus(request, response);
  }

  /**
   * This method check for communication and deltaV errors of a response
   * sent by the server.
   * 
   * @param request the request send to the server.
   * @param response the response sent by the server.
   * @return the response.
   * 
   * @throws DeltavException in case of a deltaV error
   * @throws CommunicationException in case of a communication error.
   */
  private static IResponse checkResponseStatus(IRequest request,
      IResponse response) throws DeltavException, CommunicationException {

    // Only 200 to 299 counts as success. Informational and redirect codes are treated as failures
    // too.
    int status = response.getStatus();

    if (!isStatusSuccess(status)) {
      // assumption: the status is an error status
      String condition = null;
      // The cast below relies on this entity type check. Without an ErrorEntity there is no
      // condition, and the plain exception at the end is thrown.
      if ("ErrorEntity".equals(response.getEntityType())) {
        ErrorEntity error = (ErrorEntity) response.getEntity();
        condition = error.getErrorCondition();
        // Falls back to the extended condition when the error entity has no primary condition.
        if (condition == null) {
          condition = error.getExtendedCondition();
        }
      }
      if (condition != null) {
        if (LOC.beInfo()) {
              LOC.infoT("request {0} on {1} failed: {2} status: {3} condition: {4}",
                    new String[]{request.getMethod(),
                  request.getPath(),
                  response.getStatusDescription(),
                  Integer.toString(status),
                  condition
                });          
        }
        // The condition is passed on so callers can tell deltaV precondition failures apart from
        // plain status errors.
        throw new DeltavException(response.getStatusDescription(), status,
            condition);

      } else {
        if (LOC.beInfo()) {
              LOC.infoT("request {0} on {1} failed: {2} status: {3}",
                    new String[]{request.getMethod(),
                  request.getPath(),
                  response.getStatusDescription(),
                  Integer.toString(status)
                });          
        }
        throw new DeltavException(response.getStatusDescription(), status);

      }
    } else {
      // a multi-status response must carry an entity
      if(status == 207 && response.getEntity() == null) {
        // A 207 multi-status response without a body is treated as a protocol failure even though
        // 207 is in the success range.
        CommunicationException e = new CommunicationException("Invalid response received from server");   
        LOC.errorT(e.getMessage());
        throw e;
      }      
    }

    return response;
  }
  
  /**
   * Convenience method that sends a request and does not do any processing of
   * the response. Failures are reported as a CommunicationException.
   * 
   * @param connectionID
   *          Specifies which connection to use.
   * @param request
   *          the request that shall be sent.
   * 
   * @return the response, may be <code>null</code>.
   * 
   */
  public static IResponse uncheckedExecute(int connectionID,
      IRequest request) throws VcmFailure {
    IConnection con = null;
    // Global pool, used when the identifier carries no pool of its own.
    IConnectionPool conPool = ConnectionPool.getInstance();
    try {
      con = conPool.acquireConnection(connectionID);
      if (LOC.beDebug()) {
        LOC.infoT("send request {0} on {1} connetion ID:{2}",
              new String[]{request.getMethod(),
            request.getPath(),
            Integer.toString(connectionID)
          });          
      }
      // The request is recorded before it is sent, so it is recorded even when sending fails.
      RequestObserver.addRequest(new Request(RequestType.getFromName(request.getMethod()), request.getPath()));
      // Returns whatever perform yields, which may be null. Null checking is left to execute.
      return request.perform(con);
    } catch (OutOfConnectionsException ex) {
      throw new CommunicationException("Failed to acquire connection", ex);
    } catch (TemplateException ex) {
      throw new CommunicationException("Failed to acquire connection", ex);
    } catch (IOException ex) {
      throw new CommunicationException("Communication error", ex);
    } catch (HTTPException ex) {
      throw new CommunicationException("HTTP protocol error", ex);
    } finally {
      // Released on every path, including failures, but only if acquisition succeeded.
      if (con != null) {
        conPool.releaseConnection(con, false);
      }
    }
    
  }
  
  /**
   * Convenience method that sends a request and does not do any processing of
   * the response. Failures are reported as a CommunicationException.
   * 
   * @param connectionID
   *          Specifies which connection to use.
   * @param request
   *          the request that shall be sent.
   * 
   * @return the response, may be <code>null</code>.
   * 
   */
  public static IResponse uncheckedExecute(IConnectionIdentifier connectionID,
      IRequest request) throws VcmFailure {
    IConnection con = null;
    // Without a pool on the identifier, the template id is used as the connection id for the
    // global pool.
    if(connectionID.getConnectionPool() == null) {
      return uncheckedExecute(connectionID.getConnectionTemplateId(), request);
    }
    int connectionTemplID = connectionID.getConnectionTemplateId();
    DvConnectionPool dvPool = connectionID.getConnectionPool();
    IConnectionPrincipal connPrincipal = connectionID.getConnectionPrincipal();

    try {
      con = dvPool.acquireConnection(connectionTemplID, connPrincipal);
      if (LOC.beDebug()) {
        LOC.infoT("send request {0} on {1} connetion ID:{2}",
              new String[]{request.getMethod(),
            request.getPath(),
            Integer.toString(connectionTemplID)
          });          
      }
      RequestObserver.addRequest(new Request(RequestType.getFromName(request.getMethod()), request.getPath()));
      return request.perform(con);
    } catch (OutOfConnectionsException ex) {
      throw new CommunicationException("Failed to acquire connection", ex);
    } catch (TemplateException ex) {
      throw new CommunicationException("Failed to acquire connection", ex);
    } catch (IOException ex) {
      throw new CommunicationException("Communication error", ex);
    } catch (HTTPException ex) {
      throw new CommunicationException("HTTP protocol error", ex);
    } finally {
      if (con != null) {
        // Released to the same pool with the same principal it was acquired with.
        dvPool.releaseConnection(con, false, connPrincipal);
      }
    }
    
  }

  
  /**
   * Checks if a requests' response status indicates success.
   * @param statusCode the status Code of the response.
   * 
   * @return <code>true</code> if the request succeded. <code>false</code>
   *         if the request did not succeed.
   */    
  public static boolean isStatusSuccess(int statusCode) {
    // Inclusive range: 207 is a success, 300 is not.
    return statusCode >= 200 && statusCode <= 299;
  }
  
  /**
   * Executes a request interruptable. If a callback is set, the execution of the request may get interrupted.
   * 
   * @param connectionID the connection identifier.
   * @param request the request to be performed.
   * @param interruptCallbackHandler the interrupt callback handler.
   * @return the response on success, <code>null</code> if no response was received. 
   * @throws VcmFailure in case of an error.
   */
  public static IResponse executeInterruptable(IConnectionIdentifier connectionID,
      IRequest request, InterruptCallbackHandler interruptCallbackHandler) throws VcmFailure {
    
    // check given parameters
    if(request == null || interruptCallbackHandler == null) {
      // connectionID is not checked here. A null one fails at the first getConnectionPool call.
      throw new NullPointerException();
    }
    
    // set objects for later use
    IConnection con = null; // connection object
    // Records which pool the connection came from, so the finally block releases it to that same
    // pool.
    boolean oldConnectionPoolUsage = false; // flag indicating if the old connection pool is currently used 
    IConnectionPool conPool = null; // the old connection pool (set if necessary)
    DvConnectionPool dvPool = null; // the new connection pool (set if necessary)
    IConnectionPrincipal connPrincipal = null; // the new connection principal (set if necessary)
    
    try {
      // get the connection; differentiate between provided connection pool or not
      if(connectionID.getConnectionPool() == null) {
        oldConnectionPoolUsage = true;
        conPool = ConnectionPool.getInstance();
        con = conPool.acquireConnection(connectionID.getConnectionTemplateId());
      }
      else {
        int connectionTemplID = connectionID.getConnectionTemplateId();
        dvPool = connectionID.getConnectionPool();
        connPrincipal = connectionID.getConnectionPrincipal();
        con = dvPool.acquireConnection(connectionTemplID, connPrincipal);
      }

      // add a callback to the callback handler so that the executing caller can execute an
      // interrupt (User pushes "cancel" button or something like that)
      InterruptRequestCallback cb = new InterruptRequestCallback() {
        
        // Set only through interrupt(). The IOException handler below reads it to tell a cancel
        // from a real failure.
        private volatile boolean isInterrupted = false;
        public void interrupt() {
          isInterrupted = true;
        }
        
        public boolean isInterrupted() {
          return isInterrupted;
        }
      };
      // Registered only after a connection was acquired. If acquisition fails, no callback is
      // handed out.
      interruptCallbackHandler.addCallback(cb);
      
      
      try {
        RequestObserver.addRequest(new Request(RequestType.getFromName(request.getMethod()), request.getPath()));
        // The return value is ignored. The response is read through getResponse below, so that a
        // response is still checked after an interrupted read.
        request.perform(con);
      } catch (IOException ex) {
        // an I/O error without an interrupt is a real communication error
        if(!cb.isInterrupted()) {
          throw new CommunicationException("Communication error", ex);
        }
        else {
          if(LOC.beDebug()) {
            LOC.infoT("Client interrupted request execution");
          }
        }
      }
      // May be null after an interrupt. The method then falls through and returns null.
      IResponse response = request.getResponse();
      if(response != null) {
        return checkResponseStatus(request, request.getResponse());
      }            
    } catch (OutOfConnectionsException ex) {
      throw new CommunicationException("Failed to acquire connection", ex);
    } catch (TemplateException ex) {
      throw new CommunicationException("Failed to acquire connection", ex);
    } catch (HTTPException ex) {
      throw new CommunicationException("HTTP protocol error", ex);
    } finally {
      // always release the connection
      if(con != null) {
        if(oldConnectionPoolUsage) {
          conPool.releaseConnection(con, false);
        }
        else {
          dvPool.releaseConnection(con, false, connPrincipal);
        }
      }
    }   
    // at this point, no response was received
    return null;
  }

}
