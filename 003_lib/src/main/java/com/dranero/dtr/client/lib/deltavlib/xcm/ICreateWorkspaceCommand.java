package com.dranero.dtr.client.lib.deltavlib.xcm;

/**
 * CreateWorkspaceCommand represents an extension of the RFC3253
 * standard to create a workspace in the repository.<br>
 * <b>Usage:</b> prepare the required information, create the command object
 * and execute it.
 * 
 */
public interface ICreateWorkspaceCommand extends ICommand {
	
	/**
	 * Returns the complete decoded path to the workspace that is about
	 * to be created.
	 * 
	 * @return complete, decoded path to the workspace that is about
	 *         to be created
	 */
	public String getDecodedWorkspacePath();

}
