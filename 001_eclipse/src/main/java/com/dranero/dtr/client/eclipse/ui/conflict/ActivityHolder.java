/*
 * Mutable holder through which an anonymous Runnable hands back its chosen activity.
 */
package com.dranero.dtr.client.eclipse.ui.conflict;

import com.dranero.dtr.client.lib.vfs.IVfsActivity;

class ActivityHolder {
    public IVfsActivity fActivity;
}
