package com.dranero.dtr.client.lib.macro;

import java.util.List;

/**
 * A group of operations which should either be executed as a transaction i.e. all operations succeed or fail together or the operations are just executed
 * independent of each other.
 * 
 */
public interface ITransactionGroup {
  /**
   * Returns <c>true</c> if this transaction group should be executed as transaction and <c>false</c> otherwise.
   *
   * @return transaction status
   */
  boolean isTransactional();

  /**
   * Returns a list of <code>IOperation</code> instances which are registered with this transaction group.
   *
   * @return registered operations (live object)
   */
  List getOperations();  
}
