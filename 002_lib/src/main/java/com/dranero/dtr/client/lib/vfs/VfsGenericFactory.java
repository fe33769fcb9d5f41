package com.dranero.dtr.client.lib.vfs;

import com.dranero.dtr.client.lib.protocol.IConnectionTemplate;
import com.dranero.dtr.client.lib.protocol.templates.ITemplateProvider;
import com.dranero.dtr.client.lib.protocol.templates.InvalidTemplateIDException;
import com.sap.tc.logging.Location;
import com.dranero.dtr.client.lib.util.LogUtil;
import com.dranero.dtr.client.lib.vfs.config.Configuration;
import com.dranero.dtr.client.lib.vfs.impl.VfsCollisionQuery;
import com.dranero.dtr.client.lib.vfs.impl.VfsRevision;
import com.dranero.dtr.client.lib.vfs.impl.VfsVersionGraph;

import java.net.MalformedURLException;

/**
 * Generic factory for VFS (non API) classes for use within VFS and by other clients.  
 * 
 */
public class VfsGenericFactory {

    /**
     * Used only to log exceptions that getConnectionTemplate catches and does not rethrow.
     */
    private static final Location LOCATION = Location.getLocation(VfsGenericFactory.class);

    /**
     * Allows getting an IVfsVersionGraph for a IVfsVersionHistory
     * 
     * @param vh the VersionHistory from which the VersionGraph will be created.
     * @return The created VfsVersionGraph
     */
    public static IVfsVersionGraph createVersionGraph(IVfsVersionHistory vh) {
        return new VfsVersionGraph(vh);
    }

    /**
     * Creates an IVfsRevision representing an object with all attributes
     * needed to work with IVfsVersionGraph.
     *  
     * @param vfsVersion the  IVfsVersion representing a public version (non workspace version)
     * @param revNumber  the revision number, ISN, of the IVfsVersion
     * @param workspacePath  the workspace path passed to the revision
     * @return the created VfsRevision
     */
    public static IVfsRevision createVfsRevision ( 
    		IVfsVersion vfsVersion, 
    		int revNumber, 
    		String workspacePath) 
    {
        return new VfsRevision(vfsVersion, revNumber, workspacePath);
    }
    
    /**
     * Creates a collision query to get the current not yet resolved collisions (a-knots).
     * 
     * @return A VfsCollisionQuery.
     */
    public static IVfsCollisionQuery createCollisionQuery(){
    	return new VfsCollisionQuery();
    }
    
    /**
     * Returns the TemplateProvider to be used with Vfs.
     * 
     * @return TemplateProvider The reference to the TemplateProvider
     */
    public static ITemplateProvider getTemplateProvider() {
        return com.dranero.dtr.client.lib.vfs.config.impl.Configuration.getTemplateProvider();
    }
    
    /**
     * Returns the first ConnectionTemplate that match to the server address specified
     * by serverURL.
     * <br>
     * 
     * @param serverURL The url of the DTR-Server
     * 
     * @return A floatingConnectionTemplate that can be used for connections to a DTR-Server, or null if no template was found
     */
    public static IConnectionTemplate getConnectionTemplate(String serverURL){
        // Stays null if the URL is malformed, if nothing matches, or if the first ID is rejected.
        IConnectionTemplate result = null;
        ITemplateProvider templateProvider = getTemplateProvider();
        
        int[] templateIDs = null;
        
        try {

            templateIDs = templateProvider.searchTemplate(serverURL);

        } catch (MalformedURLException e) {
            // A malformed URL is logged and not rethrown. templateIDs stays null and the method
            // returns null.
            LogUtil.logCaughtException(LOCATION, e);
        }

        // Handles both a null result and an empty array, so no match returns null instead of
        // failing.
        if (templateIDs != null && templateIDs.length > 0) {
            
            try {
                
                // Only the first match is used, even when several templates fit the URL.
                result = templateProvider.getConnectionTemplate(templateIDs[0]);
                
            } catch (InvalidTemplateIDException e) {
                LogUtil.logCaughtException(LOCATION, e);
            }
        }

        return result;
    }
    

}
