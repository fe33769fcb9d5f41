package com.dranero.dtr.client.lib.deltavlib;

/**
 * Represents the version history of auto-versions of the fusion member
 * resource.
 */
public interface IFusionVersionHistoryForFusionMember extends IVersionHistory{

    /**
     * Gets the fusion to which this version history belongs.
     *
     * @throws VcmFailure if this resource does not have any parent folder.
     *
     */
    public IFusion getFusion() throws VcmFailure;

    /**
     * Gets the resource to which this version history belongs.
     */
    public IFusionMember getFusionMember() throws VcmFailure;

    /**
     * Gets a version for a fusion version from this version history.
     *
     * @param version Version of a fusion-member.
     * @return The version, if one was found with the matching name.
     *         Throws an <tt>VcmFailure</tt> with reason code <tt>FusionMemberVersionNotFound</tt>
     *         if no version with this name could be found.
     */
    public IVersion getFusionMemberVersion(IVersion version) throws VcmFailure;

    /**
     * Checks if a assigned fusion version exits for this fusion member in this version history.
     *
     * @param version The version in which the fusion member version is searched.
     *
     * @return true if the version exits otherwise false.
     */
    public boolean fusionMemberVersionExists(IVersion version) throws VcmFailure;
}
