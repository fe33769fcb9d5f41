package com.dranero.dtr.client.lib.protocol.requests.dav;

import com.dranero.dtr.client.lib.protocol.requests.RequestBase;

/**
 * MKWORKSPACE (RFC 3253): creates a workspace at the path.
 */
public class MkWorkspaceRequest extends RequestBase {

    public MkWorkspaceRequest(String path) {
        super("MKWORKSPACE", path);
    }
}
