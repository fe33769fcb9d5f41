package com.dranero.dtr.client.lib.deltavlib.lock;

/**
 * Instances of this class represents the supported combinations of lock types and lock scopes.
 * 
 */
public class LockSupport {

    private LockType type;

    private LockScope scope;

    /**
     * Initializes a new instance of this class.
     * 
     * @param type the supported lock type
     * @param scope the supported lock scope
     * @exception NullPointerException raised if either type or scope is not set.
     */
    public LockSupport(LockType type, LockScope scope) {
        // Both parts are required, since a pair missing either one describes no supported
        // combination; null fails here rather than on later use.
        if (type == null || scope == null) {
            throw new NullPointerException();
        }

        this.type = type;
        this.scope = scope;
    }

    /**
     * Returns the supported lock scope of this pair.
     * 
     * @return the supported lock scope.
     */
    public LockScope getScope() {
        return this.scope;
    }

    /**
     * Returns the supported lock type of this pair.
     * 
     * @return the supported lock type.
     */
    public LockType getType() {
        return this.type;
    }
}
