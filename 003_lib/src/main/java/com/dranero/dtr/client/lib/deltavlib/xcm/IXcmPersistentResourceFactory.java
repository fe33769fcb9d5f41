package com.dranero.dtr.client.lib.deltavlib.xcm;

import com.dranero.dtr.client.lib.deltavlib.IFusion;
import com.dranero.dtr.client.lib.deltavlib.IPersistentResourceFactory;
import com.dranero.dtr.client.lib.deltavlib.IWorkspace;
import com.dranero.dtr.client.lib.deltavlib.VcmFailure;
import com.dranero.dtr.client.lib.deltavlib.connection.IConnectionIdentifier;

/**
 * Provides XCM-specific methods to create Java representations for resources in persistent
 * style. In this interface, methods to create the following
 * are defined:
 * <ul>
 *  <li>Workspace</li>
 *  <li>Fusion</li>
 *  <li>VersionSetGroup</li>
 *  <li>PropagationList</li>
 * </ul>
 * Additionally, this factory inhearits the base methods from <code>IPersistentResourceFactory</code>.
 *
 */
public interface IXcmPersistentResourceFactory extends IPersistentResourceFactory {
	/**
	 * Creates a Java representation for a Workspace in a persistent style.
	 * @param connectionID ID of the connection that should be used for this resource
	 * @param path The path of the workspace.
	 * @return a Java representation for a Workspace in a persistent style
	 * @throws VcmFailure
	 */
	public IXcmWorkspace createXcmWorkspace(int connectionID, String path) 
	throws VcmFailure;

	/**
	 * Creates a Java representation for a Workspace in a persistent style.
	 * @param cid connection identifier of the connection that should be used for this resource
	 * @param path The path of the workspace.
	 * @return a Java representation for a Workspace in a persistent style
	 * @throws VcmFailure
	 */
	public IXcmWorkspace createXcmWorkspace(IConnectionIdentifier cid, String path) 
	throws VcmFailure;

	/**
	 * Creates a Java representation for an ExplicitVersionSetGroup in a persistent style.
	 * This only creates the object representation, it is NOT a resource creation
	 *
	 * @param connectionID ID of the connection that should be used for this resource
	 * @param path The path of the resource.
	 * @param pid the PersistentId of the new group
	 * @param ws the Workspace in which this group will live
	 * @param gtype the type of this new group (PROHIBIT or NOTIFY)
	 * @param initialOpenState the initial state of this new group (open or closed)
	 * @param externalState the external state of this new group
	 * @param vsArray array of VersionSets to include in this group
	 * @param subgroupsArray array of subgroups to include in this group
	 * 
	 * @return a Java representation for an ExplicitVersionSetGroup in a persistent style
	 * @throws VcmFailure
	 */
	public IExplicitVersionSetGroup createExplicitVersionSetGroup(int connectionID, 
			String path,
			String pid, 
			IWorkspace ws, 
			VersionSetGroupType gtype,
			VersionSetGroupState initialOpenState,
			Integer externalState,
			IVersionSet[] vsArray,
			IVersionSetGroup[] subgroupsArray) throws VcmFailure;

	/**
	 * Creates a Java representation for an ExplicitVersionSetGroup in a persistent style.
	 * This only creates the object representation, it is NOT a resource creation
	 *
	 * @param cid connection identifier of the connection that should be used for this resource
	 * @param path The path of the resource.
	 * @param pid the PersistentId of the new group
	 * @param ws the Workspace in which this group will live
	 * @param gtype the type of this new group (PROHIBIT or NOTIFY)
	 * @param initialOpenState the initial state of this new group (open or closed)
	 * @param externalState the external state of this new group
	 * @param vsArray array of VersionSets to include in this group
	 * @param subgroupsArray array of subgroups to include in this group
	 * 
	 * @return a Java representation for an ExplicitVersionSetGroup in a persistent style
	 * @throws VcmFailure
	 */
	public IExplicitVersionSetGroup createExplicitVersionSetGroup(IConnectionIdentifier cid,
			String path,
			String pid, 
			IWorkspace ws, 
			VersionSetGroupType gtype,
			VersionSetGroupState initialOpenState,
			Integer externalState,
			IVersionSet[] vsArray,
			IVersionSetGroup[] subgroupsArray) throws VcmFailure;

	/**
	 * Creates a Java representation for a Fusion in a persistent style.
	 * @param connectionID ID of the connection that should be used for this resource
	 * @param path The path of the object
	 * @return a Java representation for a Fusion in a persistent style
	 * @throws VcmFailure
	 */
	public IFusion createFusion(int connectionID, String path) 
	throws VcmFailure;

	/**
	 * Creates a Java representation for a Fusion in a persistent style.
	 * @param cid connection identifier of the connection that should be used for this resource
	 * @param path The path of the object
	 * @return a Java representation for a Fusion in a persistent style
	 * @throws VcmFailure
	 */
	public IFusion createFusion(IConnectionIdentifier cid, String path) 
	throws VcmFailure;
	
	/**
	 * Creates a Java representation for a PropagationList in a persistent style.
	 * @param connectionID ID of the connection that should be used for this resource
	 * @param path The path of the object
	 * @return a Java representation for a PropagationList in a persistent style
	 * @throws VcmFailure
	 */
	public IPropagationList createPropagationList(int connectionID, String path) 
	throws VcmFailure;

	/**
	 * Creates a Java representation for a PropagationList in a persistent style.
	 * @param cid connection identifier of the connection that should be used for this resource
	 * @param path The path of the object
	 * @return a Java representation for a PropagationList in a persistent style
	 * @throws VcmFailure
	 */
	public IPropagationList createPropagationList(IConnectionIdentifier cid, String path) 
	throws VcmFailure;

}
