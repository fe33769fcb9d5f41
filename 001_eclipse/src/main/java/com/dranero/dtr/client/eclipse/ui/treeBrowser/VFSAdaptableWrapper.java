package com.dranero.dtr.client.eclipse.ui.treeBrowser;

import org.eclipse.core.runtime.PlatformObject;

/**
 * This class represents an adaptable wrapper around a selected object.
 * it supports adapter mechanism
 */
public class VFSAdaptableWrapper extends PlatformObject {

    /**
     * May be null if a null element was selected. getSource returns it unchanged.
     */
    private Object mySource;

    /**
     * Creates VFSAdaptableWrapper instance wrapping the given source.
     *
     * @param source
     */
    public VFSAdaptableWrapper(final Object source) {
        mySource = source;
    }

    /**
     * @return source object, which is wrapped by the VFSAdaptableWrapper.
     */
    public Object getSource() {
        return mySource;
    }

}
