package com.dranero.dtr.client.lib.deltavlib.xcm;

import com.dranero.dtr.client.lib.deltavlib.IResource;
import com.dranero.dtr.client.lib.deltavlib.VcmFailure;
import com.dranero.dtr.client.lib.deltavlib.connection.IConnectionIdentifier;

/**
 * This operation is a special option of the propagation object. In principle
 * any kind of update/import command may be applied onto the import request.
 *
 * The present object is a representation of both the propagation an request
 * object. That is why other than the current of version of a resource, values
 * like CreationDate and Author are also exported.
 *
 * The import operation can be configured with various options that influence
 * how the content is imported at the respective target system(s).
 *
 *  
 */
public interface IPropagatable extends IResource {

    /**
     * @param transferOptions activation options mask
     * @return An Exportable object that needs to be used for the request.
     */
    public IExportable export(int transferOptions) throws VcmFailure;

    /**
     * @param targetIdentifier connection to the target of the export
     * @return An Exportable object that needs to be used for the request.
     */
    public IExportable export(IConnectionIdentifier targetIdentifier) throws VcmFailure;

    /**
     * Get the unique Id for this repository update that is built up,
     * when the objects are propagated between the repositories.
     *
     * @return Id of update
     */
    public String getPropagationRequestId() throws VcmFailure;

    /**
     * Use given unique Id for this request.
     *
     * @param requestId ID assigned for repository update.
     */
    public void setPropagationRequestId(String requestId) throws VcmFailure;
}
