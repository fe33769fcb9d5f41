package com.dranero.dtr.client.lib.deltavlib.impl;

import com.dranero.dtr.client.lib.deltavlib.impl.util.PropertyNameIterator;
import com.dranero.dtr.client.lib.deltavlib.properties.IPropertyNameIterator;

/**
 * Implementation of <code>PropertyExpander</code> that loads only an explicitly
 * selected set of properties, or none if no selection is given.
 */
class SelectivePropertyExpander extends PropertyExpander {
  /**
   * This may be null, meaning that no properties are selected.
   */
  private String[] selectProperties;

  public SelectivePropertyExpander(String path,
                                   String propToExpand, String[] propertiesToLoad,
                                   ResourceMetaClass metaClass) {
    super(path, propToExpand, metaClass);
    // The array is stored as given without a copy, so later changes by the caller are seen here.
    selectProperties = propertiesToLoad;
  }

  protected IPropertyNameIterator getPropertiesToLoad() {
    // A null selection yields the empty iterator, so the expander loads no properties rather than
    // failing.
    return selectProperties != null ? new PropertyNameIterator(selectProperties)
        : PropertyNameIterator.EMPTY_ITERATOR;
  }
}
