/*
 * A fixed set of three collision states. The private constructor means states compare by identity,
 * and toString gives their display text.
 */
package com.dranero.dtr.client.eclipse.automerge;

public class CollisionState {
	private CollisionState( String state ) {
		fState = state;
	}

	public String toString() {
		return fState;
	}
	
	public static final CollisionState OPEN 			= new CollisionState( "Open" );
	public static final CollisionState PARTIALLY_RESOLVED 	= new CollisionState( "Partially resolved" );
	public static final CollisionState RESOLVED 			= new CollisionState( "Resolved" );
	
	private String fState;
}
