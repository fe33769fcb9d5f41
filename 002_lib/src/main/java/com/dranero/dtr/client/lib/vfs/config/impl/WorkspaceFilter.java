/*
 * Subclass of FolderFilter that adds no behavior, passing filter path and type through unchanged.
 */
package com.dranero.dtr.client.lib.vfs.config.impl;

import com.dranero.dtr.client.lib.vfs.VfsFilterType;

class WorkspaceFilter extends FolderFilter {

    WorkspaceFilter(String filterPath, VfsFilterType type) {
        super(filterPath, type);
    }
}
