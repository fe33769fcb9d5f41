package com.dranero.dtr.client.lib.deltavlib.util.requestobserver;

/**
 *  Objects of this class represent HTTP requests that are sent between the client and the DTR server.
 *
 */
public class Request {
	
	private RequestType requestType = null;
	private String resourcePath = null;
	
	/**
	 *  Constructor.
	 *
	 *	@param requestType
	 *	@param resourcePath
	 *
	 */
	public Request(RequestType requestType, String resourcePath) {
		// Both fields are non-null from here on, so equals, hashCode and toString need no null
		// checks.
		if (requestType == null) {
			throw new NullPointerException ("requestType cannot be null");
		}
		if (resourcePath == null) {
			throw new NullPointerException ("resourcePath cannot be null");
		}
		
		this.requestType = requestType;
		this.resourcePath = resourcePath;
	}
	
	/**
	 *  Returns the HTTP request type.
	 *
	 *	@return The HTTP request type
	 *
	 */
	/*
	 * TODO: Rename this to HttpType
	 */
	public RequestType getRequestType() {
		return this.requestType;
	}

	/**
	 *  Returns the resource path specified on the request.
	 *
	 *	@return The resource path
	 *
	 */
	public String getResourcePath() {
		return this.resourcePath;
	}
	
	/**
	 *  Returns the string representation of the request.<BR><BR>The string representation consists of the request's request type and of the request's resource path.<BR>Example: PROPFIND /folder - Requesting properties of the resource /folder
	 *
	 *	@return A string representation of the request
	 *
	 */
	public String toString() {
		// For example, PROPFIND on /folder gives "PROPFIND /folder".
		return new StringBuffer().append(requestType.toString()).append(" ").append(resourcePath).toString();
	}
	
	/**
	 *  Compares this request to another object given
	 *	as parameter and tells if they are equal.
	 *
	 *	@param obj An object representing a request
	 *	@return True if <code>obj</code> represents the same request than this object
	 *
	 */
	public boolean equals (Object obj) {
		if (obj == null) {
			return false;
		}
		
		if (obj instanceof Request) {
			Request request = (Request) obj;
			// Both the type and the path are compared ignoring case, so "GET /Folder" equals "get
			// /folder".
			return requestType.equals(request.getRequestType()) && resourcePath.equalsIgnoreCase(request.getResourcePath());
		} else {
			return false;
		}
	}

	/**
	 *  Returns the hash code value of this request.
	 *
	 *	@return The hash code value for the request
	 *
	 */
	public int hashCode ()
	{
		// Lowercasing the path keeps the hash consistent with the case-insensitive equals.
		return requestType.hashCode() + resourcePath.toLowerCase().hashCode();
	}

}
