package com.dranero.dtr.client.lib.propagation;

/**
 * Declares only a constructor; everything else is inherited from DevLine.
 */
public class PropagationTarget extends DevLine {

    /**
     * Creates a PropagationTarget that identifies the DTR Server workspace denoted by the given path.
     * @param path The path of a work space, e.g. /example~Build_10.
     */
    public PropagationTarget(String path){
        super(path);
    }
}
