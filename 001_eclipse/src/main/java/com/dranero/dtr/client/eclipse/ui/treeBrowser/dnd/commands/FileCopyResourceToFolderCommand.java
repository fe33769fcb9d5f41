/*
 * Copies files dropped from the operating system into a repository folder. The dropped path
 * strings go unchanged to the inherited copy routine, with the folder as the drop target.
 */
package com.dranero.dtr.client.eclipse.ui.treeBrowser.dnd.commands;

import com.dranero.dtr.client.lib.vfs.IVfsFolder;

import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.FileTransfer;

public class FileCopyResourceToFolderCommand extends CopyResourceCommand {

	/**
	 * Constructor
	 */
	public FileCopyResourceToFolderCommand() {
		// Matches only folder drop targets, and only accepts file-path data from the system file
		// transfer.
		super(IVfsFolder.class, FileTransfer.getInstance());
	}

	/**
	 * @see DNDCommand#execute(Object, String, DropTargetEvent)
	 */
	protected void execute(Object dropTargetData, String dropTargetType, DropTargetEvent event) {
		if (event.data == null && !(event.data instanceof String[])) {
			return;
		}
		// get the dragged strings
		String[] filenames = ((String[]) event.data);
		if (filenames == null) {
			return;
		}
		super.performCopy(dropTargetData, filenames);
	}
}
