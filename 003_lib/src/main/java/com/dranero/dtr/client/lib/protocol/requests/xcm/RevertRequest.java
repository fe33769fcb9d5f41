package com.dranero.dtr.client.lib.protocol.requests.xcm;

import com.dranero.dtr.client.lib.protocol.XCM;
import com.dranero.dtr.client.lib.protocol.requests.XMLRequest;
import com.dranero.dtr.client.lib.protocol.requests.XMLWriter;
import com.dranero.dtr.client.lib.protocol.requests.dav.Depth;

/**
 * REVERT: reverts the changes to a checked-out resource (a collection down to the depth given,
 * sent as Depth header). Body &lt;XCM:revert/&gt;.
 */
public class RevertRequest extends XMLRequest {

    public RevertRequest(String path) {
        super("REVERT", path);
    }

    /** @param depth the depth for a collection, null to leave it to the server */
    public RevertRequest(String path, Depth depth) {
        this(path);
        if (depth != null) {
            setHeader("Depth", depth.getValue());
        }
    }

    protected void writeBody(XMLWriter writer) {
        writer.empty("revert", XCM.NAMESPACE);
    }
}
