/*
 * Copies a file named by dropped text into the local folder behind a VFS folder item, then
 * refreshes that folder. Text that starts with two backslashes is read directly as a UNC path. Any
 * other text is cut at its first newline and opened as a URL. The target file takes the last name
 * component of the source and is written only when the inherited checkTargetFile allows it. The
 * data is copied in 10 KB chunks, and a copy that fails partway deletes the partial target.
 */
package com.dranero.dtr.client.eclipse.ui.treeBrowser.dnd.commands;

import com.dranero.dtr.client.lib.protocol.util.LogUtil;
import com.sap.tc.logging.Location;
import com.dranero.dtr.client.lib.vfs.IVfsFolder;
import com.dranero.dtr.client.lib.vfs.IVfsFolderItem;
import com.dranero.dtr.client.lib.vfs.VfsException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;

import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.TextTransfer;

public class TextCopyToFolderCommand extends CopyResourceCommand {
    private static final Location LOCATION = Location.getLocation(TextCopyToFolderCommand.class);
    
	
    public TextCopyToFolderCommand() {
		super(IVfsFolder.class, TextTransfer.getInstance());
	}
	
    protected void execute(Object destination, String destinationViewType, DropTargetEvent event) {
    	if(event.data == null) return;
    	InputStream input = null;
    	File targetFile = null;
    	IVfsFolderItem vfsFolderItem = (IVfsFolderItem) destination;
    	// The destination's local path is the directory that every target file is created in.
    	File folder = new File(vfsFolderItem.getLocalPath());
    	
    	if(event.data instanceof String) {
			String filename = (String) event.data;
			
			// Filename as URL or UNC
			if(filename.startsWith("\\\\")) {
				File file = new File(filename);
				// If the UNC path is not an existing regular file, input stays null and the drop
				// ends below without writing anything.
				if(file.isFile() && file.exists()){
					try {
						input = new FileInputStream(file);
					} catch (FileNotFoundException e) {
						LogUtil.logException(LOCATION, e);
						showErrorMessage(Messages.getString("RepositoryDropAdapter.File_doesnt_exist_part1.message")+file.getAbsolutePath()+Messages.getString("RepositoryDropAdapter.File_doesnt_exist_part2.message"), null ); //$NON-NLS-1$ //$NON-NLS-2$
						return;
					}
				}
				targetFile = new File(folder, file.getName());
			} else {
				URL url = null;
				// sometimes there is an end of line character that must be cut from the string
				int endOfLine = filename.indexOf("\n"); //$NON-NLS-1$
				if(endOfLine != -1) {
					// Only the first line is used as the URL; text "X\nY" keeps only "X".
					filename = filename.substring(0, endOfLine);
				}
				try {
					url = new URL(filename);
					input = url.openStream();
				} catch (MalformedURLException e) {
					LogUtil.logException(LOCATION, e);
					showErrorMessage(Messages.getString("RepositoryDropAdapter.InvalidURL.message")+ filename, null); //$NON-NLS-1$
					return;
				} catch (IOException e) {
					LogUtil.logException(LOCATION, e);
					showErrorMessage(Messages.getString("RepositoryDropAdapter.IO_exception.message"), null); //$NON-NLS-1$
					return;
				}

				// url.getFile() keeps the URL path, and File.getName() takes its last segment. For
				// example, a URL whose path is /data/report.txt gives a target named report.txt in
				// the folder.
				File file = new File(url.getFile());
				targetFile = new File(folder, file.getName());
			}
			// This guards the UNC case where no stream was opened because the source file was
			// missing.
			if(input == null || targetFile == null) return;
			// When checkTargetFile refuses, nothing is written and no refresh happens; only the
			// input stream is closed.
			if(checkTargetFile(targetFile)){
				try {
					// createNewFile does nothing if the file already exists. FileOutputStream then
					// truncates it, so an accepted existing target is overwritten.
					targetFile.createNewFile();
					OutputStream output = new FileOutputStream(targetFile);
					boolean copied = false;
					try {
						int read;
						
						// copy the input stream into the target file
						byte[] buf = new byte[10*1024];
			            while ((read = input.read(buf)) != -1) {
			                output.write(buf, 0, read);
			            }
			            // copied becomes true only after read reaches end of stream. Any exception
			            // before that leaves it false, so the finally block deletes the target
			            // even when closing the output also fails.
			            copied = true;
					} finally {
						try {
							output.close();
						} finally {
							if(!copied) targetFile.delete();
						}
					}
				} catch (IOException e) {
					// A failed copy is reported and its partial file removed; the folder is still refreshed afterwards.
					LogUtil.logException(LOCATION, e);
					showErrorMessage(Messages.getString("RepositoryDropAdapter.IO_exception.message"), null); //$NON-NLS-1$
				}
				try {
					vfsFolderItem.asGenericFolder().refreshFolderItems();
				} catch (VfsException e) {
					LogUtil.logException(LOCATION, e);
				}
			}
			try {
				// The source stream is closed whether or not a target was written.
				input.close();
			} catch (IOException e) {
				LogUtil.logException(LOCATION, e);
			}
		}
    }
}
