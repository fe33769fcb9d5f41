/*
 * Collects propagation-list composites while a version-set load runs. The composite-type callback
 * starts a new PropagationListComposite, the component callback stores its versions, and the
 * composite callback attaches the propagation list and appends the composite to the result list.
 * The add* methods register property expansions on the shared ExpandPropertyReport. getResult
 * hands back everything appended so far as an array.
 */
package com.dranero.dtr.client.lib.deltavlib.impl;

import com.dranero.dtr.client.lib.protocol.entities.PropertyElement;
import com.dranero.dtr.client.lib.protocol.requests.dav.ExpandPropertyReport;
import com.dranero.dtr.client.lib.deltavlib.IResource;
import com.dranero.dtr.client.lib.deltavlib.IVersion;
import com.dranero.dtr.client.lib.deltavlib.connection.IConnectionIdentifier;
import com.dranero.dtr.client.lib.deltavlib.properties.PropertyUtil;
import com.dranero.dtr.client.lib.deltavlib.xcm.IPropagationList;
import com.dranero.dtr.client.lib.deltavlib.xcm.IPropagationListComposite;

import java.util.ArrayList;
import java.util.Collection;

public class PropagationListCompositeLoader extends VersionSetLoader {

    /**
     * The add* methods call report, so they can only be used on loaders built with this
     * constructor.
     */
    PropagationListCompositeLoader(final IConnectionIdentifier connectionID, final ExpandPropertyReport report) {
        super(connectionID);
        this.report = report;
    }

    /**
     * Leaves report null, so a loader built this way only serves the callbacks and getResult.
     */
    PropagationListCompositeLoader(final IConnectionIdentifier connectionID) {
        super(connectionID);
    }

    /**
     * The array keeps the order of the onStoreComposite calls and is empty when none was stored.
     */
    IPropagationListComposite[] getResult() {
        return (IPropagationListComposite[]) propagationComposites.toArray(new IPropagationListComposite[propagationComposites.size()]);
    }

    protected ResourceMetaClass onGetComponentType(final PropertyElement componentRefProperty) {
        return ResourceMetaClass.MC_VERSION;
    }

    /**
     * Creates the composite that the two store callbacks fill, so it must run before them for each
     * composite. Otherwise they write into a null composite or the previous one.
     */
    protected ResourceMetaClass onGetCompositeType() {
        currentComposite = new PropagationListComposite();
        return ResourceMetaClass.MC_PROPAGATION_LIST;
    }

    protected void onStoreComponent(final IResource[] components) {
        // This array cast succeeds only if the runtime array type is IVersion[] or a subtype, not
        // merely an IResource[] that holds versions.
        currentComposite.versionSet = (IVersion[]) components;
    }

    protected void onStoreComposite(final IResource compositeResource) {
        currentComposite.propagationList = (IPropagationList) compositeResource;
        propagationComposites.add(currentComposite);
    }

    protected void addCompositeProperty(final String compositeProperty) {
        // A null name fails here with an explicit NullPointerException before the report is
        // touched.
        if (compositeProperty == null) {
            throw new NullPointerException();
        }

        report.addPropertyExpand(compositeProperty, PropertyUtil.getNamespaceURI(compositeProperty), null);
    }

    public void addComponentDef(final AbstractCompositeLoader.ComponentDef component) {
        report.addPropertyExpand(component, null);
    }

    public void addSecondLevelComponentDef(final AbstractCompositeLoader.ComponentDef componentDef, final AbstractCompositeLoader.ComponentDef parentComponentDef) {
        report.addPropertyExpand(componentDef, parentComponentDef);
    }

    PropagationListComposite currentComposite;
    Collection propagationComposites = new ArrayList();
    ExpandPropertyReport report;
}
