/*
 * Represents one version of a server-side versioned resource on the client. It reads its state
 * through the inherited property cache and changes it by sending label, checkout and discard
 * requests. Predecessor and successor views come from a version graph that VersionTreeLoader
 * builds on demand; the graph is held only weakly, so it is rebuilt after the garbage collector
 * reclaims it. Incoming relations arrive with the properties, and notifyIncomingNodes resolves
 * their ids through the graph and hands each one to its source node, which records it as outgoing.
 * Integration data is kept in parallel arrays filled while expanded properties are processed, and
 * refresh and update clear these derived fields.
 */
package com.dranero.dtr.client.lib.deltavlib.impl;

import com.sap.tc.logging.Location;
import com.dranero.dtr.client.lib.deltavlib.IActivity;
import com.dranero.dtr.client.lib.deltavlib.IAssociatedResourceFactory;
import com.dranero.dtr.client.lib.deltavlib.ICheckedOutResource;
import com.dranero.dtr.client.lib.deltavlib.IResourceFactory;
import com.dranero.dtr.client.lib.deltavlib.IVersion;
import com.dranero.dtr.client.lib.deltavlib.IVersionControlledResource;
import com.dranero.dtr.client.lib.deltavlib.IVersionHistory;
import com.dranero.dtr.client.lib.deltavlib.IWorkingResource;
import com.dranero.dtr.client.lib.deltavlib.IWorkspace;
import com.dranero.dtr.client.lib.deltavlib.PathEncodingFlag;
import com.dranero.dtr.client.lib.deltavlib.PathUtil;
import com.dranero.dtr.client.lib.deltavlib.VcmFailure;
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
import com.dranero.dtr.client.lib.deltavlib.xcm.IClosedResource;
import com.dranero.dtr.client.lib.deltavlib.xcm.IEnhancedVersion;
import com.dranero.dtr.client.lib.deltavlib.xcm.IIntegration;
import com.dranero.dtr.client.lib.deltavlib.xcm.VersionRelation;
import com.dranero.dtr.client.lib.deltavlib.xcm.VersionRelationType;
import com.dranero.dtr.client.lib.deltavlib.xcm.XCM;
import com.dranero.dtr.client.lib.protocol.IResponse;
import com.dranero.dtr.client.lib.protocol.entities.Element;
import com.dranero.dtr.client.lib.protocol.entities.PropertyElement;
import com.dranero.dtr.client.lib.protocol.entities.ResourceElement;
import com.dranero.dtr.client.lib.protocol.requests.dav.CheckoutRequest;
import com.dranero.dtr.client.lib.protocol.requests.dav.Depth;
import com.dranero.dtr.client.lib.protocol.requests.dav.ExpandPropertyDef;
import com.dranero.dtr.client.lib.protocol.requests.dav.LabelMethod;
import com.dranero.dtr.client.lib.protocol.requests.dav.LabelRequest;
import com.dranero.dtr.client.lib.protocol.requests.dav.LocateByHistoryReport;
import com.dranero.dtr.client.lib.protocol.requests.dav.VersionTreeReport;
import com.dranero.dtr.client.lib.protocol.requests.xcm.DiscardRequest;
import com.dranero.dtr.client.lib.protocol.util.Encoder;
import com.dranero.dtr.client.lib.protocol.util.LogUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;

/**
 * Acts as its own graph node: getVersion returns this, and graph callbacks such as
 * notifyIncomingNodes and connectOutgoingRelation work directly on its relation fields.
 */
class VersionImpl extends ActivityContentMemberImpl implements IEnhancedVersion, IVersionGraphNode, IClosedResource {




    /**
     * Logger location used for the error logged when locate-by-history finds nothing and for
     * exceptions logged in notifyIncomingNodes.
     */
    private static final Location LOC =
        Location.getLocation (VersionImpl.class);

    /**
     * Shared zero-length result returned when no integrations are known; being empty, callers
     * cannot change it.
     */
    private static final IIntegration[] EMPTY_INT_SET = new IIntegration[0];


    /**
     * Holds the version graph weakly, so this version alone does not keep the graph alive; null
     * until a graph is set or built, and a collected referent makes ensureVersionGraphAccess build
     * a new one.
     */
    private WeakReference verGraphRef;





    /**
     * integrationSet and integratedInWorkspaceSet are filled together and share indexes, the
     * workspace at i belonging to the integration at i; activatingIntegHrefSet and
     * activatedInWorkspaceSet also share indexes, the latter derived lazily by
     * checkActivatedInWorkspaceSet.
     */
    private String[] activatedInWorkspaceSet;
    private String[] integratedInWorkspaceSet;
    private IIntegration[] integrationSet;
    private String[] activatingIntegHrefSet;
    /**
     * Incoming relations built from the XCM incoming-relation-set property;
     * getPredecessorRelationSet may also store an empty array here to record that none exist.
     */
    VersionRelation[] xcmPredRelationSet2;
    /**
     * Outgoing relations added by other versions through connectOutgoingRelation; null when there
     * are none, a singleton for one, and an ArrayList from the second on.
     */
    Collection xcmSuccRelationSet2;





    /**
     * Returns the live graph if the weak reference still holds one; otherwise builds a graph for
     * this version and stores it weakly, the local variable keeping it reachable while the caller
     * uses it.
     */
    private IVersionGraph ensureVersionGraphAccess () throws VcmFailure {
        IVersionGraph graph = null;
        if (verGraphRef != null) {
            graph = (IVersionGraph) verGraphRef.get ();
            if (graph != null) {
                return graph;
            }
        }
        graph = VersionTreeLoader.createVersionGraph (this);
        setVersionGraph (graph);
        return graph;
    }


    /**
     * Clears every field derived from expanded properties so the next initialization starts from
     * nothing; the weak graph reference is left as is.
     */
    private void resetInternalPropFields () {

        xcmPredRelationSet2 = null;
        xcmSuccRelationSet2 = null;
        activatedInWorkspaceSet = null;
        integratedInWorkspaceSet = null;
        integrationSet = null;
        activatingIntegHrefSet = null;

    }


    /**
     * Mirrors a successful server label change into the cached label-name-set, creating and
     * caching an empty set first when none is cached.
     */
    private void internalAddLabel (String label) throws VcmFailure {
        LabelNameSet labels =
            (LabelNameSet) internalGetLabelNameSet();
        if (labels == null) {
            labels = new LabelNameSet ();
            setPropertyValue (DAV.LABEL_NAME_SET.qualifiedName, labels);
        }
        labels.add (label);
    }

    /**
     * With no cached label set there is nothing to remove from, so the cache is left alone.
     */
    private void internalRemoveLabel (String label) throws VcmFailure {
        LabelNameSet labels =
            (LabelNameSet) internalGetLabelNameSet();
        if (labels != null) {
            labels.remove (label);
        }
    }





    VersionImpl (ActivityContentMemberImpl resource) {
        super (resource);
    }


    VersionImpl (int conTemplID, String path) throws InvalidPathException {
        super (conTemplID, path);
    }





    /**
     * Returns the property names the property manager caches for IVersion resources, or the shared
     * empty iterator when it has none, so callers never get null.
     */
    protected IPropertyNameIterator getInitialPropertyNames () {
        IPropertyNameIterator propNameIt =
            PROPERTY_MANAGER.getResourceCachedProperties (IVersion.class);
        if (propNameIt == null) {
            return PropertyNameIterator.EMPTY_ITERATOR;
        }
        return propNameIt;
    }


    /**
     * Prefers the XCM resource id; when that property is absent, the encoded path serves as the
     * id.
     */
    public String getVersionId () throws VcmFailure {
        String xid = getPropertyStringValue (XCM.RESOURCEID.qualifiedName);
        if (xid != null) {
            return xid;
        }
        return getEncodedPath ();
    }


    public String getVersionName () throws VcmFailure {
        return getPropertyStringValue (DAV.VERSION_NAME.qualifiedName);
    }


    /**
     * Built by the associated-resource factory from this resource's checkout-set reference
     * property.
     */
    public ICheckedOutResource[] getCheckoutSet () throws VcmFailure {
        IAssociatedResourceFactory factory = getResourceFactoryManager ()
            .getAssocFactory ();
        return (ICheckedOutResource[]) factory.
            createCoResourcesFromReference (this,
                                            DAV.CHECKOUT_SET.localName);
    }


    /**
     * Loads the graph first, then looks up each incoming relation's source id in the graph;
     * relations typed as cyclic-merge or pred-succ collisions are left out. With three relations
     * of which one is a cyclic-merge collision, the result has two entries.
     */
    public IVersion[] getPredecessorSet () throws VcmFailure {
        IVersionGraph graph = ensureVersionGraphAccess ();
        if (xcmPredRelationSet2 == null) {
            return EmptyArray.VERSION_SET;
        }
        ArrayList verSet = new ArrayList (xcmPredRelationSet2.length);
        for (int i = 0; i < xcmPredRelationSet2.length; i++) {
            VersionRelationType type = xcmPredRelationSet2[i].getRelationType();
            if (type != VersionRelationType.COLLISION_CYCLIC_MERGE
                && type != VersionRelationType.COLLISION_PRED_SUCC) {
                verSet.add (graph.
                            findNodeByVersionId (xcmPredRelationSet2[i].getSourceId()));
            }
        }
        return (IVersion[]) verSet.toArray (new IVersion[verSet.size ()]);
    }




    /**
     * Applies the same collision filter as getPredecessorSet to the outgoing relations, resolving
     * each target id to its graph node and returning that node's version. The loop counts by size
     * while the iterator supplies elements, so the collection must not change during it.
     */
    public IVersion[] getSuccessorSet () throws VcmFailure {
        IVersionGraph vgraph = ensureVersionGraphAccess ();
        if (xcmSuccRelationSet2 == null) {
            return EmptyArray.VERSION_SET;
        }
        ArrayList verSet = new ArrayList (xcmSuccRelationSet2.size ());
        Iterator relIt = xcmSuccRelationSet2.iterator ();

        for (int i = 0; i < xcmSuccRelationSet2.size (); i++) {

            VersionRelation nextRel = (VersionRelation) relIt.next ();
            VersionRelationType type = nextRel.getRelationType ();
            if (type != VersionRelationType.COLLISION_CYCLIC_MERGE
                && type != VersionRelationType.COLLISION_PRED_SUCC) {

                verSet.add (
                    vgraph.findNodeByVersionId (nextRel.getTargetId ()).
                    getVersion ());
            }
        }
        return (IVersion[]) verSet.toArray (new IVersion[verSet.size ()]);
    }


    /**
     * Sends a SET label request on this version, covering the whole subtree when recursive and
     * only this resource otherwise; the cached labels are updated only after the request succeeds,
     * and only if properties were initialized.
     */
    public void setLabel (String label, boolean recursive) throws VcmFailure {
        if (label == null) {
            throw new NullPointerException ();
        }
        LabelRequest labelRequest = new LabelRequest (getEncodedPath (), label,
                                                      LabelMethod.SET_LABEL);
        if (recursive) {
            labelRequest.setDepth (Depth.DEPTH_INFINITY);
        }
        else {
            labelRequest.setDepth (Depth.DEPTH_0);
        }

        executeRequest (labelRequest);
        if (isInitialized()) {
            internalAddLabel (label);
        }
    }


    /**
     * Same request as setLabel with the ADD method; a failing request throws before the cache is
     * touched.
     */
    public void addLabel (String label, boolean recursive) throws VcmFailure {
        if (label == null) {
            throw new NullPointerException ();
        }
        LabelRequest labelRequest = new LabelRequest (getEncodedPath (), label,
                                                      LabelMethod.ADD_LABEL);
        if (recursive)
            labelRequest.setDepth (Depth.DEPTH_INFINITY);
        else
            labelRequest.setDepth (Depth.DEPTH_0);

        executeRequest (labelRequest);
        if (isInitialized()) {
            internalAddLabel (label);
        }
    }


    /**
     * Removal counterpart; the cached set loses the label only once the server has accepted the
     * request.
     */
    public void removeLabel (String label, boolean recursive) throws VcmFailure {
        if (label == null) {
            throw new NullPointerException ();
        }
        LabelRequest labelRequest = new LabelRequest (getEncodedPath (), label,
                                                      LabelMethod.REMOVE_LABEL);
        if (recursive)
            labelRequest.setDepth (Depth.DEPTH_INFINITY);
        else
            labelRequest.setDepth (Depth.DEPTH_0);

        executeRequest (labelRequest);
        if (isInitialized()) {
            internalRemoveLabel (label);
        }
    }


    /**
     * Returns the label set object found through checkPropertyValue, or null when that yields
     * nothing.
     */
    protected LabelNameSet internalGetLabelNameSet(){
        Object cachedObj = getPropertyCache().checkPropertyValue (DAV.LABEL_NAME_SET.qualifiedName);
        if (cachedObj != null) {
            return (LabelNameSet) cachedObj;
        }
        else {
            return null;
        }
    }

    /**
     * A missing value and the cache's null-property marker both give an empty array, so callers
     * never see null; otherwise the labels are copied into a new array.
     */
    public String[] getLabelNameSet () throws VcmFailure {
        Object cachedObj = getPropertyValueObj (DAV.LABEL_NAME_SET.qualifiedName);
        if (cachedObj == null || IPropertyCacheHandler.NULL_PROPERTY_VALUE == cachedObj) {
            return EmptyArray.STRING_ARRAY;
        }
        return ((LabelNameSet) cachedObj).getLabels();
    }


    /**
     * The policy is named by the first child element of the checkin-fork property; with no
     * property or no child, the default 1 is returned.
     */
    public int getCheckinFork () throws VcmFailure {
        IProperty fork = getProperty (DAV.CHECKIN_FORK.qualifiedName);
        if (fork != null && fork.getFirstChild () != null) {
            String forkPolicyName = fork.getFirstChild().getName();
            return ForkPolicyProperty.getForkPolicyIntEnumByName (forkPolicyName);
        }
        else {
            return 1;
        }
    }

    /**
     * Maps the int to its policy name and writes it as the checkin-fork property; an int with no
     * name is rejected with VcmFailure and nothing is sent.
     */
    public void setCheckinFork (int forkType) throws VcmFailure {
        String forkTypeName = ForkPolicyProperty.getForkPolicyByIntEnum (forkType);
        if (forkTypeName != null) {
            IMutableProperty forkTypeProp = PROPERTY_FACTORY.
                createProperty (DAV.CHECKIN_FORK.namespacePrefix,
                                DAV.CHECKIN_FORK.localName);
            forkTypeProp.setValue (forkTypeName);
            setProperties (new IProperty[] { forkTypeProp });
        }
        else {
            throw new VcmFailure ("Invalid checkin fork type");
        }
    }

    /**
     * Same lookup as getCheckinFork for the checkout-fork property, with the same default of 1.
     */
    public int getCheckoutFork () throws VcmFailure {
        IProperty fork = getProperty (DAV.CHECKOUT_FORK.qualifiedName);
        if (fork != null && fork.getFirstChild() != null) {
            String forkPolicyName = fork.getFirstChild().getName();
            return ForkPolicyProperty.getForkPolicyIntEnumByName (forkPolicyName);
        }
        else {
            return 1;
        }
    }

    /**
     * Writes the checkout-fork property; an unmapped int fails before anything is sent.
     */
    public void setCheckoutFork (int forkType) throws VcmFailure {
        String forkTypeName = ForkPolicyProperty.getForkPolicyByIntEnum (forkType);
        if (forkTypeName != null) {
            IMutableProperty forkTypeProp = PROPERTY_FACTORY.
                createProperty (DAV.CHECKOUT_FORK.namespacePrefix,
                                DAV.CHECKOUT_FORK.localName);
            forkTypeProp.setValue (forkTypeName);
            setProperties (new IProperty[] { forkTypeProp });
        }
        else {
            throw new VcmFailure ("Invalid checkin fork type");
        }
    }


    /**
     * Each href in the activity-set becomes a proxy activity created from the encoded href on this
     * connection; null, not an empty array, is returned when the property is absent.
     */
    public IActivity[] getActivitySet () throws VcmFailure {
        String[] activitySet = getPropertyHrefSetValue (DAV.ACTIVITY_SET.qualifiedName);
        if (activitySet != null) {
            IActivity[] resultActivities = new IActivity[activitySet != null ? activitySet.length : 0];
            IResourceFactory proxyFactory = getResourceFactoryManager ().getProxyFactory ();
            for (int i = 0; i < activitySet.length; i++) {
                resultActivities[i] = proxyFactory.createActivity (getConnectionTemplID (),
                                                                   activitySet[i],
                                                                   PathEncodingFlag.ENCODED );
            }
            return resultActivities;
        }
        else {
            return null;
        }
    }


    /**
     * Adds each given activity's encoded path to the checkout request; a null entry throws before
     * the request is sent, and a null array adds none. The new working resource is located through
     * the Location header of the response.
     */
    public IWorkingResource checkout (IActivity[] activities,
                                      int flags) throws VcmFailure {
        CheckoutRequest co = new CheckoutRequest (getEncodedPath ());
        if (activities != null) {
            for (int i = 0; i < activities.length; i++) {
                if (activities[i] == null) {
                    throw new NullPointerException ("null activity");
                }
                co.addActivity (activities[i].getEncodedPath ());
            }
        }
        IResponse response = executeRequest (co);

        String coResHref = response.getHeaderValue ("Location");

        IResourceFactory proxyFactory = getResourceFactoryManager ().getProxyFactory ();
        return proxyFactory.createWorkingResource (getConnectionTemplID(),
                                                   coResHref,
                                                   PathEncodingFlag.ENCODED);

    }



    /**
     * Runs a locate-by-history report in the given workspace for this version's history and wraps
     * the first resource found as a version-controlled resource initialized from the report's
     * properties. An empty report is logged and raised as VcmFailure, and an invalid path becomes
     * VcmFailure with the same message.
     */
    public IVersionControlledResource getVersionSelector (IWorkspace workspace) throws VcmFailure {
        LocateByHistoryReport report = new LocateByHistoryReport (workspace.getEncodedPath (),
                                                                  this.getVersionHistoryEncodedPath());
        LocateByHistPropertyLoader loader = new LocateByHistPropertyLoader (report);
        loader.execute (getConnectionTemplID ());
        try {
            if (loader.hasMoreResources()) {
                VersionControlledImpl vcr = new VersionControlledImpl (getConnectionTemplID(),
                                                                       loader.getResource().getPath ());
                vcr.initialize (loader.getAsProvider ());
                return vcr;
            }
            else {
                LOC.errorT ("locate by history on VCR failed");
                throw new VcmFailure ("client internal error");
            }
        }
        catch (InvalidPathException e) {
            throw new VcmFailure (e.getMessage());
        }
    }


    /**
     * The version-history href is stored encoded; this method and the decoded variant both decode
     * it and return null when the property is missing.
     */
    public String getVersionHistoryPath () throws VcmFailure {
        String href = getPropertyHrefValue (DAV.VERSION_HISTORY.qualifiedName);
        return href != null ? Encoder.decodePath (href) : null;
    }


    public String getVersionHistoryDecodedPath () throws VcmFailure {
        String href = getPropertyHrefValue (DAV.VERSION_HISTORY.qualifiedName);
        return href != null ? Encoder.decodePath (href) : null;
    }


    /**
     * Returns the href as stored, still encoded.
     */
    public String getVersionHistoryEncodedPath () throws VcmFailure {
        return getPropertyHrefValue (DAV.VERSION_HISTORY.qualifiedName);
    }







    /**
     * The XCM path is stored decoded, so this method and getXCMDecodedPath return it unchanged,
     * while the encoded variant encodes it.
     */
    public String getXCMPath () throws VcmFailure {
        return getPropertyStringValue (XCM.PATH.qualifiedName);
    }


    public String getXCMDecodedPath() throws VcmFailure {
        return getPropertyStringValue (XCM.PATH.qualifiedName);
    }


    public String getXCMEncodedPath () throws VcmFailure {
        String path = getPropertyStringValue (XCM.PATH.qualifiedName);
        return path != null ?  Encoder.encodePath (path) : null;
    }



    /**
     * The history comes from the version graph, which is built first if none is held.
     */
    public IVersionHistory getVersionHistory () throws VcmFailure {
        IVersionGraph graph = ensureVersionGraphAccess ();
        return graph.getHistory();
    }

    /**
     * Only a graph that is still held gets its history's version set refreshed; when none is held,
     * a new graph is built through getVersionHistory.
     */
    public IVersionHistory getVersionHistoryWithRefresh () throws VcmFailure {
        IVersionGraph graph = null;
        if (verGraphRef != null) {
            graph = (IVersionGraph) verGraphRef.get ();
            if (graph != null) {
                IVersionHistory vh = graph.getHistory();
                vh.refreshVersionSet ();
                return vh;
            }
        }
        return getVersionHistory ();
    }

    /**
     * Reads the relation fields only, without loading the graph, so before relations are loaded
     * both this and hasSuccessors report false.
     */
    public boolean hasPredecessors () {
        return xcmPredRelationSet2 != null && xcmPredRelationSet2.length != 0;
    }

    public boolean hasSuccessors () {
        return xcmSuccRelationSet2 != null && !xcmSuccRelationSet2.isEmpty();
    }









    /**
     * Uses the graph currently held, so one must be set before this is called, and each relation's
     * source and target paths must be nodes of it. For every incoming relation with a source href,
     * stores the two nodes' version ids on the relation and registers it as outgoing on the source
     * node.
     */
    public void notifyIncomingNodes () {

        if (xcmPredRelationSet2 != null) {
            for (int i = 0; i < xcmPredRelationSet2.length; i++) {
                VersionRelationFactory.Relation rel = (VersionRelationFactory.Relation) xcmPredRelationSet2[i];
                String href = rel.getSourceHref ();
                if (href != null) {
                    IVersionGraph vgraph = getVersionGraph ();
                    IVersionGraphNode sourceNode =
                        vgraph.findNodeByVersionPath (rel.getSourceHref ());
                    IVersionGraphNode targetNode =
                        vgraph.findNodeByVersionPath (rel.getTargetHref ());
                    // A failure reading a version id is logged and turned into an unchecked
                    // IllegalStateException, as the ids are expected to be initialized at this
                    // point.
                    try {
                        rel.setSourceId (sourceNode.getVersion ().getVersionId ());
                        rel.setTargetId (targetNode.getVersion ().getVersionId ());
                    }
                    catch (VcmFailure e) {
                        LogUtil.logException (LOC, e);
                        throw new IllegalStateException ("versionId property must have been initialized");
                    }

                    String versionId = rel.getSourceId ();

                    if (versionId != null) {

                        IVersionGraphNode node = sourceNode;

                        // This is how successor sets are filled: an incoming relation of this
                        // version becomes an outgoing relation of its source version.
                        node.connectOutgoingRelation (xcmPredRelationSet2[i]);
                    }

                }
            }
        }
    }


    /**
     * The first call stores an immutable singleton; the second copies it into an ArrayList with
     * room for five and then appends, because the singleton cannot take adds. Later calls just
     * append, so after r1, r2 and r3 the list holds them in that order.
     */
    public void connectOutgoingRelation (VersionRelation relation) {
        if (xcmSuccRelationSet2 == null) {
            xcmSuccRelationSet2 = Collections.singleton (relation);
        }
        else {
            if (xcmSuccRelationSet2.size () == 1) {
                Collection oldRelSet = xcmSuccRelationSet2;
                xcmSuccRelationSet2 = new ArrayList (5);
                xcmSuccRelationSet2.addAll (oldRelSet);
            }
            xcmSuccRelationSet2.add (relation);
        }
    }




    /**
     * Reinitializes from a new provider after clearing derived fields; a VcmFailure becomes an
     * IllegalStateException without message or cause, since this method declares no checked
     * exception.
     */
    public void update (IProtocolPropertyProvider provider) {
        resetInternalPropFields();
        try {
            enhancedInitialize (provider);
        }
        catch (VcmFailure e) {
            throw new IllegalStateException ();
        }
    }


    /**
     * Never builds a graph; returns null when none is set or the weak referent was collected.
     */
    public IVersionGraph getVersionGraph () {
        if (verGraphRef != null) {
            return (IVersionGraph) verGraphRef.get ();
        }
        else {
            return null;
        }
    }


    /**
     * Checks only the cached label set, so a version whose labels are not cached reports false.
     */
    public boolean hasLabel (String label) {
        LabelNameSet labelNameSet =
            (LabelNameSet) internalGetLabelNameSet();
        if (labelNameSet != null) {
            return labelNameSet.contains (label);
        }
        else {
            return false;
        }
    }


    /**
     * Null clears and drops the reference; any other graph replaces it with a new weak reference.
     */
    public void setVersionGraph (IVersionGraph verGraph) {
        if (verGraph == null) {
            if (verGraphRef != null) {
                verGraphRef.clear ();
            }
            verGraphRef = null;
        }
        else {
            verGraphRef = new WeakReference (verGraph);
        }
    }


    public IVersion getVersion () {
        return this;
    }


    /**
     * All three arguments are required; the request names this version, the predecessor, the
     * activity and the target workspace by their encoded paths.
     */
    public void discard (IVersion predecessor, IActivity activity, IWorkspace targetWorkspace) throws VcmFailure {
        if (activity == null || predecessor == null || targetWorkspace == null) {
            throw new NullPointerException ();
        }
        DiscardRequest discardReq = new DiscardRequest (getEncodedPath (),
                                                        predecessor.getEncodedPath (),
                                                        activity.getEncodedPath (),
                                                        targetWorkspace.getEncodedPath ());
        executeRequest (discardReq);
    }


    /**
     * Same request without a target workspace, switched to undo mode before it is sent.
     */
    public void undoDiscard (IVersion predecessor, IActivity activity) throws VcmFailure {
        if (activity == null || predecessor == null) {
            throw new NullPointerException ();
        }
        DiscardRequest discardReq = new DiscardRequest (getEncodedPath (),
                                                        predecessor.getEncodedPath (),
                                                        activity.getEncodedPath (),
                                                        null);
        discardReq.undoDiscard ();
        executeRequest (discardReq);
    }






    public String getSequenceNumber () throws VcmFailure {
        return getPropertyStringValue (XCM.SEQUENCE_NUMBER.qualifiedName);
    }


    public String getCreatorWorkspacePath () throws VcmFailure {
        return getPropertyStringValue (XCM.CREATOR_WORKSPACE.qualifiedName);
    }


    public String getCreatorWorkspaceDecodedPath () throws VcmFailure {
        return getPropertyStringValue (XCM.CREATOR_WORKSPACE.qualifiedName);
    }


    public String getCreatorWorkspaceEncodedPath () throws VcmFailure {
        String path = getPropertyStringValue (XCM.CREATOR_WORKSPACE.qualifiedName);
        return path != null ? Encoder.encodePath (path) : null;
    }


    /**
     * An absent flag counts as false.
     */
    public boolean isVirtual () throws VcmFailure {
        Boolean bool = getPropertyBooleanValue (XCM.ISVIRTUAL.qualifiedName);
        return bool != null ? bool.booleanValue() : false;
    }



    /**
     * When no incoming relations are known yet, loads the graph; if that still leaves none, stores
     * an empty array so later calls skip the load. Because getIncomingRelationSet maps an empty
     * array to null, the result is null when there are no predecessors and a copy otherwise.
     */
    public VersionRelation[] getPredecessorRelationSet () throws VcmFailure {
        if (xcmPredRelationSet2 == null) {
            ensureVersionGraphAccess ();
            if (xcmPredRelationSet2 == null) {
                xcmPredRelationSet2 = EmptyArray.VERSION_RELATION_SET;
            }
        }
        return getIncomingRelationSet();
    }



    /**
     * Loads the graph only while the incoming field is still null; returns an array of the
     * outgoing relations, or null when none were connected.
     */
    public VersionRelation[] getSuccessorRelationSet () throws VcmFailure {
        if (xcmPredRelationSet2 == null) {
            ensureVersionGraphAccess ();
        }
        return getOutgoingRelationSet();
    }




    /**
     * Same default as isVirtual: a missing deleted flag reads as false.
     */
    public boolean markedAsDeleted () throws VcmFailure {
        Boolean bool = getPropertyBooleanValue (XCM.DELETED.qualifiedName);
        return bool != null ? bool.booleanValue() : false;
    }




    /**
     * Converts structured DAV properties into cache objects: the checkout and checkin forks become
     * a cached fork policy, and label-name-set becomes a LabelNameSet of its non-null child
     * values. A label-name-set with no children, and every other property, yields null.
     */
    protected IConvertableCachedObj onSetNonPrimitiveCachedProperty (PropertyElement property) {
        String propertyName = ((Element) property).getName();
        if ((((Element) property).getNamespaceURI()).equals ("DAV:")) {

            if (DAV.CHECKOUT_FORK.localName.equals (propertyName) ||
                DAV.CHECKIN_FORK.localName.equals (propertyName)) {
                return ForkPolicyProperty.
                    getCachedForkPolicy (property);
            }
            else {
                if (propertyName.equals (DAV.LABEL_NAME_SET.localName)) {

                    LabelNameSet labelNameSet = null;
                    String label;
                    Element child;


                    int size = ((Element) property).countChildren();
                    if (size > 0) {

                        labelNameSet = new LabelNameSet (size);


                        child = ((Element) property).firstChild();
                        // Walks the sibling chain from the first child; children without a value
                        // are skipped, so the set can hold fewer labels than size.
                        while (child != null) {

                            label = child.getValue();
                            if (label != null) {
                                labelNameSet.add (label);
                            }
                            child = child.next();
                        }
                        return labelNameSet;
                    }
                    else {
                        return labelNameSet;
                    }
                }
            }
        }
        return null;
    }


    /**
     * Clears the derived relation and integration fields before the inherited refresh runs.
     */
    public void refresh () throws VcmFailure {
        resetInternalPropFields();
        super.refresh ();
    }

    /**
     * Offers each property from the provider to processExpandableProperty first; only those it
     * does not consume are stored as ordinary properties, and then the version counts as
     * initialized. A null provider throws NullPointerException.
     */
    protected void enhancedInitialize (IProtocolPropertyProvider provider) throws VcmFailure {
        if (provider == null) {
            throw new NullPointerException ();
        }
        Iterator propertyIt = provider.getProperties ();
        PropertyElement nextProperty;

        while (propertyIt.hasNext ()) {
            nextProperty = (PropertyElement) propertyIt.next();
            if (!processExpandableProperty (nextProperty)) {
                localSetProperty (nextProperty);
            }
        }
        setInitialized (true);
    }


    /**
     * Handles only properties with expanded resources. DAV activity-set and XCM vset-set are
     * consumed by expandVersionsetSet, and the activating-integration-set fills the integration
     * arrays and hrefs; all of these return true. The incoming-relation-set builds the predecessor
     * relations but returns false, so it is also stored as a normal property.
     */
    protected boolean processExpandableProperty (PropertyElement property) throws VcmFailure {
        if (property.countExpandedResources() > 0) {
            Iterator resourceIt = property.getExpandedResources();
            if ("DAV:".equals (((Element) property).getNamespaceURI())) {
                if (DAV.ACTIVITY_SET.localName.equals (((Element) property).getName())) {
                    expandVersionsetSet (resourceIt);
                    return true;
                }
            }
            else if (XCM.NAMESPACE_URI.
                     equals (((Element) property).getNamespaceURI())) {
                if (XCM.INCOMING_RELATION_SET.localName.equals (((Element) property).getName())) {
                    xcmPredRelationSet2 = VersionRelationFactory.
                        createIncommingRelationSet (getConnectionTemplID (), property);
                }
                if (XCM.VSET_SET.localName.equals (((Element) property).getName())) {
                    expandVersionsetSet (resourceIt);
                    return true;
                }
                else if (XCM.ACTIVATING_INTEGRATION_SET.localName.equals (((Element) property).getName())) {
                    // The integrations are expanded first, so integrationSet is set before the
                    // loop reads hrefs from it and href i is the path of integration i; two
                    // expanded integrations give two workspaces and two hrefs in the same order.
                    int size = property.countExpandedResources ();
                    if (property.countExpandedResources () > 0) {

                        integratedInWorkspaceSet =
                            expandIntegrationSetWorkspaces (property.getExpandedResources(),
                                                            new String[size]);
                        String[] integrationHrefSet = new String[size];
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


    /**
     * For each expanded resource, an integration-set property with expanded resources replaces
     * integratedInWorkspaceSet and, through expandIntegrationSetWorkspaces, integrationSet; when
     * several resources carry one, the last one wins. Resources without properties are skipped.
     */
    protected IActivity[] expandVersionsetSet (Iterator resourceIt) throws VcmFailure {
        Collection activities = new ArrayList ();
        while (resourceIt.hasNext ()) {
            ResourceElement nextActivity = (ResourceElement) resourceIt.next ();
            Iterator propertyIt = nextActivity.getProperties ();
            if (propertyIt == null) {
                continue;
            }
            while (propertyIt.hasNext ()) {
                PropertyElement nextProperty = (PropertyElement) propertyIt.next ();
                if (XCM.INTEGRATION_SET.localName.equals (((Element) nextProperty).getName ())) {
                    int integCount = nextProperty.countExpandedResources ();
                    if (integCount > 0) {

                        integratedInWorkspaceSet =
                            expandIntegrationSetWorkspaces (nextProperty.getExpandedResources(),
                                                            new String[integCount]);
                    }
                }
            }
        }
        return (IActivity[]) activities.toArray (
            new IActivity[activities.size ()]);
    }

    /**
     * Takes exactly workspaceSet.length resources from the iterator, so the caller sizes the array
     * by the expanded-resource count. Each resource becomes an integration carrying its
     * properties, and slot i receives that integration's decoded workspace path. The integrations
     * then replace integrationSet, keeping both arrays index-aligned; an invalid path aborts with
     * VcmFailure before integrationSet is replaced.
     */
    protected String[] expandIntegrationSetWorkspaces (Iterator resourceIt,
                                                       String[] workspaceSet) throws VcmFailure {
        IIntegration[] integrations = new IIntegration[workspaceSet.length];
        for (int i = 0; i < workspaceSet.length; i++) {
            ResourceElement nextResource = (ResourceElement) resourceIt.next ();
            try {
                IntegrationImpl integration = new IntegrationImpl (getConnectionTemplID(),
                                                                   nextResource.getPath ());
                final Iterator propertyIt = nextResource.getProperties ();
                if (propertyIt != null) {
                    while (propertyIt.hasNext()) {
                        PropertyElement nextProperty = (PropertyElement) propertyIt.next();
                        integration.localSetProperty (nextProperty);
                    }
                }
                integrations[i] = integration;

                workspaceSet[i] = Encoder.decodePath (integration.getWorkspaceHref ());
            }
            catch (InvalidPathException e) {
                throw new VcmFailure ("internal exception", e);
            }
        }
        integrationSet = integrations;
        return workspaceSet;
    }


    /**
     * Returns the integrations activated in workspacePath, compared as WebDAV paths. For example,
     * with hrefs [h1, h2] activated in [/a, /b], asking for /b looks up h2 in integrationSet and
     * returns that one integration; hrefs with no matching integration are skipped.
     */
    public IIntegration[] getActivatingIntegrationSet (String workspacePath) {
        if (workspacePath == null) {
            throw new NullPointerException ("null workspace path");
        }
        if (activatingIntegHrefSet == null) {
            return EMPTY_INT_SET;
        }
        checkActivatedInWorkspaceSet();


        ArrayList integrationList = new ArrayList ();
        // collect the integrations that were activated in the given workspace
        for (int i = 0; i < activatedInWorkspaceSet.length; i++) {
            if (PathUtil.equalWebDAVpaths (activatedInWorkspaceSet[i], workspacePath)) {
                int integPos = searchIntegration (activatingIntegHrefSet[i]);
                if (integPos >= 0) {
                    integrationList.add (integrationSet[integPos]);
                }
            }
        }


        return (IIntegration[]) integrationList.toArray (
            new IIntegration[integrationList.size ()]);
    }


    /**
     * Returns a copy of the array, so callers cannot alter the cached one, or the empty constant
     * when none are loaded.
     */
    public IIntegration[] getIntegrationSet () {
        return integrationSet != null ?
            (IIntegration[]) integrationSet.clone() : EMPTY_INT_SET;
    }


    /**
     * Derives the activated workspaces first if needed, then returns a copy or an empty array.
     */
    public String[] getActivatedInWorkspaceSet () {
        checkActivatedInWorkspaceSet();
        return activatedInWorkspaceSet != null ?
            (String[]) activatedInWorkspaceSet.clone() : EmptyArray.STRING_ARRAY;
    }


    public String[] getIntegratedInWorkspaceSet () {
        return integratedInWorkspaceSet != null ?
            (String[]) integratedInWorkspaceSet.clone() : EmptyArray.STRING_ARRAY;
    }





    /**
     * Collects each child's text value, in order, as an activating integration href; the array is
     * sized by countChildren, so the child count and the sibling chain must agree. Any earlier
     * href set is replaced.
     */
    protected void readActivatingIntegrationSet (PropertyElement activatingIntegrationSet) throws VcmFailure {

        String[] activatingHrefSet = new String[((Element) activatingIntegrationSet).
                                                countChildren()];


        Element child = ((Element) activatingIntegrationSet).firstChild();
        int i = 0;
        while (child != null) {
            activatingHrefSet[i++] = child.getValue();
            child = child.next();
        }
        activatingIntegHrefSet = activatingHrefSet;
    }

    /**
     * Both null and empty give null; otherwise returns a copy of the array holding the same
     * relation objects.
     */
    protected VersionRelation[] getIncomingRelationSet () {
        if (xcmPredRelationSet2 == null || xcmPredRelationSet2.length == 0) {
            return null;
        }
        else {
            return (VersionRelation[]) xcmPredRelationSet2.clone();
        }
    }



    /**
     * Returns a fresh array of the outgoing relations in collection order, or null when none were
     * connected.
     */
    protected VersionRelation[] getOutgoingRelationSet () {
        if (xcmSuccRelationSet2 != null) {
            return (VersionRelation[]) xcmSuccRelationSet2.toArray (
                new VersionRelation[xcmSuccRelationSet2.size()]);
        }
        else {
            return null;
        }
    }




    /**
     * hasEnhancedVersion always returns true here, so this returns this version.
     */
    public IEnhancedVersion getEnhancedVersion () {
        return hasEnhancedVersion () ? this : null;
    }




    public boolean hasEnhancedVersion () {
        return true;
    }



    /**
     * Compares the XCM resource type with the literal WORKING_RESOURCE; an absent type reads as
     * not open.
     */
    public boolean isOpen () throws VcmFailure {
        return "WORKING_RESOURCE".equals (
            getPropertyStringValue (XCM.RESOURCE_TYPE.qualifiedName));
    }




    /**
     * Linear search by WebDAV path equality, returning the first matching index, or -1 when
     * nothing matches or no integrations are loaded.
     */
    private int searchIntegration (String integrationHref) {
        if (integrationSet != null) {
            for (int i = 0; i < integrationSet.length; i++) {
                if (PathUtil.equalWebDAVpaths (integrationSet[i].getEncodedPath(),
                                               integrationHref)) {
                    return i;
                }
            }
            return -1;
        }
        else {
            return -1;
        }
    }


    /**
     * Builds activatedInWorkspaceSet once from the activating hrefs: each href is found in
     * integrationSet, and the workspace at the same index of integratedInWorkspaceSet is taken.
     * Integrations [i1, i2] with workspaces [/a, /b] and the activating href of i2 yield [/b]. An
     * href missing from integrationSet throws IllegalStateException and leaves the field null.
     */
    private void checkActivatedInWorkspaceSet() {
        if (activatedInWorkspaceSet == null && activatingIntegHrefSet != null) {

            String[] wsSet = new String[activatingIntegHrefSet.length];
            IIntegration integration = null;

            for (int i = 0; i < activatingIntegHrefSet.length; i++) {

                int integPos = searchIntegration (activatingIntegHrefSet[i]);
                if (integPos >= 0) {
                    wsSet[i] = integratedInWorkspaceSet[integPos];
                }
                else {
                    throw new IllegalStateException ("activating intergation not found in integration-set");
                }
            }
            activatedInWorkspaceSet = wsSet;
        }
    }



    /**
     * Asks a version-tree report to expand the activating-integration-set with each integration's
     * workspace, creation date and ISN, and to expand the incoming-relation-set; these are the
     * expanded properties that processExpandableProperty handles.
     */
    static void setupEnhancedVersionTreeReport (VersionTreeReport report){


        ExpandPropertyDef activatingIntSet = PropertyExpander.
            expandProperty ( XCM.ACTIVATING_INTEGRATION_SET.qualifiedName,
                             new String[] {
                                 DAV.WORKSPACE.qualifiedName,
                                 DAV.CREATIONDATE.qualifiedName,
                                 XCM.ISN.qualifiedName
                             } );

        report.addPropertyExpand (activatingIntSet, null);

        ExpandPropertyDef incomingRelSet = VersionRelationFactory.expandIncomingRelSet();

        report.addPropertyExpand (incomingRelSet, null);
    }



    /**
     * Creates a new iterator over the plain property names on each call, so callers do not share
     * iteration state.
     */
    static IPropertyNameIterator getNonExpandableProperties (){
        return new PropertyNameIterator (NON_EXPANDABLE_PROPS);
    }


    public boolean isActiveVersionDiscarded()
        throws UnsupportedOperationException {
        throw new UnsupportedOperationException ("Not Yet Implemented");
    }

    /**
     * Property names with plain, non-expanded values, served by getNonExpandableProperties.
     */
    private static final String[]  NON_EXPANDABLE_PROPS =
        new String[] {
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
            XCM.RESOURCEID.qualifiedName
        };








    /**
     * Cached form of the label-name-set: an ordered list of label strings that the property cache
     * can turn back into a property through toProperty.
     */
    static class LabelNameSet extends ArrayList implements IConvertableCachedObj {


        LabelNameSet () {
            super ();
        }


        LabelNameSet (int capacity) {
            super (capacity);
        }


        /**
         * Copies the labels into a new array in list order.
         */
        public String[] getLabels () {
            return (String[]) toArray (new String[size ()]);
        }



        /**
         * An empty set becomes an empty property under the given namespace and name. Otherwise a
         * DAV label-name-set property is built with one label-name child per label, in order, and
         * the name arguments are not used.
         */
        public IProperty toProperty (String namespace, String name) {


            if (isEmpty ()) {
                return PROPERTY_FACTORY.createEmptyProperty (namespace, name);
            }
            IMutableProperty labelSetProp = PROPERTY_FACTORY.
                createProperty ("DAV", DAV.LABEL_NAME_SET.
                                qualifiedName) ;
            IMutableElement nameElement;
            Iterator labelIt = iterator ();
            while (labelIt.hasNext ()) {
                nameElement = PROPERTY_FACTORY.
                    createElement ("DAV", DAV.LABEL_NAME.qualifiedName);
                nameElement.setValue ((String) labelIt.next ());

                labelSetProp.addNextChild (nameElement);
            }
            return labelSetProp;
        }
    }
}
