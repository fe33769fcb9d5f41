package com.dranero.dtr.client.lib.deltavlib.util.requestobserver;

import java.util.HashMap;
import java.util.Map;

/**
 *  Objects of this class represent the allowed request types of the protocol used
 *	between the client and the DTR server.
 *
 */
/*
 * TODO: This class should be an enumeration.
 * TODO: Having request types as static object is a better solution than declaring them as strings.
 * TODO: An other design solution would be to extend Request and create a few subclasses for the commmonly used requests, 
 * 		TODO:			e.g. request.getResourcePath() vs request.getPath()
 */
public class RequestType {
	
	/**
	 * Must stay above the constants: static fields initialise in textual order, and each
	 * constructor below writes to this map. Moving it lower would fail class initialisation with a
	 * NullPointerException.
	 */
	private static Map nameToInstance = new HashMap();
	
	public static final RequestType CHECKIN = new RequestType("CHECKIN");
	public static final RequestType CHECKOUT = new RequestType("CHECKOUT");
	public static final RequestType DELETE = new RequestType("DELETE");
	public static final RequestType DISCARD = new RequestType("DISCARD");
	public static final RequestType EXPORT = new RequestType("EXPORT");
	public static final RequestType GET = new RequestType("GET");
	public static final RequestType HEAD = new RequestType("HEAD");
	public static final RequestType IMPORT = new RequestType("IMPORT");
	public static final RequestType INTEGRATE = new RequestType("INTEGRATE");
	public static final RequestType MACRO = new RequestType("MACRO");
	public static final RequestType MKACTIVITY = new RequestType("MKACTIVITY");
	public static final RequestType MKCOLLECTION = new RequestType("MKCOLLECTION");
	public static final RequestType MKFUSION = new RequestType("MKFUSION");
	public static final RequestType MKPROPAGATIONLIST = new RequestType("MKPROPAGATIONLIST");
	public static final RequestType OPTIONS = new RequestType("OPTIONS");
	public static final RequestType POPULATEPROPAGLIST = new RequestType("POPULATEPROPAGLIST");
	public static final RequestType POST = new RequestType("POST");
	public static final RequestType PROPFIND = new RequestType("PROPFIND");
	public static final RequestType PROPPATCH = new RequestType("PROPPATCH");
	public static final RequestType PUT = new RequestType("PUT");
	public static final RequestType REPORT = new RequestType("REPORT");
	public static final RequestType REVERT = new RequestType("REVERT");

	private String name = null;

	/**
	 * Public, so any name can be created; every instance is registered in nameToInstance.
	 */
	public RequestType(String name) {
		super();
		if (name == null) {
			throw new NullPointerException ("request type name cannot be null");
		}
		this.name = name;
		// A later instance with the same exact name replaces the earlier mapping.
		nameToInstance.put(name, this);
	}

	// TODO remove this method, a RequestType is no enumerator instance 
	public String getName() {
		return name;
	}

	public String toString() {
		return name;
	}
	
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		
		if (obj instanceof RequestType) {
			// Case-insensitive, and also equal to a plain String name, e.g. GET equals "get".
			return this.getName().equalsIgnoreCase(((RequestType) obj).getName());
		} else {
			if (obj instanceof String) {
				return this.getName().equalsIgnoreCase((String)obj);
			}
			return false;
		}
	}
	
	// Case-insensitive to match equals()
	public int hashCode() {
		// Lowercasing keeps equal instances, which may differ in case, at the same hash.
		return this.getName().toLowerCase().hashCode();
	}

	// TODO remove this method, a RequestType is no enumerator instance 
	public static RequestType getFromName(String name) {
		// The lookup is case-sensitive: "get" misses GET, so a new instance is created and
		// registered, though it still equals GET. A null name makes the constructor throw
		// NullPointerException.
		RequestType instance = (RequestType)nameToInstance.get(name);
		if (instance == null) {
			return new RequestType(name);
		}
		return instance;
	}

}
