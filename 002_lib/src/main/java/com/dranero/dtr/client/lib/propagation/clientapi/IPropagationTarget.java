package com.dranero.dtr.client.lib.propagation.clientapi;

/**
 * Interface to identify a propagation target, that is the development line
 * into which the propagated contents are integrated.
 */
public interface IPropagationTarget extends IDevLine {

}
