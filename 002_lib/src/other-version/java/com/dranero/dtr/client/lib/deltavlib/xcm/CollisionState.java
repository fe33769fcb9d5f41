package com.dranero.dtr.client.lib.deltavlib.xcm;

import java.util.Hashtable;

/**
 * Wraps the protocol-level collision state. Each constant registers itself by name so
 * getEnumFromName can map a name back to the shared instance.
 */
public final class CollisionState {

	/**
	 * Must be declared above the constants. Static fields initialize in textual order, and each
	 * constructor writes to this map.
	 */
	private static final Hashtable NAME_TO_TYPE = new Hashtable();

	private com.dranero.dtr.client.lib.protocol.entities.CollisionState state;

	private CollisionState(com.dranero.dtr.client.lib.protocol.entities.CollisionState aState) {
		state = aState;
		// Protocol states with equal toString values would overwrite one another here.
		NAME_TO_TYPE.put(state.toString(), this);
	}

	/**
	 * Value constant indicating that a collision is in open state.
	 */
	public static final CollisionState OPEN = new CollisionState(com.dranero.dtr.client.lib.protocol.entities.CollisionState.OPEN);

	/**
	 * Value constant indicating that a collision is in closed state.
	 */
	public static final CollisionState CLOSED = new CollisionState(com.dranero.dtr.client.lib.protocol.entities.CollisionState.CLOSED);

	/**
	 * Value constant indicating that a collision is in locked state.
	 */
	public static final CollisionState LOCKED = new CollisionState(com.dranero.dtr.client.lib.protocol.entities.CollisionState.LOCKED);

	/**
	 * Returns a name for this class instance
	 */
	public String getName() {
		return state.toString();
	}

	public com.dranero.dtr.client.lib.protocol.entities.CollisionState toProtocolElement() {
		return state;
	}

	/**
	 * Returns a String representation of this Enum-Type.
	 * 
	 * @return A String representation of this Enum-Type.
	 */
	public String toString() {
		return getName();
	}

	/**
	 * Returns null for a name that is not registered. A null name throws NullPointerException from
	 * Hashtable.
	 */
	public static CollisionState getEnumFromName(String aName) {
		return (CollisionState) NAME_TO_TYPE.get(aName);
	}

}
