/*
 * Extends the macro-layer transaction group with methods that create add, edit, delete, revert,
 * upload and check-in operations. Targets are given as activity-recorded folder items, as a whole
 * activity, or as both, and most methods also take flags such as recursively, force or
 * keepCheckedOut.
 */
package com.dranero.dtr.client.lib.vfs;

import com.dranero.dtr.client.lib.macro.ITransactionGroup;

public interface IVfsTransactionGroup
    extends ITransactionGroup
{
    void createAddOperation(
        IVfsActivityRecordedFolderItem[] vfsFolderItems,
        int destination,
        IVfsActivity activity,
        boolean recursively
    ) throws VfsException;

    /**
     * Edit and add-edit share one signature: items, an int destination, an activity, and the
     * recursively and force flags.
     */
    void createEditOperation(
        IVfsActivityRecordedFolderItem []vfsFolderItems,
        int destination,
        IVfsActivity activity,
        boolean recursively,
        boolean force
    ) throws VfsException;

    void createAddEditOperation(
        IVfsActivityRecordedFolderItem []vfsFolderItems,
        int destination,
        IVfsActivity activity,
        boolean recursively,
        boolean force
    ) throws VfsException;

    /**
     * Differs from the next overload only by the int destination parameter.
     */
    void createDeleteOperation(
        IVfsActivityRecordedFolderItem []vfsFolderItems,
        int destination,
        IVfsActivity activity,
        boolean recursively,
        boolean deletePhysically
    ) throws VfsException;

    void createDeleteOperation(
        IVfsActivityRecordedFolderItem[] vfsFolderItems,
        IVfsActivity activity,
        boolean recursively,
        boolean deletePhysically
    ) throws VfsException;

    /**
     * The three revert overloads take items within an activity, items alone, or a whole activity.
     */
    void createRevertOperation(
        IVfsActivityRecordedFolderItem[] vfsFolderItems,
        IVfsActivity activity
    ) throws VfsException;

    void createRevertOperation(
        IVfsActivityRecordedFolderItem []vfsFolderItems
    ) throws VfsException;

    void createRevertOperation(
        IVfsActivity vfsActivity
    ) throws VfsException;

    void createRevertUnchangedOperation(
        IVfsActivity activity
    ) throws VfsException;

    /**
     * Unlike the other methods here, these three upload and check-in methods declare no checked
     * VfsException.
     */
    void createUploadOperation(
        IVfsActivityRecordedFolderItem[] vfsFolderItems,
        boolean keepCheckedOut
    );

    void createActivityUploadOperation(
        IVfsActivity vfsActivity,
        boolean keepCheckedOut
    );

    void createActivityCheckInOperation(
        IVfsActivity vfsActivity,
        boolean keepCheckedOut
    );
}
