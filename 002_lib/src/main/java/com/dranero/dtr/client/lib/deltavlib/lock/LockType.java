package com.dranero.dtr.client.lib.deltavlib.lock;

/**
 * The type of a lock. Only write locks exist; the name is the element name used for the type in
 * the lock discovery of a resource ("write").
 */
public final class LockType {

    public static final LockType WRITE = new LockType("write");

    private final String name;

    private LockType(String name) {
        this.name = name;
    }

    public String getName() {
        return this.name;
    }

    public String toString() {
        return this.name;
    }
}
