/*
 * Builds activity composites, meaning an activity together with its checkout, version, workspace,
 * subactivity, content and version-controlled-resource components, from the answer to one server
 * report. setCompositeDefinition must run first: it turns an ActivityCompositeDef into component
 * definitions on the subclass's report and creates the template composite, filled with empty
 * placeholders. While the inherited loading runs, onGetComponentType picks a State and meta class
 * from each expanded property's name and namespace. The following onStoreComponent then passes the
 * loaded array to that State, which writes it into the current composite. The two nested
 * subclasses differ in their report type and in whether one composite or one per response resource
 * is returned.
 */
package com.dranero.dtr.client.lib.deltavlib.impl;

import com.dranero.dtr.client.lib.deltavlib.IActivity;
import com.dranero.dtr.client.lib.deltavlib.ICheckedOutResource;
import com.dranero.dtr.client.lib.deltavlib.IResource;
import com.dranero.dtr.client.lib.deltavlib.IVersion;
import com.dranero.dtr.client.lib.deltavlib.IVersionControlledResource;
import com.dranero.dtr.client.lib.deltavlib.IWorkspace;
import com.dranero.dtr.client.lib.deltavlib.VcmFailure;
import com.dranero.dtr.client.lib.deltavlib.impl.util.EmptyArray;
import com.dranero.dtr.client.lib.deltavlib.properties.DAV;
import com.dranero.dtr.client.lib.deltavlib.properties.PropertyUtil;
import com.dranero.dtr.client.lib.deltavlib.xcm.ActivityCompositeDef;
import com.dranero.dtr.client.lib.deltavlib.xcm.IActivityComposite;
import com.dranero.dtr.client.lib.deltavlib.xcm.XCM;
import com.dranero.dtr.client.lib.protocol.entities.Element;
import com.dranero.dtr.client.lib.protocol.entities.MultiStatusEntity;
import com.dranero.dtr.client.lib.protocol.entities.PropertyElement;
import com.dranero.dtr.client.lib.protocol.entities.ResourceElement;
import com.dranero.dtr.client.lib.protocol.requests.dav.ExpandPropertyDef;
import com.dranero.dtr.client.lib.protocol.requests.dav.ExpandPropertyReport;
import com.dranero.dtr.client.lib.protocol.requests.xcm.ActivityReport;

import java.util.BitSet;

/**
 * Subclasses of this class allow to load single {@link IActivityComposite} instances from the
 * server and hold them in memory. Moreover they can load multiple <code>ActivityComposite</code>
 * resources in one round trip.
 * 
 * @see ActivityExpandLoader
 * @see ActivityReportResultLoader
 */
public abstract class ActivityCompositeLoader extends AbstractCompositeLoader {

    /**
     * Represents a state that has to be passed before a component entity can be handled.
     */
    static interface State {
        /**
         * Called when the given component resource should be stored as a member of the given
         * composite.
         * 
         * @param target
         *            the activity instance that becomes the owner of the component.
         * @param component
         *            the component which is associated with the composite.
         */
        void storeComponent(ActivityComposite target, IResource[] component);
    }

    /**
     * Constant for handling components of the 'activity-checkout-set' property.
     */
    protected static final State CHECKOUT_STATE = new State() {
        // The cast succeeds only if the component array was created with a runtime type assignable
        // to ICheckedOutResource[]; otherwise a ClassCastException is thrown.
        public void storeComponent(ActivityComposite target, IResource[] component) {
            target.checkoutSet = (ICheckedOutResource[]) component;
        }
    };

    /**
     * Constant for handling components of the 'activity-version-set' property.
     */
    protected static final State VER_STATE = new State() {
        public void storeComponent(ActivityComposite target, IResource[] component) {
            target.versionSet = (IVersion[]) component;
        }
    };

    /**
     * Constant for handling components of the 'auto-update' element.
     */
    protected static final State VCR_STATE = new State() {
        public void storeComponent(ActivityComposite target, IResource[] component) {
            // Only the first element is used, so each auto-update element adds one resource to the
            // composite's map keyed by its path; a second resource with the same path replaces the
            // first.
            target.addToVcrSet((IVersionControlledResource) component[0]);
        }
    };

    /**
     * Constant for handling components of the 'activity-content-set' property.
     */
    protected static final State CONTENT_STATE = new State() {
        public void storeComponent(ActivityComposite target, IResource[] component) {
            try {
                // ActivityContent's constructor can throw the checked VcmFailure, which
                // storeComponent cannot declare, so it is turned into an unchecked
                // IllegalStateException.
                target.activityContent = new ActivityContent((IActivityContentMember[]) component);
            } catch (VcmFailure e) {
                throw new IllegalStateException();
            }
        }
    };

    /**
     * Constant for handling components of the 'current-workspace-set' property.
     */
    protected static final State WS_STATE = new State() {
        public void storeComponent(ActivityComposite target, IResource[] component) {
            target.workspaceSet = (IWorkspace[]) component;
        }
    };

    /**
     * Constant for handling components of the 'activity-subactivity-set' property.
     */
    protected static final State SUBACT_STATE = new State() {
        public void storeComponent(ActivityComposite target, IResource[] component) {
            target.subactivitySet = (IActivity[]) component;
        }
    };

    /**
     * Temp state used to chose the correct component handling.
     */
    private State state;

    /**
     * Protected the {@link IActivityComposite activity composite} property that the current loader
     * object initializes.
     */
    protected ActivityComposite composite;


    /**
     * Contains definitions of the required properties to get the entities in one request.
     */
    protected ActivityCompositeDef definition;

    /**
     * The connection template id is only passed on to the superclass.
     */
    public ActivityCompositeLoader(int conTemplID) {
        super(conTemplID);
    }

    /**
     * Creates a namespace-qualified ComponentDef only when a namespace URI is given, adds the
     * caller's properties, then appends any implicit properties not already present, and registers
     * the result as a top-level component. The definition is returned so a second-level component
     * can later be nested under it.
     */
    private ComponentDef addExpandedProperty(PropertyUtil.QualifiedName expandedProperty,
        String[] propsToGet, String[] implicitProps) {
        ComponentDef componentDef = null;
        if (expandedProperty.namespaceUri == null) {
            componentDef = new ComponentDef(expandedProperty.name);
        } else {
            componentDef = new ComponentDef(expandedProperty.name, expandedProperty.namespaceUri);
        }
        componentDef.addPropertySet(propsToGet);
        if (implicitProps != null) {
            ensureDefaultPropertiesAdded(componentDef, implicitProps);
        }
        addComponentDef(componentDef);
        return componentDef;
    }

    /**
     * Same construction as addExpandedProperty, but the new definition is registered below
     * parentComponentDef instead of at the top level, and nothing is returned.
     */
    private void addSecondLevelExpandedProperty(ComponentDef parentComponentDef,
        PropertyUtil.QualifiedName expandedProperty, String[] propsToGet, String[] implicitProps) {
        ComponentDef componentDef = null;
        if (expandedProperty.namespaceUri == null) {
            componentDef = new ComponentDef(expandedProperty.name);
        } else {
            componentDef = new ComponentDef(expandedProperty.name, expandedProperty.namespaceUri);
        }
        componentDef.addPropertySet(propsToGet);
        if (implicitProps != null) {
            ensureDefaultPropertiesAdded(componentDef, implicitProps);
        }
        addSecondLevelComponentDef(componentDef, parentComponentDef);
    }


    /**
     * Each non-null property array in the definition adds exactly one component request, and the
     * matching composite field is preset to an empty constant, so a requested component that never
     * receives a value reads as empty until a State replaces it. Components that were not
     * requested stay null. The definition must not be null.
     */
    public void setCompositeDefinition(ActivityCompositeDef compositeDef) {
        if (compositeDef == null) {
            throw new NullPointerException();
        }
        definition = compositeDef;
        composite = new ActivityComposite();
        // One QualifiedName is reused for every component, which works because each helper call
        // reads its name and namespace immediately when building a new ComponentDef.
        PropertyUtil.QualifiedName componentRef = new PropertyUtil.QualifiedName();
        ComponentDef componentDef = null;
        if (compositeDef.checkedOutSetProperties != null) {
            componentRef.name = DAV.ACTIVITY_CHECKOUT_SET.localName;
            componentRef.namespaceUri = null;
            addExpandedProperty(componentRef, compositeDef.checkedOutSetProperties, //
                new String[] { DAV.RESOURCETYPE.localName, DAV.AUTO_UPDATE.localName });
            composite.checkoutSet = EmptyArray.CHECKOUT_SET;
        }
        if (compositeDef.versionSetProperties != null) {
            componentRef.name = XCM.VERSION_SET.localName;
            componentRef.namespaceUri = XCM.NAMESPACE_URI;
            addExpandedProperty(componentRef, compositeDef.versionSetProperties, null);
            composite.versionSet = EmptyArray.VERSION_SET;
        }
        if (compositeDef.currentWorkspaceSetProperties != null) {
            // The current workspace set is registered directly, without a namespace argument and
            // without implicit properties.
            componentDef = new ComponentDef(DAV.CURRENT_WORKSPACE_SET.localName);
            componentDef.addPropertySet(compositeDef.currentWorkspaceSetProperties);
            addComponentDef(componentDef);
            composite.workspaceSet = EmptyArray.WORKSPACE_SET;
        }
        if (compositeDef.subActivityProperties != null) {
            componentRef.name = DAV.SUBACTIVITY_SET.localName;
            componentRef.namespaceUri = null;
            addExpandedProperty(componentRef, compositeDef.subActivityProperties, null);
            composite.subactivitySet = EmptyArray.ACTIVITY_SET;
        }
        ComponentDef activityContentSetDef = null;
        if (compositeDef.activityContentProperties != null) {
            componentRef.name = XCM.ACTIVITY_CONTENT_SET.localName;
            componentRef.namespaceUri = XCM.NAMESPACE_URI;
            // The returned definition is kept because the auto-update component below is nested
            // under the activity content set.
            activityContentSetDef = addExpandedProperty(componentRef,
                compositeDef.activityContentProperties, //
                new String[] { XCM.PATH.qualifiedName, DAV.RESOURCETYPE.localName,
                    DAV.AUTO_UPDATE.localName });
            // Unlike the array components, the content component uses a shared empty
            // ActivityContent object as its placeholder.
            composite.activityContent = ActivityContent.EMPTY_CONTENT;
        }
        if (compositeDef.vcrProperties != null) {
            componentRef.name = DAV.AUTO_UPDATE.localName;
            // Here the DAV namespace is passed as the literal "DAV:", whereas the checkout and
            // subactivity sets pass null.
            componentRef.namespaceUri = "DAV:";
            addSecondLevelExpandedProperty(activityContentSetDef, componentRef,
                compositeDef.vcrProperties, new String[] { XCM.PATH.qualifiedName,
                    DAV.RESOURCETYPE.localName });
        }
        if (compositeDef.activityProperties != null) {
            String propName = null;
            for (int i = 0; i < compositeDef.activityProperties.length; i++) {
                propName = compositeDef.activityProperties[i];
                // Plain activity properties go to the subclass's report; both subclasses throw
                // NullPointerException for a null entry.
                addCompositeProperty(propName);
            }
        }
    }

    protected abstract void addCompositeProperty(String string);

    /**
     * Besides returning the meta class used to create the component resources, this sets state as
     * a side effect, which the next onStoreComponent call reads. A property with an unrecognized
     * name or namespace throws IllegalStateException.
     */
    protected ResourceMetaClass onGetComponentType(PropertyElement nextProp) {
        ResourceMetaClass metaClass = null;
        if ("DAV:".equals(((Element) nextProp).getNamespaceURI())) {
            if (DAV.CURRENT_WORKSPACE_SET.localName.equals(((Element) nextProp).getName())) {
                state = WS_STATE;
                metaClass = ResourceMetaClass.MC_WORKSPACE;
            } else if (DAV.ACTIVITY_VERSION_SET.localName.equals(((Element) nextProp).getName())) {
                // Both the DAV activity version set and the XCM version set map to the same
                // version state and meta class.
                state = VER_STATE;
                metaClass = ResourceMetaClass.MC_VERSION;
            } else if (DAV.ACTIVITY_CHECKOUT_SET.localName.equals(((Element) nextProp).getName())) {
                state = CHECKOUT_STATE;
                metaClass = ResourceMetaClass.MC_WORKING_RESOURCE;
            } else if (DAV.SUBACTIVITY_SET.localName.equals(((Element) nextProp).getName())) {
                state = SUBACT_STATE;
                metaClass = ResourceMetaClass.MC_ACTIVITY;
            } else if (DAV.AUTO_UPDATE.localName.equals(((Element) nextProp).getName())) {
                state = VCR_STATE;
                metaClass = ResourceMetaClass.MC_VCR;
            }
        } else if (XCM.NAMESPACE_URI.equals(((Element) nextProp).getNamespaceURI())) {
            if (XCM.ACTIVITY_CONTENT_SET.localName.equals(((Element) nextProp).getName())) {
                state = CONTENT_STATE;
                metaClass = ResourceMetaClass.MC_ACTIVITY_CONTENT_MEMBER;
            } else if (XCM.VERSION_SET.localName.equals(((Element) nextProp).getName())) {
                state = VER_STATE;
                metaClass = ResourceMetaClass.MC_VERSION;
            }
        }
        if (metaClass != null) {
            return metaClass;
        }
        // unknown component property
        throw new IllegalStateException();
    }

    protected void onStoreComponent(IResource[] component) {
        // Relies on state from the latest onGetComponentType call; if none has happened yet, state
        // is null and a NullPointerException results.
        state.storeComponent(composite, component);
    }

    protected void onCompositeLoaded(ResourceElement compositeResource) throws VcmFailure {
        super.onCompositeLoaded(compositeResource);
    }

    protected void onStoreComposite(IResource compositeResource) {
        // The cast matches onGetCompositeType, which makes the composite resource an activity.
        composite.activity = (IActivity) compositeResource;
    }

    protected ResourceMetaClass onGetCompositeType() {
        return ResourceMetaClass.MC_ACTIVITY;
    }

    /**
     * Walks the linked list of existing children, marking in a BitSet the index of each default
     * property found, then appends a child for every unmarked default. Example: defaults
     * {resourcetype, auto-update} with an existing resourcetype child set bit 0 only, so only
     * auto-update is appended. Each appended child gets the namespace URI derived from its
     * qualified name.
     */
    private void ensureDefaultPropertiesAdded(ComponentDef componentDef, String[] defaultProps) {
        BitSet flags = new BitSet(defaultProps.length);
        int i = 0;
        ExpandPropertyDef child = ((ExpandPropertyDef) componentDef).firstChild;
        while (child != null) {
            int pos = PropertyUtil//
                .searchProperty(defaultProps, child.name, child.namespaceURI);
            // A negative position means the child is not one of the defaults, so it marks nothing.
            if (pos >= 0) {
                flags.set(pos);
            }
            child = child.next;
            i++;
        }
        for (int j = 0; j < defaultProps.length; j++) {
            if (!flags.get(j)) {
                ((ExpandPropertyDef) componentDef).addChild(new ExpandPropertyDef(
                    defaultProps[j], PropertyUtil.getNamespaceURI(defaultProps[j])));
            }
        }
    }

    /**
     * Loads a single composite: every component is added to one expand-property report, and
     * execute returns the one composite filled in while the report's response was processed.
     */
    public static class ActivityExpandLoader extends ActivityCompositeLoader {
        private ExpandPropertyReport report;

        public ActivityExpandLoader(int conTemplID, ExpandPropertyReport report) {
            super(conTemplID);
            this.report = report;
        }

        public IActivityComposite execute() throws VcmFailure {
            execute(report);
            return composite;
        }

        public void addComponentDef(ComponentDef component) {
            // A null parent places the component at the top level of the report.
            report.addPropertyExpand(component, null);
        }

        protected void addCompositeProperty(String compositeProperty) {
            if (compositeProperty == null) {
                throw new NullPointerException();
            }
            report.addPropertyExpand(compositeProperty, PropertyUtil.getNamespaceURI(compositeProperty),
                null);
        }

        public void addSecondLevelComponentDef(ComponentDef componentDef,
            ComponentDef parentComponentDef) {
            report.addPropertyExpand(componentDef, parentComponentDef);
        }
    };

    /**
     * Loads one composite per resource in the activity report's response, each starting as a copy
     * of the template built by setCompositeDefinition.
     */
    public static class ActivityReportResultLoader extends ActivityCompositeLoader {
        private ActivityReport report;

        private ActivityComposite[] reportResult;

        private int currentCompositeIndex = -1;

        public ActivityReportResultLoader(int conTemplID, ActivityReport report) {
            super(conTemplID);
            this.report = report;
        }

        /**
         * Each copy shares the template's placeholder values, but these are replaced by assignment
         * rather than changed in place. vcrSet is never set by setCompositeDefinition, so each
         * copy creates its own map on its first addToVcrSet.
         */
        protected void onReceivedResponse(MultiStatusEntity response) {
            reportResult = new ActivityComposite[response.countResources()];
            for (int i = 0; i < reportResult.length; i++) {
                reportResult[i] = composite.createShallowCopy();
            }
        }

        public IActivityComposite[] execute() throws VcmFailure {
            execute(report);
            // After execution the index is reset and the template is cleared. onReceivedResponse
            // can therefore only copy again after setCompositeDefinition has supplied a new
            // composite.
            currentCompositeIndex = -1;
            composite = null;
            return reportResult;
        }

        protected void onCompositeLoaded(ResourceElement compositeResource) throws VcmFailure {
            // The index moves forward before the superclass runs, so every component stored
            // afterwards goes into the copy for this resource. Example: with 3 resources the index
            // goes 0, 1, 2; a fourth composite would run past the array and throw
            // ArrayIndexOutOfBoundsException.
            composite = reportResult[++currentCompositeIndex];
            super.onCompositeLoaded(compositeResource);
        }

        public void addComponentDef(ComponentDef component) {
            report.addPropertyExpand(component, null);
        }

        protected void addCompositeProperty(String compositeProperty) {
            if (compositeProperty == null) {
                throw new NullPointerException();
            }
            report.addPropertyExpand(compositeProperty, PropertyUtil.getNamespaceURI(compositeProperty),
                null);
        }

        public void addSecondLevelComponentDef(ComponentDef componentDef,
            ComponentDef parentComponentDef) {
            report.addPropertyExpand(componentDef, parentComponentDef);
        }
    };
}
