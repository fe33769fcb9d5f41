/*
 * Uploads the elements of an activity one by one. Unforced, it collects the elements the activity
 * selects into a list; forced, it takes the elements from the open activity. Each element is
 * macro-locked to this operation, then a file gets an unconditional upload and a folder a forced
 * upload, and the first failure stops the loop with an exception naming that element.
 */
package com.dranero.dtr.client.lib.vfs.impl;

import com.dranero.dtr.client.lib.macro.impl.OperationType;
import com.dranero.dtr.client.lib.vfs.IVfsActivity;
import com.dranero.dtr.client.lib.vfs.IVfsActivityRecordedFolderItem;
import com.dranero.dtr.client.lib.vfs.IVfsFile;
import com.dranero.dtr.client.lib.vfs.VfsException;

import java.util.ArrayList;
import java.util.List;

public class VfsActivityUploadOperation extends VfsOperation {
    
    public VfsActivityUploadOperation(IVfsActivity activity, boolean forced) {
        super(null, activity, OperationType.UPLOAD_ACTIVITY_OPERATION, forced);
    }

    public void perform() throws VfsException {
    	boolean uploadSuccessful = false;

    	if(!m_forceOperation) {
    		List includeChildren = new ArrayList();
    		((VfsActivity)m_activity).getElementsToUpload(includeChildren);
    		// Every collected element must be an IVfsFile, or toArray throws ArrayStoreException.
    		m_folderItems =  (IVfsActivityRecordedFolderItem[]) 
    			includeChildren.toArray(new IVfsFile[includeChildren.size()]);
    	} else {
            m_folderItems = ((VfsActivity)m_activity).getElementsFromOpenActivity();
    	}

    	final int size = m_folderItems.length;
        for (int i = 0; i < size; i++) {
            IVfsActivityRecordedFolderItem folderItem = m_folderItems[i];
            ((VfsActivityRecordedFolderItem)folderItem).setMacroLock(true, this);
            if(folderItem.asFile() != null) {
                uploadSuccessful = ((VfsFile)folderItem).pureUnconditionalFileUpload();
            }
            //folder
            else if(folderItem.asFolder() != null) {
                folderItem.forceUpload();
                uploadSuccessful = true;
            }   
            
            // The flag carries over between iterations, so an element that is neither a file nor a
            // folder is judged by the previous element's result, and fails if it comes first.
            if (!uploadSuccessful) {
                throw new VfsException("Uploading file failed" + ": " + folderItem.getName());
            }
        }
    }
}
