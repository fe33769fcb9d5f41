package com.dranero.dtr.client.lib.deltavlib.xcm;

/**
 * PostCommand represents the operation to post a CheckinWorkspace with respect to the
 * workspace that is given by the resourcePath to the repository.
 *
 */
public interface IPostCommand extends ICommand {

    /**
     * Returns the complete decoded path to the resource whose contents
     * should be replaced by the posted contents.
     * 
     * @return complete, decoded path to the resource that should receive a new
     *         contents, i.e. a new latest version on its main branch
     */
    public String getDecodedResourcePath();
    
}
