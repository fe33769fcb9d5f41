package com.dranero.dtr.client.lib.vfs;

    /** Generic collection of versions, i.e. Workspace, Propagation List or Activity */
public interface IVfsVersionCollection
{
    /** @return IVfsWorkspace for simple collections
    */
    public IVfsWorkspace getAsWorkspace();

    /** @return IVfsPropagationList for simple collections
    */
    public IVfsPropagationList getAsPropagationList();

    /** @return IVfsActivity for simple collections
    */
    public IVfsActivity getAsActivity();

    /** Returns workspace path only if available.
     */
    public String getPathOfInvisibleWorkspace();
}
