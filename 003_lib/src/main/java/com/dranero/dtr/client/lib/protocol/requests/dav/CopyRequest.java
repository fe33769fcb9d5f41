package com.dranero.dtr.client.lib.protocol.requests.dav;

/**
 * COPY (RFC 4918, section 9.8) of the source to the target path with the given depth;
 * overwrite and property behaviour as set.
 */
public class CopyRequest extends CopyMoveRequest {

    public CopyRequest(String sourcePath, String targetPath, Depth depth) {
        super("COPY", sourcePath, targetPath);
        if (depth != null) {
            setHeader("Depth", depth.getValue());
        }
    }
}
