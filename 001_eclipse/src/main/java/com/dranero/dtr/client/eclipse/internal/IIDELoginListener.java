package com.dranero.dtr.client.eclipse.internal;

import java.security.KeyStore;

/**
 * Receives IDE login and logout events; ids and certificates arrive as two parallel arrays.
 */
public interface IIDELoginListener {
    /**
     * Called when a user is logged into a repository.
     * 
     * @param ids
     *            IDs of repositories connected to.
     * @param certificates
     *            key stores for the ids
     */
    public void onUserLoggedIn(String[] ids, KeyStore[] certificates);

    /**
     * Called when the user logs out.
     */
    public void onUserLoggedOut();
}
