package com.dranero.dtr.client.lib.deltavlib.xcm.impl;

import com.dranero.dtr.client.lib.deltavlib.impl.BaseQuery;
import com.dranero.dtr.client.lib.deltavlib.xcm.IGroupRestriction;
import com.dranero.dtr.client.lib.deltavlib.xcm.IVersionSetGroupQuery;

/**
 * Implementation class for the version set group query
 *
 */
public class VersionSetGroupQuery extends BaseQuery implements IVersionSetGroupQuery {
    
    /**
     * Null until applyToGroups is called; passing null resets it.
     */
    private IGroupRestriction[] memberRestrictions = null;
    
    /**
     * Method to restrict the list of member groups. <br>
     *  <br>
     *
     * @param rest The list of restrictions
     * @see com.dranero.dtr.client.lib.deltavlib.xcm.IVersionSetGroupQuery#applyToGroups(com.dranero.dtr.client.lib.deltavlib.xcm.IGroupRestriction[])
     */
    public void applyToGroups(IGroupRestriction[] rest) {
        // Stored by reference without a copy; getApplyToGroups returns the same array.
        memberRestrictions = rest;
    }
    
    /**
     * Method to obtain all member restrictions. <br>
     * <br>
     * 
     * @return the list of member restrictions
     * @see com.dranero.dtr.client.lib.deltavlib.xcm.IVersionSetGroupQuery#getApplyToGroups()
     */
    public IGroupRestriction[] getApplyToGroups() {
        return this.memberRestrictions;
    }    
    
}
