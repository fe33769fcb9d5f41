package com.dranero.dtr.client.lib.macro.impl;

import com.dranero.dtr.client.lib.deltavlib.connection.IConnectionIdentifier;
import com.dranero.dtr.client.lib.deltavlib.xcm.ICommand;
import com.dranero.dtr.client.lib.deltavlib.xcm.ICommandGroup;
import com.dranero.dtr.client.lib.deltavlib.xcm.ICommandResponse;
import com.dranero.dtr.client.lib.deltavlib.xcm.IMacroCommandListener;
import com.dranero.dtr.client.lib.macro.IFolderItemStatus;
import com.dranero.dtr.client.lib.macro.IOperationsGroup;
import com.dranero.dtr.client.lib.macro.IStatus;
import com.dranero.dtr.client.lib.macro.ITransactionGroup;
import com.dranero.dtr.client.lib.macro.ITransactionHandler;
import com.dranero.dtr.client.lib.macro.ITransactionStatus;
import com.dranero.dtr.client.lib.macro.operations.Operation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Base for a batch of operations split into transaction groups. It maps each command to its
 * handler and operation, and each command group to a transaction handler, so that listener
 * callbacks can be routed. Subclasses supply displayMacroErrors.
 */
public abstract class OperationsGroup
   implements IOperationsGroup
{
   protected  List m_transactionGroup;
   protected  HashMap m_commandToCommandHandler;
   protected  HashMap m_commandToOperation;
   /**
    * Keyed by Operation; each value is a Map whose values are that operation's IFolderItemStatus
    * objects.
    */
   protected  HashMap m_operationStatus; 
   protected  IMacroCommandListener m_macroListener;
   protected  IConnectionIdentifier m_connIdentifier;
   /**
    * Keyed by transaction group; a later addTransactionStatus for the same group replaces the
    * earlier entry.
    */
   private  HashMap m_transactionStatus;
   protected  HashSet m_activityesToRefresh;
   /**
    * Keyed by ICommandGroup and read by the listener to find the ITransactionHandler for each
    * response.
    */
   protected HashMap m_commandGroupTrnHandler;
   
   public OperationsGroup(IConnectionIdentifier connId)
   {
      m_transactionGroup = new ArrayList(); 
      m_commandGroupTrnHandler = new HashMap();  
      m_commandToCommandHandler = new HashMap();
      
      m_connIdentifier = connId;
      m_commandToOperation = new HashMap();
      m_operationStatus = new HashMap();
      m_transactionStatus = new HashMap();
      m_activityesToRefresh = new HashSet();
   }
   
    public ITransactionGroup createTransactionGroup(boolean transactional)
    {
      // Registered before it is returned, so getTransactionGroups and countNoOfOperationsInGroup
      // include it.
      ITransactionGroup transactionGroup = new TransactionGroup(this,transactional);
      m_transactionGroup.add(transactionGroup);
      return transactionGroup;
    }
    
   public ITransactionStatus[] perform()
   {
        return null;
    }
        
    /**
     * Indicates that the progress meter should appear
     * @param taskName
     * @param noOfCommands
     */
    protected  void indicateTaskBegins(String taskName, int noOfCommands)
    {
        
    }

//  Getters/Setters
    
    public List getTransactionGroups()
    {
        return m_transactionGroup;
    }

   public void addToCommandsMap(ICommand command, ICommandHandler commandHandler , Operation operation)
   {
      // Registering the same command again keeps only the latest handler and operation.
      m_commandToCommandHandler.put(command,commandHandler);
      m_commandToOperation.put(command,operation);
   }
   
   public void removeFromCommandsMap(ICommand command)
   {
      m_commandToCommandHandler.remove(command);
      m_commandToOperation.remove(command);
   }
   
   public ICommandHandler getCommandHandlerForCommand(ICommand command)
   {
      return (ICommandHandler)m_commandToCommandHandler.get(command);
   }
   
   public ITransactionHandler getTransactionHandlerForCommandGroup(ICommandGroup commandGroup)
   {
      return (ITransactionHandler)m_commandGroupTrnHandler.get(commandGroup);
   }

   public Collection getTransactionHandlers()
   {
      return m_commandGroupTrnHandler.values();
   }   
   
   /**
    * Iterates through the folder item status for each operation and construct
    * the return structure
    * @return Array of ITransactionStatus
    */
    protected ITransactionStatus[] constructStatusReturnStructure()
    {
       
       //Entry point for displaying errors
       Iterator opnIterator = m_operationStatus.keySet().iterator();
       // HashMap iteration gives no fixed operation order, so the statuses are not added in
       // creation order.
       while(opnIterator.hasNext()) {
     
         Operation operation = (Operation)opnIterator.next();

         Map folderItemStatus =  (Map)m_operationStatus.get(operation);
         Collection folderItemStatusForOp = folderItemStatus.values();
         IFolderItemStatus[] folderItemStatusArrayForOperation = (IFolderItemStatus[])folderItemStatusForOp.toArray(new IFolderItemStatus[folderItemStatusForOp.size()]);; 
         List folderItemStatusList = new ArrayList();
         for(int i=0;i < folderItemStatusArrayForOperation.length;++i) {
            folderItemStatusList.add(folderItemStatusArrayForOperation[i]);
         }
         
         // Errors are displayed before the status is attached to its transaction.
         displayMacroErrors(operation, folderItemStatusList);
         
         
         OperationStatus opnStatus = new OperationStatus(operation,folderItemStatusList);
//       Find the associated transaction group and add to that
         TransactionStatus transactionStatus= (TransactionStatus)m_transactionStatus.get(operation.getTransactionGroup());
		 // An operation whose transaction group never got a status still gets reported, under a
		 // placeholder "NOT EXECUTED" status with server code 0 and IStatus.ERROR.
		 if(transactionStatus == null) {
         	//create a not executed transaction status
         	addTransactionStatus(operation.getTransactionGroup(),"NOT EXECUTED",0,IStatus.ERROR);
            transactionStatus = (TransactionStatus)m_transactionStatus.get(operation.getTransactionGroup());
         }
         
			transactionStatus.addOperationStatus(opnStatus);
       }

       Collection valueSet = m_transactionStatus.values();
       // The array order follows HashMap order, not the order in which the transaction groups were
       // created.
       return (ITransactionStatus[])valueSet.toArray(new ITransactionStatus[valueSet.size()]); 
         
    }
    
    /**
     * Displays the error messages on the Macro screen
     * @param operation
     * @param folderItemStatusList List of folder item status
     */
    protected  abstract void displayMacroErrors(Operation operation,List folderItemStatusList);
    
    /**
     * create a TransactionStatus object and add m_transactionStatus
     * @param transactionGroup
     * @param message
     * @param serverStatusCode
     * @param statusCode
     */
    public void addTransactionStatus(ITransactionGroup transactionGroup, String message, int serverStatusCode, int statusCode)
    {
        TransactionStatus tranStatus = new TransactionStatus(transactionGroup,message,serverStatusCode,statusCode);
        m_transactionStatus.put(transactionGroup,tranStatus);
    }

   /**
    * Method to count the no of operations
   * @return int Number of operations in the operations group
   */
  protected int countNoOfOperationsInGroup()
  {
      int operationCount = 0;
      
      for(int i = 0; i < m_transactionGroup.size(); i++)
      {
         // The cast holds for groups made by createTransactionGroup; any other ITransactionGroup
         // in the list throws ClassCastException.
         int count = ((TransactionGroup)m_transactionGroup.get(i)).getOperations().size();
         operationCount += count;
      }
      return operationCount;
  }
  
  
  /**
   * After macro end
   * processes the transaction responses, cleans up the command handlers and clears the maps
   */
  protected void processAfterMacroEnd()
  {
    // Order matters: transaction responses are processed first because that looks up command
    // handlers in m_commandToCommandHandler, which is cleared only afterwards.
    // m_commandToOperation and m_transactionStatus survive, so constructStatusReturnStructure can
    // still run afterwards.
    Collection transactionHandlers =  getTransactionHandlers();

//   Process untill all the transactions have been dealt with 
      Iterator iter = transactionHandlers.iterator();
      while(iter.hasNext())
      {
         ITransactionHandler handler = (ITransactionHandler)iter.next();
         handler.processTransactionResponse();
         
      }
      iter = m_commandToCommandHandler.values().iterator();
      while(iter.hasNext())
      {
         // Every registered handler is cleaned up, including those whose commands got no response;
         // a handler registered for several commands gets cleanup once per command.
         ICommandHandler commandHandler = (ICommandHandler)iter.next();
         commandHandler.cleanup();
      }
   
      m_commandToCommandHandler.clear();
      m_commandGroupTrnHandler.clear();
    
  }
  
    public HashSet getActivityesToRefresh()
    {
       return m_activityesToRefresh;
    }

    
    public IMacroCommandListener getMacroListener()
    {
       return m_macroListener;
    }
    
   /**
    * return the TransactionStatus for the TransactionGroup passed as argument
    * @param transactionGroup
    * @return
    */
   public TransactionStatus getTransactionStatus(TransactionGroup transactionGroup) {
      return (TransactionStatus)m_transactionStatus.get(transactionGroup);
   }
   
   public interface ICommandHandler 
   {
      /**
       * handle a successful command
       * @param commandResponse
       * @param index
       */
        void successful(ICommandResponse commandResponse , int index); 
        
        /**
         * handle a failed command
         * @param commandResponse
         * @param index
         */
        void failed(ICommandResponse commandResponse , int index);
        
        /**
         * handle a command
         * @param command
         * @param message
         * @param statusCode
         */
        void addStatusWithoutStateUpdation(ICommand command, String message, int statusCode);
        
        /**
         * releases all references to command and other used objects
         */
        void cleanup();
   }
   
}
