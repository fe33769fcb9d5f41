/*
 * Loads propagation lists by folding their select properties and namespaces into an activity
 * report's request. The data then arrives with that report instead of through a request of its
 * own.
 */
package com.dranero.dtr.client.lib.deltavlib.impl;

import com.dranero.dtr.client.lib.protocol.IRequest;
import com.dranero.dtr.client.lib.protocol.requests.xcm.BaseReport;

class PropagationListLoader extends AbstractResourceLoader {
    PropagationListLoader(ActivityReportImpl impl) {
        super(ResourceMetaClass.MC_PROPAGATION_LIST);
        this.impl = impl;
    }

    protected void addPropertyToLoad(String qualifiedName) {
        impl.report.addSelectProperty(qualifiedName);
    }

    protected void addPropertyNS(String nsPrefix, String nsUri) {
        impl.report.addNamespace(nsPrefix, nsUri);
    }

    protected IRequest getRequest() {
        return impl.report;
    }

    private final ActivityReportImpl impl;
}
