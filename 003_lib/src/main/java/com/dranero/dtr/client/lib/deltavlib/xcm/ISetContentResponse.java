/*
 * Response to a set-content command, giving the affected file and its created-resource record;
 * either getter may throw VcmFailure.
 */
package com.dranero.dtr.client.lib.deltavlib.xcm;

import com.dranero.dtr.client.lib.deltavlib.IFile;
import com.dranero.dtr.client.lib.deltavlib.VcmFailure;

public interface ISetContentResponse extends ICommandResponse {
    
    public IFile getFile() throws VcmFailure;
    
    public ICreatedResource getCreatedResource() throws VcmFailure;

}
