/*
 * Holds an integration's collision count, taken from a multi-status entity's resource count or
 * zero by default. The sequence number is not supported.
 */
package com.dranero.dtr.client.lib.propagation;

import com.dranero.dtr.client.lib.propagation.clientapi.IIntegration;
import com.dranero.dtr.client.lib.protocol.entities.MultiStatusEntity;

import java.sql.SQLException;

public class Integration implements IIntegration {
	
	private int collisionCount;
	
	Integration() {
		this(0);
	}

	private Integration(int collisionCount) {
		this.collisionCount = collisionCount;
	}

	Integration(MultiStatusEntity collisions) {
		// Each resource listed in the entity counts as one collision.
		this(collisions.countResources());
	}

	public int getSequenceNumber() {
		throw new UnsupportedOperationException("Method getSequenceNumber() not yet implemented.");
	}

	public int getCollisionCount() throws SQLException {
		return collisionCount;
	}

}
