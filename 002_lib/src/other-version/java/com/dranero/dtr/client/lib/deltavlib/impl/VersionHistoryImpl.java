/*
 * Represents a version history whose versions are held as a graph of nodes keyed by encoded
 * version path and loaded on first use. Query methods first call checkVersionGraphInitialized,
 * which hands this object to VersionTreeLoader when no graph is present; setVersions installs a
 * full node array, and refreshVersionSet reconciles the existing graph with a fresh version-tree
 * report. The graph map, the lazily built version-id index and the cached root version are shared
 * state. releaseVersionSet clears all of them, so the next query loads the graph again.
 */
package com.dranero.dtr.client.lib.deltavlib.impl;

import com.sap.tc.logging.Location;
import com.dranero.dtr.client.lib.deltavlib.IActivity;
import com.dranero.dtr.client.lib.deltavlib.ICollection;
import com.dranero.dtr.client.lib.deltavlib.IFile;
import com.dranero.dtr.client.lib.deltavlib.IVersion;
import com.dranero.dtr.client.lib.deltavlib.IVersionControlledResource;
import com.dranero.dtr.client.lib.deltavlib.IVersionHistory;
import com.dranero.dtr.client.lib.deltavlib.IWorkspace;
import com.dranero.dtr.client.lib.deltavlib.PathUtil;
import com.dranero.dtr.client.lib.deltavlib.VcmFailure;
import com.dranero.dtr.client.lib.deltavlib.impl.util.PropertyNameIterator;
import com.dranero.dtr.client.lib.deltavlib.properties.IPropertyNameIterator;
import com.dranero.dtr.client.lib.deltavlib.xcm.IEnhancedVersion;
import com.dranero.dtr.client.lib.deltavlib.xcm.VersionRelation;
import com.dranero.dtr.client.lib.deltavlib.xcm.VersionRelationType;
import com.dranero.dtr.client.lib.protocol.entities.ResourceElement;
import com.dranero.dtr.client.lib.protocol.requests.dav.VersionTreeReport;
import com.dranero.dtr.client.lib.protocol.util.Encoder;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

class VersionHistoryImpl extends BaseResource implements IVersionHistory, IVersionGraph {

    /**
     * The class literal is resolved by name once, cached in the static field, and reused on later
     * reads.
     */
    private static final Location LOC = Location.getLocation(VersionHistoryImpl.versionHistoryImplClass == null ? (VersionHistoryImpl.versionHistoryImplClass = classForName("com.dranero.dtr.client.lib.deltavlib.impl.VersionHistoryImpl")) : VersionHistoryImpl.versionHistoryImplClass);
    /**
     * Chooses whether the loader builds nodes carrying enhanced versions; it defaults to true and
     * is read at each load or refresh.
     */
    private boolean isEnhancedVersionTree = true;
    private String rootVersionHref;
    private IVersion rootVersion;
    private boolean expired;
    private Map versionGraph; // mapping from String(version Href)-> IVersionGraphNode implementation
    /**
     * Index from version id to node, derived from versionGraph on demand; it is set to null
     * whenever the graph is released or refreshed so it gets rebuilt.
     */
    private Map versionIdMap;


    /**
     * A null map means nothing is loaded yet, and an empty map counts as loaded, so an empty
     * history triggers no reload.
     */
    private void checkVersionGraphInitialized() throws VcmFailure {
        if (null == this.versionGraph) {
            loadVersionGraphForVersionHistory();
        }
    }

    private void loadVersionGraphForVersionHistory() throws VcmFailure {
        VersionTreeLoader.initializeVersionGraph(this, this.isEnhancedVersionTree);
    }

    /**
     * The href is stored as the encoded path, the same key form setVersions uses, so
     * getRootVersion can look the node up again after rootVersion is cleared.
     */
    private void setRoot(IVersionGraphNode root) {
        this.rootVersion = root.getVersion();
        this.rootVersionHref = this.rootVersion.getEncodedPath();
    }

    protected IPropertyNameIterator getInitialPropertyNames() {
        IPropertyNameIterator propNameIt = PROPERTY_MANAGER.getResourceCachedProperties(iVersionHistoryClass == null ? (iVersionHistoryClass = classForName("com.dranero.dtr.client.lib.deltavlib.IVersionHistory")) : iVersionHistoryClass);

        // With no cached property names registered for IVersionHistory, an empty iterator is
        // returned instead of null.
        if (null == propNameIt) {
            return new PropertyNameIterator(new String[0]);
        }
        return propNameIt;
    }

    public VersionHistoryImpl(int conTemplID, String path) throws InvalidPathException {
        super(conTemplID, path);
    }

    void setIsEnhancedVersionTree(boolean isEnhancedVerTree) {
        this.isEnhancedVersionTree = isEnhancedVerTree;
    }

    /**
     * Clears the graph, the id index and the root; expired and the enhanced flag stay as they are.
     */
    public void releaseVersionSet() {
        this.rootVersion = null;
        this.rootVersionHref = null;
        this.versionGraph = null;
        this.versionIdMap = null;
    }

    public IVersion getRootVersion() throws VcmFailure {
        if (null == this.rootVersion) {
            checkVersionGraphInitialized();
            // rootVersionHref is already encoded, so it is passed straight to
            // findNodeByVersionPath, which does no encoding of its own.
            this.rootVersion = findNodeByVersionPath(this.rootVersionHref).getVersion();
        }
        return this.rootVersion;
    }

    public IVersion[] getVersionSet() throws VcmFailure {
        checkVersionGraphInitialized();

        // Array order follows HashMap iteration and is unspecified; a graph of 3 nodes gives an
        // array of length 3 in no set order.
        Iterator verIt = this.versionGraph.values().iterator();
        IVersion[] versions = new IVersion[this.versionGraph.size()];
        int i = 0;
        while (verIt.hasNext()) {
            IVersionGraphNode versionNode = (IVersionGraphNode) verIt.next();
            versions[i] = versionNode.getVersion();
            i++;
        }
        return versions;
    }

    public IEnhancedVersion[] getEnhancedVersionSet() throws VcmFailure {
        // If the graph was built without enhanced versions, the flag is switched and the graph
        // released, so the load below fetches enhanced nodes.
        if (!this.isEnhancedVersionTree) {
            setIsEnhancedVersionTree(true);
            releaseVersionSet();
        }
        checkVersionGraphInitialized();

        Iterator verIt = this.versionGraph.values().iterator();
        IEnhancedVersion[] versions = new IEnhancedVersion[this.versionGraph.size()];

        int i = 0;
        while (verIt.hasNext()) {
            IVersionGraphNode versionNode = (IVersionGraphNode) verIt.next();
            // Every node has to carry an enhanced version here; a missing one fails the whole call
            // instead of leaving a null in the array.
            if (!versionNode.hasEnhancedVersion()) {
                LOC.errorT("expected enhanced version in the version-graph");
                throw new VcmFailure("client internal error");
            }
            versions[i] = versionNode.getEnhancedVersion();
            i++;
        }
        return versions;
    }

    public IVersion getLatestVersion(IActivity activity) {
        throw new UnsupportedOperationException("not imlemented");
    }

    /**
     * Linear scan that returns the first node carrying the label in map order, or null when no
     * node has it.
     */
    public IVersion getVersion(String label) throws VcmFailure {
        if (null == label) {
            throw new NullPointerException();
        }
        checkVersionGraphInitialized();

        Collection versions = this.versionGraph.values();
        Iterator verIt = versions.iterator();
        while (verIt.hasNext()) {
            IVersionGraphNode nextVer = (IVersionGraphNode) verIt.next();
            if (nextVer.hasLabel(label)) {
                return nextVer.getVersion();
            }
        }
        return null;
    }

    public IVersion getVersionByPath(String path) throws VcmFailure {
        if (null == path) {
            throw new NullPointerException("null version path");
        }
        checkVersionGraphInitialized();
        // Graph keys are encoded paths, so the caller's path is encoded before the lookup; an
        // unknown path yields null.
        String versionPath = Encoder.encodePath(path);
        IVersionGraphNode node = (IVersionGraphNode) this.versionGraph.get(versionPath);
        return (null != node ? node.getVersion() : null);
    }

    /**
     * Returns a version created in the given workspace that has no successors and whose
     * predecessor-relation set is non-null and holds no collision relation; otherwise returns
     * null.
     */
    public IVersion getActiveVersionInWorkspace(IWorkspace workspace) throws VcmFailure {
        checkVersionGraphInitialized();

        String activeWorkspacePath = workspace.getDecodedPath();

        Iterator verIt = this.versionGraph.values().iterator();
        while (verIt.hasNext()) {
            IVersionGraphNode nextNode = (IVersionGraphNode) verIt.next();
            IVersion nextVersion = nextNode.getVersion();

            String workspacePath = nextVersion.getCreatorWorkspaceDecodedPath();

            // Paths are compared with WebDAV path equality instead of plain string equality.
            if (PathUtil.equalWebDAVpaths(workspacePath, activeWorkspacePath)) {

                IVersion[] succSet = nextVersion.getSuccessorSet();
                if (null != succSet && succSet.length != 0) {
                    continue;
                }
                //check that version is not in collision (else it is not active anymore)

                VersionRelation[] predRelSet = nextVersion.getPredecessorRelationSet();
                if (null != predRelSet) {
                    boolean isColliding = false;
                    for (int j = 0; j < predRelSet.length; j++) {
                        if (VersionRelationType.COLLISION_PRED_SUCC == predRelSet[j].getRelationType()) {
                            isColliding = true;
                            break;
                        }
                    }
                    //no outgoing collision uplinks
                    if (false == isColliding) {
                        return nextVersion;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Unlike getVersionByPath, this neither loads the graph nor encodes the path; the key must
     * already be in encoded form.
     */
    public IVersionGraphNode findNodeByVersionPath(String path) {
        if (null == path) {
            throw new NullPointerException();
        }
        if (null == this.versionGraph) {
            throw new IllegalStateException("version history not loaded");
        }
        return (IVersionGraphNode) this.versionGraph.get(path);
    }

    public IVersionGraphNode findNodeByVersionId(String versionId) {
        // The index is filled from every current node on first use; if two nodes share an id, the
        // one iterated later wins.
        if (null == this.versionIdMap) {
            this.versionIdMap = new HashMap();
            Iterator entryIt = this.versionGraph.entrySet().iterator();
            while (entryIt.hasNext()) {
                Map.Entry nextEntry = (Map.Entry) entryIt.next();
                IVersionGraphNode node = (IVersionGraphNode) nextEntry.getValue();
                try {
                    this.versionIdMap.put(node.getVersion().getVersionId(), node);
                } catch (VcmFailure e) {
                    // A failing id read is rethrown unchecked, so the index is left partly filled.
                    throw new IllegalStateException("resourceId must be loaded");
                }
            }
        }
        return (IVersionGraphNode) this.versionIdMap.get(versionId);
    }

    public void setVersions(IVersionGraphNode[] versions) {
        if (null == versions) {
            throw new NullPointerException();
        }
        // An existing map is reused and cleared, which drops any node not in the new array.
        if (null == this.versionGraph) {
            this.versionGraph = new HashMap(versions.length);
        } else {
            this.versionGraph.clear();
        }
        for (int i = 0; i < versions.length; i++) {
            // A null element aborts the call after earlier elements have been put, leaving the
            // graph partly filled and with no node attached.
            if (null == versions[i]) {
                throw new NullPointerException();
            }
            this.versionGraph.put(versions[i].getVersion().getEncodedPath(), versions[i]);
        }

        // A second pass attaches nodes and picks the root; a node without predecessors becomes the
        // root, and if several have none, the last one in the array wins.
        for (int i = 0; i < versions.length; i++) {
            versions[i].setVersionGraph(this);
            if (!versions[i].hasPredecessors()) {
                setRoot(versions[i]);
            }
        }

        // Notification runs only after every node is mapped and attached, so whichever node
        // notifies, all others are already in this graph.
        for (int i = 0; i < versions.length; i++) {
            versions[i].notifyIncomingNodes();
        }
    }

    public void refreshVersionSet() throws VcmFailure {

        // Nothing was ever loaded, so there is nothing to reconcile; a later query does the full
        // load.
        if (null == this.versionGraph) {
            return;
        }

        //detach all nodes; nodes that stay detached after reloading are removed below
        Iterator verIt = this.versionGraph.values().iterator();
        IVersionGraphNode nextVer = null;
        while (verIt.hasNext()) {
            nextVer = (IVersionGraphNode) verIt.next();
            // Clearing the graph link marks each node as not yet seen; nodes in the report get it
            // back below.
            nextVer.setVersionGraph(null);
        }

        VersionTreeLoader loader = new VersionTreeLoader(new VersionTreeReport(getEncodedPath()), this.isEnhancedVersionTree);
        loader.execute(getConnectionTemplID());

        IVersionGraphNode existVersionNode = null;

        for (int i = 0; i < loader.size(); i++) {
            ResourceElement nextVerResource = loader.getNextResource();
            //does this works correctly in case of props on timestamp views ?
            IProtocolPropertyProvider loadedVersionProvider = loader.getAsProvider();
            // A node found in the report keeps its object identity and is updated in place; only
            // unknown paths get new nodes.
            existVersionNode = findNodeByVersionPath(nextVerResource.getPath());

            if (null == existVersionNode) {
                try {
                    existVersionNode = VersionTreeLoader.createVersionGraphNode(getConnectionTemplID(), nextVerResource.getPath());
                    // The new node is put under the resource path as the report gives it.
                    this.versionGraph.put(nextVerResource.getPath(), existVersionNode);
                } catch (InvalidPathException e) {
                    LOC.errorT("Invalid path in received version resource {0}", new Object[]{e});
                    throw new VcmFailure("client internal error", e);
                }
            }
            existVersionNode.update(loadedVersionProvider);
            existVersionNode.setVersionGraph(this);
        }

        //drop the cached version-id index
        this.versionIdMap = null;

        //remove the non-existing versions and link the remaining ones
        verIt = this.versionGraph.values().iterator();
        while (verIt.hasNext()) {
            nextVer = (IVersionGraphNode) verIt.next();

            // Nodes still detached were absent from the report and are removed through the
            // iterator. For example, a graph holding A, B and C refreshed by a report of A, C and
            // D ends with A, C and D.
            if (null == nextVer.getVersionGraph()) {
                verIt.remove();
                continue;
            }

            // The root is chosen again, and as in setVersions the last node without predecessors
            // in iteration order wins.
            if (!nextVer.hasPredecessors()) {
                setRoot(nextVer);
            }
            nextVer.notifyIncomingNodes();
        }
    }

    /**
     * A version history is neither a file, a collection nor a version-controlled resource, so
     * these type queries answer null or false.
     */
    public IFile getAsFile() {
        return null;
    }

    public ICollection getAsCollection() {
        return null;
    }

    public boolean isCollection() {
        return false;
    }

    public boolean isFile() {
        return false;
    }

    public IVersionControlledResource getAsVersionControlled() {
        return null;
    }

    /**
     * Nothing in this class clears the flag once it is set.
     */
    public void setExpired() {
        expired = true;
    }

    public boolean isExpired() {
        return expired;
    }

    public IVersionHistory getHistory() {
        return this;
    }

    static Class versionHistoryImplClass;
    static Class iVersionHistoryClass;

    /**
     * A missing class is turned into NoClassDefFoundError, so the static initialiser that resolves
     * LOC fails instead of getting a null class.
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
