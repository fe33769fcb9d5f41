/*
 * Read-only storage for a repository file or version. A file's content is streamed from its
 * getContent. A version is first copied to a temporary file through ExternalAction.createTmpFile
 * and then read from that file. Read failures are logged and rethrown as a CoreException with
 * ERROR status. Name and path come from whichever item is set, and the file is checked first.
 */
package com.dranero.dtr.client.eclipse.remoteeditor;

import com.dranero.dtr.client.lib.protocol.util.LogUtil;
import com.sap.tc.logging.Location;
import com.dranero.dtr.client.eclipse.ui.conflict.ExternalAction;
import com.dranero.dtr.client.lib.vfs.IVfsFile;
import com.dranero.dtr.client.lib.vfs.IVfsVersion;
import com.dranero.dtr.client.lib.vfs.VfsException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

import org.eclipse.core.resources.IStorage;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.PlatformObject;
import org.eclipse.core.runtime.Status;

public class RemoteFileStorage extends PlatformObject implements IStorage
{

    private final static Location LOCATION = Location.getLocation(RemoteFileStorage.class);

    /**
     * Set by the file constructor; null when the storage wraps a version.
     */
    private IVfsFile fRemoteFile;

    /**
     * Set by the version constructor; null when the storage wraps a file.
     */
    private IVfsVersion fRemoteVersion;

    /**
     * Constructor for a new remote resource based storage.
     */

    public RemoteFileStorage(IVfsFile remoteFile)
    {
        super();
        fRemoteFile = remoteFile;
    }

    public RemoteFileStorage(IVfsVersion remoteVersion)
    {
        super();
        fRemoteVersion = remoteVersion;
    }

    /*
     * @see org.eclipse.core.resources.IStorage#getContents()
     */
    public InputStream getContents() throws CoreException
    {
        // Throws a CoreException when the content cannot be read. The error is also logged.
        InputStream stream = null;
        try
        {
            if (fRemoteFile != null)
            {
                stream = fRemoteFile.getContent();
            }
            else
            {
                stream = getVersionInputStream(fRemoteVersion);
            }
        }
        catch (VfsException x)
        {
            LogUtil.logCaughtException(LOCATION, x);
            // The status plugin id is this class name with code 0, and String.valueOf turns a null
            // message into the text "null" instead of failing.
            throw new CoreException(new Status(IStatus.ERROR, RemoteFileStorage.class.getName(), 0, String.valueOf(x.getMessage()), x));
        }
        catch (FileNotFoundException e)
        {
            LogUtil.logException(LOCATION, e);
            throw new CoreException(new Status(IStatus.ERROR, RemoteFileStorage.class.getName(), 0, String.valueOf(e.getMessage()), e));
        }
        return stream;
    }

    private InputStream getVersionInputStream(IVfsVersion version) throws FileNotFoundException
    {
        // A null copy result becomes a FileNotFoundException, so both failure kinds reach
        // getContents through one exception path.
        File file = ExternalAction.createTmpFile(version, "tmpVersion");
        if (file == null) throw new FileNotFoundException("Copying version " + version.getDisplayName() + " failed");
        return new FileInputStream(file);
    }

    /*
     * @see org.eclipse.core.resources.IStorage#getFullPath()
     */
    public IPath getFullPath()
    {
        if (fRemoteFile != null)
        {
            // A file's path is only its name, while a version uses its full path.
            return new Path(fRemoteFile.getName());
        }
        else
        {
            return new Path(fRemoteVersion.getPath());
        }
    }

    /*
     * @see org.eclipse.core.resources.IStorage#getName()
     */
    public String getName()
    {
        if (fRemoteFile != null)
        {
            return fRemoteFile.getName();
        }
        else
        {
            return fRemoteVersion.getDisplayName();
        }
    }

    /*
     * @see org.eclipse.core.resources.IStorage#isReadOnly()
     */
    public boolean isReadOnly()
    {
        // Always read-only, for files as well as versions, so editors using this storage treat the
        // content as not writable.
        return true;
    }

}
