/*
 * Collects propagation lists together with their version sets while an inherited loading pass
 * walks a report response. Each composite starts in onGetCompositeType, which creates a fresh
 * PropagationListComposite. onStoreComponent then fills its version set, and onStoreComposite
 * fills its propagation list and appends it, so for each composite these callbacks must run in
 * that order. The add methods register expand entries on the shared report, and getResult copies
 * the gathered composites into an array.
 */
package com.dranero.dtr.client.lib.deltavlib.impl;

import com.dranero.dtr.client.lib.deltavlib.IResource;
import com.dranero.dtr.client.lib.deltavlib.IVersion;
import com.dranero.dtr.client.lib.deltavlib.properties.PropertyUtil;
import com.dranero.dtr.client.lib.deltavlib.xcm.IPropagationList;
import com.dranero.dtr.client.lib.deltavlib.xcm.IPropagationListComposite;
import com.dranero.dtr.client.lib.protocol.entities.PropertyElement;
import com.dranero.dtr.client.lib.protocol.requests.dav.ExpandPropertyReport;

import java.util.ArrayList;
import java.util.Collection;

public class PropagationListCompositeLoader extends VersionSetLoader {

	PropagationListComposite currentComposite;
	/**
	 * Holds the composites in the order onStoreComposite adds them, and getResult keeps that
	 * order.
	 */
	Collection propagationComposites = new ArrayList();

	ExpandPropertyReport report;

	PropagationListCompositeLoader(int conTemplID, ExpandPropertyReport report) {
		super(conTemplID);
		this.report = report;
	}

	PropagationListCompositeLoader(int conTemplID) {
		super(conTemplID);
	}

	IPropagationListComposite[] getResult() {
		return (IPropagationListComposite[])propagationComposites.toArray(new IPropagationListComposite[propagationComposites.size()]);
	}

	@Override
	public void addComponentDef(ComponentDef component) {
		// The component definition is registered with a null parent, the same way
		// addCompositeProperty registers its entry.
		report.addPropertyExpand(component, null);
	}

	@Override
	protected void addCompositeProperty(String compositeProperty) {
		if (compositeProperty == null)
			throw new NullPointerException();

		report.addPropertyExpand(compositeProperty, PropertyUtil.getNamespaceURI(compositeProperty), null);
	}

	@Override
	protected ResourceMetaClass onGetComponentType(PropertyElement componentRefProperty) {
		return ResourceMetaClass.MC_VERSION;
	}

	@Override
	protected ResourceMetaClass onGetCompositeType() {
		// A new composite is created for every composite resource, so the fields set by the two
		// store callbacks never carry over from the previous composite.
		currentComposite = new PropagationListComposite();
		return ResourceMetaClass.MC_PROPAGATION_LIST;
	}

	@Override
	protected void onStoreComponent(IResource[] components) {
		// The array cast succeeds only if the runtime array type is IVersion[] or a subtype; a
		// plain IResource array throws ClassCastException.
		currentComposite.versionSet = (IVersion[]) components;
	}

	@Override
	protected void onStoreComposite(IResource compositeResource) {
		currentComposite.propagationList = (IPropagationList) compositeResource;
		propagationComposites.add(currentComposite);
	}

	@Override
	public void addSecondLevelComponentDef(ComponentDef componentDef, ComponentDef parentComponentDef) {
		report.addPropertyExpand(componentDef, parentComponentDef);
	}

}
