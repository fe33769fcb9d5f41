package com.dranero.dtr.client.lib.deltavlib.xcm;

/**
 * Two separate group filters: membership in none of one set of groups, and membership in at least
 * one of another set.
 */
public interface IWorkspaceQuery extends IBaseQuery {

    /*
     * Restricatins that Workspace is not member of at least one of this groups.
     */
    public void applyToNoMembersOfGroup(IGroupRestriction[] groups);
    public IGroupRestriction[] getApplyToNoMembersOfGroup();

    /*
     * Restrictions that Workspace is member of at least one of this groups.
     */
    public void applyToContainingMembersOfGroup(IGroupRestriction[] groups);
    public IGroupRestriction[] getApplyToContainingMembersOfGroup();
}
