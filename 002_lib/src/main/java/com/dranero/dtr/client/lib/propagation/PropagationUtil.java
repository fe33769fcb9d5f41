package com.dranero.dtr.client.lib.propagation;

import com.dranero.dtr.client.lib.propagation.clientapi.PropagationErrorCode;
import com.dranero.dtr.client.lib.propagation.clientapi.PropagationException;
import com.dranero.dtr.client.lib.propagation.clientapi.PropagationPreconditionException;
import com.dranero.dtr.client.lib.protocol.IResponse;
import com.dranero.dtr.client.lib.protocol.IResponseEntity;
import com.dranero.dtr.client.lib.protocol.entities.ErrorEntity;
import com.dranero.dtr.client.lib.protocol.entities.MultiStatusEntity;
import com.dranero.dtr.client.lib.protocol.entities.PropertyElement;
import com.dranero.dtr.client.lib.protocol.requests.dav.PropfindRequest;
import com.dranero.dtr.client.lib.protocol.requests.dav.ProppatchRequest;

/**
 * Contains some utility functions for propagation.
 */
public class PropagationUtil {

    public static final int MAX_BYTE_VALUE = 255;

    /**
     * A long is eight bytes, and byteToLong also uses this 8 as the number of bits per byte.
     */
    public static final int SIZEOF_LONG = 8;

    public static final String CHARACTER_ENCODING = "UTF-8";


    /**
     * Gets the first PropertyElement with get by tagName for a given ResponseEntity and HttpVerb
     */
    public static PropertyElement getFirstPropertyElement(final java.lang.String tagNamespace,
                                                               final java.lang.String tagName,
                                                               final java.lang.String propertyNamespace,
                                                               final IResponse response,
                                                               final ProppatchRequest request) throws PropagationException {

        final IResponseEntity respEntity = response.getEntity();
        PropertyElement propElement = null;

        //
        // response must be a multistatus
        //

        propElement = getPropertyElement(tagNamespace, tagName, propertyNamespace, response, respEntity, 0);
        // Only resource 0 is examined. A response without that property becomes a precondition
        // failure with status 404, named by namespace plus tag.
        if (null == propElement) {

            // no property element found
            throw new PropagationPreconditionException(tagNamespace + tagName, "Not Found", 404);
        }

        return propElement;
    }

    /**
     * Gets the first PropertyElement with get by tagName for a given ResponseEntity and HttpVerb
     */
    public static PropertyElement getFirstPropertyElement(final java.lang.String tagNamespace,
                                                                    final java.lang.String tagName,
                                                                    final java.lang.String propertyNamespace,
                                                                    final IResponse response,
                                                                    final PropfindRequest request) throws PropagationException {

        final IResponseEntity respEntity = response.getEntity();
        PropertyElement propElement = null;

        //
        // response must be a multistatus
        //

        propElement = getPropertyElement(tagNamespace, tagName, propertyNamespace, response, respEntity, 0);
        // Same rule as the ProppatchRequest variant: only resource 0 is used, and a missing
        // property becomes a 404 precondition failure.
        if (null == propElement) {

            // no property element found
            throw new PropagationPreconditionException(tagNamespace + tagName, "Not Found", 404);
        }

        return propElement;
    }


    /**
     * Returns null when resource ndx exists but lacks the property. Throws a PropagationException
     * when the response is not multistatus or has no resource at ndx. A multistatus response is
     * expected to carry a MultiStatusEntity; otherwise the cast throws ClassCastException.
     */
    public static PropertyElement getPropertyElement(final java.lang.String tagNamespace,
                                                   final java.lang.String tagName,
                                                   final java.lang.String propertyNamespace,
                                                   final IResponse response,
                                                   final IResponseEntity respEntity,
                                                   final int ndx) throws PropagationException {

        //
        // response must be a multistatus
        //

        if (response.isMultiStatus()) {
            if (((MultiStatusEntity)respEntity).countResources() > ndx) {

                return ((MultiStatusEntity)respEntity).getResource(ndx)
                        .getProperty(tagNamespace + tagName, propertyNamespace);
            }
        }

        // system error: response is no multistatus -> throw exception
        throw new PropagationException(response.getStatusDescription());
    }

    /**
     * Creates a PropagationPreconditionException
     * @param precondition string from the server's response (starts with com.dranero.dtr.server...)
     * @return derived PropagationPreconditionException with error message and its translated error code.
     */
    public static PropagationPreconditionException getNewPreconditionException(String precondition, final String statusDescription) {

        // Also used as the code when the string has no colon after its first character.
        int errorCode = 0; // 'no error code' as long as the server doesn't set it

        if (null != precondition) {

            int ndx = precondition.indexOf(":");
            // The check is 0 < ndx, so a colon at position 0 leaves the string untouched.
            // Everything up to and including the first colon is dropped, e.g. "a:b:c" becomes
            // "b:c".
            if (0 < ndx) {
                precondition = precondition.substring(ndx + 1);
                errorCode = PropagationErrorCode.lookupErrorCodeForPrecondition(precondition);
            }
        }



        // A null precondition is passed on as null, with error code 0.
        return new PropagationPreconditionException(precondition, statusDescription, errorCode);
    }

    /**
     * Creates a PropagationPreconditionException
     * @param propertyElement contains the precondition string which starts with com.dranero.dtr.server...
     * @return derived PropagationPreconditionException with error message and its translated error code.
     */
    public static PropagationPreconditionException getNewPreconditionException(final PropertyElement propertyElement) {


        // The error condition takes priority, and the extended condition is used only when it is
        // null.
        String precondition = propertyElement.getErrorCondition();
        if (null == precondition) {
            precondition = propertyElement.getExtendedCondition();
        }

        return getNewPreconditionException(precondition, propertyElement.getStatusDescription());
    }

    /**
     * Creates a PropagationPreconditionException
     * @param errorEntity contains a precondition string which starts with com.dranero.dtr.server...
     * @return derived PropagationPreconditionException with error message and its translated error code.
     */
    public static PropagationPreconditionException getNewPreconditionException(final ErrorEntity errorEntity, final String statusDescription) {


        // Same priority as the PropertyElement variant: the error condition first, then the
        // extended condition.
        String precondition = errorEntity.getErrorCondition();
        if (null == precondition) {
            precondition = errorEntity.getExtendedCondition();
        }

        return getNewPreconditionException(precondition, statusDescription);
    }


    /**
     * Converts a numeric byte array to a long.
     *
     * @param b is the byte array containing one long value
     * @param off is the offset where to start reading.
     *
     * @return returns the long value read
     */
    public static long byteToLong(final byte[] b, final int off) {


        long l = 0;

        // ndx 7 gets shift 0 and ndx 0 gets shift 56, so b[off] is the most significant byte.
        // Example: bytes 00 00 00 00 00 00 01 02 give 258.
        for (int ndx = SIZEOF_LONG - 1; ndx >= 0; --ndx) {

            final int offs = off + ndx;
            // The mask stops sign extension, so byte 0xFF adds 255 rather than -1.
            int v = b[offs] & 0xFF;
            final int shift = ((SIZEOF_LONG - ndx) - 1) * SIZEOF_LONG;
            // The shifted bytes never overlap, so adding them is the same as OR-ing them.
            l += (long) v << shift;

        }
        return l;
    }


    public static String removeLeadingSlash(String path) {

        if (null != path) {

            // Only one slash is removed, e.g. "//a" becomes "/a". A null path is returned as null.
            if (path.startsWith("/")) {
                path = path.substring(1);
            }
        }
        return path;
    }


}
