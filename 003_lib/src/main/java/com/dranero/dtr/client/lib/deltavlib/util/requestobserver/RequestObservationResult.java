package com.dranero.dtr.client.lib.deltavlib.util.requestobserver;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

// TODO Rename it to RequestObservationNotification so the name has a consistent semantic.
public class RequestObservationResult implements IRequestObservationResult {
	
	/**
	 * Keeps requests in the order they were added, duplicates included.
	 */
	private LinkedList  requests = new LinkedList();
	
	public void addRequest(Request request) {
		requests.add(request);
	}
	
	/*
	 * TODO: Rename this to count(). It is a number anyway, not a string.
	 */
	public int getNumberOfFiredRequests() {
		return requests.size();
	}
	
	/*
	 * TODO: Rename this to count(.request). It is a number anyway, not a string.
	 */
	public int getNumberOfFiredRequests(Request request) {
		// Matches with Request.equals, so type and path ignore case. A null argument counts 0.
		int index = 0;
		for (Iterator iter = requests.iterator(); iter.hasNext(); ) {
			Request comparedRequest = (Request) iter.next();
			if (comparedRequest.equals(request)) {
				index++;
			}
		}
		return index;		
	}
	
	/*
	 * TODO: Rename this to count(.requestType). It is a number anyway, not a string.
	 */
	public int getNumberOfFiredRequests(RequestType requestType) {
		return getRequests(requestType).size();
	}
	
	/*
	 * TODO: Rename this to count(.resourcePath). It is a number anyway, not a string.
	 */
	public int getNumberOfFiredRequests(String resourcePath) {
		return getRequests(resourcePath).size();
	}

	/*
	 * TODO: Why return types LinkedList are not javadoc annotated?
	 */
	public List getRequests() {
		// Returns the internal list itself, so a caller's changes affect later counts and filters.
		return requests;
	}

	/*
	 * TODO: Why returned types LinkedList are not javadoc annotated?
	 * TODO: Add parameter resourcePath
	 */
	public List getRequests(RequestType requestType) {
		LinkedList matchingRequests = new LinkedList();
		for (Iterator iter = requests.iterator(); iter.hasNext(); ) {
			Request request = (Request) iter.next();
			// A null type matches nothing and yields an empty list.
			if (request.getRequestType().equals(requestType)) {
				matchingRequests.add(request);
			}
		}
		return matchingRequests;
	}

	/*
	 * TODO: Why return types LinkedList are not javadoc annotated?
	 */
	public List getRequests(String resourcePath) {
		LinkedList matchingRequests = new LinkedList();
		for (Iterator iter = requests.iterator(); iter.hasNext(); ) {
			Request request = (Request) iter.next();
			// Case-insensitive; a null path matches nothing.
			if (request.getResourcePath().equalsIgnoreCase(resourcePath)) {
				matchingRequests.add(request);
			}
		}
		return matchingRequests;
	}
	
	public String toString() {
		StringBuffer strBuf = new StringBuffer();
		int index = 0;
		for (Iterator iter = requests.iterator(); iter.hasNext(); ) {
			// Numbering starts at 0 and each line ends with CRLF, e.g. "0. PUT /a\r\n1. GET
			// /b\r\n".
			strBuf.append(""+(index++)+". ");
			Request request = (Request) iter.next();
			strBuf.append(request.toString());
			strBuf.append("\r\n");
		}
		return strBuf.toString();
	}

}
