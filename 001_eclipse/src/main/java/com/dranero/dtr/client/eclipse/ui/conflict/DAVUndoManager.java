/*
 * Adds nothing to DefaultUndoManager; undoLevel sets how many edits can be undone.
 */
package com.dranero.dtr.client.eclipse.ui.conflict;

import org.eclipse.jface.text.DefaultUndoManager;

public class DAVUndoManager extends DefaultUndoManager {

	public DAVUndoManager(int undoLevel) {
		super(undoLevel);
	}
		
}
