/*
 * Mutable holder through which an anonymous Runnable hands back a merge version.
 */
package com.dranero.dtr.client.eclipse.ui.conflict;

import com.dranero.dtr.client.lib.vfs.IVfsMergeVersion;

class MergeVersionHolder {
    public IVfsMergeVersion fMergeVersion;
}
