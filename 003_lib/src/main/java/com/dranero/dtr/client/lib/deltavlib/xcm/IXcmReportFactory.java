package com.dranero.dtr.client.lib.deltavlib.xcm;

import com.dranero.dtr.client.lib.deltavlib.IWorkspace;
import com.dranero.dtr.client.lib.deltavlib.connection.IConnectionIdentifier;

/**
 *  Factory class for XCM reports.
 */
public interface IXcmReportFactory {
	/**
	 * Returns a report for specified connection.
	 * @param connectionID ID of the connection that should be used for this resource
	 * @param basePath 
	 */
	public IWorkspaceReport createWorkspaceReport(int connectionID, String basePath);
	/**
	 * Returns a report for specified connection.
	 * @param cid connection identifier of the connection that should be used for this resource
	 * @param basePath 
	 */
	public IWorkspaceReport createWorkspaceReport(IConnectionIdentifier cid, String basePath);
	/**
	 * Returns a query to create workspace reports.
	 */
	public IWorkspaceQuery createWorkspaceQuery();

	/**
	 * Returns a report for specified connection.
	 * @param connectionID ID of the connection that should be used for this resource
	 * @param basePath 
	 */
	public IVersionSetGroupReport createVersionSetGroupReport(int connectionID, String basePath);
	/**
	 * Returns a report for specified connection.
	 * @param cid connection identifier of the connection that should be used for this resource
	 * @param basePath 
	 */
	public IVersionSetGroupReport createVersionSetGroupReport(IConnectionIdentifier cid, String basePath);
	/**
	 * Returns a query to create versionsetgroup reports.
	 */
	public IVersionSetGroupQuery createVersionSetGroupQuery();
	
	/**
	 * Returns a <code>ActivityReport</code> for the repository linked to connnection with the given connection ID.
	 * @param connectionID connection ID.
	 * @param basePath 
	 * @return activity report
	 */
	public IActivityReport createActivityReport(int connectionID, String basePath);

	/**
	 * Returns a <code>ActivityReport</code> for the repository linked to connnection with the given connection ID.
	 * @param cid connection identifier of the connection that should be used for this resource
	 * @param basePath
	 * @return activity report
	 */
	public IActivityReport createActivityReport(IConnectionIdentifier cid, String basePath);

	/**
	 * Returns an <code>IActivityQuery</code> object.
	 * @return activity query
	 */
	public IActivityQuery createActivityQuery();

	/**
	 * Returns an <code>ActivityIntersectionReport</code> for the repository linked to connnection with the given connection ID.
	 * @param connectionID ID of the connection that should be used for this resource
	 * @param basePath 
	 * @return activity intersection report
	 */
	public IActivityIntersectionReport createActivityIntersectionReport(int connectionID, String basePath);

	/**
	 * Returns an <code>ActivityIntersectionReport</code> for the repository linked to connection with the given connection ID.
	 * @param cid connection identifier of the connection that should be used for this resource
	 * @param basePath 
	 * @return activity intersection report
	 */
	public IActivityIntersectionReport createActivityIntersectionReport(IConnectionIdentifier cid, String basePath);
	
	/** 
	 * Returns an <code>ActivitySequenceNumReport</code> for the repository linked
	 * to connnection with the given connection ID.
	 * @param connectionID ID of the connection that should be used for this resource
	 * @param basePath 
	 * @return the activity sequence number report
	 * */
	public IActivitySequenceNumReport createActivitySequenceNumReport(int connectionID, String basePath);
	
	/** 
	 * Returns an <code>ActivitySequenceNumReport</code> for the repository linked
	 * to connnection with the given connection ID.
	 * @param cid connection identifier of the connection that should be used for this resource
	 * @param basePath 
	 * @return the activity sequence number report
	 * */
	public IActivitySequenceNumReport createActivitySequenceNumReport(IConnectionIdentifier cid, String basePath);

	/** Returns an <code>ActivityIntersectionReport</code> for the repository linked to connnection 
	 * with the given connection ID.
	 * 
	 * @param connectionID ID of the connection that should be used for this resource
	 * @return activity intersection report
	 */
	public IActivityIntersectionReport createActivityIntersectionReport(int connectionID);

	/** Returns an <code>ActivityIntersectionReport</code> for the repository linked to connnection 
	 * with the given connection ID.
	 * 
	 * @param cid connection identifier of the connection that should be used for this resource
	 * @return activity intersection report
	 */
	public IActivityIntersectionReport createActivityIntersectionReport(IConnectionIdentifier cid);
	
	/**
	 * Returns a <code>CollisionReport</code> for the repository linked to connnection with the given 
	 * connection ID.
	 * 
	 * @param connectionID ID of the connection that should be used for this resource
	 * @param basePath 
	 * @return the collision report
	 */
	public ICollisionReport createCollisionReport(int connectionID, String basePath);

	/**
	 * Returns a <code>CollisionReport</code> for the repository linked to connnection with the given 
	 * connection ID.
	 * 
	 * @param cid connection identifier of the connection that should be used for this resource
	 * @param basePath 
	 * @return the collision report
	 */
	public ICollisionReport createCollisionReport(IConnectionIdentifier cid, String basePath);

	/**
	 * Returns a <code>CollisionQuery</code> object.
	 * 
	 * @return collision query
	 */
	public ICollisionQuery createCollisionQuery();

	/**
	 * Returns a group restriction for restricting member of a vsg or workspace to such a group.
	 * @return group restriction factory method
	 */
	public IGroupRestriction createGroupRestriction();

	/**
	 * Returns a property report for a given element node.
	 * @return expand property report
	 */
	public IExpandPropertyReport createExpandPropertyReport();

	/**
	 * Returns a property report for a given collection of element nodes.
	 * @return multi expand property report
	 */

	public IMultiExpandPropertyReport createMultiExpandPropertyReport();

    
	/**
	 * Returns an <code>IntegrationReport</code> for the repository linked to connnection with the given connection ID.
	 * @param cid ID of the connection that should be used for this resource
	 * @return integration report
	 */
	 public IIntegrationReport createIntegrationReport(IConnectionIdentifier cid);
	 
	 /**
	  * Returns an <code>IIntegrationQuery</code> object.
	  * @return integration query
	  */

	 public IIntegrationQuery createIntegrationQuery(IWorkspace ws);

}
