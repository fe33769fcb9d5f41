package com.dranero.dtr.client.lib.deltavlib.xcm;

import com.dranero.dtr.client.lib.deltavlib.IVersion;
import com.dranero.dtr.client.lib.deltavlib.VcmFailure;

/**
 * A list containg Versions for resources for which there is currently no existing
 * version in the target workspace.
 *
 * 
 */
public interface IPropagationList extends IVersionSet {

    /**
    * Execute PROPFIND to retrieve all properties of versions that are part of the propagation
    * list - this actually implements a late materialization.
    *
    * This implementation of getVersionSetMembers() differs to the one within IVersionSet in such
    * a way that all returned versions are automatically materialized (in opposition to being
    * dematerialized in the general case).
    *
    */
    public IVersion[] getVersionSet() throws VcmFailure;

    /**
    * Returns a list of paths of versions lying within the versionset.
    * Opposed to that getVersionSet() should be called to execute a materialization, i.e.
    * a known client would be an import/export mechanism, which wants to write out each element
    * of the versionset in a single proprietary data stream.
    *
    * @return the paths of the contained versions.
    */
    public String[] getVersionsPaths() throws VcmFailure;

    /**
     * Was this PropagationList closed, so that no more entries can be added?
     *
     * @return true iff this PropagationList is closed
     * @exception VcmFailure
     */
    public boolean isClosed() throws VcmFailure;

    /**
    * Return an array of propagation objects - integrations describing the moves.
    *
    * @exception VcmFailure
    */
    public IIntegration[] getIntegrationSet() throws VcmFailure;

    /**
    * Return the number of DeltaVersions that are contained in this PropagationList.
    * No materialization is done. The value is retrieved right after the object is
    * retrieved.
    *
    * @return Number of DeltaVersions
    */
    public int getVersionSetElementCount() throws VcmFailure;
    
    /**
    * Return the number of DeltaVersions that are contained in this PropagationList
    * and whose path differs from the corresponding path in the workspace.
    *
    * @return number of remaining content (non-import) versions
    */
    public int getNonImportedVersionCount() throws VcmFailure;

    /**
    * Returns the content of the first entry of the PropagationList - which is the
    * propagationID.
    *
    * @return value of token, which represents the PropagationList
    * @exception VcmFailure
    */
    public String getPropagationRequestID() throws VcmFailure;

    /**
    * Close this PropagationList manually, so that no more entries can be added.
    *
    * @exception VcmFailure
    */
    public void close() throws VcmFailure;

    /**
     * Returns whether or not this propagationlist resides in the workspace
     * of the HEAD as a materialized version.
     */
    public boolean isMaterialized() throws VcmFailure;
  
    /**
     * Materialize the content versions of this propagationlist into the workspace
     */
    public void materialize() throws VcmFailure;
  
    /**
     * Demeterialize the content versions of this propagationlist.
     */
    public void dematerialize() throws VcmFailure;
}
