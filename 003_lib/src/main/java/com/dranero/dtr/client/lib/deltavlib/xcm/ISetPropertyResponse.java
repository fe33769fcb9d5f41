/*
 * Per-property results of a set-property command, looked up by local name and namespace: a status
 * code, its message and an error condition, each possibly throwing VcmFailure.
 */
package com.dranero.dtr.client.lib.deltavlib.xcm;

import com.dranero.dtr.client.lib.deltavlib.VcmFailure;

public interface ISetPropertyResponse extends ICommandResponse {
	public int getStatusCode(String localname,
                             String namespace) throws VcmFailure;

	public String getStatusMessage(String localname,
                                   String namespace) throws VcmFailure;

	public String getErrorCondition(String localname,
                                    String namespace) throws VcmFailure;
}
