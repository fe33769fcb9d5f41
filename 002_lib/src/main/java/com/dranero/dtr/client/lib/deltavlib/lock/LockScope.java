package com.dranero.dtr.client.lib.deltavlib.lock;

/**
 * The scope of a lock: exclusive or shared. The name is the element name used for the scope in
 * the lock discovery of a resource ("exclusive", "shared").
 */
public final class LockScope {

    public static final LockScope EXCLUSIVE = new LockScope("exclusive");

    public static final LockScope SHARED = new LockScope("shared");

    private final String name;

    private LockScope(String name) {
        this.name = name;
    }

    public String getName() {
        return this.name;
    }

    public String toString() {
        return this.name;
    }
}
