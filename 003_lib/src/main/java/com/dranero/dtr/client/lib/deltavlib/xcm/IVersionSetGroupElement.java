package com.dranero.dtr.client.lib.deltavlib.xcm;

import com.dranero.dtr.client.lib.deltavlib.IResource;
import com.dranero.dtr.client.lib.deltavlib.VcmFailure;

/**
 * Links one member resource to its parent group; both lookups may throw.
 */
public interface IVersionSetGroupElement extends IResource {
    
    /*
     * Gets the parent group.
     */
    IVersionSetGroup getGroup() throws VcmFailure;
    
    /*
     * Gets the contatined member.
     */
    IResource getMember() throws VcmFailure;
}
