/*
 * Collects command responses for a transaction group, recorded as successful or failed, alongside
 * a transaction response and an overall success flag.
 */
package com.dranero.dtr.client.lib.macro;

import com.dranero.dtr.client.lib.deltavlib.xcm.ICommandResponse;
import com.dranero.dtr.client.lib.deltavlib.xcm.ITransactionResponse;

import java.util.List;

public interface ITransactionHandler
{
	public void addSuccessfulCommandResponse(ICommandResponse response);
	public void addFailedCommandResponse(ICommandResponse response);
	/**
	 * Only successful responses can be read back through this interface.
	 */
	public List<ICommandResponse> getSuccessfulCommandResponses();
	public void setTransactionResponse(ITransactionResponse response);
	public void processTransactionResponse();
	public boolean isSuccessful();
	public ITransactionGroup getTransactionGroup();
}
