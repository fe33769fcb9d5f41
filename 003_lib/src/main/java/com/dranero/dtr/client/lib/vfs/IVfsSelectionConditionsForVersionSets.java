package com.dranero.dtr.client.lib.vfs;

import com.dranero.dtr.client.lib.vfs.impl.VfsVersionSetSelectionConditionForVs;

    /** Class which represents selection condition for only version sets.
     * If filter equal to null version set for all creators and dates
     * will be returned.
     */
public interface IVfsSelectionConditionsForVersionSets
    extends IVfsSelectionConditions
{
    /**
     * Factory contract behind FACTORY. Its method has the same name as the one in the workspace
     * factory; only the return type and the FACTORY constant tell the two apart.
     */
    public static interface IVfsSelectionConditionsForVersionSetsFactory
    {
        public IVfsSelectionConditionsForVersionSets getVersionSetSelectionConditions();
    }

    /**
     * Bound to VfsVersionSetSelectionConditionForVs.FACTORY. The conditions it returns are then
     * narrowed with the setters of this interface and of IVfsSelectionConditions.
     */
    public static final IVfsSelectionConditionsForVersionSetsFactory FACTORY =
            VfsVersionSetSelectionConditionForVs.FACTORY;

        /** The selection condition {@link IVfsSelectionConditionsForVersionSets}
         *  contains propagation list substructure or not.
         *  This condition is used just for local workspaces.
         *  @param set true if the propagation list substructure should be
         *  contained.
         */
    public void setReturnPropagationLists( boolean set )
        throws VfsException;

        /** @return true if the propagation list substructure should be
         *  contained.
         *  This condition is used just for local workspaces.
         */
    public boolean getReturnPropagationLists()
        throws VfsException;

        /** The selection condition should return also all files of the version
         *  set.
         *  This condition is used just for remote workspaces.
         *  @param set true if files of the version set should be contained.
         */
    public void setContainingFiles( boolean set )
        throws VfsException;

        /** @return true if the files of version sets should be also contained.
         *  This condition is used just for remote workspaces.
         */
    public boolean getContainingFiles()
        throws VfsException;

        /** Sets the flag, that defines, that only closed version sets
         *  should be returned. */
    public void setClosedVersionSetsOnly( boolean isClosedVersionSetsOnly );

        /** @return the flag, that defines, that only closed version sets
         *  should be returned. */
    public boolean getClosedVersionSetsOnly();
}
