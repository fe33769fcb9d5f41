package com.dranero.dtr.client.lib.deltavlib.xcm;

import java.util.Hashtable;

/**
 * Same self-registering pattern as CollisionState. The map is declared before the constants so
 * each constructor finds it initialized.
 */
public final class CollisionType {

	private static final Hashtable NAME_TO_TYPE = new Hashtable();

	private com.dranero.dtr.client.lib.protocol.entities.CollisionType type;

	private CollisionType(com.dranero.dtr.client.lib.protocol.entities.CollisionType aType) {
		type = aType;
		// Protocol types with equal toString values would overwrite one another in the map.
		NAME_TO_TYPE.put(type.toString(), this);
	}

	/**
	 * Value constant indicating that a collision is based on a predecessor- successor relationship.
	 */
	public static final CollisionType PRED_SUCC = new CollisionType(
			com.dranero.dtr.client.lib.protocol.entities.CollisionType.PRED_SUCC);

	/**
	 * Value constant indicating that a collision is based on a cyclic merge of two activities.
	 */
	public static final CollisionType CYCLIC_MERGE = new CollisionType(
			com.dranero.dtr.client.lib.protocol.entities.CollisionType.CYCLIC_MERGE);

	/**
	 * Value constant indicating that a collision is based on a duplicate name between two objects.
	 */
	public static final CollisionType NAME_CLASH = new CollisionType(
			com.dranero.dtr.client.lib.protocol.entities.CollisionType.NAME_CLASH);

	/**
	 * Returns a name for this class instance
	 */
	public String getName() {
		return type.toString();
	}

	/**
	 * Returns a String representation of this Enum-Type.
	 * 
	 * @return A String representation of this Enum-Type.
	 */
	public String toString() {
		return getName();
	}

	public com.dranero.dtr.client.lib.protocol.entities.CollisionType toProtocolElement() {
		return type;
	}

	/**
	 * Returns null for an unknown name. Hashtable throws NullPointerException for a null name.
	 */
	public static CollisionType getEnumFromName(String aName) {
		return (CollisionType) NAME_TO_TYPE.get(aName);
	}

}
