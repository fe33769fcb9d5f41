/*
 * Handles the responses of a macro call by passing command and transaction responses to the base
 * listener. Each successful command also advances the group's progress monitor by one.
 */
package com.dranero.dtr.client.lib.vfs;

import com.dranero.dtr.client.lib.deltavlib.xcm.ICommandResponse;
import com.dranero.dtr.client.lib.deltavlib.xcm.IMacroStatus;
import com.dranero.dtr.client.lib.deltavlib.xcm.ITransactionResponse;
import com.dranero.dtr.client.lib.macro.impl.MacroCommandListenerImpl;
import com.dranero.dtr.client.lib.macro.impl.OperationsGroup;
import com.dranero.dtr.client.lib.vfs.impl.VFSOperationsGroup;

/**
  * Listener which interprets the results of a xcc macro call
  */
public class VfsMacroCommandListener extends MacroCommandListenerImpl
{
   public VfsMacroCommandListener(
     OperationsGroup opnGroup)
   {
     super(opnGroup);
   }

   public void onCommandResponse(ICommandResponse commandResponse)
   {
     super.onCommandResponse(commandResponse);
     // Casts the group to VFSOperationsGroup, so a group of any other type causes a
     // ClassCastException on the first command response.
     IVfsBasicProgressMonitor progressMonitor =
     ((VFSOperationsGroup)getOperationsGroup()).getProgressMonitor();
     // Failed commands and a missing monitor leave progress unchanged.
     if ( commandResponse.successful() && progressMonitor != null)
     {
        progressMonitor.onProgress(1);
     }
   }

   public void onTransactionResponse(ITransactionResponse transactionResponse)
   {
     super.onTransactionResponse(transactionResponse);
   }
   /**
    * Does nothing at macro end and does not call the base implementation.
    */
   public void onMacroEnd(IMacroStatus macroStatus)
   {
   }
}
