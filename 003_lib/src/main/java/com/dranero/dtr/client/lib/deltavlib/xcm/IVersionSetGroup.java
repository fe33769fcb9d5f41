package com.dranero.dtr.client.lib.deltavlib.xcm;

import com.dranero.dtr.client.lib.deltavlib.IResource;
import com.dranero.dtr.client.lib.deltavlib.VcmFailure;

import java.util.Collection;

/**
 * A group that is both propagatable and a resource; every accessor may throw VcmFailure. The
 * external state is a nullable Integer where null means undefined, so callers must check it before
 * unboxing.
 */
public interface IVersionSetGroup extends IPropagatable, IResource {

    /*
     * Types of VersionSetGroup.
     */

    public VersionSetGroupType getType() throws VcmFailure;

    /**
     * Changes the group type; the factories name PROHIBIT and NOTIFY as the types.
     */
    public void setType(VersionSetGroupType vsgtype) throws VcmFailure;

    /*
     * Whether this group is currently open or closed.
     */
    VersionSetGroupState getState() throws VcmFailure;

    /*
     * Group elements can be either implict or explicit VersionSets.
     *
     * This list will always match the contents of the DAV:group-member-list prop.
     */
    Collection getElements() throws VcmFailure;

    /*
     * Sets the state of the group to closed.
     */
    void close() throws VcmFailure;

    /*
     * Possible values for the External State may vary, so this
     *  method returns an Integer value.
     *  
     * A null-return should be interpreted as "undefined", and 
     *  thus unavailable.
     */
    Integer getExternalState() throws VcmFailure;

    /*
     * Possible values for the External State may vary, so this
     *  method accepts an Integer value as a parameter.
     *  
     * A null-value should be interpreted as "undefined".
     */
    void setExternalState(Integer extState) throws VcmFailure;
    
    /*
     * Same as XDAV's 'no-implicit-group-member' property.
     * 
     * Returns a VCR or Workspace, which is used at baseline that
     * the list of group members will be computed. This property
     * is only useful for "update" groups and "update/baseline" groups.
     */
    IResource getBaseVersionSet() throws VcmFailure;
}
