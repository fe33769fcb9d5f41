/*
 * Fixed catalogue of message templates for file-system errors, each built from its short text. The
 * numbered placeholders %0, %1 and %2 take their values by position.
 */
package com.dranero.dtr.client.lib.vfs;

import com.dranero.dtr.client.lib.exceptions.ExceptionCategory;

public class VfsExceptionCategory extends ExceptionCategory
{

    /**
     * Private, so only the categories declared below exist.
     */
    private VfsExceptionCategory(
    String sShortText)
    {
        super(sShortText);
    }
    
    /**
     * Takes no values, because its text has no placeholder.
     */
    public static VfsExceptionCategory INTERNAL_ERROR_NO_LOCAL_FILE_AND_NO_DELTAV_RESOURCE_FOR_FOLDER_ITEM = new VfsExceptionCategory("Internal error: no local file and no DeltaV resource for folder item");
    
    public static VfsExceptionCategory NO_MOUNTPOINT_FOR_ADDED_FILE = new VfsExceptionCategory("No MountPoint for added file %0. Please create a MountPoint for the remote resource.");
    public static VfsExceptionCategory NO_MOUNTPOINT_FOR_ADDED_FOLDER = new VfsExceptionCategory("No MountPoint for added folder %0. Please create a MountPoint for the remote resource.");
    public static VfsExceptionCategory NO_MOUNTPOINT_FOR_EDITED_FILE = new VfsExceptionCategory("No MountPoint for edited file %0. Please create a MountPoint for the remote resource.");
    public static VfsExceptionCategory CANT_DELETE_MOUNTPOINT_IF_THERE_ARE_STILL_FILES_SYNCED = new VfsExceptionCategory("Cannot delete mount point if there are still files synced: %0");
    public static VfsExceptionCategory CANT_DELETE_MOUNTPOINT_IF_THERE_ARE_STILL_CHECKED_OUT_RESOURCES = new VfsExceptionCategory("Cannot delete mount point if there are still checked-out resources: %0");
    
    /**
     * Two placeholders: %0 is the mount point and %1 the client.
     */
    public static VfsExceptionCategory MOUNTPOINT_BELONGS_TO_DIFFERENT_CLIENT = new VfsExceptionCategory("The mount point %0 does not belong to client %1.");
    /**
     * Three placeholders, in order: the client id, the item it is for, and the maximum length it
     * exceeds.
     */
    public static VfsExceptionCategory CLIENT_FILTER_TOO_LONG = new VfsExceptionCategory ("The length of the client id (%0) for '%1' exceeds the maximal length (%2).");
    public static VfsExceptionCategory FOLDER_IS_EXCLUDED_BY_FILTER_IN_CLIENT_DEFINITION = new VfsExceptionCategory("'%0' is excluded by filter in client definition");
    public static VfsExceptionCategory NOTFOUND_LOCAL_FILE_AND_RESOURRCE_ON_REPOSITORY = new VfsExceptionCategory("Local file and resource on repository don't exist: %0");
    
    /**
     * %0 names the client whose manager was being initialized.
     */
    public static VfsExceptionCategory PARALLEL_THREAD_ACCESS_DURING_INITIALIZATION_OF_VFS_MANAGER = new VfsExceptionCategory("Parallel thread access during initialization of Vfs Manager for client %0."); 
    public static VfsExceptionCategory OPERATION_CANCELED = new VfsExceptionCategory("The operation was canceled.");
    public static VfsExceptionCategory OPERATION_ABORTED_BY_EXCEPTION = new VfsExceptionCategory("The operation was aborted because: %0."); //Shows the vfs exception message
    /**
     * Has the same text as OPERATION_ABORTED_BY_EXCEPTION, so only the category object tells the
     * two apart. %0 carries the veto cause, where the other carries the exception message.
     */
    public static VfsExceptionCategory OPERATION_CANCELED_BY_VETO = new VfsExceptionCategory("The operation was aborted because: %0."); //Veto cause
}
