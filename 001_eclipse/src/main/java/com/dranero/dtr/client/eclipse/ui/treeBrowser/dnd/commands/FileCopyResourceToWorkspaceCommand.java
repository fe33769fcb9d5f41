/*
 * Copies directories dropped from the operating system into a repository workspace. Dropped paths
 * are split into two groups. Existing regular files are rejected and listed in one error message.
 * Everything else, including paths that no longer exist, is treated as a folder and passed to the
 * inherited copy routine. Rejected files do not stop the copy of the remaining folders.
 */
package com.dranero.dtr.client.eclipse.ui.treeBrowser.dnd.commands;

import com.sap.tc.logging.Location;
import com.dranero.dtr.client.eclipse.ui.treeBrowser.dnd.DNDUtility;
import com.dranero.dtr.client.lib.vfs.IVfsWorkspace;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.FileTransfer;

public class FileCopyResourceToWorkspaceCommand extends CopyResourceCommand {

	private static final Location LOCATION = Location.getLocation(FileCopyResourceToWorkspaceCommand.class);
	
	/**
	 * Constructor
	 */
	public FileCopyResourceToWorkspaceCommand() {
		super(IVfsWorkspace.class, FileTransfer.getInstance());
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
		List files = new ArrayList();
		List folders = new ArrayList();
		if (dropTargetData instanceof IVfsWorkspace) {
			// check if some items aren't folders
			for (int i = 0; i < filenames.length; i++) {
				File file = new File(filenames[i]);
				// A path counts as a file only if it exists and is a regular file. For example, a
				// path deleted since the drag started goes into the folder list.
				if (!file.exists() || !file.isFile()) {
					folders.add(file.getAbsolutePath());
				} else {
					files.add(file);
				}
			}
			if (files.size() > 0) {
				String msg = DNDUtility.getAsText(files);
				// The listed file names are appended directly after the localized text, with no
				// separator added here.
				String errorMsg = Messages.getString("RepositoryDropAdapter.Files_arent_allowed_in_workspace.message") + msg; //$NON-NLS-1$
				showErrorMessage(errorMsg, null);
			}
		}

		super.performCopy(dropTargetData, (String[]) folders
				.toArray(new String[folders.size()]));
	}

}
