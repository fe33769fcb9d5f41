package com.dranero.dtr.client.lib.propagation.clientapi;

/**
 * Interface to identify a propagation source, that is the development line
 * from which the propagated contents are taken.
 */
public interface IPropagationSource extends IDevLine {

}
