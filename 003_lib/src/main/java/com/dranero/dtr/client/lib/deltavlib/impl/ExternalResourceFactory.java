/*
 * Maps the external-resource factory interface onto concrete constructors. Each overload that
 * takes an int first wraps it in a ConnectionIdentifier whose other two arguments are null, then
 * delegates to the overload that takes an IConnectionIdentifier. Local collections, fusions, files
 * and fusion members can each be built from an existing repository object or from a decoded path.
 * The path variants differ only in the flags they pass to LocalResource or LocalFile.
 */
package com.dranero.dtr.client.lib.deltavlib.impl;

import com.dranero.dtr.client.lib.deltavlib.ICollection;
import com.dranero.dtr.client.lib.deltavlib.IFile;
import com.dranero.dtr.client.lib.deltavlib.IFusion;
import com.dranero.dtr.client.lib.deltavlib.IFusionMember;
import com.dranero.dtr.client.lib.deltavlib.IWorkspace;
import com.dranero.dtr.client.lib.deltavlib.VcmFailure;
import com.dranero.dtr.client.lib.deltavlib.connection.IConnectionIdentifier;
import com.dranero.dtr.client.lib.deltavlib.connection.impl.ConnectionIdentifier;
import com.dranero.dtr.client.lib.deltavlib.xcm.IExternalResourceFactory;
import com.dranero.dtr.client.lib.deltavlib.xcm.IImportable;
import com.dranero.dtr.client.lib.deltavlib.xcm.IIntegrateOptions;
import com.dranero.dtr.client.lib.deltavlib.xcm.ILocalFile;
import com.dranero.dtr.client.lib.deltavlib.xcm.ILocalResource;
import com.dranero.dtr.client.lib.deltavlib.xcm.IPropagationListConstructor;
import com.dranero.dtr.client.lib.deltavlib.xcm.impl.LocalFile;
import com.dranero.dtr.client.lib.deltavlib.xcm.impl.LocalResource;

import java.io.InputStream;

/**
 * Holds no state; every call builds and returns a new object.
 */
public class ExternalResourceFactory implements IExternalResourceFactory {
    @Override
    public IImportable createImportable(int cctID, InputStream contents) {
        // The int overload and the IConnectionIdentifier overload create the same kind of
        // Importable; only the identifier is built here.
        return createImportable(new ConnectionIdentifier(cctID, null, null), contents);
    }

    @Override
    public IImportable createImportable(IConnectionIdentifier connectionID, InputStream contents) {
        return new Importable(connectionID, contents);
    }

    @Override
    public IPropagationListConstructor createPropagationListConstructor(int cctID, String deliveryRepositoryId, IWorkspace workspace) {
        return createPropagationListConstructor(new ConnectionIdentifier(cctID, null, null), deliveryRepositoryId, workspace);
    }

    @Override
    public IPropagationListConstructor createPropagationListConstructor(IConnectionIdentifier connectionID, String deliveryRepositoryId, IWorkspace workspace) {
        // The constructor takes its arguments in a different order from this method: delivery
        // repository id and workspace first, connection identifier last.
        return new PropagationListConstructor(deliveryRepositoryId, workspace, connectionID);
    }

    @Override
    public IIntegrateOptions createIntegrateOptions() {
        return new IntegrateOptions();
    }

    @Override
    public ILocalResource createLocalCollection(ICollection collection) throws VcmFailure {
        // Built from an existing collection object, as opposed to the decoded-path variant below.
        return new LocalResource(collection);
    }

    @Override
    public ILocalResource createLocalCollection(String decodedPath) throws VcmFailure {
        // The third flag is false here and true in createLocalFusion(String), which is the only
        // difference between the two path-based calls; the second flag is false in both.
        return new LocalResource(decodedPath, false, false);
    }

    @Override
    public ILocalFile createLocalFile(IFile file, InputStream contents, long contentLength) throws VcmFailure {
        // Content and length are passed straight through; the media type comes from the file
        // object, unlike the path variant, which takes it as an argument.
        return new LocalFile(file, contents, contentLength);
    }

    @Override
    public ILocalFile createLocalFile(String decodedPath, InputStream contents, long contentLength, String mediaType) throws VcmFailure {
        return new LocalFile(decodedPath, contents, contentLength, mediaType);
    }

    @Override
    public ILocalResource createLocalFusion(IFusion fusion) throws VcmFailure {
        return new LocalResource(fusion);
    }

    @Override
    public ILocalResource createLocalFusion(String decodedPath) throws VcmFailure {
        return new LocalResource(decodedPath, false, true);
    }

    @Override
    public ILocalFile createLocalFusionMember(IFusionMember member, InputStream contents, long contentLength) throws VcmFailure {
        // The fusion member is converted with getAsFile, and the resulting file goes into the same
        // constructor that createLocalFile uses.
        return new LocalFile(member.getAsFile(), contents, contentLength);
    }

    @Override
    public ILocalFile createLocalFusionMember(String decodedPath, InputStream contents, long contentLength, String mediaType) throws VcmFailure {
        // Identical to createLocalFile(String, ...) apart from the extra trailing true argument,
        // which is what distinguishes a fusion member built from a path.
        return new LocalFile(decodedPath, contents, contentLength, mediaType, true);
    }
}
