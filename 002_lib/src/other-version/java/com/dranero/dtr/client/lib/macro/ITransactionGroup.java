/*
 * Groups operations with a flag saying whether the group is transactional.
 */
package com.dranero.dtr.client.lib.macro;

import com.dranero.dtr.client.lib.macro.operations.Operation;

import java.util.List;

public interface ITransactionGroup
{

	boolean isTransactional();

	List<Operation> getOperations();

}
