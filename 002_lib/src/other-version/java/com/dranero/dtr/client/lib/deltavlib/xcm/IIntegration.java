package com.dranero.dtr.client.lib.deltavlib.xcm;

import com.dranero.dtr.client.lib.deltavlib.IActivity;
import com.dranero.dtr.client.lib.deltavlib.IResource;
import com.dranero.dtr.client.lib.deltavlib.IVersion;
import com.dranero.dtr.client.lib.deltavlib.IWorkspace;
import com.dranero.dtr.client.lib.deltavlib.VcmFailure;

/**
 * Provides read access to an integration of a propagation list.
 */
public interface IIntegration extends IResource {
    /**
     * Returns the ISN number of the integration.
     * @return the ISN number of the integration.
     * @throws VcmFailure .
     */
    public int getIsn() throws VcmFailure;

    /**
     * Returns the workspace to which the integration target belongs to.
     * @return the workspace to which the integration target belongs to.
     * @throws VcmFailure .
     */
    public IWorkspace getWorkspace() throws VcmFailure;

    /**
     * Returns the activity under which the repository changed its configuration state
     * and where integrations target is present in.
     * @return Returns the activity under which the repository changed its configuration
     * 			state
     * @throws VcmFailure .
     */
    public IActivity getActivity() throws VcmFailure;

    /**
     * Returns the versions of the integration which have been moved out by this
     * integration.
     * 
     * @return an array containing the moved out Versions.
     * @throws VcmFailure . 
     */ 
    public IVersion[] getMovedOutVersions() throws VcmFailure;
}
