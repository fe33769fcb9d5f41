package com.dranero.dtr.client.lib.deltavlib.xcm;

import com.dranero.dtr.client.lib.protocol.util.Encoder;
import com.dranero.dtr.client.lib.deltavlib.PathEncodingFlag;
import com.dranero.dtr.client.lib.deltavlib.VcmFailure;
import com.dranero.dtr.client.lib.deltavlib.connection.IConnectionIdentifier;
import com.dranero.dtr.client.lib.deltavlib.connection.impl.ConnectionIdentifier;
import com.dranero.dtr.client.lib.deltavlib.impl.VersionCollectionImpl;

/**
 * Creator of IVersionCollection objects.
 */
public abstract class VersionCollectionFactory {

    /**
     * The constructor is private and the class is abstract, so only the static factories can be
     * used.
     */
    private VersionCollectionFactory() {

    }

    /**
     * Factory method. The ResourcePath will be encoded in case of flag PathEncodingFlag.DECODE.
     * 
     * @param connectionTemplateId id of the connection
     * @param resourcePath the path to the version set pool
     * @param pathEncodingFlag the encoding flag, can be PathEncodingFlag.ENCODED or PathEncodingFlag.DECODED
     * @return the newly created IVersionCollection object.
     * @throws VcmFailure when something wrong with the connection
     */
    public static IVersionCollection createVersionCollection(int connectionTemplateId,
    														String resourcePath,
    														PathEncodingFlag pathEncodingFlag)
    														throws VcmFailure{
    	// The identifier carries only the template id; its other two fields are null.
    	return createVersionCollection(new ConnectionIdentifier(connectionTemplateId, null, null),
    							  	   resourcePath,
    							  	   pathEncodingFlag);
    }

    /**
     * Factory method. The ressourcePath will be encoded in case of flag PathEncodingFlag.DECODE.
     * 
     * @param connectionIdentifier - the connection context.
     * @param resourcePath - the path to the ResourceCollection that contains the VersionableResource
     * @param pathEncodingFlag - the encoding flag
     * @return the newly created IVersionCollection object.
     * @throws NullPointerException if either param is <code>null</code>.
     * @throws VcmFailure when something wrong with the connection
     */
    public static IVersionCollection createVersionCollection(IConnectionIdentifier connectionIdentifier,
    														String resourcePath,
    														PathEncodingFlag pathEncodingFlag)
    														throws VcmFailure{
    	// The path and the flag are required.
    	if ((resourcePath == null) || (pathEncodingFlag == null)) {
    		throw new NullPointerException();
    	}
    	// Only DECODED paths are encoded. Any other flag, such as ENCODED, passes the path
    	// unchanged, so an already encoded path is not encoded twice.
    	if (pathEncodingFlag == PathEncodingFlag.DECODED) {
    		resourcePath = Encoder.encodePath(resourcePath);
    	}
    	return new VersionCollectionImpl(connectionIdentifier, resourcePath);
    }
}
