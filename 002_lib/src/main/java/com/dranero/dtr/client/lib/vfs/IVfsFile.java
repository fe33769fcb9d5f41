package com.dranero.dtr.client.lib.vfs;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Representation of a file item in the client.
 */
public interface IVfsFile extends IVfsActivityRecordedFolderItem {
    
    /**
     * Returns an input stream for reading the content of the file.
     *
     * @return the input stream for reading the content of the file
     * @see #getContent(java.io.OutputStream)
     */
    InputStream getContent() throws VfsException;

    /**
     * Write content to <tt>out</tt>.
     * If the file's content is stored locally, the content is written to
     * <tt>out</tt>, otherwise it is retrieved from server and written to
     * <tt>out</tt>.
     *
     * @param out output stream to write to
     * @see #temporaryGetContent(OutputStream) 
     */
    void getContent(OutputStream out) throws VfsException;

    /**
     * Liefert die Laenge des Inhalts in Bytes.
     *
     * @throws VfsException wenn ein Fehler auftritt
     *
     */
    long getLength() throws VfsException;

    /**
     * Liefert den MIME-Type des Inhalts.
     *
     * @throws VfsException wenn ein Fehler auftritt
     *
     */
    String getMimeType() throws VfsException;
    
    /**
     * Write the current version of the file to the given
     * outputstream.
     * <p>
     * This is a special variant of getContent().
     * </p>
     * 
     * @param out the output stream
     * @throws VfsException
     */
    public void temporaryGetContent(OutputStream out) throws VfsException;
    
    /**
     * Downloads files to a specific branchsequence
     */
    void syncToBranchSequenceNumber(String bsn) throws VfsException;
    /**
     * Downloads files to a specific branchsequence
     */
    void syncToBranchSequenceNumber(int bsn) throws VfsException;
    
    /**
     * Returns if the file was manually set writable after checkout
     */
    boolean wasManuallySetWritable();
    
    /**
     * Returns whether the file has an integrate conflict.
     */
     boolean hasIntegrateConflict();
}
