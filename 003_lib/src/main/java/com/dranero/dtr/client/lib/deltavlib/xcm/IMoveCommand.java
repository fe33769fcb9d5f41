package com.dranero.dtr.client.lib.deltavlib.xcm;

import com.dranero.dtr.client.lib.deltavlib.IResource;
import com.dranero.dtr.client.lib.deltavlib.VcmFailure;

/**
 * MoveCommand represents the operation to move an existing resource into
 * the location residing at the back of the resourcePath.
 *
 * 
 */
public interface IMoveCommand extends ICommand {

    /**
     * The only parameter to the method is an boolean value indicating whether
     * or not an existing resource may be overwritten (and thus destroyed) with
     * the execution of this MoveCommand.
     * 
     * @param overwrite_flag whether or not the target may be overwritten (destroyed) - true:  target
     *                  may be overwriten - false: override is NOT allowed
     *                  
     */
    public void setOverwrite(boolean overwrite_flag);
    
    
    /**
     * Returns the complete decoded path to the resource that is about
     * to be moved.
     * 
     * @return complete, decoded path to the resource that is about
     *         to be moved.
     */
    public String getDecodedSourceResourcePath();

    /**
     * Returns an IResource object associated with 
     * the resource that is about to be moved. 
     * When the about to move resource is a free 
     * file an IFile object representing this
     * free file is returned.
     * @return an object that represents the about
     *         to be moved resource that is specified to
     *         this move command
     */
    public IResource getSource() throws VcmFailure;
    
    /**
     * Returns the complete decoded path to the target of the moved
     * object given within the passed resourcePath.
     * 
     * @return complete, decoded path to the target object of the moving.
     */
    public String getDecodedTargetResourcePath();
    
    /**
     * Returns the IResource object identified by the
     * targetResourcePath passed to create(String, String) - null
     * when nothing is stored at this location (yet).
     * 
     * @return IResource object identified by targetResourcePath
     */
    public IResource getTarget() throws VcmFailure;

}
