/*
 * Callbacks a VersionTreeControl makes when the user selects versions, a version relation or a
 * workspace path; each call passes the source control with the selected item or items.
 */
package com.dranero.dtr.client.eclipse.ui.vtree;

import com.dranero.dtr.client.lib.vfs.IVfsVersion;
import com.dranero.dtr.client.lib.vfs.IVfsVersionRelation;

public interface VersionSelectionListener
{
    // interface to handle the versionSelelction event triggered on
    // versionTreeControl

    void versionsSelected(VersionTreeControl control, IVfsVersion [] versions);

    void versionRelationSelected(VersionTreeControl control, IVfsVersionRelation versionRelation);

    void workspaceSelected(VersionTreeControl control, String vfsItemPath);
}
