package com.dranero.dtr.client.lib.propagation.clientapi;

import java.util.HashMap;
import java.util.Map;

/**
 * A collections of errors that ocuur on the client side.
 */
public final class PropagationErrorCode {

	/** Unknown error code. */
	public static final int UNKNOWN_ERROR_OCCURED = 0;

	/** Internal server error. */
	public static final int INTERNAL_SERVER_ERROR = 500;

	/** Unable to get a concurrency lock for a workspace.*/
	public static final int CONCURRENCY_LOCK_DENIED_ON_WORKSPACE = 2071;

	/** Unable to get a concurrency lock on a propagatable.*/
	public static final int CONCURRENCY_LOCK_DENIED_ON_PROPATABLE = 2072;

	/** No such resource found*/
	public static final int NOT_FOUND = 404;

	/** The precondition/error code map. */
	private static Map _map = new HashMap();

	static {
		// Locks on this class's Class object while the precondition names are registered.
		synchronized (PropagationErrorCode.class) {
			_map.put("could-not-obtain-shared-workspace-lock", new Integer(CONCURRENCY_LOCK_DENIED_ON_WORKSPACE));
			_map.put("concurrency-lock-denied", new Integer(CONCURRENCY_LOCK_DENIED_ON_PROPATABLE));
		}
	}

	/**
	 * Finds the propagation error code for the given precondition.
	 * 
	 * @param precondition
	 *           The precondition.
	 * @return An error code for the given precondition.
	 */
	public static final int lookupErrorCodeForPrecondition(String precondition) {
		// Null or unregistered preconditions fall back to UNKNOWN_ERROR_OCCURED (0). For example,
		// "concurrency-lock-denied" yields 2072.
		int errorCode = UNKNOWN_ERROR_OCCURED;

		if (precondition != null) {
			Integer val = (Integer) _map.get(precondition);
			if (val != null)
				errorCode = val.intValue();
		}

		return errorCode;
	}

}
