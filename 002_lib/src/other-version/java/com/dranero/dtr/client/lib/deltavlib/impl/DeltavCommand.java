/*
 * Runs protocol requests over pooled connections and turns failures into library exceptions. Every
 * entry point takes a connection from the shared ConnectionPool for a given template ID, performs
 * the request, and releases the connection in a finally block even when an exception escapes.
 * execute adds a status check through checkResponseStatus, which maps non-2xx replies to
 * DeltavException and rejects a 207 without a body; uncheckedExecute skips that check.
 * executeInterruptable lets a caller register a callback, so that an I/O error after the client
 * flagged an interrupt is swallowed rather than reported.
 */
package com.dranero.dtr.client.lib.deltavlib.impl;

import com.sap.tc.logging.Location;
import com.dranero.dtr.client.lib.deltavlib.CommunicationException;
import com.dranero.dtr.client.lib.deltavlib.ConnectionPool;
import com.dranero.dtr.client.lib.deltavlib.DeltavException;
import com.dranero.dtr.client.lib.deltavlib.VcmFailure;
import com.dranero.dtr.client.lib.protocol.HTTPException;
import com.dranero.dtr.client.lib.protocol.IConnection;
import com.dranero.dtr.client.lib.protocol.IRequest;
import com.dranero.dtr.client.lib.protocol.IResponse;
import com.dranero.dtr.client.lib.protocol.entities.ErrorEntity;
import com.dranero.dtr.client.lib.protocol.pool.IConnectionPool;
import com.dranero.dtr.client.lib.protocol.pool.OutOfConnectionsException;
import com.dranero.dtr.client.lib.protocol.templates.TemplateException;

import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * <p type="internal">
 * Helping class to perform requests.
 * </p>
 */
public abstract class DeltavCommand {

    // Helper iterface to implement callbacks
    public static interface InterruptRequestCallback {
        /**
         * Marks the request as interrupted by the client; executeInterruptable reads this flag
         * only when the request fails with an IOException.
         */
        public void interrupt();
        boolean isInterrupted();
    }

    /**
     * Receives the callback created for each interruptable request, so the caller can invoke
     * interrupt on it later.
     */
    public static interface InterruptCallbackHandler {
        void addCallback(InterruptRequestCallback callback);
    }

    private static final Location LOC = Location.getLocation(DeltavCommand.class);

    // private costructor
    private DeltavCommand() {
    }

    /**
     * Executes request and checks response status.
     * 
     * @param connectionTemplID va.connection template ID to be used for the
     * request
     * @param request request to be performed
     * @return response of the request execution (response with success status :)
     * @throws VcmFailure if error response received from the server
     */
    public static IResponse execute(int connectionTemplID, IRequest request)
        throws VcmFailure
    {
        IResponse response = uncheckedExecute(connectionTemplID, request);
        // perform may hand back no response; that is reported as a communication failure instead
        // of being passed to the status check, which would call getStatus on it.
        if (response == null) {
            throw new CommunicationException("Invalid response from server");
        }
        return checkResponseStatus(request, response);
    }

    private static IResponse checkResponseStatus(IRequest request, IResponse response)
        throws DeltavException, CommunicationException
    {
        int status = response.getStatus();
        if (!isStatusSuccess(status)) {
            // Only 403 and 409 replies are searched for a DeltaV error condition, and the extended
            // condition is used when the plain one is absent. Example: a 409 whose ErrorEntity
            // carries a condition gives a DeltavException with that condition, while a 404 falls
            // through to the generic DeltavException with status only.
            String condition = null;
            // check for DeltavError Entity
            if (status == HttpURLConnection.HTTP_FORBIDDEN
                || status == HttpURLConnection.HTTP_CONFLICT)
            {
                if ("ErrorEntity".equals(response.getEntityType())) {
                    ErrorEntity error = (ErrorEntity)response.getEntity();
                    condition = error.getErrorCondition();
                    if (condition == null) {
                        condition = error.getExtendedCondition();
                    }
                }
            }
            if (condition != null) {
                    if (LOC.beInfo()) {
                        String[] args = {
                            request.getMethod(), request.getPath(),
                            response.getStatusDescription(), Integer.toString(status),
                            condition
                        };
                        LOC.infoT("request {0} on {1} failed: {2} status: {3} condition: {4}", args);
                    }
                throw new DeltavException(response.getStatusDescription(), status, condition);
            }
            // other errors
            if (LOC.beInfo()) {
                String[] args = {
                    request.getMethod(), request.getPath(),
                    response.getStatusDescription(), Integer.toString(status)
                };
                LOC.infoT("request {0} on {1} failed: {2} status: {3}", args);
            }
            throw new DeltavException(response.getStatusDescription(), status);
        }
        // 207 Multi-Status must carry an entity
        if (status == 207 && response.getEntity() == null) {
            // A 207 Multi-Status reply is a success by range but is useless without its body, so
            // an empty one is logged as an error and rejected.
            CommunicationException e = new CommunicationException(
                "Invalid response received from server");
            LOC.errorT(e.getMessage());
            throw e;
        }
        return response;
    }

    /**
     * Executes request. Does not check response status.
     * @param connectionTemplID va.connection template ID to be used for the
     * request
     * @param request request to be performed
     * @return response for the request execution
     * @throws CommunicationException
     */
    public static IResponse uncheckedExecute(
            int connectionTemplID, IRequest request)
        throws VcmFailure
    {
        IResponse response = null;
        IConnection con = null;
        IConnectionPool conPool = ConnectionPool.getInstance(); 
        try {
            // If acquiring fails, con stays null and the finally block releases nothing.
            con = conPool.acquireConnection(connectionTemplID);
            if (LOC.beDebug()) {
                String[] args = {
                    request.getMethod(), request.getPath(), Integer.toString(connectionTemplID)
                };
                LOC.infoT("send request {0} on {1} connetion ID:{2}", args);
            }
            // The reply status is not examined here, so a 404 is returned just like a 200; only
            // exceptions from acquiring and sending are wrapped in CommunicationException with the
            // original as cause.
            response = request.perform(con);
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
                conPool.releaseConnection(con, false);
            }
        }
        return response;
    }

    /**
     * Checks given status code against HTTP success code range.
     * @return true is status code matched success code range.
     */
    public static boolean isStatusSuccess(int statusCode) {
        // Inclusive range 200 to 299: 204 passes, 199 and 300 do not.
        return(
            statusCode >= HttpURLConnection.HTTP_OK &&
            statusCode <= 299
        );
    }

    /**
     * Executes request; an I/O error after the client interrupted the
     * request is ignored. Checks the response status if a response exists.
     */
    public static IResponse executeInterruptable(int connectionTemplID, IRequest request,
        InterruptCallbackHandler interruptCallbackHandler) throws VcmFailure
    {
        // Arguments are checked before a connection is taken from the pool, so a null argument
        // consumes nothing.
        if (request == null || interruptCallbackHandler == null) {
            throw new NullPointerException();
        }
        IConnection con = null;
        IConnectionPool conPool = ConnectionPool.getInstance();
        try {
            con = conPool.acquireConnection(connectionTemplID);
            InterruptRequestCallback callback = new InterruptRequestCallback() {
                // volatile so that a write made by another thread calling interrupt is seen by
                // this thread after perform fails.
                private volatile boolean isInterrupted = false;
                public void interrupt() {
                    isInterrupted = true;
                }
                public boolean isInterrupted() {
                    return isInterrupted;
                }
            };
            // The callback is handed out before perform starts, so its flag can be set while the
            // request is still running.
            interruptCallbackHandler.addCallback(callback);
            try {
                request.perform(con);
            } catch (IOException ex) {
                // An IOException is rethrown as CommunicationException only when no interrupt was
                // flagged; after an interrupt it is logged and execution goes on to read whatever
                // response the request holds.
                if (!callback.isInterrupted()) {
                    throw new CommunicationException("Communication error", ex);
                }
                // requets interrupted by the client
                if (LOC.beDebug()) {
                    LOC.infoT("Client interrupted request execution");
                }
            }

            // The return value of perform is not used; the response is read back from the request,
            // so after an interrupted request it may be null and is then returned without a status
            // check.
            IResponse response = request.getResponse();
            if (response != null) {
                response = checkResponseStatus(request, request.getResponse());
            }
            return response;
        } catch (OutOfConnectionsException ex) {
            throw new CommunicationException("Failed to acquire connection", ex);
        } catch (TemplateException ex) {
            throw new CommunicationException("Failed to acquire connection", ex);
        } catch (HTTPException ex) {
            throw new CommunicationException("HTTP protocol error", ex);
        } finally {
            if (con != null) {
                conPool.releaseConnection(con, false);
            }
        }
    }
}
