package com.dranero.dtr.client.lib.deltavlib.xcm;

import com.dranero.dtr.client.lib.deltavlib.ICheckedOutResource;

/**
 * Used by createIfNecessary and createCollectionIfNecessary to be aware of
 * implicitly checked out or created resources. 
 *
 * 
 */
	public interface IInitializedResourceCallback {

	/**
	 * Called when a resource has been checked out during a createIfNecessary command.
	 *
	 * @param checkedOutResource resource that has been checked out by the create command.
	 */
	public void checkedOutResource(ICheckedOutResource checkedOutResource);

	/**
	 * Called when a resource has been created during a createCollectionIfNecessary command.
	 *
	 * @param createdResource resource that has been created by the create command.
	 */
	public void createdResource(ICreatedResource createdResource);
}
