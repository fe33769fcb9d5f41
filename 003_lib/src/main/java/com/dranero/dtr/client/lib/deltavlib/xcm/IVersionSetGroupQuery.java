package com.dranero.dtr.client.lib.deltavlib.xcm;

public interface IVersionSetGroupQuery extends IBaseQuery {

    /*
     * Restricts that member must be in also at least one of these groups.
     */
    void applyToGroups(IGroupRestriction[] groups);
    /**
     * Getter that pairs with applyToGroups for the same restriction array.
     */
    IGroupRestriction[] getApplyToGroups();
}
