package com.dranero.dtr.client.lib.deltavlib.xcm;

import com.dranero.dtr.client.lib.deltavlib.IActivity;
import com.dranero.dtr.client.lib.deltavlib.VcmFailure;

/**
 * All selects take a query built by IActivityReportFactory.createQuery. The composite variants
 * also take the property selection from ActivityCompositeDef.
 */
public interface IActivityReport {

	/**
	 * Select and return a array of activities from the repository which matching the given query.
	 * 
	 * @param aQuery
	 *          . should not be <em>null</em>.
	 * @return resultset activities which matching the given query.
	 * @throws VcmFailure
	 */
	IActivity[] select(IActivityQuery aQuery) throws VcmFailure;

	/**
	 * Select and return activity composites with specified included activity composite information.
	 * 
	 * @param aQuery
	 *          should not be <em>null</em>.
	 * @param aActivityCompositeDef
	 * @return activity composite from repository.
	 * @throws VcmFailure
	 */
	IActivityComposite[] select(IActivityQuery aQuery, ActivityCompositeDef aActivityCompositeDef)
			throws VcmFailure;

	/**
	 * Uses the same query and composite definition as select, but returns the version sets in one
	 * holder.
	 */
	IVersionSetHolder selectVersionSet(IActivityQuery aQuery, ActivityCompositeDef aActivityCompositeDef)
			throws VcmFailure;

	/**
	 * Returns one propagation list per result, under the same query rules as select.
	 */
	IPropagationList[] selectPropagationLists(IActivityQuery query) throws VcmFailure;
}
