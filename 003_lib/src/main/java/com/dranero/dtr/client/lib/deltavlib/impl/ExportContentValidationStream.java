package com.dranero.dtr.client.lib.deltavlib.impl;

import java.io.IOException;
import java.io.InputStream;

/**
 * Plugs on a stream and validates it against broken connection (missing end of CPT file).
 *
 */
public class ExportContentValidationStream extends PropagatableBlobStream {
    /**
     * The end tag of the catalog expected at the end of the stream.
     */
    private static final String END_CATALOG_TAG = "</catalog>";

    /**
     * To remember the last N bytes of the input stream.
     */
    private byte[] catalogBytes = new byte[2 * BLOB_END_BYTES_LENGTH];

    /**
     * The pointer to the location in catalogBytes array where the copy will proceed.
     */
    private int catalogIndex = 0;

    /**
     * The number of trailing bytes of the stream which are remembered.
     */
    private static final int BLOB_END_BYTES_LENGTH =
                    (END_CATALOG_TAG.length()) /* </catalog> */
                  + (Long.SIZE / Byte.SIZE)    /* Length */
                  + 1;                /* separator byte */

    /**
     * The length of the portion.
     */
    private int lastCopiedBytesLength = 0;

    /**
     * Create new instance. It is required to have the stream on which to plug on.
     * @param contentStream The stream on which to plug on.
     */
    ExportContentValidationStream(InputStream contentStream) {
        // The connection passed up is null; this stream only checks the trailing bytes of the
        // content.
        super(null, contentStream);
    }

    /**
     * {@inheritDoc}
     */
    protected void copyBytesAndValidate(byte[] buffer, int off, int ret) throws IOException {

        // ret is the count from a read, and -1 marks end of stream, so validation runs once the
        // whole stream has been read.
        if (ret == -1) {
            validate();
        } else {
            copyBytes(buffer, off, ret);
        }
    }

    /**
     * Copies only the last <i>N</i> bytes read (the end catalog tag,
     * one separator byte and 8 bytes holding the length).
     * @param buffer The buffer holding the bytes read.
     * @param off The offest at which to copy.
     * @param ret The number of bytes read.
     */
    private void copyBytes(byte[] buffer, int off, int ret) {
        // Only the last 19 bytes of a chunk can matter: 10 for the tag, 1 separator and 8 for the
        // length. A longer chunk is cut to its tail.
        int offs = ret > BLOB_END_BYTES_LENGTH ? ret-BLOB_END_BYTES_LENGTH : 0;
        lastCopiedBytesLength =
            ret > BLOB_END_BYTES_LENGTH ? BLOB_END_BYTES_LENGTH : ret;

        // A full 19-byte tail replaces everything kept so far, so it is written from index 0.
        if (lastCopiedBytesLength == BLOB_END_BYTES_LENGTH) {
            catalogIndex = 0;
        }

        System.arraycopy(buffer, off + offs,
                catalogBytes, catalogIndex,
                lastCopiedBytesLength);

        catalogIndex += lastCopiedBytesLength;

        // The buffer of 38 never overflows. The index is at most 19 before a copy of at most 18,
        // so it stays at or below 37. For example, chunks of 12 and 12 reach 24, and bytes 5..23
        // move to 0..18.
        if (catalogIndex > BLOB_END_BYTES_LENGTH) {
            System.arraycopy(catalogBytes,
                             catalogIndex-BLOB_END_BYTES_LENGTH,
                             catalogBytes,
                             0,
                             BLOB_END_BYTES_LENGTH);
            catalogIndex = lastCopiedBytesLength = BLOB_END_BYTES_LENGTH;
        }
    }


    /**
     * Validates the stream.
     * @throws IOException If the stream is incomplete.
     */
    private void validate() throws IOException {
        // The layout is: tag at 0..9, separator at 10, length at 11..18. A stream shorter than 19
        // bytes leaves this layout unfilled.
        long lengthOfCatalog = PropagationUtil.byteToLong(catalogBytes, END_CATALOG_TAG.length()+1);

        String catalogTag = new String(catalogBytes, 0, END_CATALOG_TAG.length(), "UTF-8");

        if (lengthOfCatalog <= 0
                || !catalogTag.equalsIgnoreCase(END_CATALOG_TAG)
                ) {
            throw new IOException("Export contents validation failed "
                    +"(incomplete export detected)."
                    +" Please check the server log files for more information.");
        }
    }
}
