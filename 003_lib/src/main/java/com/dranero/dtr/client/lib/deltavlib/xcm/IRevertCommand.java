/*
 * Command for a revert, exposing the target path in decoded form and its resource.
 */
package com.dranero.dtr.client.lib.deltavlib.xcm;

import com.dranero.dtr.client.lib.deltavlib.IResource;
import com.dranero.dtr.client.lib.deltavlib.VcmFailure;

public interface IRevertCommand extends ICommand {
    String getDecodedResourcePath();
    
    IResource getResource() throws VcmFailure;
}
