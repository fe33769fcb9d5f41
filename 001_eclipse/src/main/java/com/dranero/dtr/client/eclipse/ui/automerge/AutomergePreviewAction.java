/*
 * Opens a read-only compare dialog for the single selected collision. It compares the previewed
 * Auto-Merge result with the collision's compare version and, when one exists, its repository
 * version, and shows the common ancestor in a third pane. Binary collisions disable the action,
 * and an AutomergeException from the preview goes to handleAutomergeException.
 */
package com.dranero.dtr.client.eclipse.ui.automerge;

import com.dranero.dtr.client.eclipse.automerge.AutomergeException;
import com.dranero.dtr.client.eclipse.automerge.Collision;
import com.dranero.dtr.client.eclipse.ui.actions.compare.DiffEditorVersionsInput;
import com.dranero.dtr.client.eclipse.ui.conflict.DAVCompareDialog;
import com.dranero.dtr.client.lib.vfs.IVfsVersion;

import java.io.File;

import org.eclipse.compare.CompareConfiguration;
import org.eclipse.core.runtime.Path;

/**
 * Provides implementation of Auto-Merge preview Action
 */
class AutomergePreviewAction extends SingleSelectionTableAction {

	/**
	 * Constructor for AutomergePreviewAction.
	 */
	public AutomergePreviewAction(AutomergeDialog dialog) {
		super(dialog);
	}

	/**
	 * @see com.dranero.dtr.client.eclipse.ui.automerge.SingleSelectionTableAction#isEnabled()
	 */
	public boolean isEnabled() {
		boolean generalSwitch = super.isEnabled();
		Collision col = this.getSelectedCollision();
		if (generalSwitch && col.isBinary()) {
			return false;
		}
		return generalSwitch;
	}

	/**
	 * @see com.dranero.dtr.client.eclipse.ui.automerge.SingleSelectionTableAction#getText()
	 */
	public String getText() {
		return "Visual Auto-Merge Preview";
	}

	/**
	 * @see com.dranero.dtr.client.eclipse.ui.automerge.SingleSelectionTableAction#run()
	 */
	public void run() {
		Collision col = getSelectedCollision();
		try {
			Path filePath = new Path(getSelectedCollision().getMergeFilePath());
			// The preview honours the dialog's force flag and is written to a temporary file that
			// keeps the merge file's extension; Path.getFileExtension gives null when the name has
			// none.
			File mergedFile =
				createTmpFile(getDialog().getInput().getPreviewResult(col, getDialog().isForce()), filePath.getFileExtension());
			IVfsVersion ancestorVersion = col.getAncestorVersion();
			// versions and titles are parallel arrays: with no repository version each holds one
			// entry, otherwise two, in the order compare, repository.
			IVfsVersion[] versions =
				col.getRepositoryVersion() == null
					? new IVfsVersion[] { col.getCompareVersion()}
					: new IVfsVersion[] { col.getCompareVersion(), col.getRepositoryVersion()};
			String[] titles =
				col.getRepositoryVersion() == null
					? new String[] { col.getCompareVersionTitle()}
					: new String[] { col.getCompareVersionTitle(), col.getRepositoryVersionTitle()};
			DiffEditorVersionsInput input = new DiffEditorVersionsInput(mergedFile, versions, ancestorVersion, false, titles);
			input.setCustomTitle("Compare Merged Version with:");
			CompareConfiguration config = input.getCompareConfiguration();
			// Both sides are read-only because the left side only previews the merge result.
			config.setLeftEditable(false);
			config.setRightEditable(false);
			config.setAncestorLabel("Common Ancestor : " + ancestorVersion.getLocationInGraph());
			config.setLeftLabel("Content after performing Auto-Merge");
			input.setTitle(col.getMergeFile().getName() + " - Result after performing Auto-Merge");
			DAVCompareDialog dialog = new DAVCompareDialog(getDialog().getShell(), input);
			dialog.open();
		} catch (AutomergeException amex) {
			handleAutomergeException(amex);
		}
	}
}
