/*
 * Represents a baseline version on top of VersionImpl. It limits the properties requested up front
 * to those chosen for the IBaseline interface, and it reaches its baseline collection through the
 * DAV baseline-collection property.
 */
package com.dranero.dtr.client.lib.deltavlib.impl;

import com.dranero.dtr.client.lib.deltavlib.IBaseline;
import com.dranero.dtr.client.lib.deltavlib.IBaselineDiff;
import com.dranero.dtr.client.lib.deltavlib.ICollection;
import com.dranero.dtr.client.lib.deltavlib.VcmFailure;
import com.dranero.dtr.client.lib.deltavlib.connection.IConnectionIdentifier;
import com.dranero.dtr.client.lib.deltavlib.properties.DAV;
import com.dranero.dtr.client.lib.deltavlib.properties.IPropertyNameIterator;

public class BaselineImpl extends VersionImpl implements IBaseline {
  /**
   * Picks the initial property names by the IBaseline interface, so the first property fetch for a
   * baseline is keyed to that type.
   */
  protected IPropertyNameIterator getInitialPropertyNames() {
    return getInitialPropertyNames(IBaseline.class);
  }

  public BaselineImpl(IConnectionIdentifier connectionId, String decodedResourcePath) throws InvalidPathException {
    super(connectionId, decodedResourcePath);
  }

  public ICollection getBaselineCollection() throws VcmFailure {
    // Resolves the resource that the baseline-collection property points to, asks for the
    // collection meta class, and casts the result to ICollection.
    return (ICollection) getResource(DAV.BASELINE_COLLECTION, ResourceMetaClass.MC_COLLECTION);
  }

  public IBaseline[] getSubbaselineSet() throws VcmFailure{
    return null;
  }

  public IBaselineDiff[] compareTo(IBaseline refBaseline) throws VcmFailure {
    throw new UnsupportedOperationException("not implemented");
  }
}
