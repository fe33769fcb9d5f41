package com.dranero.dtr.client.eclipse.ui.clientConfig;

import com.dranero.dtr.client.lib.vfs.config.IFilter;

/**
 * A tuple holding a filter and its filter path.
 */
class ExcludeFilter {
    
    public final IFilter filter;
    
    public final String path;
    
    /**
     * Creates an exclude filter for the given filter.
     */
    public ExcludeFilter(IFilter filter) {
        // A null filter is rejected here rather than failing on the getFilterPath() call below.
        if (filter == null) {
            throw new IllegalArgumentException("Could not initialize ExcludeFilter because argument is null.");
        }
        this.filter = filter;
        // The path is read once, so this tuple keeps the value the filter reported at
        // construction.
        path = filter.getFilterPath();
    }
    
}
