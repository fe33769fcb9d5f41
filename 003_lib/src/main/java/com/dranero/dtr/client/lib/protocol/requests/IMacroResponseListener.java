package com.dranero.dtr.client.lib.protocol.requests;

import com.dranero.dtr.client.lib.protocol.IResponse;

/**
 * Receives the parts of a MACRO response while it is read.
 */
public interface IMacroResponseListener {

    /** A response to one embedded request. */
    public void receivedResponse(IResponse response);

    /** A transaction whose requests are answered individually succeeded. */
    public void transactionSuccedded();

    /** A transaction answered as a group succeeded, with the responses of its requests. */
    public void transactionSuccedded(IResponse[] responses);

    /**
     * A transaction failed.
     * @param transactionResponse the response of the transaction (status 418)
     * @param failedResponse the response of the request that failed
     */
    public void transactionFailed(IResponse transactionResponse, IResponse failedResponse);

    /** The macro is complete. */
    public void macroFinished(IMacroStatus status);
}
