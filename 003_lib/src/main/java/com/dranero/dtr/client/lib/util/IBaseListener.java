package com.dranero.dtr.client.lib.util;

/**
 * Generic interface for listeners (see the specialized ones for more details).
 */
public interface IBaseListener {

    /**
     * @return a description of the purpose of this listener in natural language
     */
    String getListenerDescription();

}
