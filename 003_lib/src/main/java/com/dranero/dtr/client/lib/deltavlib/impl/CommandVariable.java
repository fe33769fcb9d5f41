/*
 * Variable tied to one command. Its placeholder text stands for a value that is filled in later
 * through setValue.
 */
package com.dranero.dtr.client.lib.deltavlib.impl;

import com.dranero.dtr.client.lib.deltavlib.xcm.ICommandVariable;

public class CommandVariable  implements ICommandVariable {

	private CommandVariableType type;
	private String value;
	private IInternalCommand command;
	
	public CommandVariable(CommandVariableType type, IInternalCommand command) {
		this.value = null;
		this.type = type;
		this.command = command;
	}
	
	/**
	 * Null until setValue is called, because the constructor sets it to null explicitly.
	 */
	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value; 
	}
	
	public String getPlaceholder() {
		// Builds $commandID:typeName$. For example, command ID c1 and type name activity give
		// $c1:activity$.
		return new StringBuffer().append("$").append(command.getCommandID())
		.append(":").append(type.getName()).append("$").toString();
	}
	
	public CommandVariableType getType() {
		return type;
	}
}
