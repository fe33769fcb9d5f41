package com.dranero.dtr.client.lib.protocol.requests.dav;

import com.dranero.dtr.client.lib.protocol.DAV;
import com.dranero.dtr.client.lib.protocol.requests.xcm.BaseReport;

/**
 * The DAV:expand-property report (RFC 3253): the properties added (DAV:property elements, their
 * children being the properties of the resources a property refers to) of the resource at the
 * path. The answer is a multistatus with that resource; an expanded property holds the referred
 * resources (PropertyElement.getExpandedResources()).
 */
public class ExpandPropertyReport extends BaseReport {

    public ExpandPropertyReport(String path) {
        super(path, "expand-property", DAV.NAMESPACE);
    }
}
