package com.dranero.dtr.client.lib.macro;

/**
 * Status information of one operation in a transaction group, used as part of <code>ITransactionStatus</code>.
 *
 */
public interface
  IOperationStatus
{
  /**
   * Returns the result of the execution of the operation.
   *
   * @return the execution result
   */
  IActivityStatus getActivityStatus();

  /**
   * Returns an array of <code>IFolderItemStatus</code> for the used folders of the operation.
   *
   * @return the result of the folder requirement check
   */
  IFolderItemStatus[] getFolderItemStatus();

}
