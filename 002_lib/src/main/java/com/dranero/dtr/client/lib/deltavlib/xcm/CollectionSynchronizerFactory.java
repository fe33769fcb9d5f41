/*
 * Builds a new CollectionSynchronizer on every call, either with its own default setup or with the
 * given CollectionSynchronizerOptions.
 */
package com.dranero.dtr.client.lib.deltavlib.xcm;

import com.dranero.dtr.client.lib.deltavlib.impl.CollectionSynchronizer;

public class CollectionSynchronizerFactory {

  public static ICollectionSynchronizer
      createSynchronizer() {
    return new CollectionSynchronizer();
  }

  public static ICollectionSynchronizer
      createSynchronizer(CollectionSynchronizerOptions aOptions) {
    return new CollectionSynchronizer(aOptions);
  }
}
