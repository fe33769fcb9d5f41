package com.dranero.dtr.client.lib.deltavlib;

import com.dranero.dtr.client.lib.deltavlib.connection.IConnectionIdentifier;
import com.dranero.dtr.client.lib.deltavlib.xcm.IPropagatable;

import java.io.InputStream;

/**
 * A Workspace is considered as a collection for this interface.
 *  
 */
public interface IWorkspace extends com.dranero.dtr.client.lib.deltavlib.ICollection, IPropagatable
{

	/**
	 * @return the current activities of this workspace
	 */
	public IActivity[] getCurrentActivitySet() throws VcmFailure;

	/**
	 * Setter matching getCurrentActivitySet above. It takes the whole activity array in one call.
	 */
	public void setCurrentActivitySet(IActivity[] activitySet) throws VcmFailure;

	/**
	 * Returned as ICollection objects, not as the workspace type.
	 */
	public com.dranero.dtr.client.lib.deltavlib.ICollection[] getBaselineControlledCollectionSet() throws VcmFailure;

	/**
	 * Checked-out resources come back already typed as ICheckedOutResource.
	 */
	public com.dranero.dtr.client.lib.deltavlib.ICheckedOutResource[] getCheckoutSet() throws VcmFailure;

	/**
	 * Exports the given activity for relocation.
	 */
	public InputStream exportForRelocation(int connectionTemplateID, String activityPath) throws VcmFailure;
	
	/**
	 * Exports the given activity for relocation.
	 */
	public InputStream exportForRelocation(IConnectionIdentifier cid, String activityPath) throws VcmFailure;
	
	/**
	 * Exports the given activity for relocation to the destination workspace.
	 */
	public InputStream exportForRelocation(int connectionTemplateID, String activityPath, String destinationWorkspacePath) throws VcmFailure;
	
	/**
	 * Exports the given activity for relocation to the destination workspace.
	 */
	public InputStream exportForRelocation(IConnectionIdentifier cid, String activityPath, String destinationWorkspacePath) throws VcmFailure;

    /**
     * Closes the workspace.
     *
     * @param comment the comment for the operation
     */
    public void close(String comment) throws VcmFailure;
    
    /**
     * Re-opens the workspace.
     *
     * @param restore whether a removed workspace is to be restored
     * @param comment the comment for the operation
     */
    public void reopen(boolean restore, String comment) throws VcmFailure;

    /**
     * Removes the workspace.
     */
    public void remove() throws VcmFailure;

    /**
     * Separate from remove(), which this interface redeclares above. Both declare VcmFailure, so
     * even a forced removal can fail.
     */
    public void forceRemove() throws VcmFailure;

}
