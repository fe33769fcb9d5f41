/*
 * Maps view ids to their view elements from the viewConfiguration extension point. It reads the
 * extension registry once, on the first lookup, and answers later lookups from the cached map.
 */
package com.dranero.dtr.client.eclipse.ui.treeBrowser;

import com.dranero.dtr.client.lib.util.Logbook;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;

public class ViewConfigurationRegistry {

    private static final String CONFIGURATION_EXTENSION_POINT = "com.dranero.dtr.client.eclipse.viewConfiguration";

    private static final String VIEW_ELEMENT = "view";

    private static final String VIEW_ID_ATTRIBUTE = "id";

    /**
     * Null until the first lookup; afterwards it is never rebuilt, so extensions added later are
     * not seen.
     */
    private Map myViewConfigurations = null;

    /**
     * Returns configuration element of previously registered view
     * under specified ID.
     *
     * @param viewID
     * @return the configuration element, or null if none is registered
     */
    public IConfigurationElement getViewConfiguration(final String viewID) {
        loadViews();
        if (myViewConfigurations.containsKey(viewID)) {
            return (IConfigurationElement) myViewConfigurations.get(viewID);
        }
        return null;
    }

    private void loadViews() {
        if (myViewConfigurations != null) {
            return;
        }
        myViewConfigurations = new HashMap();
        IConfigurationElement[] configurations = Platform.getExtensionRegistry()
                .getConfigurationElementsFor(CONFIGURATION_EXTENSION_POINT);

        for (int i = 0; i < configurations.length; i++) {
            // Only elements named view are registered; other element names are skipped without
            // logging.
            if (VIEW_ELEMENT.equals(configurations[i].getName())) {
                String viewID = configurations[i].getAttribute(VIEW_ID_ATTRIBUTE);
                // register current configuration into registry if it has an id.
                if (viewID != null && !viewID.equals("")) {
                    // A duplicate id replaces the earlier element, so the last one returned by the
                    // registry wins. Missing or empty ids are logged instead.
                    myViewConfigurations.put(viewID, configurations[i]);
                } else {
                    Logbook.getErrorChapter().println("Incorrect <" + VIEW_ELEMENT + " /> element specified: "
                                                            + "this element has no \"" + VIEW_ID_ATTRIBUTE + "\" attribute.");
                }
            }
        }
    }
}
