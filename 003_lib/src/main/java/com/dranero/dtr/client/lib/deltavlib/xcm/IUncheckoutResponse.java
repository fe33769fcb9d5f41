/*
 * Uncheckout response; adds no members to the delete response contract.
 */
package com.dranero.dtr.client.lib.deltavlib.xcm;

public interface IUncheckoutResponse extends IDeleteResponse {

}
