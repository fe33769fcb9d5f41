/*
 * Creates XCM resources: workspace objects, explicit and implicit version set groups, fusions and
 * propagation lists. Each method that takes an int template ID wraps it in a ConnectionIdentifier,
 * with the other two arguments null, and delegates to its IConnectionIdentifier overload.
 * createVersionSetGroup is the shared path for both kinds of group, and XCMWorkspaceImpl also
 * calls it for implicit groups. It resolves the group's remote path from its name, fills an
 * MkVSGroupRequest, executes it and returns a handle on that path.
 */
package com.dranero.dtr.client.lib.deltavlib.xcm.impl;

import com.dranero.dtr.client.lib.protocol.requests.xcm.MkVSGroupRequest;
import com.dranero.dtr.client.lib.protocol.templates.InvalidTemplateIDException;
import com.dranero.dtr.client.lib.protocol.util.Encoder;
import com.dranero.dtr.client.lib.deltavlib.DeltavException;
import com.dranero.dtr.client.lib.deltavlib.IFusion;
import com.dranero.dtr.client.lib.deltavlib.IResource;
import com.dranero.dtr.client.lib.deltavlib.IWorkspace;
import com.dranero.dtr.client.lib.deltavlib.VcmFailure;
import com.dranero.dtr.client.lib.deltavlib.connection.IConnectionIdentifier;
import com.dranero.dtr.client.lib.deltavlib.connection.impl.ConnectionIdentifier;
import com.dranero.dtr.client.lib.deltavlib.factory.CommandFactory;
import com.dranero.dtr.client.lib.deltavlib.impl.DeltavCommand;
import com.dranero.dtr.client.lib.deltavlib.impl.FusionImpl;
import com.dranero.dtr.client.lib.deltavlib.impl.PersistentResourceFactoryImpl;
import com.dranero.dtr.client.lib.deltavlib.impl.util.DataUtil;
import com.dranero.dtr.client.lib.deltavlib.xcm.ICommand;
import com.dranero.dtr.client.lib.deltavlib.xcm.ICommandResponse;
import com.dranero.dtr.client.lib.deltavlib.xcm.ICreatePropagationListResponse;
import com.dranero.dtr.client.lib.deltavlib.xcm.IExplicitVersionSetGroup;
import com.dranero.dtr.client.lib.deltavlib.xcm.IPropagationList;
import com.dranero.dtr.client.lib.deltavlib.xcm.IVersionSet;
import com.dranero.dtr.client.lib.deltavlib.xcm.IVersionSetGroup;
import com.dranero.dtr.client.lib.deltavlib.xcm.IXcmPersistentResourceFactory;
import com.dranero.dtr.client.lib.deltavlib.xcm.IXcmWorkspace;
import com.dranero.dtr.client.lib.deltavlib.xcm.SpecialPathFactory;
import com.dranero.dtr.client.lib.deltavlib.xcm.VersionSetGroupState;
import com.dranero.dtr.client.lib.deltavlib.xcm.VersionSetGroupType;

public class XcmPersistentResourceFactoryImpl extends PersistentResourceFactoryImpl implements IXcmPersistentResourceFactory {

    /**
     * {@inheritDoc}
     * @see com.dranero.dtr.client.lib.deltavlib.xcm.IXcmPersistentResourceFactory#createXcmWorkspace(int, String)
     */
    public IXcmWorkspace createXcmWorkspace(int connectionTemplateID, String newResourceDecodedPath) throws VcmFailure {
        return createXcmWorkspace(new ConnectionIdentifier(connectionTemplateID, null, null), newResourceDecodedPath);
    }

    /**
     * {@inheritDoc}
     * @see com.dranero.dtr.client.lib.deltavlib.xcm.IXcmPersistentResourceFactory#createXcmWorkspace(IConnectionIdentifier, String)
     */
    public IXcmWorkspace createXcmWorkspace(IConnectionIdentifier connectionID, String newResourceDecodedPath) throws VcmFailure {
        // No request is sent here; only a local workspace object is built, and its constructor may
        // throw InvalidPathException for the path.
        return new XCMWorkspaceImpl(connectionID, newResourceDecodedPath);
    }

    /**
     * An ExplicitVersionSetGroup is an arbitrary assembly of version sets and version set groups,
     * listed explicitly. The group is empty if no elements are given.
     * 
     * @param name
     * @param displayname
     * @param baseVersionSet
     * @param type
     * @param state
     * @param externalState: is of arbitrary value or null.
     * @param elements
     * @param subgroups
     * @return
     * @throws VcmFailure
     */
    public IExplicitVersionSetGroup createExplicitVersionSetGroup(int connectionTemplateID, String name, String displayname, IWorkspace baseVersionSet, VersionSetGroupType type, VersionSetGroupState state, Integer externalState, IVersionSet[] elements, IVersionSetGroup[] subgroups) throws VcmFailure {

        return createExplicitVersionSetGroup(new ConnectionIdentifier(connectionTemplateID, null, null), name, displayname, baseVersionSet, type, state, externalState, elements, subgroups);
    }

    /**
     * An ExplicitVersionSetGroup is an arbitrary assembly of version sets and version set groups,
     * listed explicitly. The group is empty if no elements are given.
     * 
     * @param name
     * @param displayname
     * @param baseVersionSet
     * @param type
     * @param state
     * @param externalState: is of arbitrary value or null.
     * @param elements
     * @param subgroups
     * @return
     * @throws VcmFailure
     */
    public IExplicitVersionSetGroup createExplicitVersionSetGroup(IConnectionIdentifier connectionID, String name, String displayname, IWorkspace baseVersionSet, VersionSetGroupType type, VersionSetGroupState state, Integer externalState, IVersionSet[] elements, IVersionSetGroup[] subgroups) throws VcmFailure {

        // Explicit groups use no ISN range, so -1 is passed for both bounds; the explicit branch
        // in createVersionSetGroup never reads them.
        return (IExplicitVersionSetGroup) createVersionSetGroup(connectionID, true, name, displayname, baseVersionSet, type, state, externalState, -1, -1, elements, subgroups);

    }
    
    /**
     * Creates an explicit or implicit version set group on the server and returns it.
     */
    protected static IVersionSetGroup createVersionSetGroup(IConnectionIdentifier connectionID, boolean explicit, String name, String displayname, IResource baseVersionSet,
        VersionSetGroupType type, VersionSetGroupState state, Integer externalState, int minIsn, int maxIsn, IVersionSet[] containedVersionSets, IVersionSetGroup[] subgroups)
        throws VcmFailure {
        // The element hrefs are computed before any checks, even for implicit groups, where they
        // are not used.
        String[] hrefs = DataUtil.getAsHrefs(containedVersionSets, subgroups);

        String path;
        // A null name is rejected before any path lookup or request, because the remote path is
        // derived from it.
        if (name == null)
            throw new VcmFailure(
                "Parameter 'name' cannot be null");
        else {
            try {
                // An unknown template ID is reported as a VcmFailure with a fixed message instead
                // of the InvalidTemplateIDException.
                path = SpecialPathFactory.getRemotePathForVersionSetGroup(connectionID, name);
            } catch (InvalidTemplateIDException e1) {
                throw new VcmFailure(
                    "Invalid connectionID specified.");
            }
        }
    
        MkVSGroupRequest mkgrp = new MkVSGroupRequest(path);
        mkgrp.setDisplayName(displayname);
        // For explicit groups, an empty href list is sent as null rather than as an empty array,
        // and a null base version set becomes a null path. For implicit groups, baseVersionSet is
        // dereferenced, so it must not be null, and the ISN bounds are boxed.
        if (explicit)
            mkgrp.setExplicitElementSet(hrefs.length == 0 ? null : hrefs, baseVersionSet == null ? null : baseVersionSet.getPath());
        else
            mkgrp.setImplicitElementSet(baseVersionSet.getPath(), new Integer(minIsn), new Integer(maxIsn));
    
        // type and state must not be null because their names are read; externalState may be null
        // and is passed on as it is.
        mkgrp.setGroupType(type.getName());
        mkgrp.setGroupState(state.getName());
        mkgrp.setGroupExternalState(externalState);
        DeltavCommand.execute(connectionID, mkgrp);
    
        // The handle points at the path computed above; nothing is read back from the server's
        // response.
        return new VersionSetGroup(connectionID, path);
    }


    public IFusion createFusion(int connectionTemplateID, String newResourceDecodedPath) throws VcmFailure {
        
        return createFusion(new ConnectionIdentifier(connectionTemplateID, null, null), newResourceDecodedPath);
    }

    public IFusion createFusion(IConnectionIdentifier connectionID, String path) throws VcmFailure {
        // Unlike createVersionSetGroup, this method checks the response status itself and turns a
        // failure into a DeltavException carrying the status message, status code and failure
        // message.
        ICommandResponse response = CommandFactory.createCreateFusionCommand(path).execute(connectionID);
        if (!response.successful())
            throw new DeltavException(response.getStatusMessage(), response.getStatusCode(), response.getFailureMessage());
        
        // The command receives the raw path, while the returned fusion receives the encoded one.
        return new FusionImpl(connectionID, Encoder.encodePath(path));
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.dranero.dtr.client.lib.deltavlib.xcm.IXcmPersistentResourceFactory#createPropagationList(int, java.lang.String)
     */
    public IPropagationList createPropagationList(int conTemplID, String path) throws VcmFailure {
        return createPropagationList(new ConnectionIdentifier(conTemplID, null, null), path);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.dranero.dtr.client.lib.deltavlib.xcm.IXcmPersistentResourceFactory#createPropagationList(com.dranero.dtr.client.lib.deltavlib.connection.IConnectionIdentifier, java.lang.String)
     */
    public IPropagationList createPropagationList(IConnectionIdentifier connectionID, String path) throws VcmFailure {
        ICommand command = CommandFactory.createCreatePropagationListCommand(path);
        // checkedExecute replaces the manual status check used for fusions; the cast assumes that
        // this command always answers with a propagation-list response.
        ICreatePropagationListResponse response = (ICreatePropagationListResponse) command.checkedExecute(connectionID);   
        return response.getPropagationList();
    }

}
