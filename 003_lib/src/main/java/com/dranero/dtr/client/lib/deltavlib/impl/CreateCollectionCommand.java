package com.dranero.dtr.client.lib.deltavlib.impl;

import com.dranero.dtr.client.lib.protocol.IRequest;
import com.dranero.dtr.client.lib.protocol.IResponse;
import com.dranero.dtr.client.lib.protocol.requests.dav.MkColRequest;
import com.dranero.dtr.client.lib.protocol.util.Encoder;
import com.dranero.dtr.client.lib.deltavlib.connection.IConnectionIdentifier;
import com.dranero.dtr.client.lib.deltavlib.xcm.ICommandResponse;
import com.dranero.dtr.client.lib.deltavlib.xcm.ICreateCollectionCommand;

/**
 * Command that creates a collection on the server with an MKCOL request.
 */
public class CreateCollectionCommand extends AbstractCommand implements ICreateCollectionCommand {

    // Fields

    /**
     * The collection URI as origin specified by the client.
     */
    private String decodedCollectionPath = null;

    /**
     * The collection URI specified in the request to the server.
     */
    private String decodedCollectionRequestPath = null;


    // Construction

    /**
     * Create a command for creating a collection on the server. The
     * collection URI is also used as the request URI.
     * 
     * @param commandID       the command id, in order to track the commands.
     * @param collectionURI   the URI to create a collection.
     */
    public CreateCollectionCommand(String commandID, String collectionURI) {
        super(commandID);
        this.decodedCollectionPath = collectionURI;
        this.decodedCollectionRequestPath = collectionURI;
        
        request = createMkColRequest(collectionURI);
    }
    
    /**
     * The MKCOL goes to requestURI, while collectionURI is kept as the client's own path. The
     * response builds the collection from collectionURI and the created resource from requestURI.
     */
    public CreateCollectionCommand(String commandID, String collectionURI, String requestURI) {
        super(commandID);
        this.decodedCollectionPath = collectionURI;
        this.decodedCollectionRequestPath = requestURI;
        
        request = createMkColRequest(requestURI);
    }

    /**
     * Paths are stored decoded and encoded only here, when the request is built.
     */
    private IRequest createMkColRequest(String collectionURI) {
        
        return new MkColRequest(Encoder.encodePath(collectionURI));
    }
    
    protected ICommandResponse getCommandResponse(IResponse response, IConnectionIdentifier connectionIdentifier) {
        return new CreateCollectionResponse(this, response, connectionIdentifier);
    }
    
    public String getDecodedCollectionPath() {
        return decodedCollectionPath;
    }
    
    public String getDecodedCollectionRequestPath() {
        return decodedCollectionRequestPath;
    }

}
