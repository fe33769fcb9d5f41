/*
 * Decides which request types count as observed, using a list of registered types and a list of
 * ignored types. Registering or ignoring a type also removes it from the other list, so the two
 * lists never share a type. Adding a type that is already listed changes nothing. Lookups use
 * RequestType.equals, which compares names ignoring case.
 */
package com.dranero.dtr.client.lib.deltavlib.util.requestobserver;

import java.util.LinkedList;

public class RequestObserverOptions {
	
	private LinkedList registeredRequestTypes = new LinkedList();
	private LinkedList ignoredRequestTypes = new LinkedList();
	
	public void registerRequestTypeForObservation(RequestType requestType) {
		if (!registeredRequestTypes.contains(requestType)) {
			registeredRequestTypes.add(requestType);
		}
		if (ignoredRequestTypes.contains(requestType)) {
			ignoredRequestTypes.remove(requestType);
		}
	}
	
	/**
	 * Unregistering does not add the type to the ignored list, so it goes back to the default
	 * rule.
	 */
	public void unregisterRequestTypeFromObservation(RequestType requestType) {
		if (registeredRequestTypes.contains(requestType)) {
			registeredRequestTypes.remove(requestType);
		}
	}

	public boolean isRequestTypeRegistered(RequestType requestType) {
		return registeredRequestTypes.contains(requestType);
	}

	public void ignoreRequestTypeForObservation(RequestType requestType) {
		if (!ignoredRequestTypes.contains(requestType)) {
			ignoredRequestTypes.add(requestType);
		}
		if (registeredRequestTypes.contains(requestType)) {
			registeredRequestTypes.remove(requestType);
		}			
	}

	public void unignoreRequestTypeFromObservation(RequestType requestType) {
		if (ignoredRequestTypes.contains(requestType)) {
			ignoredRequestTypes.remove(requestType);
		}
	}

	public boolean isRequestTypeIgnored(RequestType requestType) {
		return ignoredRequestTypes.contains(requestType);
	}

	// Registered types take precedence: once any are registered, only those are observed.
	public boolean isRequestTypeObserved(RequestType requestType) {
		// Example: with {GET} registered and {PUT} ignored, only GET is observed. With nothing
		// registered, PROPFIND is observed and PUT is not.
		if (!registeredRequestTypes.isEmpty()) {
			return isRequestTypeRegistered(requestType);
		} else {
			return !isRequestTypeIgnored(requestType);
		}
	}

	/**
	 * After clearing, no type is registered or ignored, so every type is observed.
	 */
	public void clear() {
		registeredRequestTypes.clear();
		ignoredRequestTypes.clear();
	}

}
