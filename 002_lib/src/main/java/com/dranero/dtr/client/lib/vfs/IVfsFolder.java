package com.dranero.dtr.client.lib.vfs;

/**
 * Representation of a folder.
 */
public interface IVfsFolder extends IVfsActivityRecordedFolderItem, IVfsGenericFolder {

    /**
     * Creates a subfolder of the current folder
     *
     * @param name - Name der Subfolder
     *
     * @return the subfolder
     */
    IVfsFolder createSubFolder(String name, IVfsActivity activity);

    /**
     * Returns an ambiguous clone of the local folder if the local folder is ambiguous.
     *
     * @return an ambiguous clone of this local folder if a remote folder exists at the same
     * path to that local folder and if the remote folder is classified
     * as ambiguous, else null
     */
    IVfsAmbiguousFolder createAmbiguousClone();
    
    /**
     * createTransfers is a plain int code, not a typed value.
     */
    void createAndCheckout(IVfsActivity activity, int createTransfers) throws VfsException;
        
    /**
     * conflictPolicy is a plain int code. The overload below adds a probe flag.
     */
    void checkOutForEdit(IVfsActivity activity, int conflictPolicy) throws VfsException;
    
    void checkOutForEdit(IVfsActivity activity, int conflictPolicy, boolean probe) throws VfsException;
    
    /**
     * Checked against the server, so it may throw VfsException.
     */
    boolean hasCheckedOutFolderItems() throws VfsException;
	
    /**
     * Resetting and setting the lock both take the number of items in the activity.
     */
    void resetExclusiveCheckoutLock(int numberOfItemsInActivity) throws VfsException;
    
    void setExclusiveCheckoutLock(int numberOfItemsInActivity) throws VfsException;

    /**
     * When the flag is true, messages are printed for the first local-only item found.
     */
    boolean areLocalOnlyItemsBelow(boolean printMessagesOfFirstItem) throws VfsException;
    
    /**
     * Same search as areLocalOnlyItemsBelow, but returns the local paths instead of a yes/no
     * answer.
     */
    String[] getLocalPathsOfLocalOnlyItemsBelow(boolean printMessagesOfFirstItem) throws VfsException;

}
