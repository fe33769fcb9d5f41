/*
 * Builds activity composites from an expand-property report; each composite pairs an activity with
 * the resource sets expanded under it. A small state machine links two callbacks.
 * onGetComponentType inspects a property element's namespace and name, picks the state for that
 * set and returns the meta class to build it with. onStoreComponent then lets that state assign
 * the built array to the matching field. onGetCompositeType must run before a composite's
 * components because it creates the object they fill, and onStoreComposite attaches the activity
 * and appends the finished composite to the list that getResult returns.
 */
package com.dranero.dtr.client.lib.deltavlib.impl;

import com.dranero.dtr.client.lib.deltavlib.IActivity;
import com.dranero.dtr.client.lib.deltavlib.ICheckedOutResource;
import com.dranero.dtr.client.lib.deltavlib.IResource;
import com.dranero.dtr.client.lib.deltavlib.IVersion;
import com.dranero.dtr.client.lib.deltavlib.IWorkspace;
import com.dranero.dtr.client.lib.deltavlib.VcmFailure;
import com.dranero.dtr.client.lib.deltavlib.properties.DAV;
import com.dranero.dtr.client.lib.deltavlib.properties.PropertyUtil;
import com.dranero.dtr.client.lib.deltavlib.xcm.IActivityComposite;
import com.dranero.dtr.client.lib.deltavlib.xcm.XCM;
import com.dranero.dtr.client.lib.protocol.entities.Element;
import com.dranero.dtr.client.lib.protocol.entities.PropertyElement;
import com.dranero.dtr.client.lib.protocol.requests.dav.ExpandPropertyReport;

import java.util.ArrayList;
import java.util.Collection;

public class ActivityVSetCompositeLoader extends VersionSetLoader {
    /**
     * Plain old FSM.
     */
    interface State {
        /**
         * Assigns a built component array to one field of the composite. Each implementation casts
         * the array to its own element type, so an array of a different runtime type throws
         * ClassCastException.
         */
        void storeComponent(ActivityComposite currentComposite,
                            IResource[] component);
    }
    protected static final State CHECKOUT_STATE = new State() {
                public void storeComponent(ActivityComposite currentComposite,
                                           IResource[] component) {
                                            currentComposite.checkoutSet =
                        (ICheckedOutResource[]) component;
                }
            };
    protected static final State VER_STATE = new State() {
                public void storeComponent(ActivityComposite currentComposite, IResource[] component) {
                    currentComposite.versionSet = (IVersion[]) component;
                }
            };
    /**
     * A VcmFailure from building the activity content is rethrown as an unchecked
     * IllegalStateException, because storeComponent declares no checked exception.
     */
    protected static final State CONTENT_STATE = new State() {
                public void storeComponent(ActivityComposite currentComposite, IResource[] component) {
                        try {
                            currentComposite.activityContent =
                                new ActivityContent(
                                    (IActivityContentMember[]) component);
                        } catch (VcmFailure e) {
                            throw new IllegalStateException();
                        }
                }
            };
    protected static final State WS_STATE = new State() {
                public void storeComponent(ActivityComposite currentComposite,
                                           IResource[] component) {
                                            currentComposite.workspaceSet =
                        (IWorkspace[]) component;
                }
            };
    protected static final State SUBACT_STATE = new State() {
                public void storeComponent(ActivityComposite currentComposite,
                                           IResource[] component) {
                                            currentComposite.subactivitySet =
                        (IActivity[]) component;
                }
            };

    /**
     * Null until the first onGetComponentType call, which sets it; onStoreComponent reads it, so
     * the two calls must alternate for each component.
     */
    private State state;
    IActivityComposite currentComposite;

    /**
     * Holds finished composites in the order onStoreComposite receives them.
     */
    Collection activityComposites = new ArrayList();

    /**
     * Left null by the one-argument constructor; every method that adds expand entries needs it
     * set.
     */
    ExpandPropertyReport report;

    ActivityVSetCompositeLoader(int conTemplID, ExpandPropertyReport report) {
        super(conTemplID);
        this.report = report;
    }

    ActivityVSetCompositeLoader(int conTemplID) {
        super(conTemplID);
    }

    IActivityComposite[] getResult() {
        return (IActivityComposite[]) activityComposites.toArray(
                new IActivityComposite[activityComposites.size()]);
    }

    /**
     * Adds the property as a top-level expand entry under its own namespace URI; a null name
     * throws NullPointerException.
     */
    protected void addCompositeProperty(String compositeProperty) {
        if (compositeProperty == null)
            throw new NullPointerException();

        report.addPropertyExpand(compositeProperty,
                                 PropertyUtil.getNamespaceURI(
                                         compositeProperty), null);
    }

    /**
     * Picks the state and meta class from the element's namespace and local name. The DAV activity
     * version set and the XCM version set both map to the version state. Any other name, or an
     * element in another namespace, throws IllegalStateException and leaves state unchanged.
     */
    protected ResourceMetaClass onGetComponentType(PropertyElement nextProp) {
        ResourceMetaClass metaClass = null;
        if ("DAV:".equals(((Element) nextProp).getNamespaceURI())) {
            if (DAV.CURRENT_WORKSPACE_SET.localName.equals(
                    ((Element) nextProp).getName())) {
                state = WS_STATE;
                metaClass = ResourceMetaClass.MC_WORKSPACE;
            } else if (DAV.ACTIVITY_VERSION_SET.localName.equals(
                    ((Element) nextProp).getName())) {
                state = VER_STATE;
                metaClass = ResourceMetaClass.MC_VERSION;
            } else if (DAV.ACTIVITY_CHECKOUT_SET.localName.equals(
                    ((Element) nextProp).getName())) {
                state = CHECKOUT_STATE;
                metaClass = ResourceMetaClass.MC_WORKING_RESOURCE;
            } else if (DAV.SUBACTIVITY_SET.localName.equals(
                    ((Element) nextProp).getName())) {
                state = SUBACT_STATE;
                metaClass = ResourceMetaClass.MC_ACTIVITY;
            }
        } else if (XCM.NAMESPACE_URI.equals(
                ((Element) nextProp).getNamespaceURI())) {
            if (XCM.ACTIVITY_CONTENT_SET.localName.equals(
                    ((Element) nextProp).getName())) {
                state = CONTENT_STATE;
                metaClass = ResourceMetaClass.MC_ACTIVITY_CONTENT_MEMBER;
            } else if (XCM.VERSION_SET.localName.equals(
                    ((Element) nextProp).getName())) {
                state = VER_STATE;
                metaClass = ResourceMetaClass.MC_VERSION;
            }
        }
        if (metaClass != null)
            return metaClass;
        throw new IllegalStateException();
    }

    protected ResourceMetaClass onGetCompositeType() {
        // Starts a new composite for the components that follow; each call replaces any composite
        // that has not yet been stored.
        currentComposite = new ActivityComposite();
        return ResourceMetaClass.MC_ACTIVITY;
    }

    protected void onStoreComponent(IResource[] components) {
        state.storeComponent((ActivityComposite) currentComposite, components);
    }

    /**
     * Completes the current composite with its activity and records it. It stays the current
     * composite until the next onGetCompositeType.
     */
    protected void onStoreComposite(IResource compositeResource) {
        ((ActivityComposite) currentComposite).activity =
                (IActivity) compositeResource;
        activityComposites.add(currentComposite);
    }

    public void addComponentDef(AbstractCompositeLoader.ComponentDef componentDef) {
        // Component definitions are added at the top level; addSecondLevelComponentDef nests one
        // under its parent instead.
        report.addPropertyExpand(componentDef, null);
    }

    public void addSecondLevelComponentDef(AbstractCompositeLoader.ComponentDef componentDef,
                                           AbstractCompositeLoader.ComponentDef parentComponentDef) {
        report.addPropertyExpand(componentDef, parentComponentDef);
    }
}
