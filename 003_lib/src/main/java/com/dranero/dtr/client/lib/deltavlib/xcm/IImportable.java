package com.dranero.dtr.client.lib.deltavlib.xcm;

import com.dranero.dtr.client.lib.deltavlib.VcmFailure;

/**
 * Importable is a management object that is used together with a member
 * and an IPropagatable object and triggers the import operation. Using
 * the data of this object the import is executed.
 *
 * 
 */
public interface IImportable {

    /** Standard options, no specials */
    public static byte DEFAULT      = 0;

    /** Propagate the propagation object into this repository's Status workspace */
    public static byte NO_COMMIT    = 1;

    /** Forces the update import command that is used */
    public static byte FORCE_UPDATE = 2;
    
    /** The content type of the resource that corresponds to the propagation object */ 
    public static final String CONTENT_TYPE = "application/octet-stream";
    
    /**
     * Only relevant, when content-type or content-length headers can't be set.
     * When called by general clients, this method only makes sense, when importing
     * into existing file-propaatable-objects - i.e. when using setTargetLocation().
     *
     * @param lengthOfRequest the length of the importable contents as passed
     *                        together with the importable object
     */
    public void setLength(long lengthOfRequest);

    /**
     * Besides the propagation object this object must be used during
     * importing a object into the repository. Only required for general clients
     * (since this interface was created for supporting transaction interface
     * based clients as well).
     *
     * @param transferOptions activation options of the import command
     */
    public void setOptions(byte transferOptions);

    /**
     * Only used with fusion-propaatable-objects - otherwise a no-op.
     *
     * @param targetFileLocation the filePath to which the fusion-propaatable-object
     *                       should be imported into a non-fusion file
     */
    public void setTargetLocation(String targetFileLocation);

    /**
     * This operation is a special option of the propagation object. In principle
     * any kind of update/import command may be applied onto the import request.
     * Importing can activated with the objects import() method, that is used
     * together with a member (e.g. an IVersion) object inside the repository.
     *
     * The present object is a representation of both the propagation an request
     * object. That is why other than the current of version of a resource, values
     * like CreationDate and Author are also exported.
     *
     * The import operation can be configured with various options that influence
     * how the content is imported at the respective target system(s).
     *
     * Export:
     *     - Sends the PropagationList to the target system
     * Import:
     *     - Creates a workspace (substituting opened WS)
     *     - Checks the clash
     *     - Applies the object (commit action) when using DEF
     *     - Puts status together (since a workspace is created)
     *     - Returnes success or failure represented by an OPE
     *
     * @return the imported propagatable object
     */
    public IPropagatable execute() throws VcmFailure;

    /**
     * @return HeaderInformation that is available so far. In case the request
     *         hasn't been dispatched via execute(), an exception will be thrown.
     */
    public IPropagatableHeaderInfo getHeaderInformation() throws VcmFailure;

    /**
     * @return true   when the content-type and content-length headers have been
     *                successfully read from the request - this is done during
     *                the importable object creation.
     */
    public boolean isValid();
}
