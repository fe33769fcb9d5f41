package com.dranero.dtr.client.lib.deltavlib.xcm;

import com.dranero.dtr.client.lib.deltavlib.VcmFailure;

/**
 * Explicit version set groups can be used to store explicit sets of
 * IVersionSets. The represented IVersionSets are specified by a provided
 * array of IVersionSets and an array of subgroups. Resources of all
 * versionsets and subgroups are computed and used to actualize the
 * set of the represented resources.<br/>
 * Neither resources belonging to specified versionsets nor resources 
 * belonging to subgroups of specified subgroups can be removed via
 * IExplicitVersionSetGroup#removeResource(IResource, int).
 * 
 *
 */
public interface IExplicitVersionSetGroup extends IVersionSetGroup {

   /**
    * Populates this IExplicitVersionSetGroup with IVersionSets
    * and IVersionSetGroups.
    * 
    * @param versionSets IVersionSets to be used to populate this entity set
    * @param groups VersionSetgroups to be used to populate this entity set
    * @throws VcmFailure
    */
   public void populateVersionSetGroup(IVersionSet[] versionSets, IVersionSetGroup[] groups)	throws VcmFailure;
   
}
