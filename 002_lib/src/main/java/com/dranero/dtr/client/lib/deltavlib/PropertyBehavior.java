package com.dranero.dtr.client.lib.deltavlib;

/**
 * Describes the way different kinds of properties should be handled when
 * connection to a locator is established or terminated.
 *
 * We have the static instances
 * <code>DEFAULT</code>, <code>OMIT</code> and <code>KEEP_ALIVE_ALL</code>.
 * For dynamic arguments the <code>createKeepAlive</code> method which takes the keep
 * alive property names is used.
 *
 * As always one has to keep in mind that the given behavior has only an effect
 * when the used connection to the locator is left open and concurrency problems
 * can arise with that, because the state of properties modified on the locator
 * without the connection may differ from that of the properties of an already
 * established proxy to the same locator.
 */
public final class PropertyBehavior {

    /** the locator properties of a locator are in default state if only one user is using this locator */
    public static final PropertyBehavior DEFAULT = new PropertyBehavior("default");
    /** the locator properties of a locator are omitted */
    public static final PropertyBehavior OMIT = new PropertyBehavior("omit");
    /** all locator properties of a locator are explicitly kept alive */
    public static final PropertyBehavior KEEP_ALIVE_ALL = new PropertyBehavior("*");

  /**
     * name of the behavior type
     */
    private String behaviorName;

    /** names of the locator properties for which keepalive is applied */
    private String[] propertyNames;

    /**
     * hidden constructor
     * @param behaviorType the behavior type
     */
    private PropertyBehavior(String behaviorType) {
        // The static instances leave propertyNames null, so getPropertyNames returns null for
        // them.
        behaviorName = behaviorType;
    }

  /**
     * creates an property behavior instance for "keep alive" properties by
     * returning a new PropertyBehavior instance. Its behavior type is "keepalive"
     * and the contained keep alive properties are specified by the
     * <code>propertyNames</code> parameter
     *
     * @param propertyNames names of the locator properties for which keepalive is often required
     * @return PropertyBehavior instance for a set of properties
     */
    public static PropertyBehavior createKeepAlive(String[] propertyNames) {
        // Every call returns a new instance. Compare it with getBehaviorType, because == never
        // matches one of the constants.
        PropertyBehavior behavior = new PropertyBehavior("keepalive");

        // A null array or null element is rejected. An empty array is accepted.
        if (propertyNames == null) {
            throw new NullPointerException("null property names");
        }

        for (int i = 0; i < propertyNames.length; i++) {
            if (propertyNames[i] == null) {
                throw new NullPointerException("null property name at pos:" + i);
            }
        }

        // The array is stored and later returned by reference, so changes the caller makes to it
        // afterwards show through.
        behavior.propertyNames = propertyNames;
        return behavior;
    }


    /**
     * Returns the behavior type of the connection
     *
     * @return the behavior type of the connection
     */
    public String getBehaviorType() {
        // Returns "default", "omit" or "*" for the constants, and "keepalive" for instances from
        // createKeepAlive.
        return behaviorName;
    }

    /**
     * Returns the names of the properties which are specified to be kept alive
     * after closing the connection to the locator.
     *
     * @return the names of the properties which are specified to be kept alive
     */
    public String[] getPropertyNames() {
        return propertyNames;
    }

}
