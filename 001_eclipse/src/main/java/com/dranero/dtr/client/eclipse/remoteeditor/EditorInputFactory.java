/*
 * Chooses how a repository file or version is opened. A workspace file editor input is used when
 * the item has a local copy that exists as a workspace file, and a read-only remote input is used
 * otherwise. A version is first resolved to the file that represents it in the given workspace,
 * but only when a workspace is given and the version is open.
 */
package com.dranero.dtr.client.eclipse.remoteeditor;

import com.dranero.dtr.client.lib.protocol.util.LogUtil;
import com.sap.tc.logging.Location;
import com.dranero.dtr.client.lib.vfs.IVfsFile;
import com.dranero.dtr.client.lib.vfs.IVfsVersion;
import com.dranero.dtr.client.lib.vfs.IVfsWorkspace;
import com.dranero.dtr.client.lib.vfs.VfsException;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Path;
import org.eclipse.ui.IStorageEditorInput;
import org.eclipse.ui.part.FileEditorInput;

public class EditorInputFactory
{

    private final static Location LOCATION = Location.getLocation(EditorInputFactory.class);

    /**
     * Returns null for null input and for objects that are neither an IVfsVersion nor an IVfsFile.
     */
    public static IStorageEditorInput getEditorInput(Object input, IVfsWorkspace currentWorkspace)
    {
        if (input == null)
            return null;

        IVfsFile file = null;
        if (input instanceof IVfsVersion)
        {
            IVfsVersion version = (IVfsVersion) input;
            // Without a workspace, or for a version that is not open, the version is shown
            // remotely as it is.
            if (currentWorkspace != null && version.isOpen())
            {
                try
                {
                    file = version.getRepresentingFile(currentWorkspace);
                }
                catch (VfsException e)
                {
                    LogUtil.logCaughtException(LOCATION, e);
                    return new RemoteFileEditorInput(version);
                }
                if (file != null)
                {
                    // Reassigning input lets the IVfsFile branch below handle the resolved file
                    // the same way as a file passed in directly.
                    input = file;
                }
                else
                {
                    return new RemoteFileEditorInput(version);
                }
            }
            else
            {
                return new RemoteFileEditorInput(version);
            }
        }

        if (input instanceof IVfsFile)
        {
            file = (IVfsFile) input;
            String localPath = file.getLocalPath();

            // A file with no local copy can only be shown from the repository.
            if (localPath == null)
            {
                return new RemoteFileEditorInput(file);
            }

            IWorkspace workspace = ResourcesPlugin.getWorkspace();
            IWorkspaceRoot root = workspace.getRoot();

            // getFileForLocation gives null for paths outside the workspace; together with the
            // existence check, anything not backed by a real workspace file falls back to a remote
            // input.
            IFile ifile = root.getFileForLocation(new Path(localPath));
            if (ifile != null && ifile.exists())
                return new FileEditorInput(ifile);

            return new RemoteFileEditorInput(file);
        }

        return null;
    }
}
