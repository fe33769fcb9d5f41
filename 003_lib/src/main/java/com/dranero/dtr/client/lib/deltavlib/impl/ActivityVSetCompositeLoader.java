/*
 * Handles the callbacks of a composite loader to collect one ActivityComposite per activity from
 * an expand-property report. onGetCompositeType starts a new composite. onGetComponentType reads a
 * property element's namespace and name to choose both the resource type to build and a State
 * object, and onStoreComponent hands the built resources to that State, which writes them into the
 * matching field of the current composite. onStoreComposite attaches the activity and appends the
 * composite to the list that getResult returns. The component-definition methods add property
 * expansions to the report and rely on the report field being set.
 */
package com.dranero.dtr.client.lib.deltavlib.impl;

import com.dranero.dtr.client.lib.protocol.entities.PropertyElement;
import com.dranero.dtr.client.lib.deltavlib.IActivity;
import com.dranero.dtr.client.lib.deltavlib.ICheckedOutResource;
import com.dranero.dtr.client.lib.deltavlib.IResource;
import com.dranero.dtr.client.lib.deltavlib.IVersion;
import com.dranero.dtr.client.lib.deltavlib.IWorkspace;
import com.dranero.dtr.client.lib.deltavlib.VcmFailure;
import com.dranero.dtr.client.lib.deltavlib.connection.IConnectionIdentifier;
import com.dranero.dtr.client.lib.deltavlib.properties.DAV;
import com.dranero.dtr.client.lib.deltavlib.properties.PropertyUtil;
import com.dranero.dtr.client.lib.deltavlib.xcm.IActivityComposite;
import com.dranero.dtr.client.lib.deltavlib.xcm.XCM;

import java.util.ArrayList;
import java.util.Collection;

public class ActivityVSetCompositeLoader extends VersionSetLoader {
	
	// ACTIVITY CONTENT,
	// ACTIVITY VERSION SET,
	// CURRENT WORKSPACE SET,
	// ACTIVITY CHECKOUT SET,
	// SUBACTIVITY SET

	protected static final ActivityVSetCompositeLoader.State CHECKOUT_STATE = new ActivityVSetCompositeLoader.State() {
		public void storeComponent(ActivityComposite comp, IResource res[]) {
			comp.checkoutSet = (ICheckedOutResource[]) res;
		}
	};

	//Can represent different sets.
	protected static final ActivityVSetCompositeLoader.State VER_STATE = new ActivityVSetCompositeLoader.State() {
		public void storeComponent(ActivityComposite comp, IResource res[]) {
			comp.versionSet = (IVersion[]) res;
		}
	};

	/**
	 * storeComponent declares no checked exception, so a VcmFailure from the ActivityContent
	 * constructor is rethrown as IllegalStateException.
	 */
	protected static final ActivityVSetCompositeLoader.State CONTENT_STATE = new ActivityVSetCompositeLoader.State() {
		public void storeComponent(ActivityComposite comp, IResource res[]) {
			try {
				comp.activityContent = new ActivityContent((IActivityContentMember[]) res);
			} catch (VcmFailure v) {
				// No errors good case.
				throw new IllegalStateException();
			}
		}
	};

	protected static final ActivityVSetCompositeLoader.State WS_STATE = new ActivityVSetCompositeLoader.State() {
		public void storeComponent(ActivityComposite comp, IResource res[]) {
			comp.workspaceSet = (IWorkspace[]) res;
		}
	};

	protected static final ActivityVSetCompositeLoader.State SUBACT_STATE = new ActivityVSetCompositeLoader.State() {
		public void storeComponent(ActivityComposite comp, IResource res[]) {
			comp.subactivitySet = (IActivity[]) res;
		}
	};

	/**
	 * Set by onGetComponentType and read by onStoreComponent; it stays null until the first
	 * component type is resolved.
	 */
	private ActivityVSetCompositeLoader.State state;
	/**
	 * Replaced for every activity by onGetCompositeType, so components are stored into the
	 * composite started most recently.
	 */
	IActivityComposite currentComposite;
	/**
	 * Holds composites in the order onStoreComposite receives them.
	 */
	Collection activityComposites = new ArrayList();
	com.dranero.dtr.client.lib.protocol.requests.dav.ExpandPropertyReport report;
	
	ActivityVSetCompositeLoader(IConnectionIdentifier connectionID,
			com.dranero.dtr.client.lib.protocol.requests.dav.ExpandPropertyReport report)
	{
	    super(connectionID);
		this.report = report;
	}
	
    /**
     * Leaves report null, so the methods that add expansions need the field assigned before they
     * are used.
     */
    ActivityVSetCompositeLoader(IConnectionIdentifier connectionID)
    {
        super(connectionID);
    }
	
	/**
	 * Copies the collected composites into a new array, which is empty when no composite was
	 * stored.
	 */
	IActivityComposite[] getResult()
	{
		return (IActivityComposite[]) activityComposites.toArray(new IActivityComposite[activityComposites.size()]);
	}
	
    /**
     * Rejects null explicitly, then derives the namespace from the qualified property name before
     * adding the expansion.
     */
    protected void addCompositeProperty(String compositeProperty)
    {
        if(compositeProperty == null)
            throw new NullPointerException();
    
	    report.addPropertyExpand(compositeProperty, PropertyUtil.getNamespaceURI(compositeProperty),
	        null);
	}
	
	/**
	 * Any namespace or name not matched here, including other DAV properties, ends in
	 * IllegalStateException. For example, DAV current-workspace-set selects WS_STATE and
	 * MC_WORKSPACE.
	 */
	protected ResourceMetaClass onGetComponentType(PropertyElement nextProp) {
		ResourceMetaClass result = null;
		if ("DAV:".equals(nextProp.getNamespaceURI())) {
			if (DAV.CURRENT_WORKSPACE_SET.localName.equals(nextProp.getName())) {
				state = WS_STATE;
				result = ResourceMetaClass.MC_WORKSPACE;
			} else if (DAV.ACTIVITY_VERSION_SET.localName.equals(nextProp.getName())) {
				state = VER_STATE;
				result = ResourceMetaClass.MC_VERSION;
			} else if (DAV.ACTIVITY_CHECKOUT_SET.localName.equals(nextProp.getName())) {
				state = CHECKOUT_STATE;
				result = ResourceMetaClass.MC_WORKING_RESOURCE;
			} else if (DAV.SUBACTIVITY_SET.localName.equals(nextProp.getName())) {
				state = SUBACT_STATE;
				result = ResourceMetaClass.MC_ACTIVITY;
			}
		} else if (XCM.NAMESPACE_URI.equals(nextProp.getNamespaceURI())) {
			if (XCM.ACTIVITY_CONTENT_SET.localName.equals(nextProp.getName())) {
				state = CONTENT_STATE;
				result = ResourceMetaClass.MC_ACTIVITY_CONTENT_MEMBER;
			} else if (XCM.VERSION_SET.localName.equals(nextProp.getName())) {
			    state = VER_STATE;
			    result = ResourceMetaClass.MC_VERSION;
			}
		}
		if (result != null)
			return result;
		else
			throw new IllegalStateException();
	}

	protected ResourceMetaClass onGetCompositeType() {
		currentComposite = new ActivityComposite();
		return ResourceMetaClass.MC_ACTIVITY;
	}

	/**
	 * Depends on onGetComponentType having run first for this component, since that call sets
	 * state.
	 */
	protected void onStoreComponent(IResource[] components) {
		state.storeComponent((ActivityComposite) 
		                currentComposite, components);
	}

	/**
	 * Only here does a composite join the result list; a composite whose activity never arrives is
	 * left out.
	 */
	protected void onStoreComposite(IResource compositeResource) {
		((ActivityComposite) currentComposite).activity = (IActivity) compositeResource;
		activityComposites.add(currentComposite);
	}
	
	/**
	 * The null parent makes this a first-level expansion.
	 */
	public void addComponentDef(AbstractCompositeLoader.ComponentDef componentDef)
    {
		report.addPropertyExpand(componentDef, null);
    }
	
	public void addSecondLevelComponentDef(AbstractCompositeLoader.ComponentDef componentDef,
			AbstractCompositeLoader.ComponentDef parentComponentDef)
    {
		report.addPropertyExpand(componentDef, parentComponentDef);
    }  
	
	///////////////////////////////////////////////////////////////////////////////////
	//													INNER CLASSES  
	///////////////////////////////////////////////////////////////////////////////////

	//Defines what to do with the component received after a 
	// report query is executed. 
	interface State {
		void storeComponent(ActivityComposite cont, IResource res[]);
	}
	
}
