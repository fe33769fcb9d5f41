/*
 * Specializes a version history for one fusion member. It keeps that member so callers can get
 * back to the member and its fusion. Given a version of the fusion, it reports the member's
 * version only when the fusion-member property is already in that version's property cache. It
 * never fetches that property itself.
 */
package com.dranero.dtr.client.lib.deltavlib.impl;

import com.dranero.dtr.client.lib.deltavlib.IFusion;
import com.dranero.dtr.client.lib.deltavlib.IFusionMember;
import com.dranero.dtr.client.lib.deltavlib.IFusionVersionHistoryForFusionMember;
import com.dranero.dtr.client.lib.deltavlib.IVersion;
import com.dranero.dtr.client.lib.deltavlib.VcmFailure;
import com.dranero.dtr.client.lib.deltavlib.connection.IConnectionIdentifier;
import com.dranero.dtr.client.lib.deltavlib.properties.PropertyNameDef;

/**
 * Version history of a particular fusion member, giving access to the
 * fusion member and the fusion it belongs to.
 */
public class FusionVersionHistoryForFusionMember extends VersionHistoryImpl implements IFusionVersionHistoryForFusionMember {

    /**
     * The encoded path locates the history on the server; the member is kept only for the
     * accessors below.
     */
    public FusionVersionHistoryForFusionMember(IConnectionIdentifier connectionID, String encodedVersionHistoryPath, IFusionMember fusionMember) throws InvalidPathException {
        super(connectionID, encodedVersionHistoryPath);
        this.fusionMember = fusionMember;
    }
    
    
    /** @see com.dranero.dtr.client.lib.deltavlib.IFusionVersionHistoryForFusionMember#getFusion()
     */
    public IFusion getFusion() throws VcmFailure {
        // Asks the stored member each time, so the result follows that member's fusion property.
        return fusionMember.getFusion();
    }
    
    
    /** @see com.dranero.dtr.client.lib.deltavlib.IFusionVersionHistoryForFusionMember#getFusionMember()
     */
    public IFusionMember getFusionMember() throws VcmFailure {
        return fusionMember;
    }
    
    
    /** @see com.dranero.dtr.client.lib.deltavlib.IFusionVersionHistoryForFusionMember#getFusionMemberVersion(com.dranero.dtr.client.lib.deltavlib.IVersion)
     */
    public IVersion getFusionMemberVersion(IVersion fusionVersion) throws VcmFailure {
        // property state 1: the value is available in the cache
        if(fusionVersion.getPropertyCacheControl().getPropertyState("XCM:fusion-member") == 1) {
            // The cached fusion-member property is resolved as a plain version resource of this
            // member.
            return (IVersion)((AbstractResource) fusionVersion).getResource(new PropertyNameDef("XCM:fusion-member"), ResourceMetaClass.MC_VERSION);
        }
        
        // Any cache state other than 1 gives null, including a property that exists but has not
        // been loaded.
        return null;
    }
    
    
    /** @see com.dranero.dtr.client.lib.deltavlib.IFusionVersionHistoryForFusionMember#fusionMemberVersionExists(com.dranero.dtr.client.lib.deltavlib.IVersion)
     */
    public boolean fusionMemberVersionExists(IVersion fusionVersion) throws VcmFailure {
        // Uses the same cache-state test as getFusionMemberVersion, so true here means that method
        // returns a version rather than null.
        return (fusionVersion.getPropertyCacheControl().getPropertyState("XCM:fusion-member") == 1);
    }
        
    
    /**
     * The member that the constructor sets; the getters read it and nothing in this class
     * reassigns it.
     */
    private IFusionMember fusionMember = null;

}
