package com.dranero.dtr.client.lib.protocol.requests.dav;

/**
 * MOVE (RFC 4918, section 9.9) of the source to the target path; overwrite and property
 * behaviour as set.
 */
public class MoveRequest extends CopyMoveRequest {

    public MoveRequest(String sourcePath, String targetPath) {
        super("MOVE", sourcePath, targetPath);
    }
}
