package com.dranero.dtr.client.lib.macro;

/**
 * <code>IOperationsManager</code> manages the execution of <code>IOperationsGroup</code>.
 * 
 */
public interface IOperationsManager {
}
