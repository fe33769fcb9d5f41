/*
 * Turns an activity composite definition into expand-property requests and, for activity reports,
 * sorts each loaded composite into an activity result or a propagation list result.
 * setCompositeDefinition reads each non-null property group of the definition and registers one
 * component definition per group through addComponentDef, adding implicit properties where a group
 * needs them. The composite's own properties go through addCompositeProperty instead.
 * ActivityVsetLoader sends these registrations into its ActivityReport and picks one of two inner
 * loaders for every loaded composite, storing the choice in currentLoader. The later type and
 * store callbacks are forwarded to that same loader, and execute finally gathers both loaders'
 * results into a VSetHolder.
 */
package com.dranero.dtr.client.lib.deltavlib.impl;

import com.dranero.dtr.client.lib.deltavlib.IResource;
import com.dranero.dtr.client.lib.deltavlib.VcmFailure;
import com.dranero.dtr.client.lib.deltavlib.properties.DAV;
import com.dranero.dtr.client.lib.deltavlib.properties.PropertyUtil;
import com.dranero.dtr.client.lib.deltavlib.xcm.ActivityCompositeDef;
import com.dranero.dtr.client.lib.deltavlib.xcm.IActivityComposite;
import com.dranero.dtr.client.lib.deltavlib.xcm.IPropagationListComposite;
import com.dranero.dtr.client.lib.deltavlib.xcm.IVersionSetHolder;
import com.dranero.dtr.client.lib.deltavlib.xcm.XCM;
import com.dranero.dtr.client.lib.protocol.entities.Element;
import com.dranero.dtr.client.lib.protocol.entities.PropertyElement;
import com.dranero.dtr.client.lib.protocol.entities.ResourceElement;
import com.dranero.dtr.client.lib.protocol.requests.dav.ExpandPropertyDef;
import com.dranero.dtr.client.lib.protocol.requests.xcm.ActivityReport;

import java.util.BitSet;

/**
 * Worker class that is needed for simultaneous load of composite properties and
 * activity and version sets. 
 */
public abstract class VersionSetLoader extends AbstractCompositeLoader {

    /**
     * Implementation of IVersionSetHolder.
     */
    static class VSetHolder implements IVersionSetHolder {
        /**
         * Left null until ActivityVsetLoader.execute assigns it from the activity sub-loader, and
         * the getter returns this same array reference.
         */
        public IActivityComposite[] activityComposites;
        public IPropagationListComposite[] propListComposites;
        
        /**
         * @see com.dranero.dtr.client.lib.deltavlib.xcm.IVersionSetHolder#getActivityComposite()
         */
        public IActivityComposite[] getActivityComposite() {
            return activityComposites;
        }
        
        /**
         * @see com.dranero.dtr.client.lib.deltavlib.xcm.IVersionSetHolder#getPropagationListComposite()
         */
        public IPropagationListComposite[] getPropagationListComposite() {
            return propListComposites;
        }
    }
    
    
    /**
     * Loads the version sets of an ActivityReport, dispatching each loaded
     * composite to the activity or the propagation list loader.
     */
    static class ActivityVsetLoader extends VersionSetLoader {
        /**
         * Receives every expand registered through addComponentDef, addSecondLevelComponentDef and
         * addCompositeProperty, and is the request handed to the inherited execute.
         */
        private ActivityReport report;
        /**
         * Both sub-loaders are created in the constructor with these concrete types, which execute
         * relies on when it casts them back to read their results.
         */
        private AbstractCompositeLoader activityLoader;
        private AbstractCompositeLoader propagationLoader;
        private ResourceMetaClass compositeType;
        
        /**
         * Constructs the version sets loader.
         * @param conTemplID connection template ID
         * @param report preconfigured activity report
         */
        ActivityVsetLoader(int conTemplID, ActivityReport report) {
            // Both sub-loaders are built with the same connection template ID as this loader.
            super(conTemplID);
            this.report = report;
            activityLoader = new ActivityVSetCompositeLoader(conTemplID);
            propagationLoader = new PropagationListCompositeLoader(conTemplID);
        }
        
        /**
         * Runs the report first, then reads whatever each sub-loader holds as its result.
         */
        IVersionSetHolder execute() throws VcmFailure {
            execute(report);
            VersionSetLoader.VSetHolder result = new VersionSetLoader.VSetHolder();
            result.activityComposites = ((ActivityVSetCompositeLoader)activityLoader).getResult();
            result.propListComposites = ((PropagationListCompositeLoader)propagationLoader).getResult();
            return result;
        }
    
        protected void onCompositeLoaded(ResourceElement compositeResource) throws VcmFailure {
            String xcmResourceType = ((Element)
                    compositeResource.getProperty(XCM.RESOURCE_TYPE.localName, XCM.NAMESPACE_URI)).getValue();
            // Only the exact value "ACTIVITY" selects the activity loader; any other type, for
            // example a propagation list, goes to the propagation loader. The forwarding methods
            // below depend on currentLoader being set here.
            currentLoader = (xcmResourceType.equals("ACTIVITY") ? activityLoader : propagationLoader);
            currentLoader.onCompositeLoaded(compositeResource);
        }

        /**
         * Registers a first-level expand with no parent, whereas addSecondLevelComponentDef passes
         * a parent to nest the expand under it.
         */
        public void addComponentDef(ComponentDef component) {
            report.addPropertyExpand(component, null);
        }
        
        protected void addCompositeProperty(String compositeProperty) {
            if (compositeProperty == null) {
                throw new NullPointerException();
            }
            // The namespace is derived from the qualified name itself, so each property is
            // expanded under its own namespace.
            report.addPropertyExpand(compositeProperty, PropertyUtil.getNamespaceURI(compositeProperty), null);
        }

        /**
         * Forwards to the loader chosen by the last onCompositeLoaded call. Before any composite
         * is loaded currentLoader is null, and this call would throw NullPointerException.
         */
        protected ResourceMetaClass onGetComponentType(
                PropertyElement componentRefProperty) {
            return currentLoader.onGetComponentType(componentRefProperty);
        }

        protected ResourceMetaClass onGetCompositeType() {
            return currentLoader.onGetCompositeType();
        }

        protected void onStoreComponent(IResource[] components) {
            currentLoader.onStoreComponent(components);
        }

        protected void onStoreComposite(IResource composite) {
            currentLoader.onStoreComposite(composite);
        }
        
        public void addSecondLevelComponentDef(ComponentDef componentDef,
                ComponentDef parentComponentDef) {
            report.addPropertyExpand(componentDef, parentComponentDef);
        }
    }
    
    private ActivityCompositeDef definition;
    /**
     * Set by subclasses such as ActivityVsetLoader to the loader that handles the current
     * composite.
     */
    protected AbstractCompositeLoader currentLoader;

    VersionSetLoader(int conTemplID) {
        super(conTemplID);
    }
    
    /**
     * Sets the description of the composite properties to load.
     * @param compositeDef ActivityCompositeDef description
     */
    public void setCompositeDefinition(ActivityCompositeDef compositeDef) {
        // A null definition is rejected before anything is stored, so the earlier definition stays
        // in place.
        if (compositeDef == null) {
            throw new NullPointerException();
        }
        definition = compositeDef;
        // One name object is reused for the groups below. Each block sets both name and
        // namespaceUri so no value carries over from an earlier group, and addExpandedProperty
        // builds a new ComponentDef from them.
        PropertyUtil.QualifiedName componentRef = new PropertyUtil.QualifiedName();
        ComponentDef componentDef = null;
        // for CheckedOutSet, always requesting resource type and auto-update
        if (compositeDef.checkedOutSetProperties != null) {
            componentRef.name = DAV.ACTIVITY_CHECKOUT_SET.localName;
            // A null namespace makes addExpandedProperty use the one-argument ComponentDef
            // constructor.
            componentRef.namespaceUri = null;
            // Resource type and auto-update are added to the checked-out set's requested
            // properties unless the caller's list already holds them.
            addExpandedProperty(componentRef, compositeDef.checkedOutSetProperties, new String[] {
                    DAV.RESOURCETYPE.localName, DAV.AUTO_UPDATE.localName });
        }
        // for VersionSet
        if (compositeDef.versionSetProperties != null) {
            componentRef.name = XCM.VERSION_SET.localName;
            componentRef.namespaceUri = XCM.NAMESPACE_URI;
            addExpandedProperty(componentRef, compositeDef.versionSetProperties, null);
        }
        // for CurrentWorkspace
        if (compositeDef.currentWorkspaceSetProperties != null) {
            // The current workspace set gets only the caller's properties, with no implicit ones
            // added.
            componentDef = new ComponentDef(DAV.CURRENT_WORKSPACE_SET.localName);
            componentDef.addPropertySet(compositeDef.currentWorkspaceSetProperties);
            addComponentDef(componentDef);
        }
        // for subactivities
        if (compositeDef.subActivityProperties != null) {
            componentRef.name = DAV.SUBACTIVITY_SET.localName;
            componentRef.namespaceUri = null;
            addExpandedProperty(componentRef, compositeDef.subActivityProperties, null);
        }
        // for ActivityContentSet
        if (compositeDef.activityContentProperties != null) {
            componentRef.name = XCM.ACTIVITY_CONTENT_SET.localName;
            componentRef.namespaceUri = XCM.NAMESPACE_URI;
            // The activity content set also gets the XCM path, passed as a qualified name so its
            // namespace can be derived from it.
            addExpandedProperty(componentRef, compositeDef.activityContentProperties, new String[] {
                    XCM.PATH.qualifiedName,
                    DAV.RESOURCETYPE.localName, DAV.AUTO_UPDATE.localName });
        }
        // for composite's own properties
        if (compositeDef.activityProperties != null) {
            // Each own property is handed to addCompositeProperty. The base class version does
            // nothing, and ActivityVsetLoader turns it into an expand, rejecting null names.
            for (int i = 0; i < compositeDef.activityProperties.length; i++) {
                String propName = compositeDef.activityProperties[i];
                addCompositeProperty(propName);
            }
        }
    }
    
    /**
     * Builds one component definition for a named property, adds the requested properties, tops it
     * up with implicitProps when they are given, and registers it through addComponentDef.
     */
    private void addExpandedProperty(PropertyUtil.QualifiedName expandedProperty, String[] propsToGet, String[] implicitProps) {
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
    }
    
    /**
     * Adds each default property that is not already a child of the component. Example: with
     * defaults {resourcetype, auto-update} and children already holding resourcetype, only bit 0
     * is set, so only auto-update is added.
     */
    private void ensureDefaultPropertiesAdded(ComponentDef componentDef, String[] defaultProps) {
        BitSet flags = new BitSet(defaultProps.length);
        // Relies on ComponentDef being an ExpandPropertyDef, whose children form a list linked
        // through next.
        ExpandPropertyDef child = ((ExpandPropertyDef)componentDef).firstChild;
        int i = 0;
        while (child != null) {
            // searchProperty gives the child's index within defaultProps, matched by name and
            // namespace, and a negative value when the child is not a default.
            int pos = PropertyUtil.searchProperty(defaultProps, child.name, child.namespaceURI);
            if (pos >= 0) {
                flags.set(pos);
            }
            child = child.next; i++;
        }
        // Missing defaults are added in their array order, each with a namespace derived from its
        // own qualified name.
        for (int j = 0; j < defaultProps.length; j++) {
            if (!flags.get(j)) {
                ((ExpandPropertyDef)componentDef).addChild(new ExpandPropertyDef(
                        defaultProps[j], PropertyUtil.getNamespaceURI(defaultProps[j])));
            }
        }
    }

    /**
     * Called from setCompositeDefinition() for each of the composite's own
     * properties. Does nothing here; subclasses override it.
     */
    protected void addCompositeProperty(String compositeProperty) {
    }
}
