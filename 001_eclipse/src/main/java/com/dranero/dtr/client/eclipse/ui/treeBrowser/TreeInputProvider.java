package com.dranero.dtr.client.eclipse.ui.treeBrowser;

import com.dranero.dtr.client.lib.vfs.config.ConfigurationException;

/**
 * The TreeInputProviders are responsible for providing user with list of objects (TreeInput objects)
 * each of which will be root of separate tree branches.
 *
 */
public interface TreeInputProvider {

    /**
     * Returns quantity of TreeInput objects that is provide by descendant implementation.
     */
    int getNumberOfObjects();

    /**
     * Returns display name for TreeInput object identified by index.
     */
    String getDisplayName(int index);

    /**
     * Returns TreeInput object identified by index.
     */
    Object getInputObject(int index);

    /**
     * Returns index of TreeInput object of default representation (default tree root branch).
     */
    int getIndexOfDefaultInputObject() throws ConfigurationException;

    /**
     * The client should refresh tree starting from the tree input object passed in the argument.
     */
    void refreshInput(Object object);
}
