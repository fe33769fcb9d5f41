package com.dranero.dtr.client.lib.vfs;

import java.util.Iterator;

/**
 * Helper service class for displaying actions performed on VFS Objects.
 */
public interface IVfsActionRecorder {


    /**
     * Describes a performed action.
     */
    interface ActionEntry {


        /**
         * Set type constant for unknown types.
         */
        final int TYPE_UNKNOWN = 0;

        /**
         * Set type constant for files with no special (non-activity) properties.
         */
        final int TYPE_FILE = 1;

        /**
         * Set type constant for generic folders
         */
        final int TYPE_FOLDER = 2;

        /**
         * Set type constant for Activities
         */
        final int TYPE_ACTIVITY = 3;

        /**
         * Filter constant for searching all types
         */
        final int TYPE_ANY = -1;


        /**
         * @return one of the {@link VfsActionType} constants
         */
        VfsActionType getType();

        /**
         * @return the time the action happened in milliseconds since 1970. To get a reasonable date, hand it to a DateFormat
         */
        long getTimestamp();

        /**
         * <i>Optional feature</i> - may return <code>null</code> if not supported. 
         * @return the involved object, e.g. for immediate actions on it
         */
        Object getInvolvedObject();

        /**
         * @return the involved description that can be used by a GUI if displayed
         */
        String getInvolvedDescription();

        /**
         * Describes the involved object as being a folder, file or activity.
         * 
         * @return one of TYPE_* constants
         */
        int getInvolvedType();

        /**
         * <i>Optional feature</i>.
         * @return the involved size if memorized for this action
         */
        long getInvolvedFileSize();

        /**
         * <i>Optional feature</i> - may return <code>null</code> if not supported.
         * contains additional information text about how the action type was performed, e.g. ERROR_STATUS reasons
         * @return the details or null
         */
        String getDetails();

        /**
         * @return the action result status
         */
        VfsActionStatus getStatus();
    }


    /**
     * returns all the recent performed actions to be shown.
     * @param from since when is this action entry valid
     * @param until until when is this action entry valid
     * @return list of action entries
     */
    Iterator getActionEntries( final VfsActionType actionType, final VfsActionStatus withStatus, final int involvedItemType, final long from, final long until );

    /**
     * starts recording actions
     */
    void start();

    /**
     * finish recording of any actions. Clients should always call this after an {@link #start()}.
     */
    void finish();

    /**
     * Registered listeners receive entries through IVfsActionRecorderListener.logEntry.
     */
    void addActionRecorderListener( IVfsActionRecorderListener vfsActionRecorderListener );

    /**
     * Counterpart of addActionRecorderListener.
     */
    void removeActionRecorderListener( IVfsActionRecorderListener vfsActionRecorderListener );

}
