package com.dranero.dtr.client.lib.deltavlib.impl;

import java.util.Iterator;

/**
 * Helper interface to deliver protocol properties to other impl. classes.
 */
interface IProtocolPropertyProvider {
    
    /**
     * This is a raw Iterator, so callers cast its elements themselves.
     */
    Iterator getProperties();
    
}
