package com.dranero.dtr.client.lib.deltavlib.impl;

import com.dranero.dtr.client.lib.protocol.entities.Element;
import com.dranero.dtr.client.lib.protocol.entities.PropertyElement;
import com.dranero.dtr.client.lib.protocol.entities.ResourceElement;
import com.dranero.dtr.client.lib.protocol.requests.dav.Depth;
import com.dranero.dtr.client.lib.protocol.requests.dav.ExpandPropertyDef;
import com.dranero.dtr.client.lib.protocol.requests.dav.LabelMethod;
import com.dranero.dtr.client.lib.protocol.requests.dav.LabelRequest;
import com.dranero.dtr.client.lib.protocol.requests.dav.VersionTreeReport;
import com.dranero.dtr.client.lib.protocol.requests.xcm.DiscardRequest;
import com.dranero.dtr.client.lib.protocol.util.Encoder;
import com.dranero.dtr.client.lib.protocol.util.LogUtil;
import com.sap.tc.logging.Location;
import com.dranero.dtr.client.lib.deltavlib.IActivity;
import com.dranero.dtr.client.lib.deltavlib.ICheckedOutResource;
import com.dranero.dtr.client.lib.deltavlib.IVersion;
import com.dranero.dtr.client.lib.deltavlib.IVersionControlledResource;
import com.dranero.dtr.client.lib.deltavlib.IVersionHistory;
import com.dranero.dtr.client.lib.deltavlib.IWorkingResource;
import com.dranero.dtr.client.lib.deltavlib.IWorkspace;
import com.dranero.dtr.client.lib.deltavlib.PathUtil;
import com.dranero.dtr.client.lib.deltavlib.VcmFailure;
import com.dranero.dtr.client.lib.deltavlib.connection.IConnectionIdentifier;
import com.dranero.dtr.client.lib.deltavlib.factory.CommandFactory;
import com.dranero.dtr.client.lib.deltavlib.impl.cache.IConvertableCachedObj;
import com.dranero.dtr.client.lib.deltavlib.impl.cache.IPropertyCacheHandler;
import com.dranero.dtr.client.lib.deltavlib.impl.util.EmptyArray;
import com.dranero.dtr.client.lib.deltavlib.impl.util.ForkPolicyProperty;
import com.dranero.dtr.client.lib.deltavlib.impl.util.PropertyNameIterator;
import com.dranero.dtr.client.lib.deltavlib.properties.DAV;
import com.dranero.dtr.client.lib.deltavlib.properties.IMutableElement;
import com.dranero.dtr.client.lib.deltavlib.properties.IMutableProperty;
import com.dranero.dtr.client.lib.deltavlib.properties.IProperty;
import com.dranero.dtr.client.lib.deltavlib.properties.IPropertyNameIterator;
import com.dranero.dtr.client.lib.deltavlib.properties.PropertyUtil;
import com.dranero.dtr.client.lib.deltavlib.xcm.ICheckoutCommand;
import com.dranero.dtr.client.lib.deltavlib.xcm.ICheckoutResponse;
import com.dranero.dtr.client.lib.deltavlib.xcm.IClosedResource;
import com.dranero.dtr.client.lib.deltavlib.xcm.IEnhancedVersion;
import com.dranero.dtr.client.lib.deltavlib.xcm.IIntegration;
import com.dranero.dtr.client.lib.deltavlib.xcm.VersionRelation;
import com.dranero.dtr.client.lib.deltavlib.xcm.VersionRelationType;
import com.dranero.dtr.client.lib.deltavlib.xcm.XCM;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;

class VersionImpl extends ActivityContentMemberImpl implements IEnhancedVersion, IVersionGraphNode, IClosedResource {

  private static final Location LOC = Location.getLocation(VersionImpl.class);

  /**
   * Weak, so the graph can be collected while this version stays alive. Readers must expect null
   * and reload through ensureVersionGraphAccess.
   */
  private WeakReference verGraphRef;

  // enhanced version tree loading
  private String[] activatedInWorkspaceSet;
  /**
   * Parallel to integrationSet: entry i is the decoded workspace path of integration i.
   */
  private String[] integratedInWorkspaceSet;
  private IIntegration[] integrationSet;
  /**
   * Hrefs of the activating integrations. activatedInWorkspaceSet, when derived, is parallel to
   * this array.
   */
  private String[] activatingIntegHrefSet;

  VersionRelation[] xcmPredRelationSet2;
  /**
   * Either null, a singleton collection, or an ArrayList; see connectOutgoingRelation.
   */
  Collection xcmSuccRelationSet2;

  // not expandable property set
  private final static String[] NON_EXPANDABLE_PROPS = {
      DAV.DISPLAYNAME.qualifiedName,
      DAV.RESOURCETYPE.qualifiedName,
      DAV.GETLASTMODIFIED.qualifiedName,
      DAV.CREATIONDATE.qualifiedName,
      DAV.CREATOR_DISPLAYNAME.qualifiedName,
      XCM.OID.qualifiedName,
      XCM.PATH.qualifiedName,
      XCM.SEQUENCE_NUMBER.qualifiedName,
      XCM.ISVIRTUAL.qualifiedName,
      XCM.DELETED.qualifiedName,
      XCM.CREATOR_WORKSPACE.qualifiedName,
      XCM.RESOURCE_TYPE.qualifiedName,
      XCM.RESOURCEID.qualifiedName,
      XCM.CONTENT_MD5.qualifiedName,
      XCM.FUSION.qualifiedName,
      XCM.IS_FUSION.qualifiedName
  };

  /**
   * Shared and zero-length, so it can be handed to callers without copying.
   */
  private static final IIntegration[] EMPTY_INT_SET = new IIntegration[] {};

  /**
   * Cached form of the label-name-set property. toProperty turns it back into a property, and an
   * empty set becomes an empty property.
   */
  static class LabelNameSet extends ArrayList implements IConvertableCachedObj {

    LabelNameSet() {
    }

    LabelNameSet(int capacity) {
      super(capacity);
    }

    public String[] getLabels() {
      return (String[]) toArray(new String[size()]);
    }

    public IProperty toProperty(String namespace, String name) {
      if (isEmpty()) {
        return AbstractResource.PROPERTY_FACTORY.createEmptyProperty(namespace, name);
      }
      IMutableProperty labelSetProp = AbstractResource.PROPERTY_FACTORY.createProperty("DAV", DAV.LABEL_NAME_SET.qualifiedName);

      IMutableElement nameElement;
      for (Iterator labelIt = iterator(); labelIt.hasNext();) {
        nameElement = AbstractResource.PROPERTY_FACTORY.createElement("DAV", DAV.LABEL_NAME.qualifiedName);
        nameElement.setValue((String) labelIt.next());
        labelSetProp.addNextChild(nameElement);
      }

      return labelSetProp;
    }
  }

  /**
   * Returns the cached version graph or loads a new one with the current
   * version as starting point.
   * 
   * @return IVersionGraph - the loaded VersionGraph
   */
  private IVersionGraph ensureVersionGraphAccess() throws VcmFailure {
    // The cached graph may have been garbage collected; in that case a new one is loaded starting
    // from this version.
    IVersionGraph graph = null;
    if (verGraphRef != null) {
      graph = (IVersionGraph) verGraphRef.get();
      if (graph != null) {
        return graph;
      }
    }

    // create new version graph
    graph = VersionTreeLoader.createVersionGraph(this);
    setVersionGraph(graph);
    return graph;
  }

  /**
   * Clears fields derived from expanded properties so that refresh and update rebuild them from
   * fresh data, not stale ones.
   */
  private void resetInternalPropFields() {
    this.xcmPredRelationSet2 = null;
    this.xcmSuccRelationSet2 = null;
    this.activatedInWorkspaceSet = null;
    this.integratedInWorkspaceSet = null;
    this.integrationSet = null;
    this.activatingIntegHrefSet = null;
  }

  /**
   * Only adjusts the local cache after the server request. A missing cached set is created. Adding
   * the same label twice stores it twice.
   */
  private void internalAddLabel(String label) throws VcmFailure {
    LabelNameSet labels = internalGetLabelNameSet();
    if (labels == null) {
      labels = new LabelNameSet();
      setPropertyValue(DAV.LABEL_NAME_SET, labels);
    }
    labels.add(label);
  }

  /**
   * No effect when the label set is not cached; ArrayList.remove drops only the first occurrence.
   */
  private void internalRemoveLabel(String label) throws VcmFailure {
    LabelNameSet labels = internalGetLabelNameSet();
    if (labels != null) {
      labels.remove(label);
    }
  }

  VersionImpl(WorkingResourceImpl workingResource) {
    super(workingResource);
  }

  VersionImpl(ActivityContentMemberImpl resource) {
    super(resource);
  }

  VersionImpl(FusionMemberImpl resource) {
    super(resource);
  }

  VersionImpl(FusionImpl resource) {
    super(resource);
  }

  VersionImpl(IConnectionIdentifier connectionID, String path) throws InvalidPathException {
    super(connectionID, path);
  }

  /**
   * Gets the initial property set for this resource type.
   */
  protected IPropertyNameIterator getInitialPropertyNames() {
    return getInitialPropertyNames(IVersion.class);
  }

  /**
   * Gets the versionId of the version. If the resource id is not set, the
   * encoded path is returned instead.
   * @return the versionId or the encoded path if the id was not set.
   */
  public String getVersionId() throws VcmFailure {
    // Falls back to the encoded path when no resource id is set.
    String xid = getPropertyStringValue(XCM.RESOURCEID);
    if(xid != null) {
      return xid;
    }
    return getEncodedPath();
  }

  /**
   * Gets the version name.
   * @return the version name.
   */
  public String getVersionName() throws VcmFailure {
    return getPropertyStringValue(DAV.VERSION_NAME);
  }

  /**
   * Gets the checkout-set.
   * @return the checkedout-set.
   */
  public ICheckedOutResource[] getCheckoutSet() throws VcmFailure {
    return (ICheckedOutResource[]) getResources(DAV.CHECKOUT_SET,
        ResourceMetaClass.MC_CHECKEDOUT_RESOURCE, true);
  }

  /**
   * Gets the predecessor-set.
   * @return the predecessor-set.
   */
  public IVersion[] getPredecessorSet() throws VcmFailure {
    // Obtained before reading the relation field. If the field is still null afterwards, the
    // result is empty.
    IVersionGraph graph = ensureVersionGraphAccess();
    if (xcmPredRelationSet2 == null) {
      return EmptyArray.VERSION_SET;
    }
    ArrayList verSet = new ArrayList(xcmPredRelationSet2.length);
    for (int i = 0; i < xcmPredRelationSet2.length; i++) {
      VersionRelationType type = xcmPredRelationSet2[i].getRelationType();
      // Collision relations are not real predecessors. For example, three relations with one
      // COLLISION_CYCLIC_MERGE give two versions.
      if (type != VersionRelationType.COLLISION_CYCLIC_MERGE && type != VersionRelationType.COLLISION_PRED_SUCC) {
        verSet.add(graph.findNodeByVersionId(xcmPredRelationSet2[i].getSourceId()));
      }
    }
    return (IVersion[]) verSet.toArray(new IVersion[verSet.size()]);
  }

  /**
   * Gets the successor-set.
   * @return the successor-set.
   */
  public IVersion[] getSuccessorSet() throws VcmFailure {
    IVersionGraph vgraph = ensureVersionGraphAccess();
    if (xcmSuccRelationSet2 == null) {
      return EmptyArray.VERSION_SET;
    }
    ArrayList verSet = new ArrayList(xcmSuccRelationSet2.size());
    Iterator relIt = xcmSuccRelationSet2.iterator();
    VersionRelation nextRel;
    VersionRelationType type;
    // Bounded by size and walked with one iterator. The collection must not change during the
    // loop.
    for (int i = 0; i < xcmSuccRelationSet2.size(); i++) {
      nextRel = (VersionRelation) relIt.next();
      type = nextRel.getRelationType();
      if (type != VersionRelationType.COLLISION_CYCLIC_MERGE && type != VersionRelationType.COLLISION_PRED_SUCC) {
        verSet.add(vgraph.findNodeByVersionId(nextRel.getTargetId()).getVersion());
      }
    }
    return (IVersion[]) verSet.toArray(new IVersion[verSet.size()]);
  }

  /**
   * Set a label to the version resource.
   * @param label the label to be set on the version resource
   * @param recursive if true the label will be set recursively applying to
   * every subresource also which is not itself a version resource. The label
   * will be applied to working resources also.
   */
  public void setLabel(String label, boolean recursive) throws VcmFailure {
    // A null label is rejected before any request is sent.
    if (label == null) {
      throw new NullPointerException();
    }
    LabelRequest labelRequest = new LabelRequest(getEncodedPath(), label, LabelMethod.SET_LABEL);
    // Infinite depth applies the label to subresources as well; depth 0 applies it to this
    // resource only.
    if (recursive) {
      labelRequest.setDepth(Depth.DEPTH_INFINITY);
    } else {
      labelRequest.setDepth(Depth.DEPTH_0);
    }
    executeRequest(labelRequest);
    // The local cache is patched only when properties are already loaded. Otherwise the next load
    // reads the labels from the server.
    if (isInitialized()) {
      internalAddLabel(label);
    }
  }

  /**
   * Add a label to the version resource.
   * @param label the label to be set on the version resource
   * @param recursive if true the label will be set recursively applying to
   * every subresource also which is not itself a version resource. The label
   * will be applied to working resources also.
   */
  public void addLabel(String label, boolean recursive) throws VcmFailure {
    if (label == null) {
      throw new NullPointerException();
    }
    LabelRequest labelRequest = new LabelRequest(getEncodedPath(), label, LabelMethod.ADD_LABEL);
    if (recursive) {
      labelRequest.setDepth(Depth.DEPTH_INFINITY);
    } else {
      labelRequest.setDepth(Depth.DEPTH_0);
    }
    executeRequest(labelRequest);
    if (isInitialized()) {
      internalAddLabel(label);
    }
  }

  /**
   * Remove a label from the version resource.
   * @param label the label to be removed on the version resource
   * @param recursive if true the label will be set recursively applying to
   * every subresource also which is not itself a version resource. The label
   * will be applied to working resources also.
   */
  public void removeLabel(String label, boolean recursive) throws VcmFailure {
    if (label == null) {
      throw new NullPointerException();
    }
    LabelRequest labelRequest = new LabelRequest(getEncodedPath(), label, LabelMethod.REMOVE_LABEL);
    if (recursive) {
      labelRequest.setDepth(Depth.DEPTH_INFINITY);
    } else {
      labelRequest.setDepth(Depth.DEPTH_0);
    }
    executeRequest(labelRequest);
    if (isInitialized()) {
      internalRemoveLabel(label);
    }
  }

  /**
   * Looks only at the cache and never contacts the server; null means the label set is not cached.
   */
  protected LabelNameSet internalGetLabelNameSet() {
    Object cachedObj = getPropertyCache().checkPropertyValue(DAV.LABEL_NAME_SET);
    if (cachedObj != null) {
      return (LabelNameSet) cachedObj;
    }
    return null;
  }

  /**
   * Gets a list of all applied labels.
   * @return the label-set.
   */
  public String[] getLabelNameSet() throws VcmFailure {
    Object cachedObj = getPropertyValueObj(DAV.LABEL_NAME_SET);
    // NULL_PROPERTY_VALUE marks a property known to be absent; it is reported like a missing one.
    if (cachedObj == null || IPropertyCacheHandler.NULL_PROPERTY_VALUE == cachedObj) {
      return EmptyArray.STRING_ARRAY;
    }
    return ((LabelNameSet) cachedObj).getLabels();
  }

  /**
   * @return the checkin fork policy.
   */
  public int getCheckinFork() throws VcmFailure {
    IProperty fork = getProperty(DAV.CHECKIN_FORK);

    // missing property or missing child falls back to the default policy
    if (fork == null || fork.getFirstChild() == null) {
      // A missing property or one without a child falls back to policy 1.
      return 1;
    }

    String forkPolicyName = fork.getFirstChild().getName();
    return ForkPolicyProperty.getForkPolicyIntEnumByName(forkPolicyName);
  }

  /**
   * Sets the checkin fork policy.
   * @param forkType The type of the fork.
   */
  public void setCheckinFork(int forkType) throws VcmFailure {
    // find forkTypeName
    String forkTypeName = ForkPolicyProperty.getForkPolicyByIntEnum(forkType);
    // Unknown fork values are rejected before any request is sent.
    if (forkTypeName == null) {
      // exception if forkname is invalid
      throw new VcmFailure("Invalid checkin fork type");
    }
    IMutableProperty forkTypeProp = AbstractResource.PROPERTY_FACTORY.createProperty(DAV.CHECKIN_FORK.namespacePrefix, DAV.CHECKIN_FORK.localName);
    forkTypeProp.setValue(forkTypeName);
    setProperties(new IProperty[] {
      forkTypeProp
    });
  }

  /**
   * @return the checkout fork policy.
   */
  public int getCheckoutFork() throws VcmFailure {
    IProperty fork = getProperty(DAV.CHECKOUT_FORK.qualifiedName);

    // missing property or missing child falls back to the default policy
    if (fork == null || fork.getFirstChild() == null) {
      return 1;
    }

    String forkPolicyName = fork.getFirstChild().getName();
    return ForkPolicyProperty.getForkPolicyIntEnumByName(forkPolicyName);
  }

  /**
   * Sets the checkout fork policy.
   * @param forkType The type of the fork.
   */
  public void setCheckoutFork(int forkType) throws VcmFailure {
    // find forkTypeName
    String forkTypeName = ForkPolicyProperty.getForkPolicyByIntEnum(forkType);
    if (forkTypeName == null) {
      // exception if forkname is invalid
      throw new VcmFailure("Invalid checkin fork type");
    }
    IMutableProperty forkTypeProp = AbstractResource.PROPERTY_FACTORY.createProperty(DAV.CHECKOUT_FORK.namespacePrefix, DAV.CHECKOUT_FORK.localName);
    forkTypeProp.setValue(forkTypeName);
    setProperties(new IProperty[] {
      forkTypeProp
    });
  }

  /**
   * Gets the activity-set.
   * @return the activity-set.
   */
  public IActivity[] getActivitySet() throws VcmFailure {
    return (IActivity[]) getResources(DAV.ACTIVITY_SET, ResourceMetaClass.MC_ACTIVITY);
  }

  /**
   * Checks out this version in the given activities.
   * @param activities the activities to use for the checkout.
   * @param flags the checkout flags.
   * @return The resulting IWorkingResource.
   */
  public IWorkingResource checkout(IActivity[] activities, int flags) throws VcmFailure {
    ICheckoutCommand checkoutCommand = CommandFactory.createCheckoutCommand(this, activities, flags);
    final ICheckoutResponse response = (ICheckoutResponse) checkoutCommand.checkedExecute(getConnectionIdentifier());
    return response.getWorkingResource();
  }

  /**
   * Gets the version controlled resource with this version's XCM path in the
   * given workspace.
   */
  public IVersionControlledResource getVersionSelector(IWorkspace workspace) throws VcmFailure {
    return workspace.find(getXCMPath()).getAsVersionControlled();
  }

  /**
   * Gets the decoded path of the version-history.
   * @return the version-history path or null if not set.
   */
  public String getVersionHistoryPath() throws VcmFailure {
    String href = getPropertyHrefValue(DAV.VERSION_HISTORY);
    return href != null ? Encoder.decodePath(href) : null;
  }

  public String getVersionHistoryDecodedPath() throws VcmFailure {
    String href = getPropertyHrefValue(DAV.VERSION_HISTORY);
    return href != null ? Encoder.decodePath(href) : null;
  }

  public String getVersionHistoryEncodedPath() throws VcmFailure {
    return getPropertyHrefValue(DAV.VERSION_HISTORY);
  }

  /**
   * Gets the xcm path of the version.
   * @return the xcm-path or null if the path was not set.
   */
  public String getXCMPath() throws VcmFailure {
    return getPropertyStringValue(XCM.PATH);
  }

  /**
   * Gets the decoded XCM path of the version.
   * 
   * @return The path to the version.
   */
  public String getXCMDecodedPath() throws VcmFailure {
    // XCM.PATH is already held in decoded form; the encoded variant below encodes it.
    return getPropertyStringValue(XCM.PATH);
  }

  public String getXCMEncodedPath() throws VcmFailure {
    String path = getPropertyStringValue(XCM.PATH);
    return path != null ? Encoder.encodePath(path) : null;
  }

  /**
   * Gets the version history of this version. The version history will have the
   * same version graph instance as this version.
   * @return the version history.
   */
  public IVersionHistory getVersionHistory() throws VcmFailure {
    IVersionGraph graph = ensureVersionGraphAccess();
    return graph.getHistory();
  }

  /**
   * Retrieves a version history, refreshing its versionSet from
   * the server before returning. The return version history will
   * have the same version graph instance as this version.
   * @return the version history.
   */
  public IVersionHistory getVersionHistoryWithRefresh() throws VcmFailure {
    // Refreshes only a graph that is still cached; otherwise a new graph is loaded through
    // getVersionHistory.
    IVersionGraph graph = null;
    if (verGraphRef != null) {
      graph = (IVersionGraph) verGraphRef.get();
      if (graph != null) {
        IVersionHistory vh = graph.getHistory();
        vh.refreshVersionSet();
        return vh;
      }
    }
    return getVersionHistory();
  }

  /**
   * Gets the no versions::predeccessors flag.
   */
  public boolean hasPredecessors() {
    // Reads only the field and never loads the graph, so it is false until relations are loaded.
    return (xcmPredRelationSet2 != null && xcmPredRelationSet2.length != 0);
  }

  /**
   * Gets the no versions::successors flag.
   */
  public boolean hasSuccessors() {
    return (xcmSuccRelationSet2 != null && !xcmSuccRelationSet2.isEmpty());
  }

  /**
   * Resolves the ids of the incoming relations and connects them to their
   * source nodes as outgoing relations.
   */
  public void notifyIncomingNodes() {
    // Relations are matched to graph nodes by href, and their ids are filled from those nodes.
    // Each relation is then registered as outgoing on its source node. This needs a live graph;
    // getVersionGraph returns null once the weak reference is cleared. The casts require relations
    // built by VersionRelationFactory.
    if (xcmPredRelationSet2 == null) {
      return;
    }
    VersionRelationFactory.Relation rel;
    IVersionGraph vgraph;
    IVersionGraphNode sourceNode;
    IVersionGraphNode targetNode;
    String versionId;
    IVersionGraphNode node;
    for (int i = 0; i < xcmPredRelationSet2.length; i++) {
      rel = (VersionRelationFactory.Relation) xcmPredRelationSet2[i];
      String href = rel.getSourceHref();
      // Relations without a source href cannot be resolved in the graph and are skipped.
      if (href == null) {
        continue;
      }
      vgraph = getVersionGraph();
      sourceNode = vgraph.findNodeByVersionPath(rel.getSourceHref());
      targetNode = vgraph.findNodeByVersionPath(rel.getTargetHref());
      try {
        rel.setSourceId(sourceNode.getVersion().getVersionId());
        rel.setTargetId(targetNode.getVersion().getVersionId());
      } catch (VcmFailure e) {
        LogUtil.logException(LOC, e);
        throw new IllegalStateException("versionId property must have been initialized");
      }
      versionId = rel.getSourceId();
      if (versionId != null) {
        node = sourceNode;
        node.connectOutgoingRelation(xcmPredRelationSet2[i]);
      }
    }
  }

  /**
   * Starts as an immutable singleton because most versions have a single successor. On the second
   * relation the singleton is copied into an ArrayList, since adding to Collections.singleton
   * throws UnsupportedOperationException. A size other than 1 means the list already exists. For
   * example, the first call stores a singleton and the second leaves a list of two.
   */
  public void connectOutgoingRelation(VersionRelation relation) {
    if (xcmSuccRelationSet2 == null) {
      xcmSuccRelationSet2 = Collections.singleton(relation);
    } else {
      if (xcmSuccRelationSet2.size() == 1) {
        Collection oldRelSet = xcmSuccRelationSet2;
        xcmSuccRelationSet2 = new ArrayList(5);
        xcmSuccRelationSet2.addAll(oldRelSet);
      }
      xcmSuccRelationSet2.add(relation);
    }
  }

  /**
   * Fields are reset first so that values from an earlier load do not survive. VcmFailure surfaces
   * as an unchecked exception without its cause.
   */
  public void update(IProtocolPropertyProvider provider) {
    resetInternalPropFields();
    try {
      enhancedInitialize(provider);
    } catch (VcmFailure e) {
      throw new IllegalStateException();
    }
  }

  public IVersionGraph getVersionGraph() {
    if (verGraphRef != null) {
      return (IVersionGraph) verGraphRef.get();
    }
    return null;
  }

  /**
   * Checks if a version has a certain label in the cached label set.
   * @param label The label to check for.
   * @return true if the label is applied to this version, false if not or
   * if the label set is not cached.
   */
  public boolean hasLabel(String label) {
    LabelNameSet labelNameSet = internalGetLabelNameSet();
    if (labelNameSet != null) {
      return labelNameSet.contains(label);
    }
    return false;
  }

  /**
   * A null graph with no existing reference reaches the else branch and stores a reference to
   * null, which readers treat as no graph.
   */
  public void setVersionGraph(IVersionGraph verGraph) {
    if (verGraph == null && verGraphRef != null) {
      verGraphRef.clear();
      verGraphRef = null;
    } else {
      verGraphRef = new WeakReference(verGraph);
    }
  }

  public IVersion getVersion() {
    return this;
  }

  /**
   * This method is used to discard a version from the predecessor version, through given activity to the target workspace.
   * 
   * @param predecessor The predecessor resource that has to be discarded.
   * @param activity The activity to discard resource from.
   * @param targetWorkspace The target workspace in which the discarded resource has to be added.
   * @throws VcmFailure
   */

  public void discard(IVersion predecessor, IActivity activity, IWorkspace targetWorkspace) throws VcmFailure {

    // All three arguments are required, and the check runs before any request is built.
    if ((activity == null) || (predecessor == null) || (targetWorkspace == null)) {
      throw new NullPointerException();
    }
    final DiscardRequest discardReq = new DiscardRequest(getEncodedPath(), predecessor.getEncodedPath(), activity.getEncodedPath(), targetWorkspace.getEncodedPath());
    executeRequest(discardReq);
  }

  /**
   * This method is used to undo the discard of a version from the predecessor version, through given activity.
   * 
   * @param predecessor The predecessor resource.
   * @param activity The activity the resource has been discarded from.
   * @throws VcmFailure
   */

  public void undoDiscard(IVersion predecessor, IActivity activity) throws VcmFailure {

    if ((activity == null) || (predecessor == null)) {
      throw new NullPointerException();
    }
    // Undo takes no target workspace; undoDiscard must switch the request before it is executed.
    final DiscardRequest discardReq = new DiscardRequest(getEncodedPath(), predecessor.getEncodedPath(), activity.getEncodedPath(), null);
    discardReq.undoDiscard();
    executeRequest(discardReq);
  }

  /**
   * Gets the version sequence number.
   * @return the version sequence number.
   */
  public String getSequenceNumber() throws VcmFailure {
    return getPropertyStringValue(XCM.SEQUENCE_NUMBER);
  }

  /**
   * Gets the creator workspace path.
   * @return The creator workspace path.
   */
  public String getCreatorWorkspacePath() throws VcmFailure {
    return getPropertyStringValue(XCM.CREATOR_WORKSPACE);
  }

  public String getCreatorWorkspaceDecodedPath() throws VcmFailure {
    return getPropertyStringValue(XCM.CREATOR_WORKSPACE);
  }

  public String getCreatorWorkspaceEncodedPath() throws VcmFailure {
    String path = getPropertyStringValue(XCM.CREATOR_WORKSPACE);
    return path != null ? Encoder.encodePath(path) : null;
  }

  /**
   * Gets the XCM virtual version flag. The flag is stored in a XCMISVirtual
   * property.
   * @return the XCM virtual flag.
   */
  public boolean isVirtual() throws VcmFailure {
    Boolean bool = getPropertyBooleanValue(XCM.ISVIRTUAL);
    // A missing flag counts as false.
    return bool != null ? bool.booleanValue() : false;
  }

  /**
   * Returns a copy so callers cannot alter the internal array. An empty set yields null, not an
   * empty array.
   */
  protected VersionRelation[] getIncomingRelationSet() {
    try {
      if (xcmPredRelationSet2 != null && xcmPredRelationSet2.length != 0) {
        return xcmPredRelationSet2.clone();
      }
      return null;
    } catch (Throwable throwable) {
      throw rethrow(throwable);
    }
  }

  /**
   * Null when no successor has been connected; otherwise a new array.
   */
  protected VersionRelation[] getOutgoingRelationSet() {
    if (xcmSuccRelationSet2 != null) {
      return (VersionRelation[]) xcmSuccRelationSet2.toArray(new VersionRelation[xcmSuccRelationSet2.size()]);
    }
    return null;
  }

  /**
   * Gets the version incomming relation set.
   * @return the relation-set (null if no relations exits).
   */
  public VersionRelation[] getPredecessorRelationSet() throws VcmFailure {
    // After a graph load that brought no relations, the shared empty array is stored so later
    // calls skip the load. getIncomingRelationSet still returns null for it.
    if (xcmPredRelationSet2 == null) {
      // ensure vGraph access
      ensureVersionGraphAccess();
      if (xcmPredRelationSet2 == null) {
        xcmPredRelationSet2 = EmptyArray.VERSION_RELATION_SET;
      }
    }
    return getIncomingRelationSet();
  }

  /**
   * Gets the version outgoing relation set.
   * @return the relation-set (null if no relations exits).
   */
  public VersionRelation[] getSuccessorRelationSet() throws VcmFailure {
    if (xcmPredRelationSet2 == null) {
      // ensure vGraph access
      ensureVersionGraphAccess();
    }
    return getOutgoingRelationSet();
  }

  /**
   * Gets the marked as deleted flag. The flag is stored in an XCMDeleted
   * property.
   * @return the deleted-flag.
   */
  public boolean markedAsDeleted() throws VcmFailure {
    // A missing flag counts as false.
    Boolean bool = getPropertyBooleanValue(XCM.DELETED);
    return bool != null ? bool.booleanValue() : false;
  }

  /**
   * A label set with no children yields null, so no cached object is stored. Children with a null
   * value are skipped. For example, three children, one without a value, give two labels.
   */
  protected IConvertableCachedObj onSetNonPrimitiveCachedProperty(PropertyElement property) {
    String propertyName = property.getName();
    if (property.getNamespaceURI().equals("DAV:")) {
      if ((DAV.CHECKOUT_FORK.localName.equals(propertyName)) || DAV.CHECKIN_FORK.localName.equals(propertyName)) {
        return ForkPolicyProperty.getCachedForkPolicy(property);
      }
      if (propertyName.equals(DAV.LABEL_NAME_SET.localName)) {
        LabelNameSet labelNameSet = null;
        int size = property.countChildren();
        if (size > 0) {
          labelNameSet = new LabelNameSet(size);
          for (Element child = property.firstChild(); child != null; child = child.next()) {
            String label = child.getValue();
            if (label != null) {
              labelNameSet.add(label);
            }
          }
        }
        return labelNameSet;
      }
    }
    return null;
  }

  /**
   * Reset before super.refresh so derived fields are rebuilt along with the properties.
   */
  public void refresh() throws VcmFailure {
    resetInternalPropFields();
    super.refresh();
  }

  /**
   * Expandable properties go into fields, all others into the cache. The resource is marked
   * initialized only after every property is processed.
   */
  protected void enhancedInitialize(IProtocolPropertyProvider provider) throws VcmFailure {
    if (provider == null) {
      throw new NullPointerException();
    }
    PropertyElement nextProperty;
    for (Iterator propertyIt = provider.getProperties(); propertyIt.hasNext();) {
      nextProperty = (PropertyElement) propertyIt.next();
      if (!processExpandableProperty(nextProperty)) {
        localSetProperty(nextProperty);
      }
    }
    setInitialized(true);
  }

  /**
   * Returns true when the property was consumed into fields, which keeps it out of the property
   * cache. Properties without expanded resources are never consumed.
   */
  protected boolean processExpandableProperty(PropertyElement property) throws VcmFailure {
    if (property.countExpandedResources() > 0) {
      Iterator resourceIt = property.getExpandedResources();
      if ("DAV:".equals(property.getNamespaceURI())) {
        if (DAV.ACTIVITY_SET.localName.equals(property.getName())) {
          expandVersionsetSet(resourceIt);
          return true;
        }
      } else if (XCM.NAMESPACE_URI.equals(property.getNamespaceURI())) {
        if (XCM.INCOMING_RELATION_SET.localName.equals(property.getName())) {
          // This branch sets the relation field but does not return true. It falls through to
          // return false, so enhancedInitialize also stores the property in the cache.
          xcmPredRelationSet2 = VersionRelationFactory.createIncommingRelationSet(getConnectionIdentifier(), property);
        }
        if (XCM.VSET_SET.localName.equals(property.getName())) {
          expandVersionsetSet(resourceIt);
          return true;
        }
        if (XCM.ACTIVATING_INTEGRATION_SET.localName.equals(property.getName())) {
          String[] integrationHrefSet;
          int size = property.countExpandedResources();
          if (property.countExpandedResources() > 0) {
            // The order matters. expandIntegrationSetWorkspaces assigns integrationSet as a side
            // effect, and the loop below reads the hrefs from it. Only integratedInWorkspaceSet is
            // filled here; activatedInWorkspaceSet is derived later on demand.
            integratedInWorkspaceSet = expandIntegrationSetWorkspaces(property.getExpandedResources(), new String[size]);
            integrationHrefSet = new String[size];
            for (int i = 0; i < integrationHrefSet.length; i++) {
              integrationHrefSet[i] = integrationSet[i].getEncodedPath();
            }
            activatingIntegHrefSet = integrationHrefSet;
            return true;
          }
          return true;
        }
      }
    }
    return false;
  }

  protected IActivity[] expandVersionsetSet(Iterator resourceIt) throws VcmFailure {
    Collection activities = new ArrayList();
    ResourceElement nextActivity;
    PropertyElement nextProperty;
    Iterator propertyIt;
    while (resourceIt.hasNext()) {
      nextActivity = (ResourceElement) resourceIt.next();

      propertyIt = nextActivity.getProperties();
      if (propertyIt == null) {
        continue;
      }
      for (; propertyIt.hasNext();) {
        nextProperty = (PropertyElement) propertyIt.next();
        // Every activity carrying an integration set overwrites integratedInWorkspaceSet and,
        // through the call, integrationSet. With several activities, the last one wins.
        if (XCM.INTEGRATION_SET.localName.equals(nextProperty.getName())) {
          int integCount = nextProperty.countExpandedResources();
          if (integCount > 0) {
            integratedInWorkspaceSet = expandIntegrationSetWorkspaces(nextProperty.getExpandedResources(), new String[integCount]);
          }
        }
      }
    }
    return (IActivity[]) activities.toArray(new IActivity[activities.size()]);
  }

  /**
   * The length of workspaceSet decides how many resources are read. The iterator must yield at
   * least that many, or Iterator.next throws NoSuchElementException. On return, workspaceSet[i] is
   * the decoded workspace of integrationSet[i]. Each call replaces integrationSet.
   */
  protected String[] expandIntegrationSetWorkspaces(Iterator resourceIt, String[] workspaceSet) throws VcmFailure {
    IIntegration[] integrations = new IIntegration[workspaceSet.length];
    ResourceElement nextResource;
    PropertyElement nextProperty;
    Iterator propertyIt;
    for (int i = 0; i < workspaceSet.length; i++) {
      nextResource = (ResourceElement) resourceIt.next();
      IntegrationImpl integration = new IntegrationImpl(getConnectionIdentifier(), nextResource.getPath());
      propertyIt = nextResource.getProperties();
      if (propertyIt != null) {
        for (; propertyIt.hasNext();) {
          nextProperty = (PropertyElement) propertyIt.next();
          integration.localSetProperty(nextProperty);

        }
      }
      integrations[i] = integration;
      workspaceSet[i] = Encoder.decodePath(integration.getWorkspaceHref());
    }
    integrationSet = integrations;
    return workspaceSet;
  }

  public IIntegration[] getActivatingIntegrationSet(String workspacePath) {
    if (workspacePath == null) {
      throw new NullPointerException("null workspace path");
    }
    // avoid check
    if (activatingIntegHrefSet == null) {
      // Without activating integrations there is nothing to derive, and the lazy check is skipped.
      return EMPTY_INT_SET;
    }
    checkActivatedInWorkspaceSet();
    ArrayList integrationList = new ArrayList();
    for (int i = 0; i < activatedInWorkspaceSet.length; i++) {
      // Workspace paths are compared as WebDAV paths; hrefs with no matching integration are left
      // out.
      if (PathUtil.equalWebDAVpaths(activatedInWorkspaceSet[i], workspacePath)) {
        int integPos = searchIntegration(activatingIntegHrefSet[i]);
        if (integPos >= 0) {
          integrationList.add(integrationSet[integPos]);
        }
      }
    }
    return (IIntegration[]) integrationList.toArray(new IIntegration[integrationList.size()]);
  }

  public IIntegration[] getIntegrationSet() {
    return integrationSet != null ? integrationSet.clone() : EMPTY_INT_SET;
  }

  public String[] getActivatedInWorkspaceSet() {
    checkActivatedInWorkspaceSet();
    return activatedInWorkspaceSet != null ? activatedInWorkspaceSet.clone() : EmptyArray.STRING_ARRAY;
  }

  public String[] getIntegratedInWorkspaceSet() {
    return integratedInWorkspaceSet != null ? integratedInWorkspaceSet.clone() : EmptyArray.STRING_ARRAY;
  }

  /**
   * Child values are stored in document order; countChildren must match the number of children
   * walked.
   */
  protected void readActivatingIntegrationSet(PropertyElement activatingIntegrationSet) throws VcmFailure {
    String activatingHrefSet[] = new String[activatingIntegrationSet.countChildren()];
    int i = 0;
    for (Element child = activatingIntegrationSet.firstChild(); child != null; child = child.next()) {
      activatingHrefSet[i++] = child.getValue();
    }
    activatingIntegHrefSet = activatingHrefSet;
  }

  public IEnhancedVersion getEnhancedVersion() {
    return hasEnhancedVersion() ? this : null;
  }

  public boolean hasEnhancedVersion() {
    return true;
  }

  /**
   * Linear search; returns -1 when no integration matches or none are loaded.
   */
  private int searchIntegration(String integrationHref) {
    if (integrationSet != null) {
      for (int i = 0; i < integrationSet.length; i++) {
        if (PathUtil.equalWebDAVpaths(integrationSet[i].getEncodedPath(), integrationHref)) {
          return i;
        }
      }
      return -1;
    }
    return -1;
  }

  /**
   * Derives activatedInWorkspaceSet lazily, index by index parallel to activatingIntegHrefSet. It
   * relies on integratedInWorkspaceSet being parallel to integrationSet. Example: activating hrefs
   * [B], integrations [A, B] and integrated workspaces [wsA, wsB] give activated [wsB]. An
   * activating href with no matching integration throws IllegalStateException.
   */
  private void checkActivatedInWorkspaceSet() {
    if (activatedInWorkspaceSet == null && activatingIntegHrefSet != null) {
      int integPos;
      String wsSet[] = new String[activatingIntegHrefSet.length];
      for (int i = 0; i < activatingIntegHrefSet.length; i++) {
        integPos = searchIntegration(activatingIntegHrefSet[i]);
        if (integPos < 0) {
          throw new IllegalStateException("activating intergation not found in integration-set");
        }

        wsSet[i] = integratedInWorkspaceSet[integPos];
      }
      activatedInWorkspaceSet = wsSet;
    }
  }

  /**
   * Requests the workspace, creation date and ISN of each activating integration.
   * expandIntegrationSetWorkspaces relies on the workspace href to fill the workspace sets.
   */
  static void setupEnhancedVersionTreeReport(VersionTreeReport report) {
    ExpandPropertyDef activatingIntSet = expandProperty(XCM.ACTIVATING_INTEGRATION_SET.qualifiedName, new String[] {
        DAV.WORKSPACE.qualifiedName,
        DAV.CREATIONDATE.qualifiedName,
        XCM.ISN.qualifiedName });
    report.addPropertyExpand(activatingIntSet, null);
    ExpandPropertyDef incomingRelSet = VersionRelationFactory.expandIncomingRelSet();
    report.addPropertyExpand(incomingRelSet, null);
    report.includeEquals();
  }

  /**
   * The namespace of each definition is taken from its qualified name.
   */
  public static ExpandPropertyDef expandProperty(String expandedPropertyName, String[] selectProperties) {
    ExpandPropertyDef parent = new ExpandPropertyDef(expandedPropertyName, PropertyUtil.getNamespaceURI(expandedPropertyName));
    String qualifiedName;
    for (int i = 0; i < selectProperties.length; i++) {
      qualifiedName = selectProperties[i];
      parent.addChild(new ExpandPropertyDef(qualifiedName, PropertyUtil.getNamespaceURI(qualifiedName)));
    }
    return parent;
  }

  static IPropertyNameIterator getNonExpandableProperties() {
    return new PropertyNameIterator(NON_EXPANDABLE_PROPS);
  }

  public boolean isActiveVersionDiscarded() throws UnsupportedOperationException {
    throw new UnsupportedOperationException("Not Yet Implemented");
  }

  /**
   * Sneaky rethrow. T is erased, so the cast is not checked at run time and the original
   * throwable, checked or not, propagates unwrapped. This method never returns. The
   * RuntimeException return type only lets callers write "throw rethrow(t)".
   */
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    throw (T) thrown;
  }

  /**
   * Tells whether the resource type of this resource is a working resource.
   */
  public boolean isOpen() throws VcmFailure {
    // A missing resource type gives false.
    return ("WORKING_RESOURCE".equals(getPropertyStringValue(XCM.RESOURCE_TYPE)));
  }
}

// EOF
