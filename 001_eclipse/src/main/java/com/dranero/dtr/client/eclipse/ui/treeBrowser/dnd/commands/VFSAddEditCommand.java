/*
 * Base for Add/Edit drops of VFS elements. Subclasses call its checkSourceElements before their
 * own checks, so a drop from the view named here is always refused. The view ID comparison ignores
 * case.
 */
package com.dranero.dtr.client.eclipse.ui.treeBrowser.dnd.commands;

import com.dranero.dtr.client.eclipse.ui.treeBrowser.dnd.VfsResourceTransfer;

public abstract class VFSAddEditCommand extends VFSDNDCommand {
	
	
	protected VFSAddEditCommand(Class destClass) {
		super(destClass);
	}

	protected boolean checkSourceElements(Object[] elements, Object destination) {
		// Resources dragged from the "Open Activity" view are rejected.
		if((VfsResourceTransfer.getInstance().getSourceViewID()).equalsIgnoreCase("com.dranero.dtr.client.eclipse.ui.treeBrowser.OpenActivityView")) return false;
		return true;
	}

}
