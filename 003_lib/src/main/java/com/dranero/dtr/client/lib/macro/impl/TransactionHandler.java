/*
 * Collects the results of one transaction group while a macro runs, then turns them into statuses.
 * A listener feeds it per-command responses, split into successful and failed lists, along with
 * the overall transaction response. After the macro ends, processTransactionResponse records a
 * transaction status on the owning OperationsGroup, notifies each command's handler through that
 * group's command-to-handler map, and clears the transaction group. It casts its group to
 * TransactionGroup and that group's owner to OperationsGroup, so other implementations fail with
 * ClassCastException.
 */
package com.dranero.dtr.client.lib.macro.impl;

import com.dranero.dtr.client.lib.deltavlib.xcm.ICommandResponse;
import com.dranero.dtr.client.lib.deltavlib.xcm.ITransactionResponse;
import com.dranero.dtr.client.lib.macro.IStatus;
import com.dranero.dtr.client.lib.macro.ITransactionGroup;
import com.dranero.dtr.client.lib.macro.ITransactionHandler;
import com.dranero.dtr.client.lib.util.Logbook;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class TransactionHandler
   implements ITransactionHandler
{
   /**
    * Responses are kept in arrival order; on success, the index passed to each handler's
    * successful callback is the response's position in this list.
    */
   List m_successfulCommandResponse = null;
   List m_failedCommandResponse = null;
   ITransactionResponse m_transactionResponse;
   ITransactionGroup m_transactionGroup;
   
   public TransactionHandler(ITransactionGroup transactionGroup)
   {
      m_successfulCommandResponse = new ArrayList();
      m_failedCommandResponse = new ArrayList();
      m_transactionGroup = transactionGroup; 
   }
   
   public void setTransactionResponse(ITransactionResponse transactionResponse)
   {
      m_transactionResponse = transactionResponse;
   }

   public void addSuccessfulCommandResponse(ICommandResponse commandResponse)
   {
      m_successfulCommandResponse.add(commandResponse);
   }

   public void addFailedCommandResponse(ICommandResponse commandResponse)
   {
      m_failedCommandResponse.add(commandResponse);
   }
   
    public void processTransactionResponse()
    {  
        OperationsGroup opnGroup = (OperationsGroup)((TransactionGroup)m_transactionGroup).getOperationsGroup();
         // If no transaction response was ever set, this returns before recording a status or
         // clearing the group. OperationsGroup later reports operations of such a group under a
         // NOT EXECUTED status.
         if(m_transactionResponse == null) return;
         // The failure path records status code IStatus.ERROR, the success path records IStatus.OK.
         if(!m_transactionResponse.successful())
         {
            //Transaction failed, so processing failed command response and set all other commands status as failed as well
            opnGroup.addTransactionStatus(m_transactionGroup,m_transactionResponse.getTransactionFailureMessage(),m_transactionResponse.getTransactionStatusCode(),IStatus.ERROR);
            String currentMessage = m_transactionResponse.getTransactionFailureMessage();
            String newMessage = currentMessage;
            Object parent = null;
            String shortName = "";
            String action = "";
            Properties properties = null; 
             
             Logbook.getErrorChapter().println(m_transactionResponse.getTransactionFailureMessage());
            // Only the one failed command named by the transaction response gets the failed
            // callback, always with index 0.
            ICommandResponse failedCommandResponse = m_transactionResponse.getFailedCommandResponse();
            OperationsGroup.ICommandHandler commandHandler = opnGroup.getCommandHandlerForCommand(failedCommandResponse.getCommand());
            commandHandler.failed(failedCommandResponse,0);
            
            // Commands that succeeded on their own are given status IStatus.CANCEL without a state update,
            // because the transaction as a whole failed.
            for (int i =0; i< m_successfulCommandResponse.size();++i)
            {
               ICommandResponse commandResponse = (ICommandResponse)m_successfulCommandResponse.get(i);
               commandHandler = opnGroup.getCommandHandlerForCommand(commandResponse.getCommand());
               commandHandler.addStatusWithoutStateUpdation(commandResponse.getCommand(),"The operation on folder item failed because another operation in the transaction failed",IStatus.CANCEL);
            }
         }
         else {
            opnGroup.addTransactionStatus(m_transactionGroup, m_transactionResponse.getTransactionStatusMessage(),m_transactionResponse.getTransactionStatusCode(),IStatus.OK);
             // Each successful command's handler gets its index in the list; for example, the
             // third response collected gets index 2.
             for (int i =0; i< m_successfulCommandResponse.size();++i)
            {
               ICommandResponse commandResponse = (ICommandResponse)m_successfulCommandResponse.get(i);
               OperationsGroup.ICommandHandler commandHandler = opnGroup.getCommandHandlerForCommand(commandResponse.getCommand());
               commandHandler.successful(commandResponse,i);
            }
         }
         ((TransactionGroup)m_transactionGroup).clearTransactionGroup();
    }
    
   public ITransactionGroup getTransactionGroup() 
   {
      return m_transactionGroup;
   }
    public boolean isSuccessful()
    {
       // Reports false until a transaction response arrives, so a transaction with no response
       // counts as unsuccessful.
       if(m_transactionResponse != null) return m_transactionResponse.successful();
       
       return false;
    }
    
    /**
     * Returns the live list rather than a copy, so changes made by callers are seen by this
     * handler.
     */
    public List getFailedCommandResponse()
    {
       return m_failedCommandResponse;
    }
    
    public List getSuccessfulCommandResponses()
    {
       return m_successfulCommandResponse;
    }
}
