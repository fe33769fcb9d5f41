package com.dranero.dtr.client.lib.vfs;

import com.dranero.dtr.client.lib.vfs.impl.VfsVersionSetSelectionConditionForWsp;

    /** Class which represents selection condition for workspaces.
     * If filter equal to null all workspaces for all creators and modifiers
     * will be returned.
     */
public interface IVfsSelectionConditionsForWorkspaces
    extends IVfsSelectionConditions
{
    public static interface IVfsSelectionConditionsForWorkspacesFactory
    {
        public IVfsSelectionConditionsForWorkspaces getVersionSetSelectionConditions();
    }

    /**
     * Bound to VfsVersionSetSelectionConditionForWsp.FACTORY. Its method shares the name
     * getVersionSetSelectionConditions with the version-set variant but returns workspace
     * conditions.
     */
    public static final IVfsSelectionConditionsForWorkspacesFactory FACTORY =
            VfsVersionSetSelectionConditionForWsp.FACTORY;
}
