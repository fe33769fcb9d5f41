/*
 * Signals a bad resource path, with a message that shows the path (or NULL when none is given) and
 * the reason.
 */
package com.dranero.dtr.client.lib.deltavlib.impl;

import com.dranero.dtr.client.lib.deltavlib.VcmFailure;

public class InvalidPathException extends VcmFailure {

    public InvalidPathException(String wrongPath, String reason) {
        super("invalid resource path ["
              + (wrongPath != null ? wrongPath : "NULL") + "], reason ["
              + reason + "]");
    }
}
