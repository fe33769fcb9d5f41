package com.dranero.dtr.client.lib.macro;

/**
 * Creates transaction groups. perform executes the operations of all groups and reports the
 * outcome as an ITransactionStatus array.
 */
public interface IOperationsGroup {
	/**
	 * Creates a new <code>ITransactionGroup</code> which may be added to an operations group.
	 * 
	 * @param transactional If transaction = true the operations in the transaction group are executed as transaction otherwise the operations are executed
	 *            at least the group is created for grouping some commands into logical subgroups (e.g.for displaying)
	 */
	ITransactionGroup createTransactionGroup(boolean transactional);

	/**
	 * Execute all operations in the groups.
	 */
	ITransactionStatus[] perform();
}
