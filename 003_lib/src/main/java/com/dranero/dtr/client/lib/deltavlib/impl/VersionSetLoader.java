/*
 * Translates an ActivityCompositeDef into property-expansion definitions and loads version set
 * composites through AbstractCompositeLoader. setCompositeDefinition must be called before
 * execute: it turns each non-null property list of the definition into a ComponentDef and adds
 * required default properties. ActivityVsetLoader runs one ActivityReport and routes each loaded
 * composite by its XCM resource type to either an activity loader or a propagation list loader. It
 * remembers the chosen loader in currentLoader, and the later per-composite callbacks go to that
 * loader. When the report is done, both loaders' results are packed into a VSetHolder.
 */
package com.dranero.dtr.client.lib.deltavlib.impl;

import com.dranero.dtr.client.lib.protocol.entities.Element;
import com.dranero.dtr.client.lib.protocol.entities.PropertyElement;
import com.dranero.dtr.client.lib.protocol.entities.ResourceElement;
import com.dranero.dtr.client.lib.protocol.requests.dav.ExpandPropertyDef;
import com.dranero.dtr.client.lib.protocol.requests.xcm.ActivityReport;
import com.dranero.dtr.client.lib.deltavlib.IResource;
import com.dranero.dtr.client.lib.deltavlib.VcmFailure;
import com.dranero.dtr.client.lib.deltavlib.connection.IConnectionIdentifier;
import com.dranero.dtr.client.lib.deltavlib.properties.DAV;
import com.dranero.dtr.client.lib.deltavlib.properties.PropertyUtil;
import com.dranero.dtr.client.lib.deltavlib.xcm.ActivityCompositeDef;
import com.dranero.dtr.client.lib.deltavlib.xcm.IActivityComposite;
import com.dranero.dtr.client.lib.deltavlib.xcm.IPropagationListComposite;
import com.dranero.dtr.client.lib.deltavlib.xcm.IVersionSetHolder;
import com.dranero.dtr.client.lib.deltavlib.xcm.XCM;

import java.util.BitSet;

/**
 * Loads information about a version set.
 * To be used only by the DeltaV API implementation.
 * 
 * @invariants none. 
 * 
 */
public abstract class VersionSetLoader extends AbstractCompositeLoader 
{
  /** 
   * The definition of the composite to be loaded
   */
  private ActivityCompositeDef definition;
  /**
   * Holds null until onCompositeLoaded picks a loader, so the delegating callbacks rely on
   * onCompositeLoaded having run for the current composite.
   */
  protected AbstractCompositeLoader currentLoader;
  
  /**
   * Plain result carrier: execute fills both public arrays directly, and the getters return those
   * arrays, not copies.
   */
  static class VSetHolder implements IVersionSetHolder
  {
    public IActivityComposite activityComposites[];
    public IPropagationListComposite propListComposites[];

    public VSetHolder()
    {
    }

    public IActivityComposite[] getActivityComposite()
    {
      return activityComposites;
    }

    public IPropagationListComposite[] getPropagationListComposite()
    {
      return propListComposites;
    }
  }
  
  /**
   * Loads any set of version set resources. 
   * Will route property evaluations to the propagation list composite 
   * or activity composite resolver.  
   */
  static class ActivityVsetLoader extends VersionSetLoader 
  {
    private ActivityReport report;
    private AbstractCompositeLoader activityLoader;
    private AbstractCompositeLoader propagationLoader;
    private ResourceMetaClass compositeType;
  
    /**
     * @pre connectionID != null
     */
    ActivityVsetLoader (IConnectionIdentifier connectionID, ActivityReport report)
    {
      super(connectionID);
      this.report = report;
      // Both sub-loaders share this loader's connection. Each collects its own results, which
      // execute reads after the report finishes.
      activityLoader = new ActivityVSetCompositeLoader(connectionID);
      propagationLoader = new PropagationListCompositeLoader(connectionID);
    }
  
    IVersionSetHolder execute () throws VcmFailure 
    {
      
      // Running the report is what triggers the onCompositeLoaded and store callbacks that fill
      // the two sub-loaders.
      super.execute(this.report);
      VSetHolder result = new VSetHolder();
      result.activityComposites = ((ActivityVSetCompositeLoader)this.activityLoader).getResult();
      result.propListComposites = ((PropagationListCompositeLoader)this.propagationLoader).getResult();
      return result;
    }
  
    protected void onCompositeLoaded (ResourceElement coms) throws VcmFailure 
    {
      Element rElem = coms.getProperty(XCM.RESOURCE_TYPE.localName, XCM.NAMESPACE_URI); 
      String res = rElem.getValue();
      // The comparison is exact and case-sensitive: only the value "ACTIVITY" selects the activity
      // loader, and every other resource type goes to the propagation list loader.
      if (res.equals("ACTIVITY"))
        currentLoader = activityLoader;
      else
        currentLoader = propagationLoader;
      currentLoader.onCompositeLoaded(coms);
    }

    /**
     * Adds the component at top level of the report, which is why the parent argument is null.
     */
    public void addComponentDef(ComponentDef prop) {this.report.addPropertyExpand(prop ,null);}
    protected void addCompositeProperty(String prop)
    {
      if (prop == null)
        throw new NullPointerException();
      // The namespace is derived from the qualified name itself, so the caller passes only the
      // name.
      report.addPropertyExpand(prop ,PropertyUtil.getNamespaceURI(prop) ,null);
    }
    
    
    //Delegate all remaining methods to currently used composite loader

    protected ResourceMetaClass onGetComponentType(PropertyElement ref)
    {
      return currentLoader.onGetComponentType(ref);
    }
    
    protected ResourceMetaClass onGetCompositeType()
    {
      return currentLoader.onGetCompositeType();
    }
    
    protected void onStoreComponent (IResource resources[])
    {
      currentLoader.onStoreComponent(resources);
    }
    
    protected void onStoreComposite (IResource coms)
    {
      currentLoader.onStoreComposite(coms);
    }

    public void addSecondLevelComponentDef(ComponentDef component, ComponentDef parentComponent)
    {
      // Unlike addComponentDef, this nests the expansion under parentComponent instead of at top
      // level.
      report.addPropertyExpand(component, parentComponent);
    }
  }  
  
  /**
   * @pre connection != null
   */
  VersionSetLoader (IConnectionIdentifier connectionID)
  {
    super(connectionID);
  }
  
  /**
   * @param definition The definition of the ActivityComposite, which should be loaded
   * @pre definition != null
   */
  public void setCompositeDefinition (ActivityCompositeDef definition) {
    
    // Rejected before anything is stored, so a failed call leaves the previous definition in
    // place.
    if (definition == null)
      throw new NullPointerException();
    
    this.definition = definition;
    
    // This one name holder is reused by every branch below. Each branch sets both name and
    // namespace before use, so no value carries over between branches.
    PropertyUtil.QualifiedName qn = new PropertyUtil.QualifiedName();
    ComponentDef cd = null;
    
    if (definition.checkedOutSetProperties != null) {
      qn.name = DAV.ACTIVITY_CHECKOUT_SET.localName;
      qn.namespaceUri = null;
      // Checked-out set entries also get resourcetype and auto-update. If the caller asked for
      // neither, both are added to the expansion.
      addExpandedProperty(qn, definition.checkedOutSetProperties, new String[]{DAV.RESOURCETYPE.localName, DAV.AUTO_UPDATE.localName});
    }
    
    if (definition.versionSetProperties != null) {
      qn.name = XCM.VERSION_SET.localName;
      qn.namespaceUri = XCM.NAMESPACE_URI;
      addExpandedProperty(qn, definition.versionSetProperties, null);
    }
    
    if (definition.currentWorkspaceSetProperties != null) {
      // The current workspace set is added with only the caller's properties; no implicit defaults
      // are forced here.
      cd = new ComponentDef(DAV.CURRENT_WORKSPACE_SET.localName);
      cd.addPropertySet(definition.currentWorkspaceSetProperties);
      addComponentDef(cd);
    }

    if (definition.subActivityProperties != null) {
      qn.name = DAV.SUBACTIVITY_SET.localName;
      qn.namespaceUri = null;
      addExpandedProperty(qn, definition.subActivityProperties, null);
    }

    if (definition.activityContentProperties != null) {
      qn.name = XCM.ACTIVITY_CONTENT_SET.localName;
      qn.namespaceUri = XCM.NAMESPACE_URI;
      // Activity content entries need the XCM path plus resourcetype and auto-update, as listed in
      // the implicit array.
      addExpandedProperty(qn, definition.activityContentProperties, new String[]{XCM.PATH.qualifiedName, DAV.RESOURCETYPE.localName, DAV.AUTO_UPDATE.localName});
    }

    if (definition.activityProperties != null) {
      for (int i = 0 ; i < definition.activityProperties.length ; i++) {
        String propName = definition.activityProperties[i];
        // These properties belong to the composite itself, not to a member set. The base class
        // ignores them, while ActivityVsetLoader adds each one to its report and throws
        // NullPointerException on a null entry.
        addCompositeProperty(propName);
      }
    }
  }

  private void addExpandedProperty (PropertyUtil.QualifiedName property, String[] propsToGet, String[] implicitProps) {
    ComponentDef cd = null;
    // A null namespace selects the one-argument ComponentDef constructor; otherwise the namespace
    // is passed explicitly.
    if (property.namespaceUri == null) {
      cd = new ComponentDef(property.name);
    }
    else {
      cd = new ComponentDef(property.name, property.namespaceUri);
    }
    cd.addPropertySet(propsToGet);
    // Defaults are merged after the caller's properties, so the check below sees everything the
    // caller requested.
    if (implicitProps != null)
      ensureDefaultPropertiesAdded(cd, implicitProps);
    addComponentDef(cd);
  }

  /**
   * The version selector set has to contain certain DeltaV properties, to be able to convert the report element into a version.
   * If the user didn't add the property to load by himself, we have to add them.
   */
  private void ensureDefaultPropertiesAdded (ComponentDef cd, String[] defaultProps) {
    // One bit per default property, set when the caller's expansion already contains it.
    BitSet flags = new BitSet(defaultProps.length);
    // The requested children form a linked list reached through the ExpandPropertyDef view of the
    // component.
    ExpandPropertyDef expand = ((ExpandPropertyDef)cd).firstChild;
    int i = 0;
    while (expand != null) {
      // check if expanded property is a default property
      int pos = PropertyUtil.searchProperty(defaultProps, expand.name, expand.namespaceURI);
      // For example, with defaults {resourcetype, auto-update} and a request that includes
      // resourcetype, only bit 0 is set. A property requested twice just sets the same bit again.
      if (pos >= 0) {
        flags.set(pos);
      }
      expand = expand.next;
      i++;
    }
    // add properties, which aren't expanded by the user
    for (i = 0 ; i < defaultProps.length ; i++) {
      // Only defaults whose bit stayed clear are appended. In the example above, only auto-update
      // is added, with its namespace derived from its name.
      if (!flags.get(i)) {
        cd.addChild(new ExpandPropertyDef(defaultProps[i], PropertyUtil.getNamespaceURI(defaultProps[i])));
      }
    }
  }
  //Activity lookup methods 
  protected void addCompositeProperty(String prop) {}
}
