package com.dranero.dtr.client.lib.macro.impl;

import com.dranero.dtr.client.lib.deltavlib.xcm.ICommandGroup;
import com.dranero.dtr.client.lib.deltavlib.xcm.ICommandResponse;
import com.dranero.dtr.client.lib.deltavlib.xcm.IMacroCommandListener;
import com.dranero.dtr.client.lib.deltavlib.xcm.IMacroStatus;
import com.dranero.dtr.client.lib.deltavlib.xcm.ITransactionResponse;
import com.dranero.dtr.client.lib.macro.ITransactionHandler;

/**
 * Receives macro callbacks and routes each response to the ITransactionHandler that the owning
 * OperationsGroup registered for the response's command group.
 */
public class MacroCommandListenerImpl
   implements IMacroCommandListener
{
    private OperationsGroup m_operationsGroup;
    protected int m_nCurrentCommandIndex;
    
    /**
     * Constructor for MacroCommandListenerImpl 
     * @param opnGroup
     */
    public MacroCommandListenerImpl(OperationsGroup opnGroup)
    {
        m_operationsGroup = opnGroup;
        m_nCurrentCommandIndex = 0;
    }
    
    /**
     * listener called to process transaction responses
     * sets the transactionResponse for the TransactionHandler
     * @param transactionResponse
     */
   public void onTransactionResponse(ITransactionResponse transactionResponse)
   {
      // If the transaction has no registered handler, this returns null and the next call throws
      // NullPointerException.
      ITransactionHandler handler = m_operationsGroup.getTransactionHandlerForCommandGroup(transactionResponse.getTransaction());
      handler.setTransactionResponse(transactionResponse);
   }
   
   /**
    * listener called when macro execution ends
    * @param macroStatus
    */
   public void onMacroEnd(IMacroStatus macroStatus)
   {
   }
   
    /**
    * listener called to process command responses
    * adds the command responses to the transaction handler
    * @param commandResponse
    */
   public void onCommandResponse(ICommandResponse commandResponse)
   {
      // Counted before routing, so it includes every command response, successful or failed;
      // nothing here resets it.
      ++m_nCurrentCommandIndex;
      ICommandGroup commandGroup  = commandResponse.getCommand().getParentCommandGroup();
      ITransactionHandler handler= m_operationsGroup.getTransactionHandlerForCommandGroup(commandGroup);
      // Success and failure go to separate lists. TransactionHandler decides later, from the
      // transaction outcome, what each command finally reports.
      if(commandResponse.successful()) {
        handler.addSuccessfulCommandResponse(commandResponse);
      }
      else {
        handler.addFailedCommandResponse(commandResponse);
      }
   }
   
   /**
    * Access method for the m_operationsGroup
    * This class keeps a reference to the OperationsGroup that spawned it
    * @return
    */
   public OperationsGroup getOperationsGroup() {
       return m_operationsGroup;
   }
}
