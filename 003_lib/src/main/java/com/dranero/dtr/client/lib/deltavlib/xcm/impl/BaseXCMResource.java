package com.dranero.dtr.client.lib.deltavlib.xcm.impl;

import com.dranero.dtr.client.lib.deltavlib.connection.IConnectionIdentifier;
import com.dranero.dtr.client.lib.deltavlib.impl.BaseResource;
import com.dranero.dtr.client.lib.deltavlib.impl.InvalidPathException;
import com.dranero.dtr.client.lib.deltavlib.xcm.IXcmFactoryManager;
import com.dranero.dtr.client.lib.deltavlib.xcm.XCMFactoryManager;

/**
 * Implementation part for XCM resources.
 * 
 */
public abstract class BaseXCMResource extends BaseResource {

    /**
     * Constructor for a "parent" resource. <br>
     * <br>
     * 
     * @param parent   the parent resource
     * 
     */
    public BaseXCMResource(BaseResource parent) {
        // Only forwards to BaseResource; this class adds no XCM-specific state, so all three
        // constructors differ only in how the resource is identified.
        super(parent);
    }
    /**
     * Constructor for a resource identified by a connection template ID. <br>
     * <br>
     * 
     * @param connectionTemplateID     the connection template ID as given out by the factory API
     * @param encodedPath              the full explicit encoded, unescaped path to the resource
     * 
     */
    public BaseXCMResource (int connectionTemplateID, String encodedPath) throws InvalidPathException {
        // Path validation happens in the superclass and surfaces here as InvalidPathException.
        super (connectionTemplateID, encodedPath);
    }

    /**
     * Constructor for the implicit resource creation on request by the factory API. <br>
     * <br>
     * 
     * @param connectionIdentifier     the (dynamically) generated (or user defined) connection description
     * @param encodedPath              the full explicit encoded, unescaped path to the resource
     * 
     */
    public BaseXCMResource (IConnectionIdentifier connectionIdentifier, String encodedPath) throws InvalidPathException {
        super (connectionIdentifier, encodedPath);
    }
    
    /**
     * Returns the XCM ResourceFactoryManager. This method is for internal use only.<br>
     * <br>
     * 
     * @return the ResourceFactoryManager.
     */
    protected IXcmFactoryManager getXCMResourceFactoryManager() {
        // The manager is looked up on every call rather than cached, so subclasses get whatever
        // XCMFactoryManager.getXCMInstance() returns at that moment.
        return XCMFactoryManager.getXCMInstance();
    }
}
