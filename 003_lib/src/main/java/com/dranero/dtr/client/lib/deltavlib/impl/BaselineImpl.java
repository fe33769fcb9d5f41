package com.dranero.dtr.client.lib.deltavlib.impl;

import com.dranero.dtr.client.lib.deltavlib.IBaseline;
import com.dranero.dtr.client.lib.deltavlib.IBaselineDiff;
import com.dranero.dtr.client.lib.deltavlib.ICollection;
import com.dranero.dtr.client.lib.deltavlib.VcmFailure;
import com.dranero.dtr.client.lib.deltavlib.connection.IConnectionIdentifier;
import com.dranero.dtr.client.lib.deltavlib.properties.DAV;
import com.dranero.dtr.client.lib.deltavlib.properties.IPropertyNameIterator;

public class BaselineImpl extends VersionImpl implements IBaseline {
  protected IPropertyNameIterator getInitialPropertyNames() {
    // The IBaseline class is looked up once and cached in a static field, so later calls reuse it.
    return getInitialPropertyNames(iBaselineClass == null ? iBaselineClass = loadClass("com.dranero.dtr.client.lib.deltavlib.IBaseline")
                                                         : iBaselineClass);
  }

  public BaselineImpl(IConnectionIdentifier connectionId, String decodedResourcePath) throws InvalidPathException {
    super(connectionId, decodedResourcePath);
  }

  public ICollection getBaselineCollection() throws VcmFailure {
    // Resolves the DAV baseline-collection property and returns it as a collection resource.
    return (ICollection) getResource(DAV.BASELINE_COLLECTION, ResourceMetaClass.MC_COLLECTION);
  }

  public IBaseline[] getSubbaselineSet() throws VcmFailure{
    return null;
  }

  public IBaselineDiff[] compareTo(IBaseline refBaseline) throws VcmFailure {
    throw new UnsupportedOperationException("not implemented");
  }

  static Class iBaselineClass;

  /**
   * Turns the checked ClassNotFoundException into NoClassDefFoundError, so a missing interface
   * fails as a linkage error and callers need no catch.
   */
  static Class loadClass (String name) {
    try {
      return Class.forName(name);
    } catch (ClassNotFoundException x) {
      throw new NoClassDefFoundError(x.getMessage());
    }
  }
}
