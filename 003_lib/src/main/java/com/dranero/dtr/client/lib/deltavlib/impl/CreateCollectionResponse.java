/*
 * Turns the reply to a collection-creation command into two results, each built lazily: a
 * CollectionImpl and an ICreatedResource from ActivityContent.getNewCollection. Both read their
 * path from the CreateCollectionCommand behind this response, pass it through
 * replaceVariableReferences and then Encoder.encodePath, and are cached after the first successful
 * call.
 */
package com.dranero.dtr.client.lib.deltavlib.impl;

import com.dranero.dtr.client.lib.protocol.IResponse;
import com.dranero.dtr.client.lib.protocol.util.Encoder;
import com.dranero.dtr.client.lib.deltavlib.ICollection;
import com.dranero.dtr.client.lib.deltavlib.VcmFailure;
import com.dranero.dtr.client.lib.deltavlib.connection.IConnectionIdentifier;
import com.dranero.dtr.client.lib.deltavlib.xcm.ICreateCollectionResponse;
import com.dranero.dtr.client.lib.deltavlib.xcm.ICreatedResource;

public class CreateCollectionResponse extends AbstractCommandResponse implements ICreateCollectionResponse {

    // Fields
    
    private ICreatedResource createdResource = null;

    private ICollection collection = null;
        
    
    // Construction

    public CreateCollectionResponse(CreateCollectionCommand mkColCommand, IResponse response, IConnectionIdentifier connectionIdentifier) {
        super(mkColCommand, response, connectionIdentifier);
        mkColCommand.removeReferenceToHttpRequestAndResponse();
    }
    

    // Methods

    public ICollection getCollection() throws VcmFailure {
        // The collection uses the client's collection path, not the request path.
        if (collection == null && successful()) {
            collection = new CollectionImpl(connectionIdentifier,
                    Encoder.encodePath(replaceVariableReferences(((CreateCollectionCommand) getCommand()).getDecodedCollectionPath())));
        }
        
        return collection;
    }

    public ICreatedResource getCreatedResource() throws VcmFailure {
        // Uses the request path instead. The two differ only when the command was built with a
        // separate requestURI. For example, collection path a/b with request path x/a/b gives a
        // collection for a/b but a created resource for x/a/b.
        if (createdResource == null && successful()) {
            createdResource = ActivityContent.getNewCollection(connectionIdentifier,
                    Encoder.encodePath(replaceVariableReferences(((CreateCollectionCommand) getCommand()).getDecodedCollectionRequestPath())));
        }
        
        return createdResource;
    }

}
