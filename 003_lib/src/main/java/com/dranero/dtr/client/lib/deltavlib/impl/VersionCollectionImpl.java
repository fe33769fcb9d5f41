package com.dranero.dtr.client.lib.deltavlib.impl;

import com.dranero.dtr.client.lib.deltavlib.IVersion;
import com.dranero.dtr.client.lib.deltavlib.VcmFailure;
import com.dranero.dtr.client.lib.deltavlib.connection.IConnectionIdentifier;
import com.dranero.dtr.client.lib.deltavlib.xcm.IVersionCollection;

/**
 * Default implementation of the {@link com.dranero.dtr.client.lib.deltavlib.xcm.IVersionCollection IVersionCollection} interface.
 */
public class VersionCollectionImpl extends VersionImpl implements IVersionCollection {

  /**
   * Constructor.
   * 
   * @param connectionID - The connection identifier to which this instance is related.
   * @param encodedPath - The encoded path of the version collection. Should not be <code>null</code>.
   */
  public VersionCollectionImpl(IConnectionIdentifier connectionID, String encodedPath) throws InvalidPathException {
    super(connectionID, encodedPath);
  }

  /**
   * Retrieves all versions within this version collection.
   * 
   * @return Should return an array of all version. May be of size 0.
   * @throws VcmFailure - Should be thrown if the version list cannot be retrieved.
   */
  public IVersion[] listVersionMembers() throws VcmFailure {
    // Members are requested with the MC_VERSION meta class.
    MemberLoader loader = new MemberLoader(this, ResourceMetaClass.MC_VERSION, false);
    loader.setLoadParentCachedProperties(true);
    // An array cast checks the runtime type. loadMembers must therefore return an actual
    // IVersion[] array, or this throws ClassCastException.
    return (IVersion[]) loader.loadMembers(getConnectionIdentifier());
  }

}
