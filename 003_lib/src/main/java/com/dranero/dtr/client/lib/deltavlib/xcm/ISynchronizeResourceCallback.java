/*
 * Receives a synchronize request's results: the server time, an ISN, one call per file, collection
 * or deleted, moved, forbidden, missing, not-applicable or invalid entry, and a completion call.
 */
package com.dranero.dtr.client.lib.deltavlib.xcm;

import com.dranero.dtr.client.lib.protocol.IResponseStream;
import com.dranero.dtr.client.lib.deltavlib.IResource;

import java.io.IOException;
import java.util.Date;

public interface ISynchronizeResourceCallback {
    void currentServerTime(Date serverTime);
    
	void currentISN(int isn);
	
	/**
	 * File content arrives as a response stream, so a handler may throw IOException while reading
	 * it.
	 */
	boolean receivedFile(IResource source, IResponseStream rs)
	    throws IOException;
	
	boolean receivedCollection(IResource source);
	
	boolean deleted(IResource source);
	
	boolean moved(IResource source);
	
	boolean forbidden(String path); 
	
	boolean notFound(IResource source);
	
	boolean notApplicable(IResource source);
	
	boolean invalid(String path);
	
	void requestCompleted();

}
