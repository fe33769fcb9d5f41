/*
 * Wraps a filter for the include category of the filter tree. It reads the path once at
 * construction and rejects a null filter.
 */
package com.dranero.dtr.client.eclipse.ui.clientConfig;

import com.dranero.dtr.client.lib.vfs.config.IFilter;

class IncludeFilter {
  public final IFilter filter;
  public final String path;

  public IncludeFilter(IFilter filter) {
    if(filter==null)
      throw new IllegalArgumentException("Could not initialize IncludeFilter because argument is null.");
    this.filter=filter;
    this.path=filter.getFilterPath();
  }
}
