/*
 * Declares a handler for one transaction group: it receives a transaction response, processes it,
 * and records each command response as failed or successful.
 */
package com.dranero.dtr.client.lib.macro;

import com.dranero.dtr.client.lib.deltavlib.xcm.ICommandResponse;
import com.dranero.dtr.client.lib.deltavlib.xcm.ITransactionResponse;

import java.util.List;

public interface ITransactionHandler {
	ITransactionGroup getTransactionGroup();

	boolean isSuccessful();

	void setTransactionResponse(ITransactionResponse response);

	void processTransactionResponse();

	void addFailedCommandResponse(ICommandResponse commandResponse);

	void addSuccessfulCommandResponse(ICommandResponse commandResponse);

  /**
   * The list is raw; only successful responses can be read back, as failed ones have no getter
   * here.
   */
  List getSuccessfulCommandResponses();
}
