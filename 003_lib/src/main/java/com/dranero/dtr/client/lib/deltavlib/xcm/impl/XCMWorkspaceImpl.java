package com.dranero.dtr.client.lib.deltavlib.xcm.impl;

import com.dranero.dtr.client.lib.deltavlib.VcmFailure;
import com.dranero.dtr.client.lib.deltavlib.connection.IConnectionIdentifier;
import com.dranero.dtr.client.lib.deltavlib.connection.impl.ConnectionIdentifier;
import com.dranero.dtr.client.lib.deltavlib.impl.InvalidPathException;
import com.dranero.dtr.client.lib.deltavlib.impl.WorkspaceImpl;
import com.dranero.dtr.client.lib.deltavlib.xcm.IImplicitVersionSetGroup;
import com.dranero.dtr.client.lib.deltavlib.xcm.IXcmWorkspace;
import com.dranero.dtr.client.lib.deltavlib.xcm.VersionSetGroupState;
import com.dranero.dtr.client.lib.deltavlib.xcm.VersionSetGroupType;

/**
 * A workspace that can create implicit version set groups based on itself.
 */
public class XCMWorkspaceImpl extends WorkspaceImpl implements IXcmWorkspace {

    /**
     * @param connectionID
     * @param newResourceDecodedPath
     * @throws InvalidPathException
     */
    public XCMWorkspaceImpl(IConnectionIdentifier connectionID, String newResourceDecodedPath) throws InvalidPathException {
        // The superclass constructor checks the path and throws InvalidPathException if it is
        // rejected.
        super(connectionID, newResourceDecodedPath);
    }

    /**
     * Creates an implicit version set group spanning a range of version sets of this workspace.
     * 
     * @param connectionTemplateID
     * @param name
     * @param displayname
     * @param type
     * @param state
     * @param externalState: is of arbitrary value or null.
     * @param minIsn
     * @param maxIsn
     * @return
     * @throws VcmFailure
     */
    public IImplicitVersionSetGroup createImplicitVersionSetGroup(int connectionTemplateID, String name, String displayname, VersionSetGroupType type, VersionSetGroupState state, Integer externalState, int minIsn, int maxIsn) throws VcmFailure {

        // Wraps the template ID in a connection identifier whose other two parts are null, then
        // delegates to the identifier overload.
        return createImplicitVersionSetGroup(new ConnectionIdentifier(connectionTemplateID, null, null), name, displayname, type, state, externalState, minIsn, maxIsn);
    }

    /**
     * Creates an implicit version set group spanning a range of version sets of this workspace.
     * 
     * @param connectionID
     * @param name
     * @param displayname
     * @param type
     * @param state
     * @param externalState: is of arbitrary value or null.
     * @param minIsn
     * @param maxIsn
     * @return
     * @throws VcmFailure
     */
    public IImplicitVersionSetGroup createImplicitVersionSetGroup(IConnectionIdentifier connectionID, String name, String displayname, VersionSetGroupType type, VersionSetGroupState state, Integer externalState, int minIsn, int maxIsn) throws VcmFailure {
        // Passes explicit=false with this workspace as the base, so minIsn and maxIsn define the
        // group. No element or subgroup lists apply. Both bounds are sent as given, with no
        // ordering check here.
        return (IImplicitVersionSetGroup) XcmPersistentResourceFactoryImpl.createVersionSetGroup(connectionID, false, name, displayname, this, type, state, externalState, minIsn, maxIsn, null, null);
    }

}
