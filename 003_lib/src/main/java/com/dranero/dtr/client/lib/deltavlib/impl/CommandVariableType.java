/*
 * Describes a kind of command variable by name and type and records which command classes may
 * carry it.
 */
package com.dranero.dtr.client.lib.deltavlib.impl;

import com.dranero.dtr.client.lib.deltavlib.xcm.ICommand;

public class CommandVariableType {

	private String name;
	private String type;
	
	private Class[] supportingCommands;
	
	public CommandVariableType(String name, String type, Class[] supportingCommands) {
		this.name = name;
		this.type = type;
		this.supportingCommands = supportingCommands;
		
	}
	
	public String getDefinition() {
		// Produces name=type, for example activity=href for the name activity and the type href.
		return new StringBuffer().append(name).append("=").append(type).toString();
	}

	public boolean isSupportedBy(ICommand command) {
		// Returns true as soon as the command is an instance of any listed class. An empty array
		// or a null command gives false.
		for (int i = 0; i < supportingCommands.length; i++) {
			if (supportingCommands[i].isInstance(command)) {
				return true;
			}
		}
		return false;
	}
	
	public String getName() {
		return name;
	}

}
