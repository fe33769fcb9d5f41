package com.dranero.dtr.client.lib.deltavlib.xcm;

import java.util.HashMap;
import java.util.Map;

/*
 * A class used to hold the lookup-hash
 *  for possible error codes that can be thrown.
 */

public final class PropagationErrorCode {
	
	/**
	 * Maps deltav precondition names to error codes. It is filled once in the static block and
	 * only read after that.
	 */
	private static Map _map = new HashMap();
	
    
	// Unknown error.
    public static final int UNKNOWN_ERROR_OCCURED = 0;
	
    /**
     * 500 and 404 are not in the precondition map, so the lookup never returns them.
     */
    public static final int INTERNAL_SERVER_ERROR = 500;
    
    // Concurrency Lock denied
    public static final int CONCURRENCY_LOCK_DENIED_ON_WORKSPACE = 2071;
    public static final int CONCURRENCY_LOCK_DENIED_ON_PROPATABLE = 2072;
    
    // Resource not found
    public static final int NOT_FOUND = 404;
    
	static { //init-static block
		synchronized (PropagationErrorCode.class) {
			/*
			 * These are the precondition
			 * Strings used in deltav.
			 */
			// workspace
			_map.put("could-not-obtain-shared-workspace-lock", new Integer(CONCURRENCY_LOCK_DENIED_ON_WORKSPACE));

			// propatable
			_map.put("concurrency-lock-denied", new Integer(CONCURRENCY_LOCK_DENIED_ON_PROPATABLE));
		}
	}
	
	/**
	 * Attempts to lookup valid error codes.
	 * Returns an UNKNOWN_ERROR_OCCURED otherwise.
	 */
	public final static int lookupErrorCodeForPrecondition(
									String precondition) {
        // A null or unmapped precondition gives 0, UNKNOWN_ERROR_OCCURED; for example,
        // "concurrency-lock-denied" gives 2072.
        int lookupErrorCodeForPrecondition = UNKNOWN_ERROR_OCCURED;
        
        if (precondition != null) {
			Integer val = (Integer)_map.get(precondition);
			if (val != null) {
				lookupErrorCodeForPrecondition = val.intValue();
			}
		}
		
        return lookupErrorCodeForPrecondition;
    }
	
}
