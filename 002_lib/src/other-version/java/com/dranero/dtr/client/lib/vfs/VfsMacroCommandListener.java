/*
 * A macro command listener for the VFS. It passes command and transaction responses straight to
 * MacroCommandListenerImpl and gives the operations group to the base constructor. Its onMacroEnd
 * has an empty body, so the inherited end-of-macro handling never runs for this listener.
 */
package com.dranero.dtr.client.lib.vfs;

import com.dranero.dtr.client.lib.deltavlib.xcm.ICommandResponse;
import com.dranero.dtr.client.lib.deltavlib.xcm.IMacroStatus;
import com.dranero.dtr.client.lib.deltavlib.xcm.ITransactionResponse;
import com.dranero.dtr.client.lib.macro.impl.MacroCommandListenerImpl;
import com.dranero.dtr.client.lib.macro.impl.OperationsGroup;

public class VfsMacroCommandListener extends MacroCommandListenerImpl
{

	public VfsMacroCommandListener(OperationsGroup opnGroup)
	{
		super(opnGroup);
	}

	@Override
	public void onCommandResponse(ICommandResponse commandResponse)
	{
		super.onCommandResponse(commandResponse);
	}

	public void onMacroEnd(IMacroStatus macroStatus)
	{
		// don't call super.onMacroEnd
	}

	@Override
	public void onTransactionResponse(ITransactionResponse transactionResponse)
	{
		super.onTransactionResponse(transactionResponse);
	}

}
