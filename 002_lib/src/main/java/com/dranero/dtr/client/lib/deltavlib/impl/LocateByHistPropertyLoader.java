/*
 * Loads properties of version-controlled resources through a locate-by-history report. Each
 * namespace and property name the base loader registers is added to the wrapped report, and
 * getRequest returns that same report object as the request to send.
 */
package com.dranero.dtr.client.lib.deltavlib.impl;

import com.dranero.dtr.client.lib.protocol.IRequest;
import com.dranero.dtr.client.lib.protocol.requests.dav.LocateByHistoryReport;

public class LocateByHistPropertyLoader extends AbstractResourceLoader {

    private LocateByHistoryReport report;

    public LocateByHistPropertyLoader(LocateByHistoryReport report) {
        super(ResourceMetaClass.MC_VCR);
        if (report == null) {
            throw new NullPointerException();
        }
        this.report = report;
    }

    @Override
    protected void addPropertyNS(String nsPrefix, String nsUri) {
        report.addNamespace(nsPrefix, nsUri);
    }

    @Override
    protected void addPropertyToLoad(String qualifiedName) {
        report.addPropertyGet(qualifiedName);
    }

    @Override
    protected IRequest getRequest() {
        return report;
    }

}
