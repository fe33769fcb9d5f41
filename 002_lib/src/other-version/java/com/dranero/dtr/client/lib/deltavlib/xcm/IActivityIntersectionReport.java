package com.dranero.dtr.client.lib.deltavlib.xcm;

import com.dranero.dtr.client.lib.deltavlib.IActivity;
import com.dranero.dtr.client.lib.deltavlib.IWorkspace;
import com.dranero.dtr.client.lib.deltavlib.VcmFailure;

/**
 * Filters the given activities by predecessor and successor relationships. Propagation works
 * within one workspace. Integration looks from a source workspace into a target workspace.
 */
public interface IActivityIntersectionReport {

	/**
	 * Determines set of such activities that have predecessors / successors relationships to the
	 * activity which belongs to the given workspace e.g. that have predecessors / successors
	 * relationships in the source workspaces of the intersection mode determines when there were no
	 * predecessors / successors relationships in a workspace
	 * 
	 * @param workspace
	 *          : Workspace that integrates/propagates the given activities
	 * @param activities
	 * @throws VcmFailure
	 */
	public IActivity[] selectForPropagation(IWorkspace workspace, IActivity[] activities) throws VcmFailure;

	/**
	 * Determines set of such activities that successor relationships to the activity which belongs
	 * to the given source workspaces and and that have successor relationships in the source
	 * workspaces of the intersection mode determines when there were no successor relationships in
	 * the workspace
	 * 
	 * @param sourceWorkspace
	 *          : Workspace that propagates changes for the given activity
	 * @param targetWorkspace
	 *          : Workspace that receives changes for the given activity and where this object
	 *          applies to
	 * @param activities
	 * @throws VcmFailure
	 */
	public IActivity[] selectForIntegration(IWorkspace sourceWorkspace, IWorkspace targetWorkspace,
			IActivity[] activities) throws VcmFailure;

	/**
	 * Bounds the relationship levels examined by the select methods.
	 */
	public void setMaxLevel(int level);

	/**
	 * Returns the level set through setMaxLevel.
	 */
	public int getMaxLevel();

}
