package com.dranero.dtr.client.lib.deltavlib.xcm;

import com.dranero.dtr.client.lib.deltavlib.IActivity;
import com.dranero.dtr.client.lib.deltavlib.IResource;
import com.dranero.dtr.client.lib.deltavlib.IVersion;
import com.dranero.dtr.client.lib.deltavlib.IWorkspace;
import com.dranero.dtr.client.lib.deltavlib.VcmFailure;

/**
 * Every successful integration creates such an interface object in the repository.
 *
 * 
 */
public interface IIntegration extends IResource {

    /**
     * @return IntegrationSequenceNumber of this integration
     */
    public int getIsn() throws VcmFailure;

    /**
     * @return IActivity used for this integration
     */
    public IActivity getActivity() throws VcmFailure;

    /**
     * Returns an enumeration of all IVersions moved out during this integration.
     *
     * @return all IVersions that have been moved to the folder corresponding to
     *         this Integration.
     * @exception VcmFailure
     */
    public IVersion [] getMovedOutVersions() throws VcmFailure;

    /**
     * Integrate an Activity to the given target Workspace. Use the given option.
     *
     * @param targetWorkspace  IWorkspace into which Activity should be integrated.
     * @param option           option that should be used for this Integration.
     * @return                 null to indicate that no collisions occurred or
     *                         an array with collision information.
     * @exception              VcmFailure Error might occur during rollback
     *                         (which might also be useful to client anyway) or when
     *                         the server can't create the Integration object.
     *                         In the first case the client can ask for a collision
     *                         object, in any other case the client should ask for the
     *                         Integration object (if not available already) for further
     *                         details.
     */
    public IIntegrateCollision [] integrate(IWorkspace targetWorkspace,
            EIntegrateOption option
    ) throws VcmFailure;

    /**
     * Integrate an Activity to the given target Workspace. Use the given option
     * and put all resources that are part of the integration in an implicit
     * versionsetgroup of given type, state and externalstate.
     * Special type-state semantics apply.
     *
     * @param targetWorkspace  IWorkspace into which Activity should be integrated.
     * @param option           option that should be used for this Integration.
     * @param type             versionsetgroup type
     * @param state            version set group state
     * @param externalState    version set group external state
     * @return                 null to indicate that no collisions occurred or
     *                         an array with collision information.
     * @exception              VcmFailure Error might occur during rollback
     *                         (which might also be useful to client anyway) or when
     *                         the server can't create the Integration object.
     *                         In the first case the client can ask for a collision
     *                         object, in any other case the client should ask for the
     *                         Integration object (if not available already) for further
     *                         details.
     */
    public IIntegrateCollision [] integrate(IWorkspace targetWorkspace,
            EIntegrateOption option,
            VersionSetGroupType type,
            VersionSetGroupState state,
            Integer externalState
    ) throws VcmFailure;
    
}
