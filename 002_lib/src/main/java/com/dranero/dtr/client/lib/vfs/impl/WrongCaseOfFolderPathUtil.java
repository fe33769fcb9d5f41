package com.dranero.dtr.client.lib.vfs.impl;

import com.sap.tc.logging.Location;
import com.dranero.dtr.client.lib.protocol.util.LogUtil;
import com.dranero.dtr.client.lib.vfs.IVfsContext;
import com.dranero.dtr.client.lib.vfs.VfsException;
import com.dranero.dtr.client.lib.vfs.fileservice.IVirtualFile;

import java.io.IOException;

/**
 * Keeps folder spellings that differ from their canonical form. A local write records the pair
 * canonical to absolute in the context, and path resolution maps a canonical folder back to the
 * recorded spelling.
 */
class WrongCaseOfFolderPathUtil {
    
    private static final Location LOCATION = Location.getLocation(WrongCaseOfFolderPathUtil.class);

    static void rememberWrongCaseOfFolderPathAfterLocalWrite(IVfsContext context, IVirtualFile file) {
        
        // check whether value returned for path contains the correct path, if not add the path to the config

        IVirtualFile dir = (file.isFile()) ? file.getParentFile() : file;
        
        try {
            String canonicalLocalDirectoryName = dir.getCanonicalPath();          
            String absoluteLocalFoldername = dir.getAbsolutePath();        
            
            // check whether there might be a directory name with different case
            if (!canonicalLocalDirectoryName.equals(absoluteLocalFoldername)) {            
                // Keyed by the canonical path, which is the form getResolvedAbsoluteLocalPath
                // looks up.
                context.storeWrongAbsoluteLocalFolderpath(canonicalLocalDirectoryName, absoluteLocalFoldername);
            }
            
        } catch (IOException e) {           
            LogUtil.logException(LOCATION, new VfsException("Could not get canonical path for " + dir.getAbsolutePath(), e));
        } 
    }
    
    static String getResolvedAbsoluteLocalPath(IVfsContext context, IVirtualFile virtualFile) throws VfsException  {

        String absoluteLocalPath = null; // result
        try {
            // Computed before the existence check, so an IOException fails the call even for a
            // file that does not exist.
            absoluteLocalPath = virtualFile.getCanonicalPath();
        } catch (IOException x) {
            throw new VfsException("Could not get canonical filename for '" + virtualFile.getAbsolutePath() + "'", x);
        }
        // Missing files are never resolved through the context.
        if (!virtualFile.exists()) { // does not exist
            return absoluteLocalPath;
        } else {
            String folderPath = absoluteLocalPath;

            if (virtualFile.isFile()) { // is a file not a directory -> use parent folder for resolving path
                try {
                    folderPath = virtualFile.getParentFile().getCanonicalPath();
                } catch (IOException e) {
                   throw new VfsException("Could not get canonical filename.", e);
                }
            }
            
            String correctLocalFolderPath = context.resolveWrongAbsoluteLocalFolderpath(folderPath);
            // Null means no spelling was recorded for this folder, so the canonical path is
            // returned.
            if (correctLocalFolderPath != null) {
                // use name of the original virtual file - we are interested in the file name not the folder name
                absoluteLocalPath = virtualFile.isFile()
                        ? (correctLocalFolderPath + virtualFile.getFileService().getSeparatorChar() + virtualFile.getName())
                        : correctLocalFolderPath;
            }
            return absoluteLocalPath;   // result
        }
    }
}
