package com.dranero.dtr.client.lib.macro.impl;

import com.dranero.dtr.client.lib.deltavlib.xcm.ICommand;
import com.dranero.dtr.client.lib.macro.IOperationsGroup;
import com.dranero.dtr.client.lib.macro.ITransactionGroup;
import com.dranero.dtr.client.lib.macro.operations.Operation;
import com.dranero.dtr.client.lib.util.PathUtilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Collects the commands of one transaction and indexes them by resource path. Each add or remove
 * is mirrored into the owning OperationsGroup's command maps.
 */
public class TransactionGroup
   implements ITransactionGroup
{
   protected List m_operations;
   private boolean m_transactional;
   private IOperationsGroup m_operationsGroup;
   /**
    * Keys always pass through assureTrailingSeparator, so every lookup must normalize the path the
    * same way.
    */
   private HashMap m_pathToCommand;
   List m_commands;
   
   public TransactionGroup(IOperationsGroup opnGroup, boolean transactional)
   {
         m_transactional = transactional;
      m_operations = new ArrayList();
      m_operationsGroup = opnGroup;
      m_pathToCommand = new HashMap();
      m_commands = new ArrayList();
   }

   
    public List getOperations()
    {
        return m_operations;
    }
    
    public boolean isTransactional()
    {
        return m_transactional;
    }

    /**
     * method to add a command to the transaction group
     * @param command
     *@param commandHandler
     * @param operation
     */
    public void addCommand(ICommand command, OperationsGroup.ICommandHandler commandHandler, Operation operation, String resourcePath)
    {
      // m_commands keeps duplicates, but the per-path list holds each command only once.
      m_commands.add(command);
      if(resourcePath != null) {
         resourcePath =  PathUtilities.assureTrailingSeparator(resourcePath,PathUtilities.REMOTE_FILESERVICE);
         ArrayList cmdList = (ArrayList)m_pathToCommand.get(resourcePath);
         if(cmdList == null) {
            cmdList = new ArrayList();
            m_pathToCommand.put(resourcePath,cmdList);
         }
         if(!cmdList.contains(command)) {
         cmdList.add(command);
         }
      } 
       ((OperationsGroup)m_operationsGroup).addToCommandsMap(command,commandHandler,operation);
    }
    
    /**
     * method to remove a command from  the transaction group
     * @param command
     */
    public void removeCommand(ICommand command,String resourcePath)
    {
      // List.remove drops only the first occurrence of a command that was added more than once.
      m_commands.remove(command);
      if(resourcePath != null) {
         resourcePath =  PathUtilities.assureTrailingSeparator(resourcePath,PathUtilities.REMOTE_FILESERVICE);
         ArrayList cmdList = (ArrayList)m_pathToCommand.get(resourcePath);
         if(cmdList != null) {
            cmdList.remove(command);
            // Empty lists are dropped, so getCommandsForPath returns null rather than an empty
            // array for that path.
            if(cmdList.size() == 0) {
               m_pathToCommand.remove(resourcePath);
            }
         }
      }   
       ((OperationsGroup)m_operationsGroup).removeFromCommandsMap(command);
    }
    
    /**
    * get the command that was used on the resource path
    * @param resourcePath
    * @return ICommand
    */
    public ICommand getCommandForPath(String resourcePath)
    {
      resourcePath =  PathUtilities.assureTrailingSeparator(resourcePath,PathUtilities.REMOTE_FILESERVICE);
        ArrayList commandList = (ArrayList)m_pathToCommand.get(resourcePath);
       if(commandList == null || commandList.size() == 0) return null;
//      There could be cases when there are more than one command for the path but we return the first in this case
         return (ICommand)commandList.get(0);
    }
    
    /**
     * get the commands that were used on the resource path
     * @param resourcePath
     * @return ICommand[]
     */
     public ICommand[] getCommandsForPath(String resourcePath)
     {
       resourcePath =  PathUtilities.assureTrailingSeparator(resourcePath,PathUtilities.REMOTE_FILESERVICE);
       ArrayList l = (ArrayList)m_pathToCommand.get(resourcePath);
       
       // null when no command is recorded for the path, never an empty array.
       if(l == null) return null;
         return (ICommand[])l.toArray(new ICommand[l.size()]);
     }
    
     /**
      * Access method for the m_commands
      * @return
      */
    public List getCommands()
    {
       return m_commands;
    }
    
    public IOperationsGroup getOperationsGroup()
    {
       return m_operationsGroup;
    }
    
    /**
     * Clears the m_commands
     */
    public void clearTransactionGroup()
    {
       // Only the commands and the path index are cleared; m_operations and the OperationsGroup
       // maps keep their entries.
       m_commands.clear();
       m_pathToCommand.clear();
    }
    
}
