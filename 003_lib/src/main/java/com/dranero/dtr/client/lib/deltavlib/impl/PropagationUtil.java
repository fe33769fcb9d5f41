/*
 * Static helpers for propagation requests. They pull a named property out of a multistatus
 * response and turn error or extended conditions into a PropagationPreconditionException with a
 * looked-up error code. They also read an eight-byte big-endian long, trim one leading slash and
 * quote strings.
 */
package com.dranero.dtr.client.lib.deltavlib.impl;

import com.dranero.dtr.client.lib.protocol.IResponse;
import com.dranero.dtr.client.lib.protocol.IResponseEntity;
import com.dranero.dtr.client.lib.protocol.entities.ErrorEntity;
import com.dranero.dtr.client.lib.protocol.entities.MultiStatusEntity;
import com.dranero.dtr.client.lib.protocol.entities.PropertyElement;
import com.dranero.dtr.client.lib.protocol.requests.dav.PropfindRequest;
import com.dranero.dtr.client.lib.protocol.requests.dav.ProppatchRequest;
import com.dranero.dtr.client.lib.deltavlib.xcm.PropagationErrorCode;
import com.dranero.dtr.client.lib.deltavlib.xcm.PropagationException;
import com.dranero.dtr.client.lib.deltavlib.xcm.PropagationPreconditionException;

public class PropagationUtil {

    public static PropertyElement getFirstPropertyElement(String prefix, String property, String namespace, IResponse response, ProppatchRequest request)
                                                                                                                                            throws PropagationException {
        // The request argument only selects this overload and is never read. A property missing
        // from the first resource becomes a 404 precondition exception named prefix plus property.
        PropertyElement pe = PropagationUtil.getPropertyElement(prefix, property, namespace, response, response.getEntity(), 0);
        if (pe == null) {
            throw new PropagationPreconditionException(prefix + property, "Not Found", 404);
        }

        return pe;
    }

    public static PropertyElement getFirstPropertyElement(String prefix, String property, String namespace, IResponse response, PropfindRequest request)
                                                                                                                                            throws PropagationException {
        PropertyElement pe = PropagationUtil.getPropertyElement(prefix, property, namespace, response, response.getEntity(), 0);
        if (pe == null) {
            throw new PropagationPreconditionException(prefix + property, "Not Found", 404);
        }

        return pe;
    }

    public static PropertyElement getPropertyElement(final String prefix, final String property, final String namespace, final IResponse response,
                                                     final IResponseEntity entity, int elementIndex) throws PropagationException {
        PropertyElement pe = null;
        // A response that is not multistatus, or that has fewer than elementIndex + 1 resources,
        // raises a PropagationException with the status text. The short-circuit keeps the
        // MultiStatusEntity cast from running on other entities.
        if (!response.isMultiStatus() || !(((MultiStatusEntity) entity).countResources() > elementIndex)) {
            throw new PropagationException(response.getStatusDescription());
        }

        // The lookup joins prefix and local name. The callers above treat a null result as not
        // found.
        pe = ((MultiStatusEntity) entity).getResource(elementIndex).getProperty(prefix + property, namespace);

        return pe;
    }

    public static PropagationPreconditionException getNewPreconditionException(String precondition, final String info) {
        int errorCode = 0;
        if (precondition != null) {
            // Only the text after the first colon is kept and looked up, so "ns:some-condition"
            // becomes "some-condition". With no colon, or a colon at position 0, the value is kept
            // whole and the error code stays 0.
            int index = precondition.indexOf(":");
            if (index > 0) {
                precondition = precondition.substring(index + 1);
                errorCode = PropagationErrorCode.lookupErrorCodeForPrecondition(precondition);
            }
        }

        return new PropagationPreconditionException(precondition, info, errorCode);
    }

    public static PropagationPreconditionException getNewPreconditionException(final PropertyElement propertyElement) {
        // The error condition wins; the extended condition is used only when the error condition
        // is null.
        String precondition = propertyElement.getErrorCondition();
        if (precondition == null) {
            precondition = propertyElement.getExtendedCondition();
        }

        return getNewPreconditionException(precondition, propertyElement.getStatusDescription());
    }

    public static PropagationPreconditionException getNewPreconditionException(final ErrorEntity entity, final String info) {
        String precondition = entity.getErrorCondition();
        if (precondition == null) {
            precondition = entity.getExtendedCondition();
        }

        return getNewPreconditionException(precondition, info);
    }

    public static long byteToLong(final byte[] b, int off) {
        long result = 0;
        for (int i = 7; i >= 0; i--) {
            // Reads b[off] to b[off+7] as big-endian. The byte at off + i is shifted left by 8 *
            // (7 - i), so b[off] lands in the top eight bits and b[off + 7] in the lowest, and
            // masking with 0xFF stops sign extension. For bytes 0,0,0,0,0,0,1,2 the result is 256
            // + 2 = 258. At least eight bytes are needed from off.
            result += (long) (b[off + i] & 0xFF) << 8 * (8 - i - 1);
        }

        return result;
    }

    /**
     * Removes only one leading slash, so "//a" becomes "/a"; null is returned unchanged.
     */
    public static String removeLeadingSlash(String path) {
        if (path == null) {
            return path;
        }
        else if (path.startsWith("/")) {
            return path.substring(1);
        }
        else {
            return path;
        }
    }

    public static final String CHARACTER_ENCODING = "UTF-8";
    public static final int SIZEOF_LONG = 8;
    public static final int MAX_BYTE_VALUE = 255;

    public static String quote(final String s, final String quotes) {
        // The same string is put on both sides, so quote("x") gives x wrapped in double quotes. A
        // null s becomes the text null through concatenation.
        return quotes + s + quotes;
    }

    public static String quote(final String s) {
        return quote(s, "\"");
    }
}
