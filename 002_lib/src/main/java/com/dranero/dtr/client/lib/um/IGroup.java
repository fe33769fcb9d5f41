package com.dranero.dtr.client.lib.um;

import java.util.Vector;

/**
 * A group principal.
 */
public interface IGroup extends IPrincipal {

    /**
     * Gets the members of the group.
     * @return The members of the group.
     */
    public Vector getMembers();
}
