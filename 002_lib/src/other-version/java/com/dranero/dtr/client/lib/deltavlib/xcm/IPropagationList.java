package com.dranero.dtr.client.lib.deltavlib.xcm;

import com.dranero.dtr.client.lib.deltavlib.IResource;
import com.dranero.dtr.client.lib.deltavlib.IVersion;
import com.dranero.dtr.client.lib.deltavlib.VcmFailure;

/**
 * Provides read access to a propagation list and its version and integration sets.
 */
public interface IPropagationList extends IResource {

    /**
     * Returns the versions of the propagation list.
     * @return an array containing the version.
     * @throws VcmFailure if unable to retrieve VersionSet
     */
    public IVersion[] getVersionSet() throws VcmFailure;

    /**
     * Returns the paths of the  versions of the propagation list.
     * @return an array containing the version's path.
     * @throws VcmFailure .
     */
    public String[] getVersionsPaths() throws VcmFailure;

    /**
     * Is the Propagationlist closed, or is it open.
     * @return true if the list is closed.
     * @throws VcmFailure .
     */
    public boolean isClosed() throws VcmFailure;

    /**
     * Returns the integrations of the propagation list.
     * @return an array containing the integrations.
     * @throws VcmFailure .
     */
    public IIntegration[] getIntegrationSet() throws VcmFailure;

    /**
     * Returns a count of all all entries of the version set, where this
     * Propagation list is the parent.
     * @return a count of all all entries of the version set.
     * @throws VcmFailure .
     */
    public int getVersionSetElementCount() throws VcmFailure;
    
    /**
     * Returns a count of the number of versions in the version set.
     * Branch-Entries will not be counted!!
     * @return a count of the number of versions in the version set.
     * @throws VcmFailure
     */
    public int getNonImportedVersionCount() throws VcmFailure;
    
    /**
     * Returns the propagation request id for calls related to the
     *  propagation list resulting the version set with deliver set
     *  depth>0
     *  @return the propagation request id for calls related to the
     *  propagation list resulting the version set with deliver set
     *  depth>0
     * @throws VcmFailure
     */
    public String getPropagationRequestID() throws VcmFailure;
}
