package com.dranero.dtr.client.lib.deltavlib.xcm;

import java.util.Iterator;

public interface ITransactionResponse {
	/**
	 * successful() sums up the transaction; the details of a failure come from the status code,
	 * the message and the failed command response.
	 */
	boolean successful();

	String getTransactionFailureMessage();

	int getTransactionStatusCode();

    /*
     * Returns an non-localized String containing information on the status 
     *  of the transaction that would be useful for debugging.
     *  The masterStatus itself is stored as an Integer.
     *  The failureMsg is meant to be english only.
     */
	String getTransactionStatusMessage();

	ICommandResponse getFailedCommandResponse();

	ICommandGroup getTransaction();

	Iterator getCommandResponses();
}
