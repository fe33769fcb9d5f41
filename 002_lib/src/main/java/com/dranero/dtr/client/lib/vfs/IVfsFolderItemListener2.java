/*
 * Adds a content-change callback to the folder item listener, reporting the changed path, its
 * manager and a reason.
 */
package com.dranero.dtr.client.lib.vfs;

public interface IVfsFolderItemListener2 extends IVfsFolderItemListener {

    void contentChanged(String path, IVersionedFileSystemManager manager, ContentChangeReasons reason);
    
    /**
     * Enumerates the reasons for a content change; its private constructor makes the six constants
     * the only instances, so reasons can be compared by identity.
     */
    class ContentChangeReasons {
        
        public static final ContentChangeReasons ADDED = new ContentChangeReasons("ADDED");
        public static final ContentChangeReasons UPDATED = new ContentChangeReasons("UPDATED");
        public static final ContentChangeReasons REMOVED = new ContentChangeReasons("REMOVED");
        public static final ContentChangeReasons CHECKED_OUT_FOR_DELETE = new ContentChangeReasons("CHECKED_OUT_FOR_DELETE");
        public static final ContentChangeReasons DOWNLOADED = new ContentChangeReasons("DOWNLOADED");
        public static final ContentChangeReasons REVERTED = new ContentChangeReasons("REVERTED");
        
        /**
         * Label returned by toString, such as "ADDED" for the ADDED constant.
         */
        public final String name;
        
        private ContentChangeReasons(String name) {
            this.name = name;
        }
        
        public String toString() {
            return name;
        }
    }
    
}
