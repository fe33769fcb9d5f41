/*
 * Eclipse team provider that binds a workspace project to a DTR client definition and supplies the
 * versioned file system manager for it. The client definition name arrives through a session
 * property when the project is mapped and is then kept as a persistent project property.
 * getVFSManager resolves that name through the configuration to a client, its context and a
 * manager, caching the result until it is released. The provider also hands out its own file
 * modification validator and move/delete hook, and keeps a static set of move/delete hooks shared
 * by all instances.
 */
package com.dranero.dtr.client.eclipse;

import com.dranero.dtr.client.lib.protocol.util.LogUtil;
import com.sap.tc.logging.Location;
import com.dranero.dtr.client.eclipse.vfs.VfsManagerProvider;
import com.dranero.dtr.client.eclipse.workspaceMonitor.DAVFileValidatior;
import com.dranero.dtr.client.eclipse.workspaceMonitor.DAVMoveDeleteHook;
import com.dranero.dtr.client.lib.util.Logbook;
import com.dranero.dtr.client.lib.vfs.IVersionedFileSystemManager;
import com.dranero.dtr.client.lib.vfs.IVfsContext;
import com.dranero.dtr.client.lib.vfs.IVfsFolderItem;
import com.dranero.dtr.client.lib.vfs.VfsException;
import com.dranero.dtr.client.lib.vfs.config.Configuration;
import com.dranero.dtr.client.lib.vfs.config.IClient;

import java.util.HashSet;
import java.util.Set;

import org.eclipse.core.resources.IFileModificationValidator;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.team.IMoveDeleteHook;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.QualifiedName;
import org.eclipse.team.core.RepositoryProvider;

public class DAVTeamProvider extends RepositoryProvider {

    /**
     * Session property key that carries the client definition name from
     * BluebirdPlugin.associateProjectWithDTR to configureProject.
     */
    public final static QualifiedName PROJECT_CONFIGURATION_PROPERTIES = new QualifiedName(BluebirdPlugin.PLUGIN_ID, "config.properties");
    /**
     * Persistent property key under which the client definition name is stored, so the mapping
     * survives workbench restarts.
     */
    public final static QualifiedName DTR_CLIENTDEF_NAME = new QualifiedName(BluebirdPlugin.PLUGIN_ID, "dtr.clientdef.name");

    /**
     * Cached manager: rebuilt by getVFSManager when null or released, and cleared by deconfigure.
     */
    private IVersionedFileSystemManager m_vfsManager = null;

    private static final Location LOCATION = Location.getLocation(DAVTeamProvider.class);
    private IMoveDeleteHook fMoveDeleteHook;
    private IFileModificationValidator fValidator;

    public void configureProject() throws CoreException {
        String clientDefName = (String)getProject().getSessionProperty(DAVTeamProvider.PROJECT_CONFIGURATION_PROPERTIES);

        // Without a name, only an error is logged and no exception is thrown, so the project is
        // still mapped but getVFSManager will return null.
        if (clientDefName != null) {

            getProject().setPersistentProperty(DTR_CLIENTDEF_NAME, clientDefName);
        } else {
            Logbook.getErrorChapter().println("Unable to associate project " + getProject().getName() + " with DAVTeamProvider - no clientDefName was specified.");
        }
        getProject().setSessionProperty(DTR_CLIENTDEF_NAME, null);
    }

    public void deconfigure() {
        try {
            m_vfsManager = null;
            // Clearing the persistent name makes getClientDefName return null, so getVFSManager
            // returns null from then on.
            getProject().setPersistentProperty(DTR_CLIENTDEF_NAME, null);
        } catch (CoreException deconfigurationProblem) {
            Logbook.getErrorChapter().println("Unable to deconfigure project: " +
                                              deconfigurationProblem.getMessage());
            LogUtil.logException(LOCATION, deconfigurationProblem);
        }
    }

    public String getID() {
        return BluebirdPlugin.PROVIDER_ID;
    }


    public String getClientDefName() {
        try {
            return getProject().getPersistentProperty(DTR_CLIENTDEF_NAME);
        } catch (CoreException unableToReadProperty) {
            Logbook.getErrorChapter().println("Unable to associate IVersionedFileSystemManager with the project: " + unableToReadProperty.getMessage());
            LogUtil.logException(LOCATION, unableToReadProperty);
            return null;
        }
    }

    public IVersionedFileSystemManager getVFSManager() {
        // When the IDE login is available but no user is logged in, no manager is returned, and
        // the cached one is kept untouched.
        if (VfsManagerProvider.getInstance().isSapIDELoginAvailable() && !VfsManagerProvider.getInstance().isUserLoggedinInSapIDE()) {
            return null;
        }
        // A released manager counts as missing, so the next call builds a new one from the current
        // configuration.
        if (null == m_vfsManager || m_vfsManager.isReleased()) {
            // retrieve the client def name
            String clientDefName = getClientDefName();

            // well check whether we are a configured project at all
            if (clientDefName == null) {
                return null;
            }

            // try to get the IClient of the current context (project)
            IClient client = Configuration.getConfiguration().getClient(clientDefName);
            if (client == null) {

                // not in the configuration
                return null;
            }

            // get the IVfsContext
            IVfsContext context = client.getContext();
            if (context != null) {
                try {
                    // get the IVersionedFileSystemManager
                    m_vfsManager = VfsManagerProvider.getInstance().getVersionedFileSystemManager(context);
                } catch (VfsException contextProblem) {
                    // Every failure path leaves the cache null, so a later call repeats the whole
                    // lookup.
                    m_vfsManager = null;
                    LogUtil.logCaughtException(LOCATION, contextProblem);
                }
            } else {
                Logbook.getErrorChapter().println("Unable to get IVfsContext for the DTR client \"" + clientDefName + "\".");
            }
        }
        return m_vfsManager;
    }

    /**
     * Looks the resource up by its file-system location in OS form; gives null if the project has
     * no manager or the lookup throws.
     */
    public IVfsFolderItem getFolderItem(IResource resource) {
        if (this.getVFSManager() == null) {
            return null;
        }
        try {
            return getVFSManager().getFolderItem(resource.getLocation().toOSString());
        } catch (VfsException unableToGet) {
            LogUtil.logCaughtException(LOCATION, unableToGet);
            return null;
        }
    }

    public IFileModificationValidator getFileModificationValidator() {
        if (fValidator == null) {
            // One validator per provider, created on first request and bound to this provider.
            fValidator = new DAVFileValidatior(this);
        }
        return fValidator;
    }

    public IMoveDeleteHook getMoveDeleteHook() {
        if (fMoveDeleteHook == null) {
            fMoveDeleteHook = new DAVMoveDeleteHook(this);
        }
        return fMoveDeleteHook;
    }

    /**
     * Shared by every provider instance; since it is a HashSet, adding the same hook twice keeps
     * one entry and removing an absent hook does nothing.
     */
    public static Set _moveDeleteHookListeners = new HashSet();

    public static void addMoveDeleteHook(IMoveDeleteHook hook) {
        _moveDeleteHookListeners.add(hook);
    }

    public static void removeMoveDeleteHook(IMoveDeleteHook hook) {
        _moveDeleteHookListeners.remove(hook);
    }
}
