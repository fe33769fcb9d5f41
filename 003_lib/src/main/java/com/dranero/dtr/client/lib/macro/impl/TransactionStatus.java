/*
 * Holds the recorded outcome of one transaction group: a message, the server's status code, an
 * IStatus code, and the operation statuses that OperationsGroup adds afterwards. Every field
 * except the operation list is fixed at construction.
 */
package com.dranero.dtr.client.lib.macro.impl;

import com.dranero.dtr.client.lib.macro.IOperationStatus;
import com.dranero.dtr.client.lib.macro.ITransactionGroup;
import com.dranero.dtr.client.lib.macro.ITransactionStatus;

import java.util.ArrayList;
import java.util.List;

public class TransactionStatus
   implements ITransactionStatus
{
   private String m_message;
   /**
    * An IStatus value such as OK or ERROR, kept apart from the server code; OperationsGroup pairs
    * ERROR with server code 0 for groups that never executed.
    */
   private int m_statusCode;
   private int m_serverStatusCode;
   private ITransactionGroup m_transactionGroup;
   private List m_operationStatus;
   
   /**
    * Constructor for TransactionStatus
    * @param transactionGroup
    * @param message
    * @param serverStatusCode
    * @param status
    */
   public TransactionStatus(ITransactionGroup transactionGroup,String message, int serverStatusCode , int status )
   {
      m_message = message;
      m_statusCode = status;
      m_serverStatusCode = serverStatusCode;
      m_transactionGroup = transactionGroup;
      m_operationStatus = new ArrayList();
   }    

   public String getStatusMessage()
   {
         return m_message;
   }
    
   public int getStatusCode()
   {
      return m_statusCode;
   }
    
    public ITransactionGroup getTransactionGroup()
    {
       return m_transactionGroup;
    }
    
    public IOperationStatus[] getOperationsStatus()
    {
       // Returns a fresh array in the order statuses were added; it is empty until
       // addOperationStatus is called.
       return (IOperationStatus[])m_operationStatus.toArray(new IOperationStatus[m_operationStatus.size()]);
    }
    
    public void addOperationStatus(IOperationStatus status)
    {
       m_operationStatus.add(status);
    }
}
