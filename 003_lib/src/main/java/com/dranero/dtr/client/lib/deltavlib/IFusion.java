package com.dranero.dtr.client.lib.deltavlib;

/**
 * Represents a <tt>IFusion</tt> resource.
 *
 */
public interface IFusion extends ICollection{

    /**
     * Convert a fusion to a normal collection. Throws an <tt>VcmFailure</tt> if the fusion
     * contains check-out resources.
     *
     * @return the converted collection.
     */
    public ICollection convertToCollection() throws VcmFailure;

    /**
     * Checks whether a <tt>IFusionMember</tt> resource belongs to a fusion (i.e. is part of the fusion)
     */
    public boolean isMember(IFusionMember resource) throws VcmFailure;

    /**
     * Retrieve the version history built from auto versions.
     *
     * @return version history of the fusion instance
     */
    public IVersionHistory getVersionHistory() throws VcmFailure;

    /**
     * Retrieve the version history for a given fusion member
     *
     * @param fusionMember to retrieve the version history for
     * @return The version history for the given fusion member
     * @see IFusionVersionHistoryForFusionMember
     */
    public IFusionVersionHistoryForFusionMember getVersionHistory(IFusionMember fusionMember) throws VcmFailure;

    /**
     * Get all fusion members which where deleted using <tt>IResource.remove</tt>.
     *
     * @return The deleted fusion members.
     *
     */
    public IFusionMember[] getDeletedFusionMembers() throws VcmFailure;

    /**
     * Revert a set of fusion members which in state deleted
     * @param uuids uuid of a deleted fusion member
     * @throws VcmFailure if an fusion member to revert is not in deleted state.
     */
    public void revertDeletedFusionMembers(String[] uuids) throws VcmFailure;

    /**
     * Returns all fusion members including the deleted fusion members.
     */
    public IFusionMember[] getAllFusionMembers()throws VcmFailure;

    /**
     * Returns all fusion members for a fusion.
     */
    public IFusionMember[] getAllFusionMembers(boolean includeDeleted) throws VcmFailure;

    /**
     * Returns the fusion versions for the fusion.
     * A fusion version is the set of versions of the current auto versions
     * of fusion memebers + the version of the head version of the fusion.
     */
    public IVersion[] getFusionMemberVersions() throws VcmFailure;

    /**
     * Finds a fusion member
     * @param path the path relative to the fusion
     * @return the fusion member instance, or <tt>null</tt> if it can't be found
     * @throws VcmFailure in case of any error
     */
    public IFusionMember find(String path, boolean considerDeletedVersions) throws VcmFailure;
}
