package com.dranero.dtr.client.lib.vfs;

import com.dranero.dtr.client.lib.vfs.impl.VfsVersionSetGroupSelectionCondition;

/**
 * This class represents condition set to filter while getVersionSetsFor or
 * getVersionSetGroup from the repository and possibility to filter version
 * set group set by version set group.
 * If filter equals to null all version set for all type of version set group
 * will be returned.
 * All properties spread in the interface are optional.
 */
public interface IVfsVersionSetGroupSelectionCondition
{
    /**
     * Factory contract behind FACTORY. Its method takes no arguments, so state, type and external
     * state are set afterwards; since all properties are optional, any left unset do not narrow
     * the selection.
     */
    public static interface IVfsVersionSetGroupSelectionConditionFactory
    {
        public IVfsVersionSetGroupSelectionCondition getVersionSetGroupSelectionCondition();
    }

    /**
     * Bound to VfsVersionSetGroupSelectionCondition.FACTORY. Instances are passed to
     * setApplyToMembersOfGroups and setApplyToNoMembersOfGroups, where several conditions are
     * or-ed. The external state is an Integer and can therefore be null.
     */
    public static final IVfsVersionSetGroupSelectionConditionFactory FACTORY =
        VfsVersionSetGroupSelectionCondition.FACTORY;

        /**
    * Specifies version set group state for this version set group.
    * @param versionSetGroupState version set group state.
    */
    public void setVersionSetGroupState( VfsVersionSetGroupState versionSetGroupState )
        throws VfsException;

        /**
    * Returns version set group state for this version set group.
    * @return version set group state.
    */
    public VfsVersionSetGroupState getVersionSetGroupState()
        throws VfsException;

        /**
    * Specifies version set group type for this version set group.
    * @param vsgType version set group type.
    */
    public void setVersionSetGroupType( IVfsVersionSetGroupType vsgType )
        throws VfsException;

        /**
    * Returns version set group type for this version set group.
    * @return version set group type.
    */
    public IVfsVersionSetGroupType getVersionSetGroupType()
        throws VfsException;

        /**
    * Specifies version set group external state for this version set group.
    * @param externalState version set group external state.
    */
    public void setVersionSetGroupExternalState( Integer externalState )
        throws VfsException;


    /**

    * @return version set group external state for this version set group.
    */
    public Integer getVersionSetGroupExternalState()
        throws VfsException;
}
