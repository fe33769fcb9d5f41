/*
 * Batches several expand-property reports, each bound to a set of resources, into a single
 * multi-report request when possible. execute builds one request item per report and a flat list
 * of all resources in the same order. It sends the batch only if every resource shares one
 * connection and the repository offers the multi report. It matches the multi-status entries back
 * to the resources by position. In every other case it falls back to running each report on each
 * resource separately and records failures on the resources.
 */
package com.dranero.dtr.client.lib.deltavlib.impl;

import com.dranero.dtr.client.lib.protocol.IResponse;
import com.dranero.dtr.client.lib.protocol.entities.MultiStatusEntity;
import com.dranero.dtr.client.lib.protocol.entities.PropertyElement;
import com.dranero.dtr.client.lib.protocol.entities.ResourceElement;
import com.dranero.dtr.client.lib.deltavlib.ERepositoryFunctionality;
import com.dranero.dtr.client.lib.deltavlib.IResource;
import com.dranero.dtr.client.lib.deltavlib.VcmFailure;
import com.dranero.dtr.client.lib.deltavlib.connection.IConnectionIdentifier;
import com.dranero.dtr.client.lib.deltavlib.factory.RepositoryOptionsAccess;
import com.dranero.dtr.client.lib.deltavlib.xcm.IExpandPropertyReport;
import com.dranero.dtr.client.lib.deltavlib.xcm.IMultiExpandPropertyReport;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

public class MultiExpandPropertyReport implements IMultiExpandPropertyReport {

	/**
	 * Keys are clones of the added reports, so later changes to the caller's report object do not
	 * affect what is sent; values are the resource arrays.
	 */
	private HashMap expandPropertyReports = new HashMap();
	
	public void add(IExpandPropertyReport expandPropertyReport, IResource resource) {
		add(expandPropertyReport, new IResource[] {resource});
	}
	
	public void add(IExpandPropertyReport expandPropertyReport, IResource[] resources) {
		// A null report or null resource array is dropped silently.
		if (expandPropertyReport != null && resources != null) {
			this.expandPropertyReports.put(((ExpandPropertyReport)expandPropertyReport).clone(), resources);
		}
	}
	
	public void execute() throws VcmFailure {
		try {
			IConnectionIdentifier connectionIdentifier = null;
			LinkedList allResources = new LinkedList();
			com.dranero.dtr.client.lib.protocol.requests.xcm.MultiExpandPropertyReport multiExpandPropertyReportRequest = new com.dranero.dtr.client.lib.protocol.requests.xcm.MultiExpandPropertyReport();
			// The same map iteration fills both the request items and allResources. Response entry
			// i therefore lines up with resource i.
			Iterator it = this.expandPropertyReports.keySet().iterator();
			while (it.hasNext()) {
				ExpandPropertyReport expandPropertyReport = (ExpandPropertyReport)it.next();
				IResource[] resources = (IResource[])this.expandPropertyReports.get(expandPropertyReport);
				String resPaths[] = new String[resources.length];
				for (int i = 0 ; i < resources.length ; i++) {
					allResources.add(resources[i]);
					resPaths[i]=resources[i].getEncodedPath();
					// The first resource fixes the connection; any resource on a different one
					// throws, and the catch below switches to per-resource reports.
					connectionIdentifier = getAndCheckConnectionIdentifier(connectionIdentifier, resources[i]);
				}
				com.dranero.dtr.client.lib.protocol.requests.dav.ExpandPropertyReport expandPropReport = multiExpandPropertyReportRequest.addItems(resPaths);
				expandPropertyReport.populateProtocolExpandPropertyReport(expandPropReport);
			}
			// With no resources at all the identifier stays null and nothing is sent.
			if (connectionIdentifier != null) {
				// A null functionality means the repository does not offer the multi report, so
				// the work is split into single reports.
				if (RepositoryOptionsAccess.getInstance().getFunctionality(connectionIdentifier, ERepositoryFunctionality.MULTI_EXPAND_PROPERTY_REPORT) != null) {
					IResponse response = DeltavCommand.execute(connectionIdentifier, multiExpandPropertyReportRequest);
					// 207 is the WebDAV Multi-Status code; any other status fails the whole batch.
					if (response.getStatus() == 207) {
						MultiStatusEntity responseEntity = null;
						if ("MultiStatusEntity".equals(response.getEntityType())) {
							responseEntity = (MultiStatusEntity)response.getEntity();
						}
						for (int i = 0 ; i < responseEntity.countResources() && i < allResources.size() ; i++) {
							ResourceElement resourceElement = responseEntity.getResource(i);
							AbstractResource resource = (AbstractResource)allResources.get(i);
							// The path check ignores case and also accepts a response path lacking
							// the trailing slash. Example: resource "/a/b/" matches response
							// "/a/b".
							if (!resource.getEncodedPath().equalsIgnoreCase(resourceElement.getPath()) && !resource.getEncodedPath().equalsIgnoreCase(resourceElement.getPath() + "/")) {
								throw new VcmFailure("expected resource [" + resource.getEncodedPath() + "] in response, but found resource [" + resourceElement.getPath() + "]");
							}
							// A code of -1 is handled like 200, so properties are applied rather
							// than an error status being set.
							if (resourceElement.getStatusCode() == 200 || resourceElement.getStatusCode() == -1) {
								Iterator propIt = resourceElement.getProperties();
								while (propIt.hasNext()) {
									PropertyElement propertyElement = (PropertyElement)propIt.next();
									resource.localSetProperty(propertyElement);
								}
							} else {
								resource.setResourceStatus(resourceElement.getStatusCode(), resourceElement.getStatusDescription(), resourceElement.getErrorCondition());
							}
						}
						// The count check runs after the loop. Any mismatch therefore fails only
						// once the overlapping entries have already been applied.
						if (responseEntity.countResources() != allResources.size()) {
							throw new VcmFailure("fired multiExpandPropertyReport for [" + allResources.size() + "] resources, but retrieved response with [" + responseEntity.countResources() + "] resources");
						}
					} else {
	        	throw new VcmFailure("expected a multi status response, got [" + response.getStatus() + "]");
					}
				} else {
					executeInMultipleSingleExpandPropertyReports();
				}
			}
		} catch (VcmFailure e) {
			// Only the message thrown by getAndCheckConnectionIdentifier triggers the fallback;
			// every other failure propagates.
			if (e.getMessage().equalsIgnoreCase("resources have different connection identifiers")) {
				executeInMultipleSingleExpandPropertyReports();
			} else {
				throw e;
			}
		}
	}
	
	/**
	 * Failures are stored on each resource's status instead of being thrown, so one failing
	 * resource does not stop the rest.
	 */
	private void executeInMultipleSingleExpandPropertyReports() {
		Iterator it = this.expandPropertyReports.keySet().iterator();
		while (it.hasNext()) {
			ExpandPropertyReport expandPropertyReport = (ExpandPropertyReport)it.next();
			IResource[] resources = (IResource[])this.expandPropertyReports.get(expandPropertyReport);
			for (int i = 0 ; i < resources.length ; i++) {
				try {
					expandPropertyReport.execute(resources[i]);
				} catch (VcmFailure e) {
					((AbstractResource)resources[i]).setResourceStatus(e.getStatusCode(), e.getMessage(), e.getCondition());
				}
			}
		}		
	}
	
	/**
	 * Helper method to recognize if a list of resources are all on the same connection.
	 * 
	 * @param connectionIdentifier the former connectionIdentifier 
	 * @param resource the next resource
	 * @return the connection identifier for this resource
	 * @throws VcmFailure if the given resource has a different connection identifier
	 */
	private IConnectionIdentifier getAndCheckConnectionIdentifier(
			IConnectionIdentifier connectionIdentifier, IResource resource) throws VcmFailure {
		// Connections are compared with equals against the identifier taken from the first
		// resource.
		if (connectionIdentifier!=null) {
			if (connectionIdentifier.equals(resource.getConnectionIdentifier())) {
				return connectionIdentifier;
			} else {
				throw new VcmFailure("resources have different connection identifiers");
			}
		} else {
			return resource.getConnectionIdentifier();
		}
	}
}
