package com.dranero.dtr.client.lib.protocol.requests.xcm;

import com.dranero.dtr.client.lib.protocol.XCM;
import com.dranero.dtr.client.lib.protocol.requests.XMLRequest;
import com.dranero.dtr.client.lib.protocol.requests.XMLWriter;

/**
 * MKFUSION: creates a fusion (a collection whose members are fused from other resources) at the
 * path. Body &lt;XCM:mkfusion/&gt;; answer 201.
 */
public class MkFusionRequest extends XMLRequest {

    public MkFusionRequest(String path) {
        super("MKFUSION", path);
    }

    protected void writeBody(XMLWriter writer) {
        writer.empty("mkfusion", XCM.NAMESPACE);
    }
}
