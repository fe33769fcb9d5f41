package com.dranero.dtr.client.lib.deltavlib.xcm;

import com.dranero.dtr.client.lib.deltavlib.IResource;
import com.dranero.dtr.client.lib.deltavlib.VcmFailure;

/**
 * The IMultiExpandPropertyReport represents a collection of Property Report objects.
 * Request this Property Reports for a list of resources with one
 * server request. A multi expand property report is executed
 * in two steps. First, select resources for which a given property report
 * should be executed, then execute the multi expand property report.
 *
 * 
 */
public interface IMultiExpandPropertyReport {

	/**
	 * Add the given Property Report object to the list of property reports. The property
	 * report will be applied on the given resource.
	 * 
	 * @param report A property report object.
	 * @param resource The resource that will be expanded with the given property report.
	 */
	public void add(IExpandPropertyReport report, IResource resource);

	/**
	 * Add the given Property Report object to the list of property reports. The property
	 * report will be applied on all given resources.
	 * 
	 * @param report A property report object.
	 * @param resources List of resources that will be expandet with the given property report.
	 */
	public void add(IExpandPropertyReport report, IResource[] resources);

	/**
	 * Executes the multi expand property report.
	 *
	 * @throws VcmFailure If property report for a lock protected resource was executed
	 *                            without an existing lock within a workspace.
	 */
	public void execute() throws VcmFailure;
}
