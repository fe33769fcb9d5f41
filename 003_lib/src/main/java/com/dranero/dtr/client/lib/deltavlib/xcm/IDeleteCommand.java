package com.dranero.dtr.client.lib.deltavlib.xcm;

import com.dranero.dtr.client.lib.deltavlib.IResource;
import com.dranero.dtr.client.lib.deltavlib.VcmFailure;

/**
 * DeleteCommand represents the additional functionality of the extension
 * of the delete command as offered by the ICommandFactory interface.
 * Its used when the delete should follow a checkout or be applied to
 * an extended path as offered in an IWorkspace object.
 *
 */
public interface IDeleteCommand extends ICommand {

    /**
     * Returns the complete decoded path to the resource that is about
     * to be deleted.
     * 
     * @return complete, decoded path to the resource that is about
     *         to be deleted.
     */
    public String getDecodedResourcePath();
    
    /**
     * Returns the IResource object identified by the
     * pathToResource passed to ICommandFactory
     * 
     * @return IResource object identified by pathToResource
     */
    public IResource getResource() throws VcmFailure;
}
