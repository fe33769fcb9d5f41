/*
 * Translates an IActivityQuery into an ActivityReport request aimed at the encoded request path,
 * then hands that request to a loader that runs it and builds typed results. Each public select
 * method first stores a fresh request in the report field through createInitializedRequest. The
 * inner loaders read that field when they run, so the request must be rebuilt before every load.
 * The composite and version-set variants also keep the caller's ActivityCompositeDef in
 * definition, which initReport reads to decide which property sets to expand and which implicit
 * child properties to add.
 */
package com.dranero.dtr.client.lib.deltavlib.impl;

import com.dranero.dtr.client.lib.deltavlib.IActivity;
import com.dranero.dtr.client.lib.deltavlib.IResource;
import com.dranero.dtr.client.lib.deltavlib.VcmFailure;
import com.dranero.dtr.client.lib.deltavlib.properties.Converter;
import com.dranero.dtr.client.lib.deltavlib.properties.DAV;
import com.dranero.dtr.client.lib.deltavlib.properties.IProperty;
import com.dranero.dtr.client.lib.deltavlib.properties.PropertyUtil;
import com.dranero.dtr.client.lib.deltavlib.xcm.ActivityCompositeDef;
import com.dranero.dtr.client.lib.deltavlib.xcm.IActivityComposite;
import com.dranero.dtr.client.lib.deltavlib.xcm.IActivityQuery;
import com.dranero.dtr.client.lib.deltavlib.xcm.IActivityReport;
import com.dranero.dtr.client.lib.deltavlib.xcm.IDateRange;
import com.dranero.dtr.client.lib.deltavlib.xcm.IPropagationList;
import com.dranero.dtr.client.lib.deltavlib.xcm.IVersionSetHolder;
import com.dranero.dtr.client.lib.deltavlib.xcm.XCM;
import com.dranero.dtr.client.lib.protocol.IRequest;
import com.dranero.dtr.client.lib.protocol.entities.PropertyElement;
import com.dranero.dtr.client.lib.protocol.entities.ResourceElement;
import com.dranero.dtr.client.lib.protocol.requests.dav.ExpandPropertyDef;
import com.dranero.dtr.client.lib.protocol.requests.xcm.ActivityReport;
import com.dranero.dtr.client.lib.protocol.util.Encoder;

import java.util.BitSet;
import java.util.Iterator;

public class ActivityReportImpl implements IActivityReport {
	/**
	 * Adds the properties the base loader asks for to the current report as select properties and
	 * namespaces, and builds the results as activities. It reads the outer report field when it
	 * runs, so it must only run after createInitializedRequest.
	 */
	private class ActivityLoader extends AbstractResourceLoader {
		protected void addPropertyToLoad(String propertyName) {
			report.addSelectProperty(propertyName);
		}

		protected void addPropertyNS(String prefix, String uri) {
			report.addNamespace(prefix, uri);
		}

		protected ResourceMetaClass getResourceMetaClass() {
			return ResourceMetaClass.MC_ACTIVITY;
		}

		protected IRequest getRequest() {
			return report;
		}
	}

	/**
	 * Same wiring as ActivityLoader, but the loaded resources are built as propagation lists.
	 */
	private class PropagationListLoader extends AbstractResourceLoader {
		protected void addPropertyToLoad(String propertyName) {
			report.addSelectProperty(propertyName);
		}

		protected void addPropertyNS(String prefix, String uri) {
			report.addNamespace(prefix, uri);
		}

		protected ResourceMetaClass getResourceMetaClass() {
			return ResourceMetaClass.MC_PROPAGATION_LIST;
		}

		protected IRequest getRequest() {
			return report;
		}
	}

	private int conTemplID;
	private String requestPath;
	private ActivityCompositeDef definition;

	/**
	 * Replaced by a new request on each createInitializedRequest call, so a select sends only the
	 * filters of its own query.
	 */
	protected ActivityReport report;

	/**
	 * Copies every PropertyElement from the iterator onto the resource and returns that same
	 * resource, so it can be assigned inline.
	 */
	private static BaseResource localSetProperties(BaseResource resource, Iterator propertyIt) {
		while (propertyIt.hasNext()) {
			PropertyElement nextProp = (PropertyElement)propertyIt.next();
			resource.localSetProperty(nextProp);
		}
		return resource;
	}

	/**
	 * Fills each slot of apiResources in order from the next ResourceElement of the iterator,
	 * creating the resource through the meta class and copying its properties. The iterator must
	 * be non-null whenever the array is non-empty, and it must yield at least as many elements as
	 * the array has slots.
	 */
	private void initResources(IResource[] apiResources, Iterator resourceIt, ResourceMetaClass metaclass)
		throws InvalidPathException {
		if (resourceIt == null && apiResources.length == 0) {
			return;
		}
		for (int i = 0; i < apiResources.length; i++) {
			ResourceElement nextResource = (ResourceElement)resourceIt.next();
			BaseResource base = metaclass.newInstance(conTemplID, nextResource.getPath());
			apiResources[i] = localSetProperties(base, nextResource.getProperties());
		}
	}

	/**
	 * Adds expandedProp as a top-level expand entry and each non-null name in propToGet as its
	 * child. A child whose namespace URI resolves uses the overload that carries the URI; the rest
	 * are added without one. Returns the top entry so callers can add more children to it.
	 */
	private ExpandPropertyDef initExpandedProperty(ActivityReport report, String expandedProp, String[] propToGet) {
		String nsuri = PropertyUtil.getNamespaceURI(expandedProp);
		ExpandPropertyDef topProp = report.addPropertyExpand(expandedProp, nsuri, null);
		String property = null;
		for (int i = 0; i < propToGet.length; i++) {
			property = propToGet[i];
			if (property == null)
				continue;
			nsuri = PropertyUtil.getNamespaceURI(property);
			if (nsuri != null)
				report.addPropertyExpand(property, nsuri, topProp);
			else
				report.addPropertyExpand(property, topProp);
		}
		return topProp;
	}

	/**
	 * Requires definition to be set. For each non-null property list of the definition, expands
	 * the matching set property with those children. Then adds each non-null plain activity
	 * property as a select property, registering its namespace prefix first when it has one.
	 */
	private void initReport(ActivityReport report) {
		if (definition.currentWorkspaceSetProperties != null) {
			ExpandPropertyDef top =
				initExpandedProperty(report, DAV.CURRENT_WORKSPACE_SET.qualifiedName, definition.currentWorkspaceSetProperties);
			// Workspace entries also get resource type and workspace children, whether or not the
			// caller asked for them.
			ensureImplicitPropertiesAdded(top, new String[] { 
							DAV.RESOURCETYPE.qualifiedName,
							DAV.WORKSPACE.qualifiedName });
		}
		if (definition.versionSetProperties != null) {
			ExpandPropertyDef top =	initExpandedProperty(report, DAV.ACTIVITY_VERSION_SET.qualifiedName, definition.versionSetProperties);
			ensureImplicitPropertiesAdded(top, new String[] { DAV.RESOURCETYPE.qualifiedName });
		}
		if (definition.activityContentProperties != null) {
			ExpandPropertyDef top =	initExpandedProperty(report, XCM.ACTIVITY_CONTENT_SET.qualifiedName, definition.activityContentProperties);
			ensureImplicitPropertiesAdded(top, new String[] { 
							DAV.RESOURCETYPE.qualifiedName,
							DAV.AUTO_UPDATE.qualifiedName });
		}
		if (definition.subActivityProperties != null) {
			// Sub-activities get no implicit children, so the returned entry is not kept.
			initExpandedProperty(report, DAV.SUBACTIVITY_SET.qualifiedName, definition.subActivityProperties);
		}
		if (definition.checkedOutSetProperties != null) {
			ExpandPropertyDef top =
				initExpandedProperty(report, DAV.ACTIVITY_CHECKOUT_SET.qualifiedName, definition.checkedOutSetProperties);
			ensureImplicitPropertiesAdded(top, new String[] { 
							DAV.RESOURCETYPE.qualifiedName,
							DAV.AUTO_UPDATE.qualifiedName
						});
		}
		if (definition.activityProperties == null)
			return;
		for (int i = 0; i < definition.activityProperties.length; i++) {
			String qualifiedNameStr = definition.activityProperties[i];
			if (qualifiedNameStr == null)
				continue;
			String prefix = PropertyUtil.getNamespacePrefix(qualifiedNameStr);
			if (prefix != null) {
				report.addNamespace(prefix, PropertyUtil.getNamespaceURI(qualifiedNameStr));
			}
			report.addSelectProperty(qualifiedNameStr);
		}
	}

	/**
	 * Walks the sibling list under topProp and marks in a BitSet each implicit property already
	 * present, then appends only the unmarked ones, so none is added twice. Example: with implicit
	 * resourcetype and workspace and an existing resourcetype child, bit 0 is set and only
	 * workspace is appended.
	 */
	private void ensureImplicitPropertiesAdded(ExpandPropertyDef topProp, String implicitProps[]) {
		BitSet flags = new BitSet(implicitProps.length);
		ExpandPropertyDef child = topProp.firstChild;
		int i = 0;
		for (; child != null; i++) {
			int pos = PropertyUtil.searchProperty(implicitProps, child.name, child.namespaceURI);
			if (pos >= 0)
				flags.set(pos);
			child = child.next;
		}
		// A single holder is filled by getAsQualifiedName for each missing property, and its
		// fields are then passed to the new entry.
		PropertyUtil.QualifiedName qualifiedName = new PropertyUtil.QualifiedName();
		for (int i1 = 0; i1 < implicitProps.length; i1++) {
			if (!flags.get(i1)) {
				PropertyUtil.getAsQualifiedName(qualifiedName, implicitProps[i1]);
				topProp.addChild(new ExpandPropertyDef(qualifiedName.name, qualifiedName.namespaceUri));
			}
		}
	}

	public ActivityReportImpl(int conTemplID, String requestUri) {
		this.conTemplID = conTemplID;
		requestPath = requestUri;
	}

	/**
	 * Throws NullPointerException for a null query. Otherwise it builds a fresh request and loads
	 * the matching activities, with the loader's properties added to that request.
	 */
	public IActivity[] select(IActivityQuery query) throws VcmFailure {
		if (query == null)
			throw new NullPointerException();

		createInitializedRequest(query);
		ActivityLoader activityLoader = new ActivityLoader();
		return (IActivity[])activityLoader.loadResources(conTemplID);
	}

	/**
	 * Stores resultDef in definition before building the request, then runs the composite result
	 * loader on the new report with the same definition.
	 */
	public IActivityComposite[] select(IActivityQuery query, ActivityCompositeDef resultDef) throws VcmFailure {
		if (query == null || resultDef == null)
			throw new NullPointerException();

		definition = resultDef;
		createInitializedRequest(query);

		ActivityCompositeLoader.ActivityReportResultLoader resultLoader =
			new ActivityCompositeLoader.ActivityReportResultLoader(conTemplID, report);
		resultLoader.setCompositeDefinition(resultDef);
		return resultLoader.execute();
	}

	private void createInitializedRequest(IActivityQuery query){
      // The public callers already reject null, so this guard only makes the method a no-op that
      // leaves the previous report in place.
      if(query == null) return;
      
      report = new ActivityReport(Encoder.encodePath(requestPath));

		IDateRange dateRange = query.getCreationDate();
		if (dateRange != null) {
			// Each end of the range is converted to an HTTP date string only when it is present;
			// an absent end goes to the request as null.
			String from =
			dateRange.getFrom() != null
				? Converter.dateToHTTPDate(dateRange.getFrom())
				: null;
			String to =
			dateRange.getTo() != null
				? Converter.dateToHTTPDate(dateRange.getTo())
				: null;
			report.addCreationDateQuery(from, to);
		}
		dateRange = query.getIntegrationDate();
		if (dateRange != null) {
			String from =
			dateRange.getFrom() != null
				? Converter.dateToHTTPDate(dateRange.getFrom())
				: null;
			String to =
			dateRange.getTo() != null
				? Converter.dateToHTTPDate(dateRange.getTo())
				: null;
			report.addIntegrationDateQuery(from, to);
		}

		// Closed-only and open-only are checked independently, so both can be applied to the same
		// request.
		if (query.getClosedOnly()) {
			report.applyToClosedActivitiesOnly();
		}
		if (query.getOpenedOnly()) {
			report.applyToOpenActivitiesOnly();
		}
		// Empty-only takes precedence: the non-empty filter is applied only when empty-only is not
		// set.
		if (query.getSelectEmptyActivitiesOnly())
			report.applyToEmptyActivitiesOnly();
		else if (query.getSelectNonEmptyActivitiesOnly())
			report.applyToNonEmptyActivitiesOnly();

		Integer intSeqNum = query.getIntegrationSeqNum();
		if (intSeqNum != null) {
			report.addIntegrationSequenceQuery(intSeqNum);
		}
		if (query.getUser() != null) {
			report.addUserQuery(query.getUser());
		}
		if (query.getNamePrefix() != null) {
			report.addNameQuery(query.getNamePrefix());
		}
		String[] workspaces = query.getWorkspaceSet();
		if (workspaces != null) {
			// Each workspace path is encoded separately and added as its own workspace constraint.
			for (int i = 0; i < workspaces.length; i++) {
				report.addWorkspaceQuery(Encoder.encodePath(workspaces[i]));
			}
		}

		IProperty[] propertyEquals = query.getPropertyEqualsConstraints();
		if (propertyEquals != null) {
			for (int i = 0; i < propertyEquals.length; i++) {
				IProperty prop = propertyEquals[i];
				// The namespace URI is derived from the property's qualified name and sent along
				// with its value.
				String qualifiedName = prop.getQualifiedName();
				String nsuri = PropertyUtil.getNamespaceURI(qualifiedName);
				report.addPropertyEqualsQuery(qualifiedName, prop.getValue(), nsuri);
			}
		}
		
		// The four remaining flags are independent, and each one that is set adds its own filter
		// to the request.
		if (query.getApplyToPropagations()) {
			report.applyToPropagations();
		}
		if (query.getApplyToPropagationsOnly()) {
			report.applyToPropagationsOnly();
		}
		if (query.getApplyToActivitiesContainingFiles()) {
			report.applyToActivitiesContainingFiles();
		}
		if (query.getApplyToActivitiesWithoutPropagationRequestId()) {
			report.applyToActivitiesWithoutPropagationRequestId();
		}
	}

	/**
	 * Same setup as the composite select, but the version-set loader gathers the result into a
	 * single holder.
	 */
	public IVersionSetHolder selectVersionSet(IActivityQuery query, ActivityCompositeDef resultDef) throws VcmFailure {
		if (query == null || resultDef == null)
			throw new NullPointerException();

		definition = resultDef;
		createInitializedRequest(query);

		VersionSetLoader.ActivityVsetLoader resultLoader =
			new VersionSetLoader.ActivityVsetLoader(conTemplID, report);
		resultLoader.setCompositeDefinition(resultDef);
		return resultLoader.execute();
	}

	/**
	 * Throws NullPointerException for a null query. Otherwise it builds a fresh request and loads
	 * its results as propagation lists.
	 */
	public IPropagationList[] selectPropagationLists(IActivityQuery query) throws VcmFailure {
		if (query == null)
			throw new NullPointerException();

		createInitializedRequest(query);
		PropagationListLoader pListLoader = new PropagationListLoader();
		return (IPropagationList[])pListLoader.loadResources(conTemplID);
	}
}
