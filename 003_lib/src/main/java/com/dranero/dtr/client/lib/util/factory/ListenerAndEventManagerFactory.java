/*
 * Hands out veto listener managers and veto event handlers; pass the manager that listeners were
 * registered with into getVetoEventHandler so events reach them.
 */
package com.dranero.dtr.client.lib.util.factory;

import com.dranero.dtr.client.lib.util.IVetoEventHandler;
import com.dranero.dtr.client.lib.util.IVetoListenerManager;
import com.dranero.dtr.client.lib.util.impl.VetoEventHandler;
import com.dranero.dtr.client.lib.util.impl.VetoListenerManager;

/**
 * Creates manager for listener registration notification, 
 * as well as handler for event voting.
 */
public class ListenerAndEventManagerFactory {

    /**
     * Each call yields a fresh manager, so listeners registered on one manager are not seen
     * through another.
     */
    public static IVetoListenerManager getVetoListenerManager() {
        return VetoListenerManager.getInstance();
    }

    public static IVetoEventHandler getVetoEventHandler(IVetoListenerManager vetoListenerManager) {
        return VetoEventHandler.getInstance(vetoListenerManager);
    }

}
