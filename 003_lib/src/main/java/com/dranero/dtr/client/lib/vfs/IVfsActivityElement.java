package com.dranero.dtr.client.lib.vfs;

import java.util.Date;

    /** This interface is common super interface for items belonging
        to an activity and for activities themselves.
        It represents images of elements registered to the helper
        activity (e.g. "staging activity") */
public interface IVfsActivityElement
    extends IVfsImmutablePropertySupport
{
        /** @return an instance of {@link IVfsActivityRecordedFolderItem} that
         *  was recorded into image activity in the past.
         */
    public IVfsActivityRecordedFolderItem getAsActivityRecordedFolderItem();
    
        /** @return an instance of {@link com.dranero.dtr.client.lib.vfs.IVfsVersion}
         *  that was recorded into image activity in the past.
         */
    public IVfsVersion getAsVersion();

    /**
     * Declares VfsException, as getLastModifiedDate does. Callers must handle the checked
     * exception for these two getters.
     */
    public String getAuthor()
        throws VfsException;

    /**
     * The date comes with the same checked VfsException as getAuthor.
     */
    public Date getLastModifiedDate()
        throws VfsException;

    /**
     * Unlike getAuthor and getLastModifiedDate, this getter declares no checked exception.
     */
    public String getLastModifier();

        /** Return the path of related object relative to the related
            workspace, in the same sense as returned by
            {@link IVfsFolderItem#getWorkspaceRelativePath}. */
    public String getWorkspaceRelativePath();

        /** @return <code>true</code> if the related object was registered
            deleted in this activity. */
    public boolean isDeleted();

        /** @return <code>null</code> if no activities know this element,
            otherwise list of activities containing this element. */
    public IVfsActivity[] getActivities();

        /** @return <code>null</code> if this element was deleted, otherwise
            reference to workspace containing the current version of this
            element. */
    public IVfsWorkspace getWorkspace();

        /** Returns URL of the containing workspace, works even for deleted
         *  items.
         */
    public String getWorkspaceUrl()
        throws VfsException;

        /** @return <code>true</code> if this element is a local image, that
            doesn't materialize a repository version or workspace state.
            ... for example, if this activity element is representing a folder
            item created in recorded state in the helper activity.
            Only such elements can take part in operations of the local file
            system manager. */
    public boolean isInvalid();

        /** @return <code>true</code> if the element is clashing with a
         *  remote element having the same URL after the check-in */
    public boolean hasLocalRemoteNameClash();

        /** @return <code>true</code> if the element would have to be somehow
            merged if it was checked in. */
    public boolean hasCheckinCollision();


}
