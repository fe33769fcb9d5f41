package com.dranero.dtr.client.eclipse.ui.treeBrowser.dnd.commands;

import com.dranero.dtr.client.lib.protocol.util.LogUtil;
import com.sap.tc.logging.Location;
import com.dranero.dtr.client.lib.vfs.IVfsFolderItem;
import com.dranero.dtr.client.lib.vfs.VfsException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.MessageFormat;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.Transfer;

/**
 * Abstract class to copy resources from the local system into the local path
 * of a Vfs folder item. This class modifies the <code>isValid()</code> function
 * to check whether the destination is an <code>IVfsFolderItem</code> with a
 * local path.
 */
public abstract class CopyResourceCommand extends DNDCommand {

    /**
     * Constructs a new CopyResourceCommand object.
     * @param destClass Class
     * @param transfer Transfer
     */
    protected CopyResourceCommand(final Class destClass, final Transfer transfer) {
        super(destClass, transfer);
    }

    /**
     * Checks that the destination is an <code>IVfsFolderItem</code> that
     * has a local path.
     * @param destination Object
     * @param destinationViewType String
     * @param event DropTargetEvent
     */
    public boolean isValid(
        final Object destination,
        final String destinationViewType,
        final DropTargetEvent event) {
        // On top of the base checks, the destination must be an IVfsFolderItem with a local path;
        // performCopy relies on both.
        if (super.isValid(destination, destinationViewType, event)
            && destination instanceof IVfsFolderItem) {
                final IVfsFolderItem item = (IVfsFolderItem) destination;
                if (item.getLocalPath() != null)
                    return true;
        }

        return false;
    }

    /**
     * Implements the copy operations.
     * @param destination Object
     * @param sourceFiles String[]
     */
    protected void performCopy(final Object destination, final String[] sourceFiles) {
        // Casts without checking, so this assumes isValid has passed for the same destination.
        final IVfsFolderItem item = (IVfsFolderItem) destination;
        final File destFileLocation = new File(item.getLocalPath());
        for (int i = 0; i < sourceFiles.length; i++) {
            final File source = new File(sourceFiles[i]);

            // Source paths that no longer exist are skipped silently.
            if (source.exists()) {
                try {
                    // Asks before replacing a same-named file or folder in the destination; a
                    // refusal skips only that source.
                    if (checkTargetFile(new File(destFileLocation, source.getName())))
                        copyTree(source, destFileLocation);
                } catch (final IOException ex) {
                    LogUtil.logException(LOCATION, ex);
                    showErrorMessage(Messages.getString("RepositoryDropAdapter.IO_exception.message"), null); //$NON-NLS-1$
                    // The first I/O error is reported and abandons the remaining sources, but the
                    // refresh below still runs.
                    break;
                }
            }
        }

        // refresh the work area
        try {
            // Rereads the folder so the tree shows the newly copied items.
            item.asGenericFolder().refreshFolderItems();
        } catch (final VfsException e) {
            LogUtil.logException(LOCATION, e);
        }
    }

    /**
     * Copy the files from source to destination recursively.
     * If source is a directory, we'll create a folder with the same name under the
     * destination and then perform this operation for all the contents of it.
     * @param source File
     * @param destination File
     * @throws java.io.IOException When an IO error occurs.
     */
    protected void copyTree(final File source, final File destination) throws IOException {
        if (source.isFile()) {
            copyFile(source, destination);
        } else if (source.isDirectory()) {
            // A directory's name is recreated under the destination for its children. It only
            // appears once a file inside it is copied, so empty directories are not reproduced.
            final File[] childrens = source.listFiles();
            for (int i = 0; i < childrens.length; i++) {
                copyTree(childrens[i], new File(destination, source.getName()));
            }
        }
    }

    /**
     * Copies a single file from source to destination.
     * @param source File
     * @param destination File
     * @throws IOException when an IO error occurs.
     */
    private void copyFile(final File source, final File destination) throws IOException {
        // Creates the destination directory chain on demand for nested copies.
        if (!destination.exists()) {
            destination.mkdirs();
        }

        final File destFile = new File(destination, source.getName());
        // An existing file of the same name is truncated and overwritten by the output stream.
        destFile.createNewFile();

        FileInputStream input = null;
        FileOutputStream output = null;
        boolean copied = false;
        try {

            input = new FileInputStream(source);
            output = new FileOutputStream(destFile);
            // Copies in 4096-byte chunks and writes only the count actually read, since the last
            // chunk is usually shorter.
            final byte[] buffer = new byte[0x1000];
            int read = 0;
            while ((read = input.read(buffer)) != -1) {
                output.write(buffer, 0, read);
            }
            copied = true;
        } finally {
            // Closing happens in finally so that an I/O error in the middle of a copy still
            // releases the streams. A target left partly written is removed.
            if (input != null)
                input.close();
            if (output != null)
                output.close();
            if (!copied && output != null)
                destFile.delete();
        }
    }

    /**
     * Checks to see whether a file exists on the local machine and seeks user confirmation for
     * overwriting the file.
     * @param targetFile File
     * @return boolean
     */
    protected boolean checkTargetFile(final File targetFile) {
        // A target that does not exist needs no confirmation.
        if (targetFile.exists()) {
            String type = Messages.getString("RepositoryDropAdapter.File.label"); //$NON-NLS-1$
            // The label makes the prompt say file or folder; it is lower-cased for the message
            // body.
            if (targetFile.isDirectory())
                type = Messages.getString("RepositoryDropAdapter.Folder.label"); //$NON-NLS-1$

            final MessageDialog messageDialog =
                new MessageDialog(
                    getShell(),
                    MessageFormat.format(
                        Messages.getString("RepositoryDropAdapter.ConfirmReplace.dialogTitle"), //$NON-NLS-1$
                        new String[] { type }),
                    null,
                    MessageFormat.format(
                        Messages.getString("RepositoryDropAdapter.ConfirmReplace.message"), //$NON-NLS-1$
                        new String[] { type.toLowerCase(), targetFile.getName()}),
                    MessageDialog.WARNING,
                    new String[] {
                        IDialogConstants.YES_LABEL,
                        IDialogConstants.NO_LABEL },
                    0);

            // open() returns the index of the pressed button; only OK (0, "Yes") consents
            if (messageDialog.open() != MessageDialog.OK) {
                return false;
            }

        }
        return true;
    }
    
    /**
     * Location of the logger of this class.
     */
    private static final Location LOCATION = Location.getLocation(CopyResourceCommand.class);
}
