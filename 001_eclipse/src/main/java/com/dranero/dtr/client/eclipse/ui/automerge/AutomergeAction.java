/*
 * Auto-merges the single selected collision using the dialog's resolve and force settings, then
 * refreshes that collision in the dialog; binary collisions disable the action.
 */
package com.dranero.dtr.client.eclipse.ui.automerge;

import com.dranero.dtr.client.eclipse.automerge.AutomergeException;
import com.dranero.dtr.client.eclipse.automerge.Collision;

import org.eclipse.swt.custom.BusyIndicator;

/**
 * Class provides implementation of Auto-Merge Action
 */
public class AutomergeAction extends SingleSelectionTableAction {

	/**
	 * Constructor for AutomergeAction.
	 */
	public AutomergeAction(AutomergeDialog dialog) {
		super(dialog);
	}

	/**
	 * @see com.dranero.dtr.client.eclipse.ui.automerge.SingleSelectionTableAction#getText()
	 */
	public String getText() {
		return "Auto-Merge";
	}

	/**
	 * @see com.dranero.dtr.client.eclipse.ui.automerge.SingleSelectionTableAction#run()
	 */
	public void run() {
		BusyIndicator.showWhile(getDialog().getShell().getDisplay(), new Runnable() {
			public void run() {
				Collision col = getSelectedCollision();
				try {
					getDialog().getInput().runAutomerge(col, getDialog().isResolve(), getDialog().isForce());
					// The refresh runs only when runAutomerge returns normally; on
					// AutomergeException the collision is left as shown and
					// handleAutomergeException takes over.
					getDialog().refreshCollision(col);
				} catch (AutomergeException amex) {
					handleAutomergeException(amex);
				}
			}
		});
	}

	/**
	 * @see com.dranero.dtr.client.eclipse.ui.automerge.SingleSelectionTableAction#isEnabled()
	 */
	public boolean isEnabled() {
		boolean generalSwitch = super.isEnabled();
		Collision col = this.getSelectedCollision();
		// Short-circuit evaluation means col is dereferenced only when the base checks pass;
		// binary content disables auto-merge.
		if (generalSwitch && col.isBinary()) {
			return false;
		}
		return generalSwitch;
	}

}
