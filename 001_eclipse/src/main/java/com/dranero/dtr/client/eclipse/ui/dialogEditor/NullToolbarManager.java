package com.dranero.dtr.client.eclipse.ui.dialogEditor;

import org.eclipse.jface.action.ContributionManager;
import org.eclipse.jface.action.IToolBarManager;

/**
 * A toolbar manager without a toolbar control: it keeps the contributed items, but nothing shows
 * them, so contributions of a dialog editor have no visible effect.
 */
class NullToolbarManager extends ContributionManager implements IToolBarManager {

  /**
   * (non-Javadoc) Method declared on IContributionManager. With no control there is nothing to
   * update.
   */
  public void update(boolean force) {
  }
}
