package com.dranero.dtr.client.lib.vfs;

/**
 * Base interface for folder items that contain other folder items.
 */
public interface IVfsGenericFolder extends IVfsFolderItem {
    /**
     * SEPARATOR_CHAR and SEPARATOR must stay the same character, because code may use either one.
     */
    char SEPARATOR_CHAR        = '/';
    String SEPARATOR              = "/";

    /**
     * Holt alle Dateien und Unterordner des 
     * aktuellen Ordners vom Server - egal ob lokal vorhanden oder nicht.
     */
    IVfsFolderItem[] refreshFolderItems() throws VfsException;
    
    /**
     * Gibt alle Dateien und Unterordner des 
     * aktuellen Ordners zurueck.
     */
    IVfsFolderItem[] getFolderItems() throws VfsException;
    
    /**
     * May throw VfsException, like the item listing methods above.
     */
    boolean isEmpty() throws VfsException;
    
}
