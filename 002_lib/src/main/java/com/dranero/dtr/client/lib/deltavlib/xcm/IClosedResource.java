package com.dranero.dtr.client.lib.deltavlib.xcm;

import com.dranero.dtr.client.lib.deltavlib.IVersion;

/**
 * Calling isActiveVersionDiscarded outside the workspace where the activity is integrated may
 * throw UnsupportedOperationException.
 */
public interface IClosedResource extends IVersion {
    /**
     * Must be called in the workspace where the activity is integrated.
     */
    public boolean isActiveVersionDiscarded() throws java.lang.UnsupportedOperationException;
}
