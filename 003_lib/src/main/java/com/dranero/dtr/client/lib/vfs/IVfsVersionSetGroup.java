package com.dranero.dtr.client.lib.vfs;

       /**
    * Interface describes version set group. Version set group can contain
    * more than one version set in one workspace. You can identify any
    * version set group via its {@link IVfsVersionSetGroupType} and
    * name.
    */
public interface IVfsVersionSetGroup
{
        /** @return version set group type of this version set group. */
    public IVfsVersionSetGroupType getType()
        throws VfsException;

        /** @return version set group name for this version set group. */
    public String getName()
        throws VfsException;

       /** Specifies version set group type for this version set group.
         *  @param versionSetGroupType version set group type.
         */
    public void setType( IVfsVersionSetGroupType versionSetGroupType )
        throws VfsException;

        /** Return output audit related version set group activity state value.
         *  @return version set group state.
         *  The value VfsVersionSetGroupState_state "CLOSED" or "OPEN" has also
         *  a defined logical meaning. */
    public VfsVersionSetGroupState getState()
        throws VfsException;

        /** Specifies version set group state for this version set group.
         *  @param state version set group state. */
    public void setState( VfsVersionSetGroupState state )
        throws VfsException;

        /** Return output audit related external version set group activity state value.
         *  Up-copied state value defined by client.
         *  @return version set group external state. */
    public Integer getExternalState()
        throws VfsException;

        /** Specifies version set group external state for this version set group.
         *  @param externalState external state. */
    public void setExternalState( Integer externalState )
        throws VfsException;

        /**
    * Returns all the elements held by the version set group. Each element
    * has its version set member information.
    * @return an array of all the elements held by the version set group.
    * @see IVfsVersionSetGroupElement
    */
    public IVfsVersionSetGroupElement[] getMembers()
        throws VfsException;

        /**
    * Returns version set which is representative for this version set group.
    * @return representative version set member of this version set group.
    */
    public IVfsVersionCollection getBaseVersionSet()
        throws VfsException;
}
