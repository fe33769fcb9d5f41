package com.dranero.dtr.client.lib.deltavlib;

/**
 * The workspace is an extension of the IBaselineControlledCollection in order
 * to provide access to its checked-out resources and the currentworkspace only.
 * A baselining on the workspace root must return a configuration that do not
 * depend on any other kind of baseline-controlled-collection.
 *
 */
public interface IWorkspace extends ICollection {

  /**
     * Retrieves the set of activities that are relevant for this workspace and
     * to which checked out collections can be assigned to.
     *
     * @return all activites attached to this workspace TODO should
     *         'getCurrentActivitySet' return activities returned from server
     *         contained in dav:activity-set
     *         response-tag or from dtr:'default-activity-set'?
     * @throws VcmFailure Thrown in case an error occurs
     */
    public IActivity[] getCurrentActivitySet() throws VcmFailure;

  /**
     * Sets current activities.
     *
     * @param anActivitySet activities to be assigned
     * @throws VcmFailure Thrown in case an error occurs
     */
    public void setCurrentActivitySet(IActivity[] anActivitySet) throws VcmFailure;

  /**
     * Retrieves members that are version controlled and marked with
     * dtr:checked-in resource type.
     *
     * @return collection of baseline controlled collection members
     * @throws VcmFailure Thrown in case an error occurs
     */
    public ICollection[] getBaselineControlledCollectionSet() throws VcmFailure;

  /**
     * All checked out resources of this workspace will be listed
     *
     * @return set of checked out resources
     * @throws VcmFailure Thrown in case an error occurs
     */
    public ICheckedOutResource[] getCheckoutSet() throws VcmFailure;
}
