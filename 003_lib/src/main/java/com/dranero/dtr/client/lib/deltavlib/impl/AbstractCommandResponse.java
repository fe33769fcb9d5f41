/*
 * Wraps the protocol response to a command, keeping its status code and description and setting a
 * failure message when the status lies outside the 2xx range. successful() is decided only by
 * whether that failure message is set, so a subclass that assigns failureMessage changes the
 * outcome. Subclasses also get two helpers: one writes a value into the command's variables of a
 * given type, and one replaces $commandID:variableName$ references with variable values from
 * commands in the same parent group.
 */
package com.dranero.dtr.client.lib.deltavlib.impl;

import com.dranero.dtr.client.lib.protocol.IResponse;
import com.dranero.dtr.client.lib.protocol.entities.ErrorEntity;
import com.dranero.dtr.client.lib.deltavlib.connection.IConnectionIdentifier;
import com.dranero.dtr.client.lib.deltavlib.xcm.ICommand;
import com.dranero.dtr.client.lib.deltavlib.xcm.ICommandResponse;

import java.util.Iterator;

public abstract class AbstractCommandResponse implements ICommandResponse
{
   private ICommand  command              = null;
   /**
    * Null means success; the field is protected so subclasses may set or clear it after
    * construction.
    */
   protected String  failureMessage       = null;

   /**
    * Stays -1 only until the constructor copies the response status.
    */
   private int       statusCode           = -1;
   private String    statusMessage        = null;

   protected IConnectionIdentifier connectionIdentifier = null;

   public AbstractCommandResponse(ICommand command, IResponse response, IConnectionIdentifier connectionIdentifier)
   {
      this.command = command;

      statusCode = response.getStatus();
      statusMessage = response.getStatusDescription();
      
      this.connectionIdentifier = connectionIdentifier;
      
      // A status below 200 or at 300 or above is a failure: 207 passes, while 199 and 404 fail.
      if(response.getStatus() < 200 || response.getStatus() >= 300 )
      {
         // The status description is the first failure message; non-empty error conditions from an
         // error entity replace it below.
         this.failureMessage = response.getStatusDescription();
         if( response.getEntityType() == "ErrorEntity" )
         {
            String errorCondition = ((ErrorEntity)response.getEntity()).getErrorCondition();
            if( errorCondition != null && !errorCondition.equals("") )
               this.failureMessage = errorCondition;

            // The extended condition is checked last, so when it is non-empty it wins over both
            // the error condition and the status description.
            String extendedErrorCondition = ((ErrorEntity)response.getEntity()).getExtendedCondition();
            if( extendedErrorCondition != null && !extendedErrorCondition.equals("") )
               this.failureMessage = extendedErrorCondition;
         }
      }
   }

   public ICommand getCommand()
   {
      return command;
   }

   public String getFailureMessage()
   {
      return failureMessage;
   }

   public boolean successful()
   {
      return failureMessage == null ? true : false;
   }

   public int getStatusCode()
   {
      return statusCode;
   }

   public String getStatusMessage()
   {
      return statusMessage;
   }

   /**
    * Every variable whose type equals variableType gets the value; the command must be an
    * IInternalCommand, or the cast throws ClassCastException.
    */
   protected void setVariablesValues(CommandVariableType variableType, String value)
   {
      Iterator it = ((IInternalCommand)command).getVariables();

      while(it.hasNext())
      {
         CommandVariable variable = (CommandVariable)it.next();
         if(variable.getType().equals(variableType))
         {
            variable.setValue(value);
         }
      }
   }

   /**
    * This method replaces all variable references in the passed string
    * <parameter> with the real value.
    * 
    * Variable reference: $commandID:variableName$ 
    */
   protected String replaceVariableReferences(String parameter)
   {
      // A null parameter is returned unchanged.
      if(parameter != null)
      {
         int pos1 = parameter.indexOf("$");
         int pos2 = parameter.indexOf("$", pos1+1);

         while(pos1 >= 0 && pos2 >= 0)
         {
            // A pair of dollar signs is only used when a colon lies between them; otherwise the
            // pair is skipped.
            int pos3 = parameter.indexOf(":", pos1);
            if(pos1 < pos3 && pos2 > pos3)
            {
               // For "$c1:rev$" this gives commandID "c1" and variableName "rev".
               String commandID = parameter.substring(pos1+1, pos3);
               String variableName = parameter.substring(pos3+1, pos2);
   
               String variableValue = null;
               // Every command in the parent group with a matching ID is searched, so if several
               // variables match, the last one found wins.
               Iterator it = ((IInternalCommandGroup)command.getParentCommandGroup()).getCommands();
               while(it.hasNext())
               {
                  IInternalCommand ic = (IInternalCommand)it.next();
      
                  if(ic.getCommandID().equals(commandID))
                  {
                     Iterator vIt = ic.getVariables();
                     while(vIt.hasNext()) 
                     {
                        CommandVariable var = (CommandVariable)vIt.next();
                        if(var.getType().getName().equals(variableName))
                        {
                           variableValue = var.getValue();
                        }
                     }
                  }
               }
               
               // A reference that resolves to no value stays in the string as written.
               if(variableValue != null)
               {
                  // For "a/$c1:rev$/b" with rev = "7", the result is "a/7/b".
                  parameter = parameter.substring(0, pos1)
                  + variableValue
                  + parameter.substring(pos2+1);
               }
            }

            // The next search starts just after pos1 in the string as it now stands, which may
            // have been rewritten.
            pos1 = parameter.indexOf("$", pos1+1);
            pos2 = parameter.indexOf("$", pos1+1);
         }
      }

      return parameter;      
   }
}
