package com.dranero.dtr.client.lib.deltavlib.impl;

import com.dranero.dtr.client.lib.protocol.IResponse;
import com.dranero.dtr.client.lib.protocol.entities.Element;
import com.dranero.dtr.client.lib.protocol.entities.MultiStatusEntity;
import com.dranero.dtr.client.lib.protocol.entities.PropertyElement;
import com.dranero.dtr.client.lib.protocol.entities.ResourceElement;
import com.dranero.dtr.client.lib.protocol.requests.dav.ExpandPropertyDef;
import com.dranero.dtr.client.lib.deltavlib.IResource;
import com.dranero.dtr.client.lib.deltavlib.VcmFailure;
import com.dranero.dtr.client.lib.deltavlib.properties.IPropertyNameIterator;
import com.dranero.dtr.client.lib.deltavlib.properties.NSPrefixToUriMap;
import com.dranero.dtr.client.lib.deltavlib.properties.PropertyNameDef;
import com.dranero.dtr.client.lib.deltavlib.properties.PropertyUtil;
import com.dranero.dtr.client.lib.deltavlib.xcm.IExpandPropertyReport;
import com.dranero.dtr.client.lib.deltavlib.xcm.IMultiExpandPropertyReport;
import com.dranero.dtr.client.lib.deltavlib.xcm.impl.XcmReportFactory;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.Stack;

/**
 * <p>This class Represents a report for expanding the resource properties for one or for a set
 * of resources.</p>
 */
public class ExpandPropertyReport implements IExpandPropertyReport {

    /** The toplevel property definitions for the expansion*/
    private LinkedList topLevelExpandPropertyDefs = new LinkedList();

    /** The current stack of the properties which have to be expanded - expandStack*/
    private Stack expansionStack = new Stack();


    /**
     * Constructor, creates an empty report.
     */
    public ExpandPropertyReport() {
        // the default case (when client wants to create a new PropReport using only params)
        // there is no valid ExpandPropertyDef available, so create a new report with empty parameters.
    }



    /**
     * Creates a report whose toplevel definitions are the children
     * of the given definition.
     *
     * @param expandPropertyDef ExpandPropertyDef whose children are used as toplevel definitions.
     */
    private ExpandPropertyReport(ExpandPropertyDef expandPropertyDef) {
        // The children are taken by reference, not copied, so this report shares its nodes with
        // the given def. It is only built to run isInitialized against a linked resource.
        ExpandPropertyDef child = expandPropertyDef.firstChild;
        while (child != null) {
            topLevelExpandPropertyDefs.add(child);
            child = child.next;
        }
    }



    /**
     * <p>Add a property which should be expanded.</p>
     *
     * @param qualifiedPropertyName qualified name of the property.
     * @return a report object containing information about expanded property names.
     */
    public IExpandPropertyReport add(String qualifiedPropertyName) {
        // Outside any expand, the name becomes a toplevel def unless an equal one is already
        // listed, with equality as ExpandPropertyDef.equals decides. Inside an expand it becomes a
        // child of the def on top of the stack, and addChild decides about duplicates there.
        ExpandPropertyDef expandPropertyDef = new ExpandPropertyDef(qualifiedPropertyName,
                                                                    PropertyUtil.getNamespaceURI(qualifiedPropertyName));
        if (expansionStack.isEmpty()) {
            if (!topLevelExpandPropertyDefs.contains(expandPropertyDef)) {
                topLevelExpandPropertyDefs.add(expandPropertyDef);
            }
        }
        else {
            ((ExpandPropertyDef) expansionStack.peek()).addChild(expandPropertyDef);
        }

        return this;
    }



    /**
     * <p>Add a property which should be expanded.</p>
     *
     * @param propertyNameDef def of the property.
     * @return a report object containing information about expanded property names.
     */
    public IExpandPropertyReport add(PropertyNameDef propertyNameDef) {
        // A null def is ignored and the report is returned unchanged.
        if (propertyNameDef != null) {
            return add(propertyNameDef.qualifiedName);
        }
        return this;
    }



    /**
     * <p>Add a set of properties specified by their qualified names which should be expanded.</p>
     *
     * @param qualifiedPropertyNames string array containing the properties which should be expanded.
     * @return a report object containing information about expanded property names.
     */
    public IExpandPropertyReport add(String[] qualifiedPropertyNames) {
        // A null array is a no-op. Each name goes through add(String), so it lands at the current
        // nesting level.
        if (qualifiedPropertyNames != null) {
            for (int i=0; i<qualifiedPropertyNames.length; i++) {
                add(qualifiedPropertyNames[i]);
            }
            return this;
        } else {
            return this;
        }
    }



    /**
     * <p>Add a set of properties specified by their qualified names which should be expanded.</p>
     *
     * @param propertyNameDefs string array containing the properties which should be expanded.
     * @return a report object containing information about expanded property names.
     */
    public IExpandPropertyReport add(PropertyNameDef[] propertyNameDefs) {
        if (propertyNameDefs != null) {
            for (int i=0; i<propertyNameDefs.length; i++) {
                add(propertyNameDefs[i]);
            }
            return this;
        } else {
            return this;
        }
    }



    /**
     * <p>Add a set of expansion properties which should be expanded.</p>
     *
     * @param expandPropertyReport ExpandPropertyReport containing the properties which should be
     *                             expanded.
     * @return a report object containing information about expanded property names.
     */
    public IExpandPropertyReport add(IExpandPropertyReport expandPropertyReport) {
        // The argument must be an ExpandPropertyReport, because its toplevel list is read
        // directly. Any other IExpandPropertyReport implementation fails this cast with a
        // ClassCastException.
        if (expandPropertyReport != null) {
            LinkedList expandPropertyDefsToAdd = ((ExpandPropertyReport)expandPropertyReport).topLevelExpandPropertyDefs;
            if (expansionStack.isEmpty()) {
                ExpandPropertyDef expandPropertyDefToAdd;
                for (int i=0; i<expandPropertyDefsToAdd.size(); i++) {
                    expandPropertyDefToAdd = (ExpandPropertyDef)expandPropertyDefsToAdd.get(i);

                    // At top level an equal def that is already present is merged: the incoming
                    // def's children go under the stored def instead of adding a second toplevel
                    // entry.
                    if (topLevelExpandPropertyDefs.contains(expandPropertyDefToAdd)) {

                        // check for clash
                        ExpandPropertyDef child = expandPropertyDefToAdd.firstChild;
                        // The stored equal def is looked up again on every pass, and each child of
                        // the incoming def is attached to it as a new node.
                        while (child != null) {
                            // this new child must be created for each clashing case.
                            ExpandPropertyDef newChild = new ExpandPropertyDef(child.name, child.namespaceURI);
                            // Only the child node itself is new; its subtree stays shared with the
                            // other report, so later changes below it show in both reports.
                            newChild.firstChild = child.firstChild;
                            // There are already expanded children, so the clashing examined nodes should
                            // be updated..
                            ((ExpandPropertyDef)topLevelExpandPropertyDefs.get(topLevelExpandPropertyDefs.lastIndexOf(expandPropertyDefToAdd))).addChild(newChild);
                            child = child.next;
                        }
                    } else {
                        // A def not yet present is added by reference, so from here on both
                        // reports hold the same node.
                        topLevelExpandPropertyDefs.add(expandPropertyDefToAdd);
                    }
                }
                return this;
            } else {
                // the expansionStack is not Empty, so we have to deal with the current Element on
                // the top of expansionStack.
                for (int i=0; i<expandPropertyDefsToAdd.size(); i++) {
                    // Inside an expand, every toplevel def of the other report is hung under the
                    // current def by reference, without the merge done at top level.
                    ExpandPropertyDef expandPropertyDefToAdd = (ExpandPropertyDef)expandPropertyDefsToAdd.get(i);
                    ((ExpandPropertyDef)expansionStack.peek()).addChild(expandPropertyDefToAdd);
                }
                return this;
            }
        } else {
            return this;
        }
    }



    /**
     * <p>Add an expansion property which should be expanded.</p>
     *
     * @param propertyNameIterator PropertyNameIterator containing the properties which should be expanded.
     * @return a report object containing information about expanded property names.
     */
    public IExpandPropertyReport add(IPropertyNameIterator propertyNameIterator) {
        // The iterator is drained; each name is added at the current nesting level.
        if (propertyNameIterator != null) {
            while (propertyNameIterator.hasNext()) {
                add(propertyNameIterator.next());
            }
            return this;
        }
        return this;
    }



    /**
     * <p>Add a property which should be expanded.
     * <p>This method goes one level deeper within the expansion hierarchy.</p>
     *
     * @param qualifiedPropertyName Qualified name of the property which should be expanded.
     * @return a report object containing information about expanded property names.
     */
    public IExpandPropertyReport expand(String qualifiedPropertyName) {
        // Unlike add, this pushes the def, so the later adds go under it until a matching close().
        ExpandPropertyDef expandPropertyDef = new ExpandPropertyDef(qualifiedPropertyName,
                PropertyUtil.getNamespaceURI(qualifiedPropertyName));
        // At top level an equal def that is already listed is reused, so new children merge into
        // it instead of creating a duplicate.
        if (expansionStack.isEmpty()) {
            if (!topLevelExpandPropertyDefs.contains(expandPropertyDef)) {
                topLevelExpandPropertyDefs.add(expandPropertyDef);
            } else {
                // Get the actually stored value from the topLevelExpandPropertyDefs and
                // it will be pushed on the expansionStack as current actually processed element.
                expandPropertyDef = (ExpandPropertyDef)topLevelExpandPropertyDefs.get(topLevelExpandPropertyDefs.indexOf(expandPropertyDef));
            }
        } else {
            // update the ExpandPropertyDef with its real child, add its real
            // expand property declaration..
            // This will either add the new expandPropertyDef to the current element on the top of
            // the stack and returns this new expandPropertyDef or if there is already an
            // ExpandPropertyDef in the children-LinkedList, this ExpandPropertyDef will be
            // returned from the addChild method.
            expandPropertyDef = ((ExpandPropertyDef)expansionStack.peek()).addChild(expandPropertyDef);
        }

        // update the expandStack
        expansionStack.push(expandPropertyDef);

        return this;
    }


    /**
     * <p>Add a property which should be expanded.
     * <p>This method goes one level deeper within the expansion hierarchy.</p>
     *
     * @param propertyNameDef Def of the property which should be expanded.
     * @return a report object containing information about expanded property names.
     */
    public IExpandPropertyReport expand(PropertyNameDef propertyNameDef) {
        if (propertyNameDef != null) {
            return expand(propertyNameDef.qualifiedName);
        }
        return this;
    }



    /**
     * <p>Add a property which should be expanded and specify expansions for this property.</p>
     *
     * @param qualifiedPropertyName Qualified name of the property which should be expanded.
     * @param qualifiedChildPropertyNames String array containing the child properties which should
     *                                    be expanded.
     * @return a report object containing information about expanded property names.
     */
    public IExpandPropertyReport expand(String qualifiedPropertyName,
            String[] qualifiedChildPropertyNames) {
        // expand, add and close leave the stack depth as it was on entry, so this form can be used
        // inside a manual expand.
        expand(qualifiedPropertyName);
        add(qualifiedChildPropertyNames);
        close();

        return this;
    }



    /**
     * <p>Add a property which should be expanded and specify expansions for this property.</p>
     *
     * @param propertyNameDef Def of the property which should be expanded.
     * @param qualifiedChildPropertyNames String array containing the child properties which
     *                                    should be expanded.
     * @return a report object containing information about expanded property names.
     */
    public IExpandPropertyReport expand(PropertyNameDef propertyNameDef,
            String[] qualifiedChildPropertyNames) {
        expand(propertyNameDef);
        add(qualifiedChildPropertyNames);
        close();

        return this;
    }



    /**
     * <p>Add a property which should be expanded and specify expansions for this property.</p>
     *
     * @param qualifiedPropertyName Qualified name of the property which should be expanded.
     * @param childPropertyNameDefs String array containing the properties which should
     *                              be expanded.
     * @return a report object containing information about expanded property names.
     */
    public IExpandPropertyReport expand(String qualifiedPropertyName,
            PropertyNameDef[] childPropertyNameDefs) {
        expand(qualifiedPropertyName);
        add(childPropertyNameDefs);
        close();

        return this;
    }



    /**
     * <p>Add a property which should be expanded and specify expansions for this property.</p>
     *
     * @param propertyNameDef Defined name of the property which should be expanded.
     * @param childPropertyNameDefs String array containing the properties which
     *                                    should be expanded.
     * @return a report object containing information about expanded property names.
     */
    public IExpandPropertyReport expand(PropertyNameDef propertyNameDef,
            PropertyNameDef[] childPropertyNameDefs) {
        expand(propertyNameDef);
        add(childPropertyNameDefs);
        close();

        return this;
    }



    /**
     * <p>Add a property which should be expanded and specify expansions for this property.</p>
     *
     * @param qualifiedPropertyName Qualified name of the property which will be expanded.
     * @param expandPropertyReport containing the properties which should be expanded.
     * @return a report object containing information about expanded property names.
     */
    public IExpandPropertyReport expand(String qualifiedPropertyName,
            IExpandPropertyReport expandPropertyReport) {
        expand(qualifiedPropertyName);
        add(expandPropertyReport);
        close();

        return this;
    }



    /**
     * <p>Add a property which should be expanded and specify expansions for this property.</p>
     *
     * @param propertyNameDef Def of the property which will be expanded.
     * @param expandPropertyReport containing the properties which should be expanded.
     * @return a report object containing information about expanded property names.
     */
    public IExpandPropertyReport expand(PropertyNameDef propertyNameDef,
            IExpandPropertyReport expandPropertyReport) {
        expand(propertyNameDef);
        add(expandPropertyReport);
        close();

        return this;
    }



    /**
     * <p>Add a property which should be expanded and specify expansions for this property.</p>
     *
     * @param qualifiedPropertyName Qualified name of the property which will be expanded.
     * @param propertyNameIterator containing the properties which should be expanded.
     * @return a report object containing information about expanded property names.
     */
    public IExpandPropertyReport expand(String qualifiedPropertyName,
            IPropertyNameIterator propertyNameIterator) {
        expand(qualifiedPropertyName);
        add(propertyNameIterator);
        close();

        return this;
    }



    /**
     * <p>Add a property which should be expanded and specify expansions for this property.</p>
     *
     * @param propertyNameDef Def of the property which will be expanded.
     * @param propertyNameIterator containing the properties which should be expanded.
     * @return a report object containing information about expanded property names.
     */
    public IExpandPropertyReport expand(PropertyNameDef propertyNameDef,
            IPropertyNameIterator propertyNameIterator) {
        expand(propertyNameDef);
        add(propertyNameIterator);
        close();

        return this;
    }



    /**
     * <p>This method returns just the expansion a level up in the hierarchy,
     * it' a convenience method.</p>
     *
     * @return a report object containing information about expanded property names.
     */
    public IExpandPropertyReport close() {
        // This must follow an earlier expand; on an empty stack Stack.pop throws
        // EmptyStackException.
        expansionStack.pop();
        return this;
    }



    /**
     * <p>Close all expansions.</p>
     *
     * @return a report object containing information about expanded property names.
     */
    public IExpandPropertyReport closeAll() {
        // Only the nesting is reset; the defs built so far stay in the report.
        expansionStack.clear();
        return this;
    }



    /**
     * Executes the report on the specified resource. Expanded property values
     * will be loaded.
     *
     * @param resource Resource on which the Report should be executed.
     * @throws VcmFailure when an error occured.
     */
    public void execute(IResource resource) throws VcmFailure {
        // The request carries every toplevel def and is addressed to the resource's encoded path.
        IResponse response = DeltavCommand.execute(resource.getConnectionIdentifier(), getAsProtocolExpandPropertyReport(resource));

        // 207 is Multi-Status; any other status is turned into a VcmFailure.
        if (response.getStatus() == 207) {
            MultiStatusEntity responseEntity
                = ("MultiStatusEntity".equals(response.getEntityType()))
                    ? (MultiStatusEntity)response.getEntity()
                    : null;

            // Only the first resource element is read. Its properties, including expanded values,
            // are written into the resource's local cache, which requires an AbstractResource.
            ResourceElement resourceElement = responseEntity.getResource(0);

            for (Iterator propIt = resourceElement.getProperties(); propIt.hasNext(); ) {
                PropertyElement propertyElement = (PropertyElement)propIt.next();
                ((AbstractResource)resource).localSetProperty(propertyElement);
            }

        } else {
            throw new VcmFailure("expected a multi status response, got ["
                + response.getStatus()
                + "]");
        }

    }



    /**
     * Executes the report on the specified resource. Expanded property values
     * will be loaded for all resources. This method creates a MultiExpandProerpyReport
     * and executes it.
     *
     * @param resources Resources on which the Report should be executed.
     * @throws VcmFailure when an error occured.
     */
    public void execute(IResource[] resources) throws VcmFailure {
        // The batch is delegated to a multi report from XcmReportFactory, with this report
        // registered for all given resources.
        IMultiExpandPropertyReport multiExpandPropertyReport = XcmReportFactory.getInstance().createMultiExpandPropertyReport();
        multiExpandPropertyReport.add(this, resources);
        multiExpandPropertyReport.execute();
    }



    /**
     * Executes the report on the specified resource. Expanded property values
     * will be loaded if they are not initialized yet.
     *
     * @param resource Resource on which the Report should be executed.
     * @throws VcmFailure when an error occured.
     */
    public void checkedExecute(IResource resource) throws VcmFailure {
        // The request is skipped only when every toplevel def is already cached for this resource.
        if (!isInitialized(resource)) {
            execute(resource);
        }
    }



    /**
     * Executes the report on the specified resources. Expanded property values
     * will be loaded if they are not initialized yet.
     *
     * @param resource Resources on which the Report should be executed.
     * @throws VcmFailure when an error occured.
     */
    public void checkedExecute(IResource[] resource) throws VcmFailure {
        if (!areInitialized(resource)) {
            execute(resource);
        }
    }



    /**
     * <p>Checks if the expanded properties are already initialized.
     * The property cache state of every toplevel expandPropertyDef stored
     * in this report is checked.</p>
     *
     * @param resource Resource which will be checked
     * @return True when all expanded properties are already initialized
     */
    public boolean isInitialized(IResource resource) {
        // An empty report counts as initialized for any resource. The resource must be a
        // BaseResource for the cache lookup below.
        for (int i=0; i<topLevelExpandPropertyDefs.size(); i++) {
            ExpandPropertyDef expandPropertyDef;
            expandPropertyDef = (ExpandPropertyDef)topLevelExpandPropertyDefs.get(i);

            // The cache is keyed by prefix:name, so the namespace URI is mapped back to its prefix
            // first.
            String qualifiedPropertyName =    NSPrefixToUriMap.getPrefixForUri(expandPropertyDef.namespaceURI)
                                            + ":"
                                            + expandPropertyDef.name;

            int propertyState = ((BaseResource)resource).getPropertyCacheControl().getPropertyState(qualifiedPropertyName);

            // state 1: check the expanded resources, state 2: initialized, any other state: not initialized
            if (propertyState == 1) {
                if (!this.checkIfPropertiesAreInitializedForExpandedResources(resource, expandPropertyDef)) {
                    return false;
                }
            } else if (propertyState != 2) {
                return false;
            }
        }

        return true;
    }



    /**
     * <p>Helper method which checks whether the properties of the resources
     * associated with the given expanded property are already available.</p>
     * <p>This method will be recursively called.</p>
     *
     * @param resource the resource which should be scanned
     * @param expandPropertyDef the expandPropertyDef which should be scanned
     * @return True when all expanded properties are already cached/initialized
     *
     */
    private boolean checkIfPropertiesAreInitializedForExpandedResources(IResource resource, ExpandPropertyDef expandPropertyDef) {
        // Get Object array.

        String qualifiedPropertyName =   NSPrefixToUriMap.getPrefixForUri(expandPropertyDef.namespaceURI)
                                       + ":"
                                       + expandPropertyDef.name;

        // The cached value decides the check. An IResource[] is checked by a report built from
        // this def's children, while a ResourceElement[] is walked against this def.
        Object associatedResources = ((AbstractResource)resource).getPropertyCache().getValueFromResourceHashMap(qualifiedPropertyName);

        if (associatedResources instanceof IResource[]) {
            // every associated resource is checked
            for (int i = 0; i < ((IResource[])associatedResources).length; i++) {
                // now initialize an ExpandPropertyReport and let it check for every expandPropertyEntry.
                ExpandPropertyReport expandPropertyReport = new ExpandPropertyReport(expandPropertyDef);

                if (!expandPropertyReport.isInitialized(((IResource[])associatedResources)[i])) {
                    return false;
                }
            }
        } else if (associatedResources instanceof ResourceElement[]) {
            // every associated element is checked
            for (int i = 0; i < ((ResourceElement[])associatedResources).length; i++) {
                // now recursivly call elementInitialized to check every child
                if (!elementInitialized(((ResourceElement[])associatedResources)[i], expandPropertyDef)) {
                    return false;
                }
            }
        }

        // A missing value, a value of another type, or an empty array counts as initialized.
        return true;
    }



    /**
     * <p>Helper method which checks whether the element contains a child for
     * every child of the given expandPropertyDef.</p>
     * <p>This method will be recursively called.</p>
     *
     * @param element the element which should be scanned
     * @param expandPropertyDef the expandPropertyDef which should be scanned
     * @return True when all expanded properties are already cached/initialized
     *
     */
    private boolean elementInitialized(Element element, ExpandPropertyDef expandPropertyDef) {
        // Every child def needs a child element with the same name and namespace, and the first
        // missing one makes the check false. A def without children is always satisfied.
        ExpandPropertyDef child = expandPropertyDef.firstChild;

        while (child != null) {
            Element childElement = null;
            if ((childElement = element.getChild(child.name, child.namespaceURI)) == null) {
                return false;
            }

            // The cast picks the PropertyElement overload, which handles 404 and expanded
            // resources; overloads are chosen by the static type.
            if (childElement instanceof PropertyElement) {
                if (!elementInitialized((PropertyElement)childElement, child)) {
                    return false;
                }
            } else {
                if (!elementInitialized(childElement, child)) {
                    return false;
                }
            }

            child = child.next;
        }
        return true;
    }



    /**
     * <p>Helper method which will be called when this resource could have expanded properties.
     * A property with status 404 counts as initialized.
     * When there are expanded properties, then look if there are already all properties available.</p>
     * <p>This method will be recursively called.</p>
     *
     * @param element the propertyElement which should be scanned
     * @param expandPropertyDef the expandPropertyDef which should be scanned
     * @return True when all expanded properties are already cached/initialized
     *
     */
    private boolean elementInitialized(PropertyElement element, ExpandPropertyDef expandPropertyDef) {

        // check if the actual expandPropertyDef is already in the PropertyElement cache

        // Note: in theory it should be checked if the actual expandPropertyDef.name is included in
        // the cache. It is not known if the cache will include all information -
        // i.e. do all underlying structures need all of the expanded properties or just a subtree
        // of the props in the report. 
        if (element.getStatusCode() != 404) {
            // A property with expanded resources is checked resource by resource against the same
            // def. One without them is checked as a plain element.
            if (element.countExpandedResources() > 0) {
                Iterator it = element.getExpandedResources();

                // recursivly check every associatedObject
                while (it.hasNext()) {
                    if (!elementInitialized((ResourceElement)it.next(), expandPropertyDef)) {
                        return false;
                    }
                }
            } else {
                // The cast to Element selects the other overload; without it this call would
                // recurse into this method without end.
                return elementInitialized((Element)element, expandPropertyDef);
            }
        }

        return true;
    }



    /**
     * Checks if the expanded properties are already initialized
     *
     * @param resources Resources which will be checked
     * @return True when all expanded properties of the resources are already initialized
     */
    public boolean areInitialized(IResource[] resources) {
        // The array must not be null. An empty array yields true, and the check stops at the first
        // uninitialized resource.
        for (int i = 0; i < resources.length; i++) {
            if (!isInitialized(resources[i])) {
                return false;
            }
        }
        return true;
    }



    /**
     * Each toplevel def becomes one bracketed entry, followed by a semicolon and CRLF.
     */
    public String toString() {
        StringBuffer buf = new StringBuffer();

        for (int i=0; i<topLevelExpandPropertyDefs.size(); i++) {
            buf.append("[");
            buf.append(((ExpandPropertyDef)topLevelExpandPropertyDefs.get(i)).toString());
            buf.append("];\r\n");
        }

        return buf.toString();
    }



    /**
     * Creates a protocol level expand property report for the given resource
     * containing all toplevel expand property defs of this report.
     *
     * @param resource the resource on which the report is executed
     * @return the protocol level expand property report
     */
    private com.dranero.dtr.client.lib.protocol.requests.dav.ExpandPropertyReport getAsProtocolExpandPropertyReport(IResource resource) {

        com.dranero.dtr.client.lib.protocol.requests.dav.ExpandPropertyReport httpExpandPropertyReport = new com.dranero.dtr.client.lib.protocol.requests.dav.ExpandPropertyReport(resource.getEncodedPath());

        // add the expandPropertyDefs from the LinkedList of this class.
        for (int i=0; i<topLevelExpandPropertyDefs.size(); i++) {
            httpExpandPropertyReport.addPropertyExpand((ExpandPropertyDef)topLevelExpandPropertyDefs.get(i), null);
        }

        return httpExpandPropertyReport;
    }



    /**
     * Add all expand property defs of this <tt>ExpandPropertyReport</tt>
     * to the given <tt>ExpandPropertyReport</tt>.
     *
     * @param httpExpandPropertyReport the protocol level report to populate
     */
    public void populateProtocolExpandPropertyReport(com.dranero.dtr.client.lib.protocol.requests.dav.ExpandPropertyReport httpExpandPropertyReport) {

        // add the expandPropertyDefs from the LinkedList of this class.
        for (int i=0; i<topLevelExpandPropertyDefs.size(); i++) {
            httpExpandPropertyReport.addPropertyExpand((ExpandPropertyDef)topLevelExpandPropertyDefs.get(i), null);
        }
    }



    /**
     * Return an array of the toplevel expanded property def objects defined
     * by this <tt>ExpandPropertyReport</tt> object.
     * @return array with toplevel expanded property def objects
     */
    public ExpandPropertyDef[] getTopLevelExpandPropertyDefs() {
        // The array is new, but it holds the same def objects, so changing them changes this
        // report.
        ExpandPropertyDef[] expandPropertyDefs = new ExpandPropertyDef[topLevelExpandPropertyDefs.size()];

        for (int i=0; i<topLevelExpandPropertyDefs.size(); i++) {
            expandPropertyDefs[i] = (ExpandPropertyDef)topLevelExpandPropertyDefs.get(i);
        }

        return expandPropertyDefs;
    }



    /**
     * Each toplevel def is replaced by its own clone(). The expansion stack is not carried over,
     * so the clone starts at top level.
     */
    public Object clone() {
        ExpandPropertyReport expandPropertyReport = new ExpandPropertyReport();

        for (int i = 0; i < topLevelExpandPropertyDefs.size(); i++) {
            expandPropertyReport.topLevelExpandPropertyDefs.add(((ExpandPropertyDef)topLevelExpandPropertyDefs.get(i)).clone());
        }

        return expandPropertyReport;
    }


}
