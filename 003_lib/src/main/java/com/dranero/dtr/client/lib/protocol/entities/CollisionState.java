package com.dranero.dtr.client.lib.protocol.entities;

/**
 * The states of a collision; toString() gives the name used on the wire.
 */
public final class CollisionState {

    public static final CollisionState OPEN = new CollisionState("open");

    public static final CollisionState CLOSED = new CollisionState("closed");

    public static final CollisionState LOCKED = new CollisionState("locked");

    private final String m_name;

    private CollisionState(String name) {
        m_name = name;
    }

    public String toString() {
        return m_name;
    }
}
