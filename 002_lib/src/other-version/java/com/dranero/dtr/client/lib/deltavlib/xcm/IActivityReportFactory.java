package com.dranero.dtr.client.lib.deltavlib.xcm;

/**
 * Each report is bound to a propagation mode and a workspace path at creation. A null path means
 * the current workspace.
 */
public interface IActivityReportFactory {
	/**
	 * Generate an instance of an activity report for querying a repository for activity information.
	 * 
	 * @param aPropagationMode
	 *          is used to specify the layer to query for a workspace
	 * @param aWorkspacePath
	 *          must contain the path of the workspace of interest, if the object should be applied
	 *          once per workspace. If the object should be applied to the current workspace, this
	 *          value can be <code>null</code>.
	 * @return a IActivityReport object.
	 */
	IActivityReport createReport(int aPropagationMode, java.lang.String aWorkspacePath);

	/**
	 * Return an activity query object which may be used to restrict a activity selection.
	 * 
	 * @return activity query object.
	 */
	IActivityQuery createQuery();

	/**
	 * Generate a new activity intersection report instance for querying a repository regarding
	 * intersecting activities information.
	 * 
	 * @param aPropagationMode
	 *          is used to specify the layer to query for a workspace.
	 * @param aWorkspacePath
	 *          must contain the path of the workspace of interest, if the object should be applied
	 *          only once per workspace. This parameter can only be used in conjunction with the
	 *          selectTopIntegrationActivities() method. If the object should be applied to the
	 *          current workspace, this value can be <code>null</code>.
	 * @return a IActivityIntersectionReport object.
	 */
	IActivityIntersectionReport createIntersectionReport(int aPropagationMode, String aWorkspacePath);

	/**
	 * Same propagation mode and null-path rule as createReport.
	 */
	IActivitySequenceNumReport create(int aPropagationMode, String aWorkspacePath);
}
