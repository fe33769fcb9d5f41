package com.dranero.dtr.client.lib.vfs;

    /** Use {@link IVersionedFileSystemManager#addVersionListener(IVfsVersionListener)}
     * to be aware of version changes. */
public interface IVfsVersionListener2
    extends IVfsVersionListener
{
        /** It's called by version manager in case, state related to a version
         *  in an activity has changed, containing marks of whether version was
         *  changed, whether something in new version colides with the repository
         *  and whether it collides with local workspace. */
    public void stateOnActivityElementChanged(
        IVfsActivityElement activityElement
    );

}
