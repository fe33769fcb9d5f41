package com.dranero.dtr.client.eclipse.automerge;

/**
 * The different message types used for Automerge logging.
 */
public class AutomergeLogType {
	private final String fType;

	/**
	 * The private constructor limits instances to the four constants below, so types can be
	 * compared with ==.
	 */
	private AutomergeLogType( String type ) {
		fType = type;
	}

	public String toString( ) {
		return fType;
	}

	/**
	 * A plain message.
	 */
	public final static AutomergeLogType PLAIN    = new AutomergeLogType( "PLAIN" );
	/**
	 * An informational message.
	 */
	public final static AutomergeLogType INFO     = new AutomergeLogType( "INFO" );
	/**
	 * A warning.
	 */
	public final static AutomergeLogType WARNING  = new AutomergeLogType( "WARNING" );
	/**
	 * An error.
	 */
	public final static AutomergeLogType ERROR    = new AutomergeLogType( "ERROR" );
}
