package com.dranero.dtr.client.lib.macro;

/**
 * The status information of the execution of one transaction group. May contain multiple <code>IOperationStatus</code> instances.
 * 
 */
public interface ITransactionStatus {

  /**
   * Returns a message describing the status of the operation execution for the transaction group.
   *
   * @return The status message for the transaction group.
   */
  String getStatusMessage();

  /**
   * Returns a status code for the <code>ITransactionStatus</code> as defined in <code>IStatus</code>.
   *
   * @see IStatus
   *
   * @return a status code.
   */
  int getStatusCode();

  /**
   * Returns the <code>ITransactionGroup</code> of this <code>ITransactionStatus</code>.
   *
   * @return the transaction/operations group for which this is the status information.
   */
  ITransactionGroup getTransactionGroup();  

  /**
   * Returns an array of <code>IOperationStatus</code> for each operation execution in the transaction group.
   *
   * @return status of operations execution
   */
  IOperationStatus[] getOperationsStatus();
}
