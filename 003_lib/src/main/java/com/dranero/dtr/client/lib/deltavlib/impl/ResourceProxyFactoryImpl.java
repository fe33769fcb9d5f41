/*
 * Builds client-side proxy objects for DeltaV resources from a connection template id or a
 * connection identifier plus a resource path. The int overloads wrap the id in a
 * ConnectionIdentifier whose other two arguments are null. The overloads without a flag mark the
 * path as DECODED. Nearly every route ends in a three-argument IConnectionIdentifier overload,
 * which rejects a null path, encodes it unless the flag says ENCODED, and constructs one proxy
 * class. The typed createResource picks the class through ResourceMetaClass instead. A
 * propagatable is first built as a VersionSet and then converted by its resource type property.
 * The nested activity collection creates and lists activities.
 */
package com.dranero.dtr.client.lib.deltavlib.impl;

import com.dranero.dtr.client.lib.protocol.util.Encoder;
import com.dranero.dtr.client.lib.deltavlib.IActivity;
import com.dranero.dtr.client.lib.deltavlib.IActivityCollection;
import com.dranero.dtr.client.lib.deltavlib.ICheckedInResource;
import com.dranero.dtr.client.lib.deltavlib.ICheckedOutResource;
import com.dranero.dtr.client.lib.deltavlib.ICollection;
import com.dranero.dtr.client.lib.deltavlib.IConfiguration;
import com.dranero.dtr.client.lib.deltavlib.IFile;
import com.dranero.dtr.client.lib.deltavlib.IPersistentResourceFactory;
import com.dranero.dtr.client.lib.deltavlib.IPrincipalCollection;
import com.dranero.dtr.client.lib.deltavlib.IResource;
import com.dranero.dtr.client.lib.deltavlib.IResourceFactory;
import com.dranero.dtr.client.lib.deltavlib.IVersion;
import com.dranero.dtr.client.lib.deltavlib.IVersionControlledResource;
import com.dranero.dtr.client.lib.deltavlib.IVersionHistory;
import com.dranero.dtr.client.lib.deltavlib.IWorkingResource;
import com.dranero.dtr.client.lib.deltavlib.IWorkspace;
import com.dranero.dtr.client.lib.deltavlib.PathEncodingFlag;
import com.dranero.dtr.client.lib.deltavlib.PathUtil;
import com.dranero.dtr.client.lib.deltavlib.VcmFailure;
import com.dranero.dtr.client.lib.deltavlib.connection.IConnectionIdentifier;
import com.dranero.dtr.client.lib.deltavlib.connection.impl.ConnectionIdentifier;
import com.dranero.dtr.client.lib.deltavlib.xcm.ICollisionResource;
import com.dranero.dtr.client.lib.deltavlib.xcm.IIntegrateCollision;
import com.dranero.dtr.client.lib.deltavlib.xcm.IPropagatable;
import com.dranero.dtr.client.lib.deltavlib.xcm.IPropagationList;
import com.dranero.dtr.client.lib.deltavlib.xcm.IVersionSet;
import com.dranero.dtr.client.lib.deltavlib.xcm.XCM;

/**
 * Implementation of the DeltaV client library resource factory
 * @see IResourceFactory
 */
public class ResourceProxyFactoryImpl implements IResourceFactory {

    /**
     * Protected, so the factory can be instantiated only from this package or a subclass; the
     * class has no fields, so one instance can serve any number of connections and paths.
     */
    protected ResourceProxyFactoryImpl() { 
        // empty
    }

    /**
     * The template id becomes a ConnectionIdentifier(id, null, null) and the path is marked
     * DECODED. For example, createActivity(7, "/act/a") ends in the flagged connection-identifier
     * overload, which runs "/act/a" through Encoder.encodePath before building an ActivityImpl.
     */
    public IActivity createActivity(final int conTemplID, final String decodedPath)
        throws VcmFailure {
        return createActivity(new ConnectionIdentifier(conTemplID, null, null), decodedPath, PathEncodingFlag.DECODED);
    }

    /**
     * A null decodedPath is not checked here; it reaches the flagged connection-identifier
     * overload, which throws NullPointerException with "null resource path".
     */
    public ICollection createCollection(final int conTemplID, final String decodedPath)
        throws VcmFailure {
        return createCollection(new ConnectionIdentifier(conTemplID, null, null), decodedPath, PathEncodingFlag.DECODED);
    }

    /**
     * The result is a WorkingResourceImpl, the same proxy class that createWorkingResource returns
     * for the same arguments.
     */
    public ICheckedOutResource createCheckedOutResource(final int conTemplID, final String decodedPath)
        throws VcmFailure {
        return createCheckedOutResource(new ConnectionIdentifier(conTemplID, null, null), decodedPath, PathEncodingFlag.DECODED);
    }

    /**
     * Ends in the flagged connection-identifier createVCR, so a VersionControlledImpl is built
     * around the encoded path.
     */
    public IVersionControlledResource createVCR(final int conTemplID, final String decodedPath)
        throws VcmFailure {
        return createVCR(new ConnectionIdentifier(conTemplID, null, null), decodedPath, PathEncodingFlag.DECODED);
    }

    public IConfiguration createConfiguration(final int conTemplID, final String decodedPath) throws VcmFailure {
        return createConfiguration(new ConnectionIdentifier(conTemplID, null, null), decodedPath, PathEncodingFlag.DECODED);
    }

    public IFile createFile(final int conTemplID, final String decodedPath) throws VcmFailure {
        return createFile(new ConnectionIdentifier(conTemplID, null, null), decodedPath, PathEncodingFlag.DECODED);
    }

    /**
     * Although the parameter is called resourcePath, it is marked DECODED and will be encoded; an
     * already encoded path belongs in the flagged overload.
     */
    public IVersion createVersion(final int conTemplID, final String resourcePath) throws VcmFailure {
        return createVersion(new ConnectionIdentifier(conTemplID, null, null), resourcePath, PathEncodingFlag.DECODED);
    }

    /**
     * Yields a VersionFusionMemberImpl rather than a VersionImpl, although both are returned as
     * IVersion.
     */
    public IVersion createFusionMemberVersion(final int conTemplID, final String resourcePath)
        throws VcmFailure {
        return createFusionMemberVersion(new ConnectionIdentifier(conTemplID, null, null), resourcePath, PathEncodingFlag.DECODED);
    }

    public IWorkspace createWorkspace(final int conTemplID, final String decodedPath) throws VcmFailure {
        return createWorkspace(new ConnectionIdentifier(conTemplID, null, null), decodedPath, PathEncodingFlag.DECODED);
    }

    public IVersionHistory createVersionHistory(final int conTemplID, final String decodedPath)
        throws VcmFailure {
        return createVersionHistory(new ConnectionIdentifier(conTemplID, null, null), decodedPath, PathEncodingFlag.DECODED);
    }

    public IWorkingResource createWorkingResource(final int conTemplID, final String decodedPath)
        throws VcmFailure {
        return createWorkingResource(new ConnectionIdentifier(conTemplID, null, null), decodedPath, PathEncodingFlag.DECODED);
    }

    /**
     * Returns a VersionControlledImpl, the same proxy class that createVCR and the untyped
     * createResource produce.
     */
    public ICheckedInResource createCheckedInResource(final int conTemplID, final String decodedPath)
        throws VcmFailure {
        return createCheckedInResource(new ConnectionIdentifier(conTemplID, null, null), decodedPath, PathEncodingFlag.DECODED);
    }

    public IActivityCollection createActivityCollection(final int conTemplID, final String decodedPath)
        throws VcmFailure {
        return createActivityCollection(new ConnectionIdentifier(conTemplID, null, null), decodedPath, PathEncodingFlag.DECODED);
    }

    /**
     * Ends in a PrincipalImpl constructed with an extra true argument, not in a collection class
     * of its own.
     */
    public IPrincipalCollection createPrincipalCollection(final int conTemplID, final String decodedPath)
        throws VcmFailure {
        return createPrincipalCollection(new ConnectionIdentifier(conTemplID, null, null), decodedPath, PathEncodingFlag.DECODED);
    }

    /**
     * Unlike its siblings, this calls the int-and-flag overload first, which then builds the
     * ConnectionIdentifier; the result is still an untyped VersionControlledImpl.
     */
    public IResource createResource(final int conTemplID, final String decodedPath) throws VcmFailure {
        return createResource(conTemplID, decodedPath, PathEncodingFlag.DECODED);
    }

    /**
     * In the flagged int forms only the template id is wrapped. The flag passes through unchanged,
     * so an ENCODED path skips Encoder.encodePath, while any other flag value, null included,
     * causes encoding.
     */
    public IActivity createActivity(final int conTemplID, final String path, final PathEncodingFlag encodingFlag)
        throws VcmFailure {
        return createActivity(new ConnectionIdentifier(conTemplID, null, null), path, encodingFlag);
    }

    /**
     * Both propagation-list int forms end in the flagged connection-identifier overload that
     * builds a PropagationListImpl from a path.
     */
    public IPropagationList createPropagationList(final int conTemplID, final String path, final PathEncodingFlag encodingFlag) throws VcmFailure {
        return createPropagationList(new ConnectionIdentifier(conTemplID, null, null), path, encodingFlag);
    }

    public IPropagationList createPropagationList(final int connectionTemplateID, final String resourceDecodedPath) throws VcmFailure {
        return createPropagationList(new ConnectionIdentifier(connectionTemplateID, null, null), resourceDecodedPath, PathEncodingFlag.DECODED);
    }

    public IActivityCollection createActivityCollection(final int conTemplID, final String path, final PathEncodingFlag encodingFlag)
        throws VcmFailure {
        return createActivityCollection(new ConnectionIdentifier(conTemplID, null, null), path, encodingFlag);
    }

    public ICheckedInResource createCheckedInResource(final int conTemplID, final String path, final PathEncodingFlag encodingFlag)
        throws VcmFailure {
        return createCheckedInResource(new ConnectionIdentifier(conTemplID, null, null), path, encodingFlag);
    }

    public ICheckedOutResource createCheckedOutResource(final int conTemplID, final String path, final PathEncodingFlag encodingFlag)
        throws VcmFailure {
        return createCheckedOutResource(new ConnectionIdentifier(conTemplID, null, null), path, encodingFlag);
    }

    public ICollection createCollection(final int conTemplID, final String path, final PathEncodingFlag encodingFlag)
        throws VcmFailure {
        return createCollection(new ConnectionIdentifier(conTemplID, null, null), path, encodingFlag);
    }

    public IConfiguration createConfiguration(final int conTemplID, final String path, final PathEncodingFlag encodingFlag)
        throws VcmFailure {
        return createConfiguration(new ConnectionIdentifier(conTemplID, null, null), path, encodingFlag);
    }

    /**
     * Takes no flag. The path is always handed on as decoded, and the result is converted to an
     * activity, propagation list or workspace according to its resource type property.
     */
    public IPropagatable createPropagatable(final int connectionTemplateID, final String resourceDecodedPath) throws VcmFailure {
        return createPropagatable(new ConnectionIdentifier(connectionTemplateID, null, null), resourceDecodedPath);
    }

    /**
     * Like createPropagatable, but returns the VersionSet built by the meta class without
     * converting it to a concrete type.
     */
    public IVersionSet createVersionSet(final int connectionTemplateID, final String resourceDecodedPath) throws VcmFailure {
        return createVersionSet(new ConnectionIdentifier(connectionTemplateID, null, null), resourceDecodedPath);
    }

    /**
     * Only the id is wrapped; the connection-identifier overload decides on encoding by testing
     * whether the flag equals ENCODED.
     */
    public ICollisionResource createCollisionResource(final int connectionTemplateID, final String resourcePath, final PathEncodingFlag encodingFlag) throws VcmFailure {
        return createCollisionResource(new ConnectionIdentifier(connectionTemplateID, null, null), resourcePath, encodingFlag);
    }

    public IIntegrateCollision createIntegrateCollision(final int connectionTemplateID, final String resourcePath, final PathEncodingFlag encodingFlag) throws VcmFailure {
        return createIntegrateCollision(new ConnectionIdentifier(connectionTemplateID, null, null), resourcePath, encodingFlag);
    }

    public IFile createFile(final int conTemplID, final String path, final PathEncodingFlag encodingFlag)
        throws VcmFailure {
        return createFile(new ConnectionIdentifier(conTemplID, null, null), path, encodingFlag);
    }

    public IPrincipalCollection createPrincipalCollection(final int conTemplID, final String path, final PathEncodingFlag encodingFlag)
        throws VcmFailure {
        return createPrincipalCollection(new ConnectionIdentifier(conTemplID, null, null), path, encodingFlag);
    }


    public IResource createResource(final int conTemplID, final String path, final PathEncodingFlag encodingFlag)
        throws VcmFailure {
        return createResource(new ConnectionIdentifier(conTemplID, null, null), path, encodingFlag);
    }

    public IVersionControlledResource createVCR(final int conTemplID, final String path, final PathEncodingFlag encodingFlag)
        throws VcmFailure {
        return createVCR(new ConnectionIdentifier(conTemplID, null, null), path, encodingFlag);
    }

    public IVersion createVersion(final int conTemplID, final String path, final PathEncodingFlag encodingFlag)
        throws VcmFailure {
        return createVersion(new ConnectionIdentifier(conTemplID, null, null), path, encodingFlag);
    }

    public IVersion createFusionMemberVersion(final int conTemplID, final String path, final PathEncodingFlag encodingFlag)
        throws VcmFailure {
        return createFusionMemberVersion(new ConnectionIdentifier(conTemplID, null, null), path, encodingFlag);
    }


    public IVersionHistory createVersionHistory(final int conTemplID, final String path, final PathEncodingFlag encodingFlag)
        throws VcmFailure {
        return createVersionHistory(new ConnectionIdentifier(conTemplID, null, null), path, encodingFlag);
    }

    public IWorkingResource createWorkingResource(final int conTemplID, final String path, final PathEncodingFlag encodingFlag)
        throws VcmFailure {
        return createWorkingResource(new ConnectionIdentifier(conTemplID, null, null), path, encodingFlag);
    }

    public IWorkspace createWorkspace(final int conTemplID, final String path, final PathEncodingFlag encodingFlag)
        throws VcmFailure {
        return createWorkspace(new ConnectionIdentifier(conTemplID, null, null), path, encodingFlag);
    }

    /**
     * Here resourceType chooses the proxy class through ResourceMetaClass, so an unknown interface
     * fails with VcmFailure instead of falling back to VersionControlledImpl.
     */
    public IResource createResource(final int conTemplID, final String resourcePath, final PathEncodingFlag encodingFlag, final Class resourceType) throws VcmFailure {
        return createResource(new ConnectionIdentifier(conTemplID, null, null), resourcePath, encodingFlag, resourceType);
    }


    /**
     * Every createVCR overload ends here. The null check runs before encoding, so a missing path
     * fails with a clear message. The proxy then holds the connection identifier and the encoded
     * path.
     */
    public IVersionControlledResource createVCR(
        final IConnectionIdentifier connectionID,
        final String resourcePath,
        final PathEncodingFlag encodingFlag)
        throws VcmFailure {

        if (resourcePath == null) {
            throw new NullPointerException("null resource path");
        }
        // Any flag other than ENCODED, null included, treats the path as decoded and encodes it
        // once. An ENCODED path is used as given, so a path is never encoded twice on this route.
        final String encodedPath = PathEncodingFlag.ENCODED != encodingFlag
            ? Encoder.encodePath(resourcePath)
            : resourcePath;
        return new VersionControlledImpl(connectionID, encodedPath);
    }

    /**
     * The two-argument connection forms default to DECODED and delegate to the flagged overload
     * for the same resource kind.
     */
    public IVersionControlledResource createVCR(
        final IConnectionIdentifier connectionID,
        final String decodedPath)
        throws com.dranero.dtr.client.lib.deltavlib.VcmFailure {
        return createVCR(connectionID, decodedPath, PathEncodingFlag.DECODED);
    }

    public IFile createFile(
        final IConnectionIdentifier connectionID,
        final String resourceDecodedPath)
        throws com.dranero.dtr.client.lib.deltavlib.VcmFailure {
        return createFile(connectionID, resourceDecodedPath, PathEncodingFlag.DECODED);
    }

    public ICollection createCollection(
        final IConnectionIdentifier connectionID,
        final String resourceDecodedPath)
        throws com.dranero.dtr.client.lib.deltavlib.VcmFailure {
        return createCollection(connectionID, resourceDecodedPath, PathEncodingFlag.DECODED);
    }

    public IVersion createVersion(
        final IConnectionIdentifier connectionID,
        final String resourceDecodedPath)
        throws com.dranero.dtr.client.lib.deltavlib.VcmFailure {
        return createVersion(connectionID, resourceDecodedPath, PathEncodingFlag.DECODED);
    }

    /**
     * Same defaulting as createVersion, but it ends in the fusion-member overload and so produces
     * a different proxy class.
     */
    public IVersion createFusionMemberVersion(
        final IConnectionIdentifier connectionID,
        final String resourceDecodedPath)
        throws com.dranero.dtr.client.lib.deltavlib.VcmFailure {
        return createFusionMemberVersion(connectionID, resourceDecodedPath, PathEncodingFlag.DECODED);
    }
    public IVersionHistory createVersionHistory(
        final IConnectionIdentifier connectionID,
        final String resourceDecodedPath)
        throws com.dranero.dtr.client.lib.deltavlib.VcmFailure {
        return createVersionHistory(connectionID, resourceDecodedPath, PathEncodingFlag.DECODED);
    }

    public IWorkingResource createWorkingResource(
        final IConnectionIdentifier connectionID,
        final String resourceDecodedPath)
        throws com.dranero.dtr.client.lib.deltavlib.VcmFailure {
        return createWorkingResource(connectionID, resourceDecodedPath, PathEncodingFlag.DECODED);
    }

    public IActivity createActivity(
        final IConnectionIdentifier connectionID,
        final String resourceDecodedPath)
        throws com.dranero.dtr.client.lib.deltavlib.VcmFailure {
        return createActivity(connectionID, resourceDecodedPath, PathEncodingFlag.DECODED);
    }

    public IPropagationList createPropagationList(
            final IConnectionIdentifier connectionID,
            final String resourceDecodedPath) throws VcmFailure {
            return createPropagationList(connectionID, resourceDecodedPath, PathEncodingFlag.DECODED);
    }

    public IWorkspace createWorkspace(
        final IConnectionIdentifier connectionID,
        final String resourceDecodedPath)
        throws com.dranero.dtr.client.lib.deltavlib.VcmFailure {
        return createWorkspace(connectionID, resourceDecodedPath, PathEncodingFlag.DECODED);
    }

    public IConfiguration createConfiguration(
        final IConnectionIdentifier connectionID,
        final String resourceDecodedPath)
        throws com.dranero.dtr.client.lib.deltavlib.VcmFailure {
        return createConfiguration(connectionID, resourceDecodedPath, PathEncodingFlag.DECODED);
    }

    public ICheckedOutResource createCheckedOutResource(
        final IConnectionIdentifier connectionID,
        final String resourceDecodedPath)
        throws com.dranero.dtr.client.lib.deltavlib.VcmFailure {
        return createCheckedOutResource(connectionID, resourceDecodedPath, PathEncodingFlag.DECODED);
    }

    public ICheckedInResource createCheckedInResource(
        final IConnectionIdentifier connectionID,
        final String resourceDecodedPath)
        throws com.dranero.dtr.client.lib.deltavlib.VcmFailure {
        return createCheckedInResource(connectionID, resourceDecodedPath, PathEncodingFlag.DECODED);
    }

    public IActivityCollection createActivityCollection(
        final IConnectionIdentifier connectionID,
        final String resourceDecodedPath)
        throws com.dranero.dtr.client.lib.deltavlib.VcmFailure {
        return createActivityCollection(connectionID, resourceDecodedPath, PathEncodingFlag.DECODED);
    }

    public IPrincipalCollection createPrincipalCollection(
        final IConnectionIdentifier connectionID,
        final String resourceDecodedPath)
        throws com.dranero.dtr.client.lib.deltavlib.VcmFailure {
        return createPrincipalCollection(connectionID, resourceDecodedPath, PathEncodingFlag.DECODED);
    }

    public IResource createResource(
        final IConnectionIdentifier connectionID,
        final String resourceDecodedPath)
        throws com.dranero.dtr.client.lib.deltavlib.VcmFailure {
        return createResource(connectionID, resourceDecodedPath, PathEncodingFlag.DECODED);
    }

    /**
     * These are the same three steps as every flagged overload: reject a null path, encode unless
     * the flag is ENCODED, and build this kind's proxy, here a FileImpl.
     */
    public IFile createFile(
        final IConnectionIdentifier connectionID,
        final String path,
        final PathEncodingFlag encodingFlag)
        throws com.dranero.dtr.client.lib.deltavlib.VcmFailure {

        if (path == null) {
            throw new NullPointerException("null resource path");
        }
        final String encodedPath = PathEncodingFlag.ENCODED != encodingFlag
            ? Encoder.encodePath(path)
            : path;
        return new FileImpl(connectionID, encodedPath);
    }

    public ICollection createCollection(
        final IConnectionIdentifier connectionID,
        final String path,
        final PathEncodingFlag encodingFlag)
        throws com.dranero.dtr.client.lib.deltavlib.VcmFailure {
        if (path == null) {
            throw new NullPointerException("null resource path");
        }
        final String encodedPath = PathEncodingFlag.ENCODED != encodingFlag
            ? Encoder.encodePath(path)
            : path;
        return new CollectionImpl(connectionID, encodedPath);
    }

    public IVersion createVersion(
        final IConnectionIdentifier connectionID,
        final String path,
        final PathEncodingFlag encodingFlag)
        throws com.dranero.dtr.client.lib.deltavlib.VcmFailure {

        if (path == null) {
            throw new NullPointerException("null resource path");
        }
        final String encodedPath = PathEncodingFlag.ENCODED != encodingFlag
            ? Encoder.encodePath(path)
            : path;
        return new VersionImpl(connectionID, encodedPath);
    }


    /**
     * Identical to createVersion except for the proxy class, VersionFusionMemberImpl.
     */
    public IVersion createFusionMemberVersion(
        final IConnectionIdentifier connectionID,
        final String path,
        final PathEncodingFlag encodingFlag)
        throws com.dranero.dtr.client.lib.deltavlib.VcmFailure {

        if (path == null) {
            throw new NullPointerException("null resource path");
        }
        final String encodedPath = PathEncodingFlag.ENCODED != encodingFlag
            ? Encoder.encodePath(path)
            : path;
        return new VersionFusionMemberImpl(connectionID, encodedPath);
    }

    public IVersionHistory createVersionHistory(
        final IConnectionIdentifier connectionID,
        final String path,
        final PathEncodingFlag encodingFlag)
        throws com.dranero.dtr.client.lib.deltavlib.VcmFailure {

        if (path == null) {
            throw new NullPointerException("null resource path");
        }

        final String encodedPath = PathEncodingFlag.ENCODED != encodingFlag
            ? Encoder.encodePath(path)
            : path;

        return new VersionHistoryImpl(connectionID, encodedPath);
    }

    /**
     * WorkingResourceImpl is built both here and in createCheckedOutResource, so both methods give
     * objects of the same class for the same inputs.
     */
    public IWorkingResource createWorkingResource(
        final IConnectionIdentifier connectionID,
        final String path,
        final PathEncodingFlag encodingFlag)
        throws com.dranero.dtr.client.lib.deltavlib.VcmFailure {

        if (path == null) {
            throw new NullPointerException("null resource path");
        }
        final String encodedPath = PathEncodingFlag.ENCODED != encodingFlag
            ? Encoder.encodePath(path)
            : path;

        return new WorkingResourceImpl(connectionID, encodedPath);
    }

    public IActivity createActivity(
        final IConnectionIdentifier connectionID,
        final String resourcePath,
        final PathEncodingFlag encodingFlag)
        throws com.dranero.dtr.client.lib.deltavlib.VcmFailure {

        if (resourcePath == null) {
            throw new NullPointerException("null resource path");
        }
        final String encodedPath = PathEncodingFlag.ENCODED != encodingFlag
            ? Encoder.encodePath(resourcePath)
            : resourcePath;
        return new ActivityImpl(connectionID, encodedPath);
    }

    /**
     * Builds a PropagationListImpl from a path. createPropagatable reaches the same class another
     * way, from a VersionSet whose type property is PROPAGATION_LIST.
     */
    public IPropagationList createPropagationList(final IConnectionIdentifier connectionID, final String path, final PathEncodingFlag encodingFlag) throws VcmFailure {
        if (path == null) {
            throw new NullPointerException("null resource path");
        }
        final String encodedPath = PathEncodingFlag.ENCODED != encodingFlag
            ? Encoder.encodePath(path)
            : path;
        
        return new PropagationListImpl(connectionID, encodedPath);
    }

    /**
     * Builds a WorkspaceImpl from a path; convertToActualType builds the same class from a
     * VersionSet whose type is WORKSPACE.
     */
    public IWorkspace createWorkspace(
        final IConnectionIdentifier connectionID,
        final String path,
        final PathEncodingFlag encodingFlag)
        throws com.dranero.dtr.client.lib.deltavlib.VcmFailure {

        if (path == null) {
            throw new NullPointerException("null resource path");
        }
        final String encodedPath = PathEncodingFlag.ENCODED != encodingFlag
            ? Encoder.encodePath(path)
            : path;
        return new WorkspaceImpl(connectionID, encodedPath);
    }

    public IConfiguration createConfiguration(
        final IConnectionIdentifier connectionID,
        final String path,
        final PathEncodingFlag encodingFlag)
        throws com.dranero.dtr.client.lib.deltavlib.VcmFailure {
        if (path == null) {
            throw new NullPointerException("null resource path");
        }
        final String encodedPath = PathEncodingFlag.ENCODED != encodingFlag
            ? Encoder.encodePath(path)
            : path;
        return new ConfigurationImpl(connectionID, encodedPath);
    }

    public ICheckedOutResource createCheckedOutResource(
        final IConnectionIdentifier connectionID,
        final String path,
        final PathEncodingFlag encodingFlag)
        throws com.dranero.dtr.client.lib.deltavlib.VcmFailure {

        if (path == null) {
            throw new NullPointerException("null resource path");
        }
        final String encodedPath = PathEncodingFlag.ENCODED != encodingFlag
            ? Encoder.encodePath(path)
            : path;
        // The object is returned as ICheckedOutResource here and as IWorkingResource at 434, so
        // WorkingResourceImpl must implement both interfaces.
        return new WorkingResourceImpl(connectionID, encodedPath);
    }

    public ICheckedInResource createCheckedInResource(
        final IConnectionIdentifier connectionID,
        final String path,
        final PathEncodingFlag encodingFlag)
        throws com.dranero.dtr.client.lib.deltavlib.VcmFailure {
        if (path == null) {
            throw new NullPointerException("null resource path");
        }
        final String encodedPath = PathEncodingFlag.ENCODED != encodingFlag
            ? Encoder.encodePath(path)
            : path;
        // Returned as ICheckedInResource here, so VersionControlledImpl must implement that
        // interface as well as IVersionControlledResource and IResource.
        return new VersionControlledImpl(connectionID, encodedPath);
    }

    public IActivityCollection createActivityCollection(
        final IConnectionIdentifier connectionID,
        final String path,
        final PathEncodingFlag encodingFlag)
        throws com.dranero.dtr.client.lib.deltavlib.VcmFailure {
        if (path == null) {
            throw new NullPointerException("null resource path");
        }
        final String encodedPath = PathEncodingFlag.ENCODED != encodingFlag
            ? Encoder.encodePath(path)
            : path;
        return new ActivityCollectionImpl(connectionID, encodedPath);
    }

    public IPrincipalCollection createPrincipalCollection(
        final IConnectionIdentifier connectionID,
        final String path,
        final PathEncodingFlag encodingFlag)
        throws com.dranero.dtr.client.lib.deltavlib.VcmFailure {
        if (path == null) {
            throw new NullPointerException("null resource path");
        }
        final String encodedPath = PathEncodingFlag.ENCODED != encodingFlag
            ? Encoder.encodePath(path)
            : path;

        // PrincipalImpl with a true third argument stands for the collection, so that class must
        // implement IPrincipalCollection for this return to compile.
        return new PrincipalImpl(connectionID, encodedPath, true);
    }

    public IResource createResource(
        final IConnectionIdentifier connectionID,
        final String path,
        final PathEncodingFlag encodingFlag)
        throws com.dranero.dtr.client.lib.deltavlib.VcmFailure {
        if (path == null) {
            throw new NullPointerException("null resource path");
        }
        final String encodedPath = PathEncodingFlag.ENCODED != encodingFlag
            ? Encoder.encodePath(path)
            : path;

        // The untyped form neither inspects the path nor asks the server, so every resource comes
        // back as a VersionControlledImpl. Use the overload with a Class argument when a specific
        // proxy type is needed.
        return new VersionControlledImpl(connectionID, encodedPath);
    }

    /**
     * Here the class argument, not the path, decides which proxy is built.
     * createVersionSetInternal uses this overload with IVersionSet.class.
     */
    public IResource createResource(
        final IConnectionIdentifier connectionID,
        final String resourcePath,
        final PathEncodingFlag encodingFlag,
        final Class resourceType)
        throws VcmFailure {
        
        // A null from getMetaClass means the type has no meta class; it is reported as a
        // VcmFailure, which callers of this factory already handle.
        final ResourceMetaClass mclass = ResourceMetaClass.getMetaClass(resourceType);
        if (mclass == null) {
            throw new VcmFailure("Unknown resource type");
        }
        // This test differs from the flagged overloads: only DECODED triggers encoding, so both
        // ENCODED and a null flag leave the path as given. There is no null-path check here; a
        // null path goes on as is.
        final String path = (encodingFlag == PathEncodingFlag.DECODED)
                    ? Encoder.encodePath(resourcePath)
                    : resourcePath;

        // The meta class instantiates its own proxy class with the connection identifier and the
        // final path.
        return mclass.newInstance(connectionID, path);
    }

    public IPropagatable createPropagatable(
        final IConnectionIdentifier connectionID,
        final String resourceDecodedPath)
        throws VcmFailure {
        // Works in two steps. First it builds the resource as a generic VersionSet, then it reads
        // that resource's type property to return the concrete activity, propagation list or
        // workspace proxy.
        final VersionSet propagatable = createVersionSetInternal(connectionID, resourceDecodedPath);
        return convertToActualType(propagatable);
    }

    public IVersionSet createVersionSet(
            final IConnectionIdentifier connectionID,
            final String resourceDecodedPath)
            throws VcmFailure {
        return createVersionSetInternal(connectionID, resourceDecodedPath);
    }

    /**
     * Shared by createPropagatable and createVersionSet. The path is always treated as decoded and
     * encoded once inside the typed createResource.
     */
    private VersionSet createVersionSetInternal(
        final IConnectionIdentifier connectionID,
        final String resourceDecodedPath)
        throws VcmFailure {
            // The cast holds only if the meta class for IVersionSet creates a VersionSet; any
            // other class would throw ClassCastException here.
            return (VersionSet)createResource(
                        connectionID,
                        resourceDecodedPath,
                        PathEncodingFlag.DECODED,
                        IVersionSet.class);
    }

    public ICollisionResource createCollisionResource(
            final IConnectionIdentifier connectionID,
            final String resourcePath,
            final PathEncodingFlag encodingFlag)
            throws VcmFailure {
        // The condition is written the other way round from the flagged overloads but means the
        // same: only ENCODED skips encoding, so a null flag still encodes.
        String encodedPath = PathEncodingFlag.ENCODED == encodingFlag
                ? resourcePath
                : Encoder.encodePath(resourcePath);
        
        return new CollisionImpl(connectionID, encodedPath);
    }

    public IIntegrateCollision createIntegrateCollision(
            final IConnectionIdentifier connectionID,
            final String resourcePath,
            final PathEncodingFlag encodingFlag)
            throws VcmFailure {
        // The collision resource is built with the same three arguments, and the
        // IntegrateCollision wraps it.
        return new IntegrateCollision(
                createCollisionResource(connectionID, resourcePath, encodingFlag));
    }
    
    /**
     * Picks the proxy from the version set's resource type property. Only the three literal values
     * ACTIVITY, PROPAGATION_LIST and WORKSPACE are accepted, compared case-sensitively with
     * equals.
     */
    private IPropagatable convertToActualType(final VersionSet resource) throws VcmFailure {
        if (resource == null) {
            throw new VcmFailure("Cannot convert <null> resource to actual type");
        }
        // The property is looked up by the qualified name of XCM.RESOURCE_TYPE, and its string
        // value drives the choice below.
        final String type = resource.getProperty(XCM.RESOURCE_TYPE.qualifiedName).getValue();

        if (type.equals("ACTIVITY")) {
            // These constructors take the already built VersionSet instead of a connection
            // identifier and a path.
            return new ActivityImpl(resource);
        } else if (type.equals("PROPAGATION_LIST")) {
            return new PropagationListImpl(resource);
        } else if(type.equals("WORKSPACE")) {
            return new WorkspaceImpl(resource);
        }
        
        // Any other value, for example "FOLDER", ends here, with the value included in the failure
        // message.
        throw new VcmFailure("Cannot convert resource of type " + type + " into VersionSet");
    }
    
    /**
     * A collection proxy whose members are activities. On top of CollectionImpl it can create a
     * child activity and list direct activity members.
     */
    private static class ActivityCollectionImpl extends CollectionImpl implements IActivityCollection {

        ActivityCollectionImpl(
            final IConnectionIdentifier connectionID, 
            final String resourcePath)
            throws InvalidPathException {
            super(connectionID, resourcePath);
        }

        /**
         * The new path is this collection's encoded path joined with the name by
         * PathUtil.composePath, and the name is not passed through Encoder here. Creation goes
         * through the persistence factory of the ResFactoryMgrImpl singleton, on this collection's
         * connection identifier.
         */
        public IActivity create(final String name) throws VcmFailure {
            if (name == null) {
                throw new NullPointerException("null activity name");
            }
            final IPersistentResourceFactory persistence = ResFactoryMgrImpl.getInstance().getPersistenceFactory();
            final String path = PathUtil.composePath(new String[]{getEncodedPath(), name});
            return persistence.createActivity(getConnectionIdentifier(), path);
        }

        /**
         * Loads only immediate members of meta class MC_ACTIVITY, with the loader's
         * parent-cached-properties option switched off. The cast requires loadMembers to return an
         * array whose runtime type is IActivity[]; anything else throws ClassCastException.
         */
        public IActivity[] listActivities() throws VcmFailure {

            final boolean recursive = false;
            final MemberLoader loader = new MemberLoader(this, ResourceMetaClass.MC_ACTIVITY, recursive);
            loader.setLoadParentCachedProperties(false);
            return (IActivity[]) loader.loadMembers(getConnectionIdentifier());
        }

    } // end class ActivityCollectionImpl
}
