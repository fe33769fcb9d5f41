package com.dranero.dtr.client.lib.protocol.multipart;

/**
 * Follows the sending of a multipart request body.
 */
public interface IMultiPartStatusListener {

    /** The part with the given Content-ID was written completely. */
    public void finishedSendingPart(String contentId);

    /** All parts were written. */
    public void finishedSending();

    /** The body is written again from its first part (the request is repeated). */
    public void startResending();
}
