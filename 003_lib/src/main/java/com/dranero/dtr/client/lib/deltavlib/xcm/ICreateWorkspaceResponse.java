package com.dranero.dtr.client.lib.deltavlib.xcm;

import com.dranero.dtr.client.lib.deltavlib.IWorkspace;
import com.dranero.dtr.client.lib.deltavlib.VcmFailure;

/**
 * CreateWorkspaceResponse represents the response object
 * from executing an CreateWorkspaceCommand object in the repository.
 * 
 */
public interface ICreateWorkspaceResponse extends ICommandResponse {

	/**
	 * Returns the IWorkspace object identified by the
	 * workspacePath passed with 
	 * ICreateWorkspaceCommand.create(String)
	 * 
	 * @return Workspace identified by the path passed to create
	 */
	public IWorkspace getWorkspace() throws VcmFailure;

}
