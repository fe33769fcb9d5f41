/*
 * Command that collects property sets and removals plus namespace prefix bindings, and exposes the
 * decoded target path and its resource.
 */
package com.dranero.dtr.client.lib.deltavlib.xcm;

import com.dranero.dtr.client.lib.deltavlib.IResource;
import com.dranero.dtr.client.lib.deltavlib.VcmFailure;

public interface ISetPropertyCommand extends ICommand {
    /**
     * Overloads without a namespace argument leave the namespace choice to the implementation.
     */
    void addPropertySet(String localName, String newValue);
    
    void addPropertySet(String localName, String newValue,
    		String namespace);
    
    void addPropertyRemove(String localname);
    
    void addPropertyRemove(String localname, String namespace);
    
    void addNamespace(String nsPrefix, String namespace);
    
    String getDecodedResourcePath();

    /*
     * The resource referred to by the SetProperty Command.
     */
    IResource getResource() throws VcmFailure;
}
