package com.dranero.dtr.client.lib.deltavlib;

import com.dranero.dtr.client.lib.deltavlib.xcm.IPropagationList;

/**
 * A collection that hold PropagationList resources
 */
public interface IPropagationListCollection extends ICollection
{
	/**
	 * Create a new <code>PropgationList</code> with the given name.
	 * @param name The name of the new PropagationList.
	 * @return the newly created PropgationList or <code>null</code> if the name was already taken
	 * @throws VcmFailure if something went wrong on server side
	 */
	public IPropagationList create(String name) throws VcmFailure;
	/**
	 * List all propagation list resources contained in this collection.
	 * @return The propagation list members.
	 * @throws VcmFailure if something went wrong on server side
	 */
	public IPropagationList[] listPropagationLists() throws VcmFailure;
}
