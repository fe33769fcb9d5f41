/*
 * Passes configuration changes on to registered listeners: each one receives the current global
 * Configuration, in list order.
 */
package com.dranero.dtr.client.eclipse;

import com.dranero.dtr.client.lib.vfs.config.Configuration;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ConfigurationManager {
    private List myListeners = new ArrayList();

    public void configurationChanged() {
        fireConfigurationChanged();
    }

    protected void fireConfigurationChanged() {
        Iterator i = myListeners.iterator();
        while (i.hasNext()) {
            IConfigurationListener listener = (IConfigurationListener)i.next();
            // The configuration is fetched again for each listener rather than once per
            // notification.
            listener.configurationChanged(Configuration.getConfiguration());
        }
    }
}
