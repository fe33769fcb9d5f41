/*
 * Read access to recorded requests, as counts or lists, either for all of them or only for those
 * matching a request, a request type or a resource path.
 */
package com.dranero.dtr.client.lib.deltavlib.util.requestobserver;

import java.util.List;

public interface IRequestObservationResult {

	public abstract int getNumberOfFiredRequests();
	public abstract int getNumberOfFiredRequests(Request request);
	public abstract int getNumberOfFiredRequests(RequestType requestType);
	public abstract int getNumberOfFiredRequests(String resourcePath);
	public abstract List getRequests();
	public abstract List getRequests(RequestType requestType);
	public abstract List getRequests(String resourcePath);

}
