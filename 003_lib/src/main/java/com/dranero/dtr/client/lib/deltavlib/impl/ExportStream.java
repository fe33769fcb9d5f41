package com.dranero.dtr.client.lib.deltavlib.impl;

import com.dranero.dtr.client.lib.protocol.Connection;

import java.io.IOException;
import java.io.InputStream;

/**
 * Plugs on a stream and validates is against broken connection (missing end of CPT file).
 *
 */
public class ExportStream extends PropagatableBlobStream {
    /**
     * To remember the last 8 bytes of the input stream.
     */
    private byte[] catalogBytes = new byte[16];

    /**
     * The pointer to the location in catalogBytes array where the copy will proceed.
     */
    private int catalogIndex = 0;

    /**
     * The number of trailing bytes of the stream which are remembered.
     */
    private static int CATALOG_LENGTH = Long.SIZE / Byte.SIZE;

    /**
     * The length of the portion.
     */
    private int lastCopiedBytesLength = 0;

    /**
     * Create new instance. It is required to have the stream on which to plug on.
     * @param conn My connection.
     * @param contentStream The stream on which to plug on.
     */
    ExportStream(Connection conn, InputStream contentStream) {
        // The trailer checked here is only the final 8 bytes, read as the length value.
        super(conn, contentStream);
    }

    protected void copyBytesAndValidate(byte[] buffer, int off, int ret) throws IOException {
        // -1 marks end of stream, so validation runs once after the last read.
        if (ret == -1) {
            validate();
        } else {
            copyBytes(buffer, off, ret);
        }
    }



    private void copyBytes(byte[] buffer, int off, int ret) {
        // Only the last 8 bytes of a chunk can matter, so a longer chunk is cut to its tail.
        int offs = ret > CATALOG_LENGTH ? ret-CATALOG_LENGTH : 0;
        this.lastCopiedBytesLength =
            ret > CATALOG_LENGTH ? CATALOG_LENGTH : ret;

        // A full 8-byte tail replaces what was kept, so it starts at index 0.
        if (lastCopiedBytesLength == CATALOG_LENGTH) {
            catalogIndex = 0;
        }

        System.arraycopy(buffer, off + offs,
                catalogBytes, catalogIndex,
                lastCopiedBytesLength);

        catalogIndex += lastCopiedBytesLength;

        // The buffer of 16 suffices: the index is at most 8 before a copy of at most 7. For
        // example, 5 then 6 bytes reach 11, and bytes 3..10 move to 0..7.
        if (catalogIndex > CATALOG_LENGTH) {
            System.arraycopy(catalogBytes, catalogIndex-CATALOG_LENGTH,
                    catalogBytes, 0,
                    CATALOG_LENGTH);
            catalogIndex = lastCopiedBytesLength = CATALOG_LENGTH;
        }
    }


    /**
     * Validates the stream.
     * @throws IOException If the stream is incomplete.
     */
    private void validate() throws IOException {
        // The last 8 bytes sit at 0..7 once at least 8 bytes have been read; a zero or negative
        // length means the export was cut off.
        long lengthOfCatalog = PropagationUtil.byteToLong(catalogBytes, 0);

        if (lengthOfCatalog <= 0) {
            throw new IOException("Export contents validation failed "
                    +"(incomplete export detected)."
                    +" Please check the server log files for more information.");
        }
    }
}
