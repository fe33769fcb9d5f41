package com.dranero.dtr.client.lib.deltavlib;

/**
 * Represents an individual member of a fusion.
 */
public interface IFusionMember extends IResource{

    /**
     * Get the fusion to which this member belongs.
     *
     * @return the fusion of this resource.
     * @throws VcmFailure if this resource does not have any parent folder.
     *
     */
    public IFusion getFusion() throws VcmFailure;

    /**
     * Get the path relative to the fusion.
     *
     * @throws VcmFailure if this resource does not have any parent folder.
     */
    public String getPathRelativeToFusion() throws VcmFailure;

    /**
     * Check if the fusion member was locally modified.
     *
     * @return true if the file was modified.
     */
    public boolean isModified() throws VcmFailure;

    /**
     * Get the operation type to the fusion member (CREATE,EDIT,DELETE or NONE)
     *
     * @return Return the operation which was done with this fusion member
     */
    public EOperationType getOperationType() throws VcmFailure;

    /**
     * Force to remove a fusion member. This fusionmember will be removed from
     * the repository.
     */
    public void forceRemove() throws VcmFailure;
}
