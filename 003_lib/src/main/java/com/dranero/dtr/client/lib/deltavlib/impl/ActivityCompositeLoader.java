/*
 * Builds and runs a server report that loads an activity together with the components a definition
 * asks for, such as its checkout, version, workspace, subactivity and content sets, into
 * ActivityComposite objects. setCompositeDefinition turns each non-null property list of an
 * ActivityCompositeDef into a ComponentDef for the report and seeds a template composite with
 * empty sets. During parsing, onGetComponentType picks a State object for each expanded property,
 * and onStoreComponent hands the parsed resources to it, so the two calls must come in that order
 * for each property. The two nested loaders differ in the report they fill and in whether one
 * composite or an array comes back.
 */
package com.dranero.dtr.client.lib.deltavlib.impl;

import com.dranero.dtr.client.lib.protocol.entities.MultiStatusEntity;
import com.dranero.dtr.client.lib.protocol.entities.PropertyElement;
import com.dranero.dtr.client.lib.protocol.entities.ResourceElement;
import com.dranero.dtr.client.lib.protocol.requests.dav.ExpandPropertyDef;
import com.dranero.dtr.client.lib.protocol.requests.dav.ExpandPropertyReport;
import com.dranero.dtr.client.lib.protocol.requests.xcm.ActivityReport;
import com.dranero.dtr.client.lib.deltavlib.IActivity;
import com.dranero.dtr.client.lib.deltavlib.ICheckedOutResource;
import com.dranero.dtr.client.lib.deltavlib.IResource;
import com.dranero.dtr.client.lib.deltavlib.IVersion;
import com.dranero.dtr.client.lib.deltavlib.IVersionControlledResource;
import com.dranero.dtr.client.lib.deltavlib.IWorkspace;
import com.dranero.dtr.client.lib.deltavlib.VcmFailure;
import com.dranero.dtr.client.lib.deltavlib.connection.IConnectionIdentifier;
import com.dranero.dtr.client.lib.deltavlib.impl.util.EmptyArray;
import com.dranero.dtr.client.lib.deltavlib.properties.DAV;
import com.dranero.dtr.client.lib.deltavlib.properties.PropertyUtil;
import com.dranero.dtr.client.lib.deltavlib.properties.PropertyUtil.QualifiedName;
import com.dranero.dtr.client.lib.deltavlib.xcm.ActivityCompositeDef;
import com.dranero.dtr.client.lib.deltavlib.xcm.IActivityComposite;
import com.dranero.dtr.client.lib.deltavlib.xcm.XCM;

import java.util.BitSet;

abstract public class ActivityCompositeLoader extends AbstractCompositeLoader {
  /**
   * Runs an expand-property report and fills the single composite created by
   * setCompositeDefinition.
   */
  public static class ActivityExpandLoader extends ActivityCompositeLoader {
    private ExpandPropertyReport report;

    public ActivityExpandLoader(IConnectionIdentifier connectionID, ExpandPropertyReport report) {
      super(connectionID);
      this.report = report;
    }

    /**
     * Returns the same composite object that setCompositeDefinition created, now filled by the
     * callbacks during execute(report).
     */
    public IActivityComposite execute() throws VcmFailure {
      execute(report);

      return composite;
    }

    public void addComponentDef(ComponentDef component) {
      // A null parent places the component at the top level of the report rather than nested under
      // another component.
      report.addPropertyExpand(component, (ComponentDef) null);
    }

    protected void addCompositeProperty(String compositeProperty) {
      if (compositeProperty == null) {
        throw new NullPointerException();
      }

      // Adds the activity's own property with a namespace derived from its name and no nested
      // expansion.
      report.addPropertyExpand(compositeProperty,
          PropertyUtil.getNamespaceURI(compositeProperty), null);
    }

    public void addSecondLevelComponentDef(ComponentDef componentDef,
        ComponentDef parentComponentDef) {
      report.addPropertyExpand(componentDef, parentComponentDef);
    }
  }

  /**
   * Runs an activity report that can return several activities, giving one composite per returned
   * resource.
   */
  public static class ActivityReportResultLoader extends ActivityCompositeLoader {
    private ActivityReport report;
    private ActivityComposite[] reportResult;
    /**
     * Index of the composite being filled; -1 means none yet, so the first pre-increment lands on
     * 0.
     */
    private int currentCompositeIndex = -1;

    public ActivityReportResultLoader(IConnectionIdentifier connectionID, ActivityReport report) {
      super(connectionID);
      this.report = report;
    }

    protected void onReceivedResponse(MultiStatusEntity response) {
      // One slot per resource in the response; each starts as a shallow copy of the template, so
      // sets that were requested but not returned stay as the empty arrays set up in
      // setCompositeDefinition.
      reportResult = new ActivityComposite[response.countResources()];

      for (int i = 0; i < reportResult.length; i++) {
        reportResult[i] = composite.createShallowCopy();
      }
    }

    public IActivityComposite[] execute() throws VcmFailure {
      execute(report);

      currentCompositeIndex = -1;
      // Dropping the template means setCompositeDefinition has to be called again before a second
      // execute, because onReceivedResponse copies from composite.
      composite = null;

      return reportResult;
    }

    protected void onCompositeLoaded(ResourceElement compositeResource) throws VcmFailure {
      // Points the shared composite field at the next preallocated slot before the base handling
      // runs, so later store callbacks, which write through composite, fill this slot.
      composite = reportResult[++currentCompositeIndex];
      super.onCompositeLoaded(compositeResource);
    }

    public void addComponentDef(ComponentDef component) {
      report.addPropertyExpand(component, (ComponentDef) null);
    }

    protected void addCompositeProperty(String compositeProperty) {
      if (compositeProperty == null) {
        throw new NullPointerException();
      }

      report.addPropertyExpand(compositeProperty,
          PropertyUtil.getNamespaceURI(compositeProperty), null);
    }

    public void addSecondLevelComponentDef(ComponentDef componentDef,
        ComponentDef parentComponentDef) {
      report.addPropertyExpand(componentDef, parentComponentDef);
    }
  }

  /**
   * Strategy for where a parsed component array goes; onGetComponentType selects one and
   * onStoreComponent applies it.
   */
  interface State {
    public void storeComponent(ActivityComposite composite, IResource[] component);
  }

  protected static final State CHECKOUT_STATE = new State() {
    public void storeComponent(ActivityComposite composite, IResource[] component) {
      composite.checkoutSet = (ICheckedOutResource[]) component;
    }
  };

  protected static final State VER_STATE = new State() {
    public void storeComponent(ActivityComposite composite, IResource[] component) {
      composite.versionSet = (IVersion[]) component;
    }
  };

  protected static final State VCR_STATE = new State() {
    public void storeComponent(ActivityComposite composite, IResource[] component) {
      // Only the first resource of the array is added, and each call adds to the set instead of
      // replacing it.
      composite.addToVcrSet((IVersionControlledResource) component[0]);
    }
  };

  protected static final State CONTENT_STATE = new State() {
    public void storeComponent(ActivityComposite composite, IResource[] component) {
      try {
        // The cast needs the parsed array to really hold activity content members.
        composite.activityContent = new ActivityContent((IActivityContentMember[]) component);
      } catch (VcmFailure e) {
        // storeComponent cannot throw the checked VcmFailure, so it is rethrown as an unchecked
        // exception.
        throw new IllegalStateException();
      }
    }
  };

  protected static final State WS_STATE = new State() {
    public void storeComponent(ActivityComposite composite, IResource[] component) {
      composite.workspaceSet = (IWorkspace[]) component;
    }
  };

  protected static final State SUBACT_STATE = new State() {
    public void storeComponent(ActivityComposite composite, IResource[] component) {
      composite.subactivitySet = (IActivity[]) component;
    }
  };

  /**
   * Set by onGetComponentType and read by onStoreComponent for the property being parsed.
   */
  private State state;
  /**
   * The composite being filled: the template in the expand loader, the current array slot in the
   * report loader.
   */
  protected ActivityComposite composite;
  protected ActivityCompositeDef definition;

  public ActivityCompositeLoader(IConnectionIdentifier connectionID) {
    super(connectionID);
  }

  private ComponentDef addExpandedProperty(QualifiedName expandedProperty, String[] propsToGet,
      String[] implicitProps) {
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

  private void addSecondLevelExpandedProperty(ComponentDef parentComponentDef,
      QualifiedName expandedProperty, String[] propsToGet, String[] implicitProps) {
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
   * Each non-null property list in the definition requests one component set; a null list leaves
   * that set out of the report and leaves the composite field unset.
   */
  public void setCompositeDefinition(ActivityCompositeDef compositeDef) {
    if (compositeDef == null) {
      throw new NullPointerException();
    }

    definition = compositeDef;
    composite = new ActivityComposite();

    // One QualifiedName is reused for each component, so name and namespace are both reassigned
    // every time.
    QualifiedName componentRef = new QualifiedName();
    ComponentDef componentDef = null;

    if (compositeDef.checkedOutSetProperties != null) {
      componentRef.name = DAV.ACTIVITY_CHECKOUT_SET.localName;
      componentRef.namespaceUri = null;

      // Resource type and auto-update are always requested so the checked-out members can be
      // parsed into their types.
      addExpandedProperty(componentRef, compositeDef.checkedOutSetProperties, new String[] {
          DAV.RESOURCETYPE.localName, DAV.AUTO_UPDATE.localName });

      // An empty array, not null, stands for a requested set that the server returns no members
      // for.
      composite.checkoutSet = EmptyArray.CHECKOUT_SET;
    }

    if (compositeDef.versionSetProperties != null) {
      componentRef.name = XCM.VERSION_SET.localName;
      componentRef.namespaceUri = XCM.NAMESPACE_URI;

      addExpandedProperty(componentRef, compositeDef.versionSetProperties, null);

      composite.versionSet = EmptyArray.VERSION_SET;
    }

    if (compositeDef.currentWorkspaceSetProperties != null) {

      // Built directly, so unlike the other sets no default properties are added and no namespace
      // is given.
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

      // The returned definition is kept as the parent for the second-level expansion below.
      activityContentSetDef = addExpandedProperty(componentRef,
          compositeDef.activityContentProperties, new String[] { XCM.PATH.qualifiedName,
              DAV.RESOURCETYPE.localName, DAV.AUTO_UPDATE.localName });

      composite.activityContent = ActivityContent.EMPTY_CONTENT;
    }

    if (compositeDef.vcrProperties != null) {
      componentRef.name = DAV.AUTO_UPDATE.localName;
      componentRef.namespaceUri = "DAV:";

      // Expands auto-update inside each activity content member; onGetComponentType maps that
      // property to VCR_STATE, so each resulting resource is added to the composite's VCR set.
      addSecondLevelExpandedProperty(activityContentSetDef, componentRef,
          compositeDef.vcrProperties, new String[] { XCM.PATH.qualifiedName,
              DAV.RESOURCETYPE.localName });
    }

    if (compositeDef.activityProperties != null) {
      for (int i = 0; i < compositeDef.activityProperties.length; i++) {
        String propName = compositeDef.activityProperties[i];
        // Plain properties of the activity itself, requested through the subclass's report.
        addCompositeProperty(propName);
      }
    }
  }

  protected abstract void addCompositeProperty(String compositeProperty);

  protected ResourceMetaClass onGetComponentType(PropertyElement nextProp) {
    ResourceMetaClass metaClass = null;

    // Matching is by namespace URI first, then by local name; DAV and XCM version sets both lead
    // to VER_STATE.
    if ("DAV:".equals(nextProp.getNamespaceURI())) {
      if (DAV.CURRENT_WORKSPACE_SET.localName.equals(nextProp.getName())) {
        state = WS_STATE;
        metaClass = ResourceMetaClass.MC_WORKSPACE;
      } else if (DAV.ACTIVITY_VERSION_SET.localName.equals(nextProp.getName())) {
        state = VER_STATE;
        metaClass = ResourceMetaClass.MC_VERSION;
      } else if (DAV.ACTIVITY_CHECKOUT_SET.localName.equals(nextProp.getName())) {
        state = CHECKOUT_STATE;
        metaClass = ResourceMetaClass.MC_WORKING_RESOURCE;
      } else if (DAV.SUBACTIVITY_SET.localName.equals(nextProp.getName())) {
        state = SUBACT_STATE;
        metaClass = ResourceMetaClass.MC_ACTIVITY;
      } else if (DAV.AUTO_UPDATE.localName.equals(nextProp.getName())) {
        state = VCR_STATE;
        metaClass = ResourceMetaClass.MC_VCR;
      }
    } else if (XCM.NAMESPACE_URI.equals(nextProp.getNamespaceURI())) {
      if (XCM.ACTIVITY_CONTENT_SET.localName.equals(nextProp.getName())) {
        state = CONTENT_STATE;
        metaClass = ResourceMetaClass.MC_ACTIVITY_CONTENT_MEMBER;
      } else if (XCM.VERSION_SET.localName.equals(nextProp.getName())) {
        state = VER_STATE;
        metaClass = ResourceMetaClass.MC_VERSION;
      }
    }

    if (metaClass != null) {
      return metaClass;
    } else {
      // Any property not matched above is rejected, so every expanded property in the response
      // must be one that setCompositeDefinition requested.
      throw new IllegalStateException();
    }
  }

  protected void onStoreComponent(IResource[] component) {
    // Uses the state chosen by the most recent onGetComponentType call.
    state.storeComponent(composite, component);
  }

  protected void onCompositeLoaded(ResourceElement compositeResource) throws VcmFailure {
    super.onCompositeLoaded(compositeResource);
  }

  protected void onStoreComposite(IResource compositeResource) {
    // The composite resource is expected to be an activity, matching the type onGetCompositeType
    // reports.
    composite.activity = (IActivity) compositeResource;
  }

  protected ResourceMetaClass onGetCompositeType() {
    return ResourceMetaClass.MC_ACTIVITY;
  }

  /**
   * This method ensures that default properties can be listed automatically. It is used to add
   * properties to a component which are not actually defined in the composite definition. An
   * example is the {@link DAV.RESOURCETYPE} property that is needed in a composite command to
   * automatically parse the components and allocate their memory. Particularly, this method
   * creates a new {@link ExpandPropertyDef} object for all the properties specified in the latter
   * parameter if and only if no child property with the same name has been defined in the first
   * place.
   *
   * @param componentDef component definition of the nested properties
   * @param defaultProps nested properties to be added automatically
   */
  private void ensureDefaultPropertiesAdded(ComponentDef componentDef, String[] defaultProps) {
    BitSet flags = new BitSet(defaultProps.length);

    // The cast assumes the component definition is an ExpandPropertyDef, whose nested properties
    // form a linked list starting at firstChild.
    ExpandPropertyDef child = ((ExpandPropertyDef) componentDef).firstChild;
    int i = 0;
    while (child != null) {
      // Marks the position of each default that the caller already listed; for defaults
      // {resourcetype, auto-update} and a child resourcetype, bit 0 is set.
      int pos = PropertyUtil.searchProperty(defaultProps, child.name, child.namespaceURI);
      if (pos >= 0) {
        flags.set(pos);
      }
      child = child.next;
      i++;
    }

    // Adds every unmarked default, so in the example only auto-update is appended and nothing is
    // listed twice.
    for (int i1 = 0; i1 < defaultProps.length; i1++) {
      if (flags.get(i1) == false) {
        componentDef.addChild(new ExpandPropertyDef(defaultProps[i1],
            PropertyUtil.getNamespaceURI(defaultProps[i1])));
      }
    }
  }
}
