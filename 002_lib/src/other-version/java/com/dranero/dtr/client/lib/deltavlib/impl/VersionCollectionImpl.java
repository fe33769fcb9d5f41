/*
 * A version collection proxy: it behaves as a version through VersionImpl and can also list its
 * members, each loaded as a version proxy over the same connection template.
 */
package com.dranero.dtr.client.lib.deltavlib.impl;

import com.dranero.dtr.client.lib.deltavlib.IVersion;
import com.dranero.dtr.client.lib.deltavlib.VcmFailure;
import com.dranero.dtr.client.lib.deltavlib.xcm.IVersionCollection;

/** 
 * Implementation of IVersionCollection. 
 */
public class VersionCollectionImpl extends VersionImpl implements
    IVersionCollection {

  public VersionCollectionImpl(int conTemplID, String encPath)
      throws InvalidPathException {
    super(conTemplID, encPath);
  }

  /**
   * @see com.dranero.dtr.client.lib.deltavlib.xcm.IVersionCollection#listVersionMembers()
   */
  public IVersion[] listVersionMembers() throws VcmFailure {
    MemberLoader loader =
        new MemberLoader(this, ResourceMetaClass.MC_VERSION, false);
    // Set to true, the opposite of the setting in ActivityCollectionImpl.listActivities.
    loader.setLoadParentCachedProperties(true);
    // The cast requires loadMembers to return an array whose runtime type is IVersion[] or a
    // subtype.
    return (IVersion[])loader.loadMembers(getConnectionTemplID());
  }

}
