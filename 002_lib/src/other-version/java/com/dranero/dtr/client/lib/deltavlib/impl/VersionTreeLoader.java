package com.dranero.dtr.client.lib.deltavlib.impl;

import com.dranero.dtr.client.lib.deltavlib.IVersion;
import com.dranero.dtr.client.lib.deltavlib.IVersionHistory;
import com.dranero.dtr.client.lib.deltavlib.PathUtil;
import com.dranero.dtr.client.lib.deltavlib.VcmFailure;
import com.dranero.dtr.client.lib.deltavlib.properties.DAV;
import com.dranero.dtr.client.lib.deltavlib.properties.IPropertyNameIterator;
import com.dranero.dtr.client.lib.deltavlib.properties.PropertyUtil;
import com.dranero.dtr.client.lib.deltavlib.xcm.XCM;
import com.dranero.dtr.client.lib.protocol.IRequest;
import com.dranero.dtr.client.lib.protocol.entities.ResourceElement;
import com.dranero.dtr.client.lib.protocol.requests.dav.VersionTreeReport;

public class VersionTreeLoader extends AbstractResourceLoader {
    private VersionTreeReport report;
    private boolean enhanced = false;
    
    protected void addPropertyNS(String nsPrefix, String nsUri) {
        report.addNamespace(nsPrefix, nsUri);
    }

    protected void addPropertyToLoad(String qualifiedName) {
        // Enhanced mode requests each property through expand-property instead of a plain get.
        if (enhanced) {
            report.addPropertyExpand(qualifiedName, PropertyUtil.getNamespaceURI(qualifiedName), null);
        } else {
            report.addPropertyGet(qualifiedName);
        }
    }

    /**
     * This report is the request that execute sends.
     */
    protected IRequest getRequest() {
        return report;
    }

    protected ResourceMetaClass getResourceMetaClass() {
        return ResourceMetaClass.MC_VERSION;
    }

    
    public VersionTreeLoader(VersionTreeReport report, boolean enhanced) {
        if (report == null) {
            throw new NullPointerException();
        }
        this.report = report;
        this.enhanced = enhanced;
    }
    
    public void execute(int conTemplID) throws VcmFailure {
        if (enhanced) {
            // The enhanced setup must come before super.execute so its definitions are part of the
            // request sent.
            VersionImpl.setupEnhancedVersionTreeReport(report);
        }
        super.execute(conTemplID);
    }
    
    /**
     * Fills in the version graph with a graph of versions. This helper
     * method issues a VersionTreeReport to ensure all version properties required
     * and then initializes the version graph instance with them.
     * @param graph version graph to initialize
     * @param isEnhanced if <code>true</code> the history is loaded in Enhanced
     *                   initialization mode (version properties)
     * @throws VcmFailure non-protocol client errror or a request failed
     */
    public static void initializeVersionGraph(IVersionGraph graph, boolean isEnhanced) throws VcmFailure {
        if (graph == null) {
            throw new NullPointerException();
        }
        IVersionHistory history = graph.getHistory();
        int conTemplID = history.getConnectionTemplID();
        VersionTreeLoader loader = new VersionTreeLoader(
                new VersionTreeReport(history.getEncodedPath()),
                isEnhanced);
        loader.execute(conTemplID);
        // The array is sized from the response count. The loop calls getNextResource exactly that
        // many times, and getAsProvider reads the resource just fetched.
        IVersionGraphNode[] versions = new IVersionGraphNode[loader.size()];
        try {
            ResourceElement nextResource = null;
            VersionImpl ver = null;
            for (int i = 0; i < versions.length; i++) {
                nextResource = loader.getNextResource();
                ver = new VersionImpl(conTemplID, nextResource.getPath());
                // enhancedInitialize is called in both modes; isEnhanced changes only how the
                // report requests properties.
                ver.enhancedInitialize(loader.getAsProvider());
                versions[i] = ver;
            }
            graph.setVersions(versions);
        } catch (InvalidPathException e) {
            // One unusable path aborts the whole load, and the graph never receives any versions.
            throw new VcmFailure("client internal error", e);
        }
    }
    
    /**
     * Fills in the version graph with a graph of versions. This helper
     * method issues a VersionTreeReport to ensure all version properties required
     * and then initializes the version graph instance with them. Enhanced version.
     * @param graph version graph to initialize
     * @throws VcmFailure non-protocol client errror or a request failed
     */
    public static void initializeEnhancedVersionGraph(IVersionGraph graph) throws VcmFailure {
        // Same steps as initializeVersionGraph(graph, true).
        if (graph == null) {
            throw new NullPointerException();
        }
        IVersionHistory history = graph.getHistory();
        int conTemplID = history.getConnectionTemplID();
        VersionTreeReport report = new VersionTreeReport(history.getEncodedPath());
        VersionTreeLoader loader = new VersionTreeLoader(report, true);
        loader.execute(conTemplID);
        IVersionGraphNode[] versions = new IVersionGraphNode[loader.size()];
        try {
            ResourceElement nextResource = null;
            VersionImpl ver = null;
            for (int i = 0; i < versions.length; i++) {
                nextResource = loader.getNextResource();
                ver = new VersionImpl(conTemplID, nextResource.getPath());
                ver.enhancedInitialize(loader.getAsProvider());
                versions[i] = ver;
            }
            graph.setVersions(versions);
        } catch (InvalidPathException e) {
            throw new VcmFailure("client internal error", e);
        }
    }
    
    
    /**
     * Creates a version graph node for the version resource at the given path.
     * @param connectionTemplID the version will be connected to
     * @param versionEncodedPath the path of the version resource to create
     * @return the new version graph node
     * @throws InvalidPathException if the path is unrecoverable in this context
     */
    public static IVersionGraphNode createVersionGraphNode(
            int connectionTemplID,
            String versionEncodedPath) throws InvalidPathException {
        return new VersionImpl(connectionTemplID, versionEncodedPath);
    }
    
    /**
     * Creates version history tree from a version context required resource
     * (version, activity or activity content item).
     *  
     * @param conTemplID connection template ID to create graph for
     * @param vcrPath encoded path of version context required resource
     * @return newly created versionHistoryImpl filled with versions
     * @throws VcmFailure a request failed or no version history could be created
     */
    public static IVersionHistory createHistoryFromVCR(int conTemplID, String vcrPath) throws VcmFailure {
        if (vcrPath == null) {
            throw new NullPointerException();
        }
        // Create version tree report to load versions
        VersionTreeLoader resourceLoader =
            new VersionTreeLoader(new VersionTreeReport(vcrPath), true);
        // load DAV:version-history for each version, using expand-property
        resourceLoader.addPropertyToLoad(DAV.VERSION_HISTORY.qualifiedName);
        // Registers the DAV namespace prefix on the report for the property added above.
        resourceLoader.addPropertyNS("DAV", "DAV:");
        resourceLoader.execute(conTemplID);
        // create versions from responses
        IVersionGraphNode[] versions = new IVersionGraphNode[resourceLoader.size()];
        IVersionHistory resultHistory = null;
        try {
            ResourceElement nextResource = null;
            String encodedVHPath = null;
            for (int i = 0; i < versions.length; i++) {
                nextResource = resourceLoader.getNextResource();
                VersionImpl ver = new VersionImpl(conTemplID, nextResource.getPath());
                ver.enhancedInitialize(resourceLoader.getAsProvider());
                versions[i] = ver;
                // Only the first version supplies the history path. All returned versions are
                // taken to share one history.
                if (encodedVHPath == null) {
                    // first decoded version resource provides an encoded version
                    // history path we create version history resource instance with
                    encodedVHPath = ver.getVersionHistoryEncodedPath();
                }
            }
            // is there any VersionTree resource found?
            if (versions.length > 0) {
                // Built only when the report returned at least one version.
                VersionHistoryImpl vhr = new VersionHistoryImpl(conTemplID, encodedVHPath);
                vhr.setVersions(versions);
                resultHistory = vhr;
            }
        } catch (InvalidPathException e) {
            throw new VcmFailure("client internal error", e);
        }
        // ensure we have created something 
        if (resultHistory == null) { 
            // An empty report ends here, with a failure that has no cause.
            throw new VcmFailure("client internal error");
        }
        return resultHistory;
    }

    /**
     * Creates a version graph instance filled in with versions
     * loaded from the server. The graph object contains nodes with
     * services to initialize, enhance and inspect the version itself.
     * The given node is updated and reused within the graph.
     * @param versionNode node of any version that belongs to the graph 
     * @return the newly created version graph instance
     * @throws VcmFailure the composite creation or initialization problem
     *             occurs
     */
    public static IVersionGraph createVersionGraph(IVersionGraphNode versionNode) throws VcmFailure {
        if (versionNode == null) {
            throw new NullPointerException();
        }
        IVersion verResource = versionNode.getVersion();
        int conTemplID = verResource.getConnectionTemplID();
        // Create version tree report to load versions
        VersionTreeLoader resourceLoader =
            new VersionTreeLoader(new VersionTreeReport(verResource.getEncodedPath()), true);
        // load DAV:version-history for each version, using expand-property
        resourceLoader.addPropertyToLoad(DAV.VERSION_HISTORY.qualifiedName);
        resourceLoader.addPropertyNS("DAV", "DAV:");
        resourceLoader.execute(conTemplID);
        // create versions from responses
        IVersionGraphNode[] versions = new IVersionGraphNode[resourceLoader.size()];
        try {
            String encodedVerHistoryPath = null;
            ResourceElement nextResource = null;
            for (int i = 0; i < versions.length; i++) {
                nextResource = resourceLoader.getNextResource();
                // the given version node is updated with the loaded properties
                // and reused instead of creating a new node for it
                if (PathUtil.equalWebDAVpaths(nextResource.getPath(), verResource.getEncodedPath())) {
                    versionNode.update(resourceLoader.getAsProvider());
                    versions[i] = versionNode;
                } else {
                    VersionImpl ver = new VersionImpl(conTemplID, nextResource.getPath());
                    ver.enhancedInitialize(resourceLoader.getAsProvider());                
                    versions[i] = ver;
                }
                if (encodedVerHistoryPath == null) {
                    // first decoded version resource provides an encoded version
                    // history path we create version history resource instance with 
                    String xcmResourceType =
                        versions[i].getVersion().getProperty(XCM.RESOURCE_TYPE.qualifiedName).getValue();
                    // Only a resource whose XCM type is VERSION supplies the history path. While
                    // the path is unset, each node must carry the XCM resource-type property.
                    if ("VERSION".equals(xcmResourceType)) {
                        encodedVerHistoryPath = versions[i].getVersion().getVersionHistoryEncodedPath();
                    }
                }
            }
            // Falls back to the given version's own history path, also when the report returned
            // nothing. Unlike createHistoryFromVCR, an empty response still yields a graph.
            if (encodedVerHistoryPath == null) {
                encodedVerHistoryPath = verResource.getVersionHistoryEncodedPath();
            }
            // individual resources loaded successfully, we will build the version graph
            IVersionGraph graph = new VersionHistoryImpl(conTemplID, encodedVerHistoryPath);
            graph.setVersions(versions);
            return graph;
        } catch (InvalidPathException e) {
            throw new VcmFailure("client internal error", e);
        }
    }
 
    protected IPropertyNameIterator getPropertiesToLoad() {
        // Properties that cannot be expanded come from VersionImpl.
        return VersionImpl.getNonExpandableProperties();
    }
}
