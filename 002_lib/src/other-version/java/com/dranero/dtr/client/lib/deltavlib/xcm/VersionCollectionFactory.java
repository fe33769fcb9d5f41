package com.dranero.dtr.client.lib.deltavlib.xcm;

import com.dranero.dtr.client.lib.deltavlib.PathEncodingFlag;
import com.dranero.dtr.client.lib.deltavlib.VcmFailure;
import com.dranero.dtr.client.lib.deltavlib.impl.InvalidPathException;
import com.dranero.dtr.client.lib.deltavlib.impl.VersionCollectionImpl;
import com.dranero.dtr.client.lib.protocol.util.Encoder;

/**
 * Creates a version collection.
 * Until the server supports the access to version collections, only path based 
 * operation on the version collection is possible. Server errors may occur during
 * the service operations.
 */
public abstract class VersionCollectionFactory {

    /**
     * Not instantiable.
     */
    private VersionCollectionFactory() {
        // dummy
    }

    /**
     * Create a new version collection.
     * @param conTemplID the -id of the session
     * @param resourcePath the path of the version collection
     * @param encoding the encoding of the path
     * @return the version collection
     * @throws VcmFailure
     */
    public static IVersionCollection createVersionCollection(
        int conTemplID,
        String resourcePath,
        PathEncodingFlag encoding)
        throws VcmFailure {

        // Both values are checked before encoding, because the null path would otherwise reach the
        // encoder or the constructor.
        if (resourcePath == null || encoding == null) {
            throw new NullPointerException();
        }

        // Only the DECODED flag, compared by identity, triggers encoding. Any other flag treats
        // the path as already encoded.
        String encPath =
            (encoding == PathEncodingFlag.DECODED) ? Encoder.encodePath(resourcePath) : resourcePath;

        try {
            return new VersionCollectionImpl(conTemplID,encPath);
        } catch (InvalidPathException e) {
            // The cause is kept, so callers handle a single checked type and still see the
            // original path error.
            throw new VcmFailure(e.getMessage(), e);
        }
    }
}
