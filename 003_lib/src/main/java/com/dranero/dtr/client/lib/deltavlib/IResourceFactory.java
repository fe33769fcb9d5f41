/*
 * Declares a factory that turns a connection and a path string into typed resource handles: plain
 * files and collections, versions and version histories, working, checked-out and checked-in
 * resources, activities, workspaces, configurations, and the XCM types such as propagation lists
 * and version sets. Nearly every kind has one overload keyed by an int connection template id and
 * one keyed by an IConnectionIdentifier, matching the two connection accessors IResource exposes.
 * Many kinds also have a variant that takes a PathEncodingFlag with the path.
 * IResourceFactoryManager returns this interface from both getProxyFactory and getLocatorFactory,
 * so what a call yields depends on which factory the caller holds. Every method declares
 * VcmFailure, and the interface itself holds no state and requires no call order.
 */
package com.dranero.dtr.client.lib.deltavlib;

import com.dranero.dtr.client.lib.deltavlib.connection.IConnectionIdentifier;
import com.dranero.dtr.client.lib.deltavlib.xcm.ICollisionResource;
import com.dranero.dtr.client.lib.deltavlib.xcm.IIntegrateCollision;
import com.dranero.dtr.client.lib.deltavlib.xcm.IPropagatable;
import com.dranero.dtr.client.lib.deltavlib.xcm.IPropagationList;
import com.dranero.dtr.client.lib.deltavlib.xcm.IVersionSet;

/**
 * Factory to produce objects representing <code>IResource</code>.
 */
public interface IResourceFactory {
    /**
     * Int-keyed form; the id is the same kind of value IResource.getConnectionTemplID returns, so
     * a handle's own id can be passed back here to reach a sibling path.
     */
    public IFile createFile(int connectionTemplateId, String path) throws VcmFailure;

    /**
     * Identifier-keyed form; prefer it when a live IConnectionIdentifier is at hand, as
     * IResource.getConnectionIdentifier supplies one.
     */
    public IFile createFile(IConnectionIdentifier cid, String path) throws VcmFailure;

    public ICollection createCollection(int connectionTemplateId, String path) throws VcmFailure;

    public ICollection createCollection(IConnectionIdentifier cid, String path) throws VcmFailure;

    /**
     * Returns a plain version handle; for a version inside a fusion use createFusionMemberVersion,
     * since both return IVersion and only the method chosen tells them apart.
     */
    public IVersion createVersion(int connectionTemplateId, String path) throws VcmFailure;

    public IVersion createVersion(IConnectionIdentifier cid, String path) throws VcmFailure;

    /**
     * Same IVersion return type as createVersion, so callers cannot tell the two results apart by
     * type alone.
     */
    public IVersion createFusionMemberVersion(int connectionTemplateId, String path) throws VcmFailure;

    public IVersion createFusionMemberVersion(IConnectionIdentifier cid, String path) throws VcmFailure;

    public IVersionHistory createVersionHistory(int connectionTemplateId, String path) throws VcmFailure;

    public IVersionHistory createVersionHistory(IConnectionIdentifier cid, String path) throws VcmFailure;

    /**
     * Working resources get their own factory method, separate from the checked-out resource
     * methods further down.
     */
    public IWorkingResource createWorkingResource(int connectionTemplateId, String path) throws VcmFailure;

    public IWorkingResource createWorkingResource(IConnectionIdentifier cid, String path) throws VcmFailure;

    public IActivity createActivity(int connectionTemplateId, String path) throws VcmFailure;

    public IActivity createActivity(IConnectionIdentifier cid, String path) throws VcmFailure;
    
    /**
     * IPropagationList comes from the xcm package, yet it sits among the core DeltaV kinds and
     * follows the same two-key pattern.
     */
    public IPropagationList createPropagationList(int connectionTemplateId, String path) throws VcmFailure;
    
    public IPropagationList createPropagationList(IConnectionIdentifier cid, String path) throws VcmFailure;

    /**
     * The returned IWorkspace is also an ICollection and an IPropagatable, so the result can be
     * used wherever either of those is expected.
     */
    public IWorkspace createWorkspace(int connectionTemplateId, String path) throws VcmFailure;

    public IWorkspace createWorkspace(IConnectionIdentifier cid, String path) throws VcmFailure;

    public IConfiguration createConfiguration(int connectionTemplateId, String path) throws VcmFailure;

    public IConfiguration createConfiguration(IConnectionIdentifier cid, String path) throws VcmFailure;

    /**
     * The checked-out and checked-in pairs give direct access to the two states that
     * IVersionControlledResource otherwise exposes through getAsCheckedOut and getAsCheckedIn.
     */
    public ICheckedOutResource createCheckedOutResource(int connectionTemplateId, String path) throws VcmFailure;

    public ICheckedOutResource createCheckedOutResource(IConnectionIdentifier cid, String path) throws VcmFailure;

    public ICheckedInResource createCheckedInResource(int connectionTemplateId, String path) throws VcmFailure;

    public ICheckedInResource createCheckedInResource(IConnectionIdentifier cid, String path) throws VcmFailure;

    public IActivityCollection createActivityCollection(int connectionTemplateId, String path) throws VcmFailure;

    public IActivityCollection createActivityCollection(IConnectionIdentifier cid, String path) throws VcmFailure;

    public IPrincipalCollection createPrincipalCollection(int connectionTemplateId, String path) throws VcmFailure;

    public IPrincipalCollection createPrincipalCollection(IConnectionIdentifier cid, String path) throws VcmFailure;


    /**
     * Untyped entry point: the result is only an IResource, so callers narrow it with
     * isCollection, isFile and the like, then getAsCollection or getAsFile, which throw VcmFailure
     * when the kind does not match.
     */
    public IResource createResource(int connectionTemplateId, String path) throws VcmFailure;

    public IResource createResource(IConnectionIdentifier cid, String path) throws VcmFailure;


    /* ***************************** encoding flags versions of the above ***************************** */
    
    public IFile createFile(int connectionTemplateId, String path, PathEncodingFlag encFlag) throws VcmFailure;

    /**
     * From here each method repeats an earlier one with a trailing PathEncodingFlag; the
     * two-argument forms above take no flag at all.
     */
    public IFile createFile(IConnectionIdentifier cid, String path, PathEncodingFlag encFlag) throws VcmFailure;

    public ICollection createCollection(int connectionTemplateId, String path, PathEncodingFlag encFlag) throws VcmFailure;

    public ICollection createCollection(IConnectionIdentifier cid, String path, PathEncodingFlag encFlag) throws VcmFailure;

    public IVersion createVersion(int connectionTemplateId, String path, PathEncodingFlag encFlag) throws VcmFailure;

    public IVersion createVersion(IConnectionIdentifier cid, String path, PathEncodingFlag encFlag) throws VcmFailure;

    public IVersion createFusionMemberVersion(int connectionTemplateId, String path, PathEncodingFlag encFlag) throws VcmFailure;

    public IVersion createFusionMemberVersion(IConnectionIdentifier cid, String path, PathEncodingFlag encFlag) throws VcmFailure;

    public IVersionHistory createVersionHistory(int connectionTemplateId, String path, PathEncodingFlag encFlag) throws VcmFailure;

    public IVersionHistory createVersionHistory(IConnectionIdentifier cid, String path, PathEncodingFlag encFlag) throws VcmFailure;

    public IWorkingResource createWorkingResource(int connectionTemplateId, String path, PathEncodingFlag encFlag) throws VcmFailure;

    public IWorkingResource createWorkingResource(IConnectionIdentifier cid, String path, PathEncodingFlag encFlag) throws VcmFailure;

    public IActivity createActivity(int connectionTemplateId, String path, PathEncodingFlag encFlag) throws VcmFailure;

    public IActivity createActivity(IConnectionIdentifier cid, String path, PathEncodingFlag encFlag) throws VcmFailure;
    
    public IPropagationList createPropagationList(int connectionTemplateId, String path, PathEncodingFlag encFlag) throws VcmFailure;
    
    public IPropagationList createPropagationList(IConnectionIdentifier cid, String path, PathEncodingFlag encFlag) throws VcmFailure;

    public IWorkspace createWorkspace(int connectionTemplateId, String path, PathEncodingFlag encFlag) throws VcmFailure;

    public IWorkspace createWorkspace(IConnectionIdentifier cid, String path, PathEncodingFlag encFlag) throws VcmFailure;

    public IConfiguration createConfiguration(int connectionTemplateId, String path, PathEncodingFlag encFlag) throws VcmFailure;

    public IConfiguration createConfiguration(IConnectionIdentifier cid, String path, PathEncodingFlag encFlag) throws VcmFailure;

    public ICheckedOutResource createCheckedOutResource(int connectionTemplateId, String path, PathEncodingFlag encFlag) throws VcmFailure;

    public ICheckedOutResource createCheckedOutResource(IConnectionIdentifier cid, String path, PathEncodingFlag encFlag) throws VcmFailure;

    public ICheckedInResource createCheckedInResource(int connectionTemplateId, String path, PathEncodingFlag encFlag) throws VcmFailure;

    public ICheckedInResource createCheckedInResource(IConnectionIdentifier cid, String path, PathEncodingFlag encFlag) throws VcmFailure;

    public IActivityCollection createActivityCollection(int connectionTemplateId, String path, PathEncodingFlag encFlag) throws VcmFailure;

    public IActivityCollection createActivityCollection(IConnectionIdentifier cid, String path, PathEncodingFlag encFlag) throws VcmFailure;

    public IPrincipalCollection createPrincipalCollection(int connectionTemplateId, String path, PathEncodingFlag encFlag) throws VcmFailure;

    public IPrincipalCollection createPrincipalCollection(IConnectionIdentifier cid, String path, PathEncodingFlag encFlag) throws VcmFailure;


    /**
     * Flagged counterpart of the generic createResource; the result still needs narrowing as
     * described for the two-argument form.
     */
    public IResource createResource(int connectionTemplateId, String path, PathEncodingFlag encFlag) throws VcmFailure;

    public IResource createResource(IConnectionIdentifier cid, String path, PathEncodingFlag encFlag) throws VcmFailure;
    
    /**
     * Adds a raw Class argument, but the declared return stays IResource whatever class is passed,
     * so callers must still narrow or cast the result themselves.
     */
    public IResource createResource(int connectionTemplateId, String path, PathEncodingFlag encFlag, Class clazz) throws VcmFailure;

    public IResource createResource(IConnectionIdentifier cid, String path, PathEncodingFlag encFlag, Class clazz) throws VcmFailure;
    
    /**
     * Four createVCR overloads cover both connection keys with and without a flag; the int-keyed
     * flagged one names its flag pathEncodingFlag rather than encFlag, which does not matter to
     * callers.
     */
    public IVersionControlledResource createVCR(int connectionTemplateId, String path, PathEncodingFlag pathEncodingFlag) throws VcmFailure;
    
    public IVersionControlledResource createVCR(IConnectionIdentifier cid, String path, PathEncodingFlag encFlag) throws VcmFailure;
    
    /**
     * Unflagged VCR forms; a version-controlled handle gives access to checkout, merge and
     * auto-version settings through IVersionControlledResource.
     */
    public IVersionControlledResource createVCR(int connectionTemplateId, String path) throws VcmFailure;
    
    public IVersionControlledResource createVCR(IConnectionIdentifier cid, String path) throws VcmFailure;
    
    /**
     * Returns IPropagatable, the same supertype IWorkspace extends, so a workspace path may be
     * handled here without knowing its concrete kind; no flagged variant exists.
     */
    public IPropagatable createPropagatable(int connectionTemplateId, String path) throws VcmFailure;

    public IPropagatable createPropagatable(IConnectionIdentifier cid, String path) throws VcmFailure;
    
    /**
     * Version sets are offered only without a PathEncodingFlag, unlike most kinds above.
     */
    public IVersionSet createVersionSet(int connectionTemplateId, String path) throws VcmFailure;

    /**
     * Identifier-keyed twin of the int-keyed version set method above; the collision and
     * integrate-collision methods that follow exist only in the flagged form.
     */
    public IVersionSet createVersionSet(IConnectionIdentifier cid, String path) throws VcmFailure;
    /* **********************  XCM specific methods ***************************** */
    
    /**
     * Create ICollisionResource object
     * @throws VcmFailure
     */
    public ICollisionResource createCollisionResource(int connectionTemplateId, String path, PathEncodingFlag encFlag) throws VcmFailure;

    /**
     * Create ICollisionResource object
     * @throws VcmFailure
     */
    public ICollisionResource createCollisionResource(IConnectionIdentifier cid, String path, PathEncodingFlag encFlag) throws VcmFailure;
   

    /**
     * Create IntegrateCollision object
     * @throws VcmFailure
     */
    public IIntegrateCollision createIntegrateCollision(int connectionTemplateId, String path, PathEncodingFlag encFlag) throws VcmFailure;
    
    /**
     * Create IntegrateCollision object
     * @throws VcmFailure
     */
    public IIntegrateCollision createIntegrateCollision(IConnectionIdentifier cid, String path, PathEncodingFlag encFlag) throws VcmFailure;

}
