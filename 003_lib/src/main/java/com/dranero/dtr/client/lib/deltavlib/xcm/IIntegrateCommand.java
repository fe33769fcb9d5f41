package com.dranero.dtr.client.lib.deltavlib.xcm;

import com.dranero.dtr.client.lib.deltavlib.IWorkspace;
import com.dranero.dtr.client.lib.deltavlib.VcmFailure;

/**
 * IntegrateCommand represents an extension of the RFC3253
 * standard to integrate an activity (the integratedActivity) found in
 * a specified workspace (the integratingWorkspace).
 * <b>Usage:</b> prepare the required information, create the command object
 * and execute it.
 * 
 */
public interface IIntegrateCommand extends ICommand{

	/**
	 * Returns the complete decoded path to the workspace in whose
	 * change set the selected activity has to be integrated.
	 * 
	 * @return complete, decoded path to the workspace in which an
	 *         activity has to be integrated.
	 */
	public String getDecodedWorksapcePath();
	
	/**
	 * Returns the IWorkspace object identified by the
	 * integratingWorkspacePath passed to create(String, String)
	 * 
	 * @return IWorkspace in which to integrate activity
	 */
	public IWorkspace getWorkspace() throws VcmFailure;

	/**
	 * Returns the complete decoded path to the activity that has
	 * to be integrated.
	 * 
	 * @return complete, decoded path to the activity that has to
	 *         be integrated.
	 */
	public String getDecodedIntegrationSourcePath();

	/**
	 * Returns the IVersionSet object identified by the
	 * integratedWorkspacePath passed to create(String, String)
	 * 
	 * @return IVersionSet that needs to be integrated
	 */
	public IVersionSet getIntegrationSource() throws VcmFailure;

	/**
	 * Returns a reference to the option set for this command.
	 * 
	 * @return options for this integrate command.
	 */
	public IIntegrateOptions getIntegrateOption();

	/**
	 * Add a constraint to the query which contains the given restriction 
	 * @param type
	 * @param sequence_min
	 * @param sequence_max
	 */
	public void addVersionSetGroupSpec(VersionSetGroupType type, VersionSetGroupState sequence_min,Integer sequence_max);
	
}
