/*
 * Editor input for a repository file or for a single version. It keeps the name, tooltip and hash
 * captured from that item. Each constructor sets exactly one of fRemoteFile and fRemoteVersion,
 * while setRemoteVersion can later set or replace the version and recomputes the captured values.
 * getStorage builds a RemoteFileStorage on its first call and returns the same object afterwards,
 * and the file wins when both are set. equals compares wrapped files with equals and wrapped
 * versions by version id, ignoring case.
 */
package com.dranero.dtr.client.eclipse.remoteeditor;

import com.dranero.dtr.client.lib.protocol.util.LogUtil;
import com.sap.tc.logging.Location;
import com.dranero.dtr.client.lib.vfs.IVfsFile;
import com.dranero.dtr.client.lib.vfs.IVfsVersion;
import com.dranero.dtr.client.lib.vfs.VfsException;

import org.eclipse.core.resources.IStorage;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.core.runtime.Assert;
import org.eclipse.ui.IPersistableElement;
import org.eclipse.ui.IStorageEditorInput;

public class RemoteFileEditorInput implements IStorageEditorInput
{

    /**
     * Used only to log a version id lookup that fails inside equals.
     */
    private Location LOCATION = Location.getLocation(RemoteFileEditorInput.class);

    /** The remote input elements */
    private IVfsFile fRemoteFile;

    /**
     * Set by the version constructor or by setRemoteVersion; otherwise null for file-based inputs.
     */
    private IVfsVersion fRemoteVersion;

    /** Calculated once and is returned for every getStorage call */
    private IStorage fRemoteStorage;

    /** The name of the input element */
    private String name;

    /** The name of the tooltip */
    private String toolTip;

    /** The hashcode */
    private int hashCode;

    /**
     * Constructor for a new remote resource based editor input.
     */
    public RemoteFileEditorInput(IVfsFile remoteFile)
    {
        super();
        Assert.isNotNull(remoteFile);
        fRemoteFile = remoteFile;
        name = remoteFile.getName();
        toolTip = remoteFile.getAbsoluteRemotePath();
        // The hash is captured once here, and only setRemoteVersion recomputes it.
        hashCode = remoteFile.hashCode();
    }

    /**
     * Constructor for a new remote resource based editor input.
     */

    public RemoteFileEditorInput(IVfsVersion remoteVersion)
    {
        super();
        Assert.isNotNull(remoteVersion);
        fRemoteVersion = remoteVersion;
        name = remoteVersion.getDisplayName();
        // A version has no separate remote path shown, so the tooltip repeats its display name.
        toolTip = name;
        hashCode = remoteVersion.hashCode();
    }

    /*
     * @see org.eclipse.ui.IEditorInput#getAdapter(java.lang.Class)
     */
    public Object getAdapter(Class adapter)
    {
        return null;
    }

    /*
     * @see org.eclipse.ui.IEditorInput#exists()
     */
    public boolean exists()
    {
        // Always reports existing, whatever the state of the repository item.
        return true;
    }

    /*
     * @see org.eclipse.ui.editors.IToolTipProvider#getToolTipText()
     */
    public String getToolTipText()
    {
        return toolTip;
    }

    /*
     * @see org.eclipse.ui.IEditorInput#getImageDescriptor()
     */
    public ImageDescriptor getImageDescriptor()
    {
        return null;
    }

    /*
     * @see org.eclipse.ui.IEditorInput#getName()
     */
    public String getName()
    {
        return name;
    }

    /*
     * @see org.eclipse.ui.IEditorInput#getPersistable()
     */
    public IPersistableElement getPersistable()
    {
        // Null means the editor cannot be persisted and restored later from this input.
        return null;
    }

    /*
     * @see org.eclipse.ui.IStorageEditorInput#getStorage
     */
    public IStorage getStorage() throws CoreException
    {
        // Built at most once; the file takes precedence over the version when both are present.
        if (fRemoteStorage == null)
        {
            if (getRemoteVfsFile() != null)
            {
                fRemoteStorage = new RemoteFileStorage(getRemoteVfsFile());
            }
            else if (getRemoteVersion() != null)
            {
                fRemoteStorage = new RemoteFileStorage(getRemoteVersion());
            }
        }

        return fRemoteStorage;
    }

    public boolean equals(Object other)
    {

        if (!(other instanceof RemoteFileEditorInput))
            return false;

        RemoteFileEditorInput specifiedRemoteInput = (RemoteFileEditorInput) other;

        if (this.fRemoteFile != null)
        {
            // When this input wraps a file, only the files are compared and any version is
            // ignored.
            return this.getRemoteVfsFile().equals(specifiedRemoteInput.getRemoteVfsFile());
        }
        else
        {
            try
            {
                // Inputs without a version on either side are unequal; otherwise version ids are
                // compared ignoring case, and a failing id lookup is logged and treated as
                // unequal.
                if (specifiedRemoteInput.fRemoteVersion == null || this.fRemoteVersion == null)
                    return false;
                else if (this.fRemoteVersion.getVersionId().equalsIgnoreCase(
                        specifiedRemoteInput.fRemoteVersion.getVersionId()))
                    return true;
                else
                    return false;
            }
            catch (VfsException e)
            {
                LogUtil.logException(LOCATION, e);
                return false;
            }
        }
    }

    public int hashCode()
    {
        return hashCode;
    }

    /**
     * @return The remoteElement.
     */
    public IVfsFile getRemoteVfsFile()
    {
        return fRemoteFile;
    }

    /**
     * @return The remoteElement.
     */
    public IVfsVersion getRemoteVersion()
    {
        return fRemoteVersion;
    }

    /**
     * @param remoteVersion
     *            the IVfsVersion to set
     */
    public void setRemoteVersion(IVfsVersion remoteVersion)
    {
        fRemoteVersion = remoteVersion;
        // remoteVersion must not be null; name, tooltip and hash are recomputed, but a storage
        // already built by getStorage is kept as it is.
        name = fRemoteVersion.getDisplayName();
        toolTip = name;
        hashCode = fRemoteVersion.hashCode();
    }
}
