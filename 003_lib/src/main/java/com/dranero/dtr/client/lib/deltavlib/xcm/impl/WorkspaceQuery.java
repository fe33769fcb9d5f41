package com.dranero.dtr.client.lib.deltavlib.xcm.impl;

import com.dranero.dtr.client.lib.deltavlib.impl.BaseQuery;
import com.dranero.dtr.client.lib.deltavlib.xcm.IGroupRestriction;
import com.dranero.dtr.client.lib.deltavlib.xcm.IWorkspaceQuery;

/**
 * Adds group-membership filters to the base query. Both arrays stay null until set, and null means
 * no filter of that kind.
 */
public class WorkspaceQuery extends BaseQuery implements IWorkspaceQuery {

    private IGroupRestriction[] noMemberRestrictions = null;

    private IGroupRestriction[] memberRestrictions = null;

    public WorkspaceQuery() {
    }

    /**
     * Sets workspace restriction by group membership. Returns all workspaces that are not
     *  member of the specified version set groups.
     * @param rest
     */
    public void applyToNoMembersOfGroup(IGroupRestriction[] rest) {
        // The array is stored as passed, without a copy. A later call replaces it, and passing
        // null clears the filter.
        noMemberRestrictions = rest;
    }

    /**
     * Returns the group restrictions or null if not defined.
     * @return IGroupRestriction[]
     */
    public IGroupRestriction[] getApplyToNoMembersOfGroup() {
        return noMemberRestrictions;
    }

    /**
     * Sets workspace restriction by group membership. Returns all workspaces that are member
     *  of the specified version set groups.
     * @param rest
     */
    public void applyToContainingMembersOfGroup(IGroupRestriction[] rest) {
        memberRestrictions = rest;
    }

    /**
     * Returns the group restrictions or null if not defined.
     * @return IGroupRestriction[]
     */
    public IGroupRestriction[] getApplyToContainingMembersOfGroup() {
        return memberRestrictions;
    }

}
