/*
 * Uncheckout command; adds no members to the delete command contract.
 */
package com.dranero.dtr.client.lib.deltavlib.xcm;

public interface IUncheckoutCommand extends IDeleteCommand {
}
