package com.dranero.dtr.client.lib.deltavlib.impl;

import com.dranero.dtr.client.lib.protocol.IResponse;
import com.dranero.dtr.client.lib.protocol.requests.xcm.RevertRequest;
import com.dranero.dtr.client.lib.protocol.util.Encoder;
import com.dranero.dtr.client.lib.deltavlib.IResource;
import com.dranero.dtr.client.lib.deltavlib.VcmFailure;
import com.dranero.dtr.client.lib.deltavlib.connection.IConnectionIdentifier;
import com.dranero.dtr.client.lib.deltavlib.xcm.EDepth;
import com.dranero.dtr.client.lib.deltavlib.xcm.ICommandResponse;
import com.dranero.dtr.client.lib.deltavlib.xcm.IRevertCommand;

/**
 * Implements the protocol command for REVERT.
 */
public class RevertCommand extends AbstractCommand implements IRevertCommand {

    /**
     * Optional decoded path of the working resource whose working config should be reverted.
     */
    private String decodedResourcePath = null;

    /**
     * Optional IResource object of the working resource whose working config should be reverted.
     */
    private IResource resource = null;

    /**
     * Constructs an instance of this class.
     * 
     * @param workspaceContext command identifier
     * @param resourcePath decoded path of working resource
     */
    public RevertCommand( final String workspaceContext, final String resourcePath ) {
        // The request gets the encoded path, while the decoded form is kept for
        // getDecodedResourcePath; resource stays null.
        super( workspaceContext );
        request = new RevertRequest( Encoder.encodePath( resourcePath ) );
        decodedResourcePath = resourcePath;
    }

    /**
     * Constructs an instance of this class.
     * 
     * @param workspaceContext command identifier
     * @param resource working resource
     */
    public RevertCommand( final String workspaceContext, final IResource resource ) {
        super( workspaceContext );
        // The resource already supplies its encoded path, so no Encoder call is needed; a null
        // resource throws NullPointerException here.
        request = new RevertRequest( resource.getEncodedPath() );
        this.resource = resource;
    }

    /**
     * Constructs an instance of this class.
     * 
     * @param workspaceContext command identifier
     * @param resourcePath decoded path of working resource
     * @param depth depth value
     */
    public RevertCommand( final String workspaceContext, final String resourcePath, final EDepth depth ) {
        super( workspaceContext );
        // The depth is converted into the request's own depth value before the request is built.
        request = new RevertRequest( Encoder.encodePath( resourcePath ), convertDepth( depth ) );
        decodedResourcePath = resourcePath;
    }

    /**
     * Constructs an instance of this class.
     * 
     * @param workspaceContext command identifier
     * @param resource working resource
     * @param depth depth value
     */
    public RevertCommand( final String workspaceContext, final IResource resource, final EDepth depth ) {
        super( workspaceContext );
        request = new RevertRequest( resource.getEncodedPath(), convertDepth( depth ) );
        this.resource = resource;
    }

    /**
     * @see com.dranero.dtr.client.lib.deltavlib.xcm.IRevertCommand#getDecodedResourcePath()
     */
    public String getDecodedResourcePath() {
        // The constructors set exactly one of resource and decodedResourcePath. When a resource is
        // present, its path is asked for on each call rather than copied.
        if( resource != null ) {
            return resource.getDecodedPath();
        }
        return decodedResourcePath;
    }

    /**
     * Returns the resource to be reverted, or <code>null</code> if the command was created with a path.
     * 
     * @return the resource
     * @throws VcmFailure a VCM error occurred
     */
    public IResource getResource() throws VcmFailure {
        return resource;
    }

    /**
     * Creates the response object for this command.
     */
    protected ICommandResponse getCommandResponse( final IResponse response, final IConnectionIdentifier connectionID ) {
        // A new RevertResponse is created for each response.
        return new RevertResponse( this, response, connectionID );
    }

}
