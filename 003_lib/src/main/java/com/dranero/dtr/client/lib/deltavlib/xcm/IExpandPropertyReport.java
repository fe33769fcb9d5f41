package com.dranero.dtr.client.lib.deltavlib.xcm;

import com.dranero.dtr.client.lib.deltavlib.IResource;
import com.dranero.dtr.client.lib.deltavlib.VcmFailure;
import com.dranero.dtr.client.lib.deltavlib.properties.IPropertyNameIterator;
import com.dranero.dtr.client.lib.deltavlib.properties.PropertyNameDef;

/**
 * The ExpandPropertyReport represents a tree of request policies.
 * Request policies are
 * Expand(DMPropertyNameDef)
 * Expand(String)
 * Include(DMPropertyNameDef).
 * Include(String).
 *
 */
public interface IExpandPropertyReport {

	/**
	 * Add the given property to this ER as a leaf.
	 * Including a new property means, that the request always
	 * includes the specified property into the response
	 * when the report is executed.
	 *
	 * @param propertyName Include this specified property
	 * @return this ExpandPropertyReport
	 */
	public IExpandPropertyReport add(String propertyName);

	/**
	 * Add the given property to this ER as a leaf.
	 * Including a new property means, that the request always
	 * includes the specified property into the response
	 * when the report is executed.
	 *
	 * @param propertyName Include this specified property
	 * @return this ExpandPropertyReport
	 */
	public IExpandPropertyReport add(PropertyNameDef propertyName);

	/**
	 * Add the given properties to this ER as leaves.
	 * Including a new property means, that the request always
	 * includes the specified property into the response
	 * when the report is executed.
	 *
	 * @param propertyNames Include these specified properties
	 * @return this ExpandPropertyReport
	 */
	public IExpandPropertyReport add(String[] propertyNames);

	/**
	 * Add the given properties to this ER as leaves.
	 * Including a new property means, that the request always
	 * includes the specified property into the response
	 * when the report is executed.
	 *
	 * @param propertyNames Include these specified properties
	 * @return this ExpandPropertyReport
	 */
	public IExpandPropertyReport add(PropertyNameDef[] propertyNames);

	/**
	 * Attach an existing ER to this ER as a node.
	 *
	 * @param report Attach this ER as a node to this ER
	 * @return this ExpandPropertyReport
	 */
	public IExpandPropertyReport add(IExpandPropertyReport report);

	/**
	 * Add all properties to this ER as specified by the IPropertyNameIterator.
	 *
	 * @param iterator Add all properties as specified by this Iterator object
	 * @return this ExpandPropertyReport
	 */
	public IExpandPropertyReport add(IPropertyNameIterator iterator);

	/**
	 * Add the given property to this ER as a node and
	 * create a new ER for this node.
	 * Including a new property means, that the request always
	 * includes the specified property into the response
	 * when the report is executed.
	 *
	 * @param name Include this specified property
	 * @return this ExpandPropertyReport
	 */
	public IExpandPropertyReport expand(String name);

	/**
	 * Add the given property to this ER as a node and
	 * create a new ER for this node.
	 * Including a new property means, that the request always
	 * includes the specified property into the response
	 * when the report is executed.
	 *
	 * @param name Include this specified property
	 * @return this ExpandPropertyReport
	 */
	public IExpandPropertyReport expand(PropertyNameDef name);

	/**
	 * Add the given property to this ER as a node and
	 * create a new ER for this node.
	 * Additionally, add each specified property to the
	 * newly created ER as a leaf.
	 * Including a new property means, that the request always
	 * includes the specified property into the response
	 * when the report is executed.
	 *
	 * @param name Include this specified property
	 * @param names Additional leaves for the created new node's ER
	 * @return this ExpandPropertyReport
	 */
	public IExpandPropertyReport expand(String name, String[] names);

	/**
	 * Add the given property to this ER as a node and
	 * create a new ER for this node.
	 * Additionally, add each specified property to the
	 * newly created ER as a leaf.
	 * Including a new property means, that the request always
	 * includes the specified property into the response
	 * when the report is executed.
	 *
	 * @param name Include this specified property
	 * @param names Additional leaves for the created new node's ER
	 * @return this ExpandPropertyReport
	 */
	public IExpandPropertyReport expand(PropertyNameDef name, String[] names);

	/**
	 * Add the given property to this ER as a node and
	 * create a new ER for this node.
	 * Additionally, add each specified property to the
	 * newly created ER as a leaf.
	 * Including a new property means, that the request always
	 * includes the specified property into the response
	 * when the report is executed.
	 *
	 * @param name Include this specified property
	 * @param names Additional leaves for the created new node's ER
	 * @return this ExpandPropertyReport
	 */
	public IExpandPropertyReport expand(String name, PropertyNameDef[] names);

	/**
	 * Add the given property to this ER as a node and
	 * create a new ER for this node.
	 * Additionally, add each specified property to the
	 * newly created ER as a leaf.
	 * Including a new property means, that the request always
	 * includes the specified property into the response
	 * when the report is executed.
	 *
	 * @param name Include this specified property
	 * @param names Additional leaves for the created new node's ER
	 * @return this ExpandPropertyReport
	 */
	public IExpandPropertyReport expand(PropertyNameDef name, PropertyNameDef[] names);

	/**
	 * Add the given property to this ER as a node,
	 * and attach the specified ER to the created new node in this ER. 
	 * Including a new property means, that the request always
	 * includes the specified property into the response
	 * when the report is executed.
	 *
	 * @param name This specified property
	 * @param report Attach this ER as a node to the created node in this ER
	 * @return this ExpandPropertyReport
	 */
	public IExpandPropertyReport expand(String name, IExpandPropertyReport report);

	/**
	 * Add the given property to this ER as a node,
	 * and attach the specified ER to the created new node in this ER. 
	 * Including a new property means, that the request always
	 * includes the specified property into the response
	 * when the report is executed.
	 *
	 * @param name This specified property
	 * @param report Attach this ER as a node to the created node in this ER
	 * @return this ExpandPropertyReport
	 */
	public IExpandPropertyReport expand(PropertyNameDef name, IExpandPropertyReport report);

	/**
	 * Add the given property to this ER as a node,
	 * and add all properties to the created new node in this ER as specified by
	 * the IPropertyNameIterator. 
	 * Including a new property means, that the request always
	 * includes the specified property into the response
	 * when the report is executed.
	 *
	 * @param name This specified property
	 * @param iterator Add all properties as specified by this Iterator object
	 * @return this ExpandPropertyReport
	 */
	public IExpandPropertyReport expand(String name, IPropertyNameIterator iterator);

	/**
	 * Add the given property to this ER as a node,
	 * and add all properties to the created new node in this ER as specified by
	 * the IPropertyNameIterator. 
	 * Including a new property means, that the request always
	 * includes the specified property into the response
	 * when the report is executed.
	 *
	 * @param name This specified property
	 * @param iterator Add all properties as specified by this Iterator object
	 * @return this ExpandPropertyReport
	 */
	public IExpandPropertyReport expand(PropertyNameDef name, IPropertyNameIterator iterator);

	/**
	 * Returns the father node of this ExpandPropertyReport.
	 *
	 * @return Father ER or this, if this is root node.
	 */
	public IExpandPropertyReport close();

	/**
	 * Returns the root node of this PropertyExpandReport.
	 *
	 * @return Root ER or this, if this is root node.
	 */
	public IExpandPropertyReport closeAll();

	/**
	 * Executes this property report for a resource.
	 *
	 * @param resource Resource for which this property report will be
	 *                 executed.
	 */
	public void execute(IResource resource) throws VcmFailure;

	/**
	 * Executes this property report for a list of resources.
	 *
	 * @param resources Resources for which this property report will be
	 *                  executed.
	 */
	public void execute(IResource[] resources) throws VcmFailure;

	/**
	 * Executes this property report for a resource. This implementation
	 * of execute() checks, whether this ER describes a correct
     * IResourceSet which can be signed.
	 *
	 * @param resource Resource for which this property report will be
	 *                 executed.
	 */
	public void checkedExecute(IResource resource) throws VcmFailure;

	/**
	 * Executes this property report for a list of resources. This implementation
	 * of execute() checks, whether this ER describes a correct
	 * IResourceSet which can be signed.
	 *
	 * @param resources Resources for which this property report will be
	 *                  executed.
	 */
	public void checkedExecute(IResource[] resources) throws VcmFailure;

	/**
	 * Check whether the given IResource is initialized.
	 * The resource needs to be executed by its DynObj!=null; otherwise
	 * it's considered uninitialized.
	 *
	 * @param resource Request an expand property report for this specific resource.
	 * @return <code>true</code> if the IResource is initialized,
	 *               <code>false</code> otherwise.
	 */
	public boolean isInitialized(IResource resource);

	/**
	 * Check whether the given list of IResources is initialized.
	 * The resources need to be executed by their DynObj != null;
	 * otherwise they're considered not initialized and this
	 * method will return false.
	 *
	 * @param resources Array of resource for which isInitialized will be called.
	 * @return <code>true</code> iff for each of the given IResources isInitialized() returns <code>true</code>,
	 *         <code>false</code> otherwise.
	 */
	public boolean areInitialized(IResource[] resources);

}
