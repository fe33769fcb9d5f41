package com.dranero.dtr.client.eclipse.ui.dialogEditor;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.action.ContributionManager;
import org.eclipse.jface.action.IStatusLineManager;
import org.eclipse.swt.graphics.Image;

/**
 * A status line manager without a status line: it keeps the contributed items, but messages and
 * progress of a dialog editor are not shown anywhere.
 */
class NullStatusLineManager extends ContributionManager implements IStatusLineManager {

  private boolean fCancelEnabled = false;

  /**
   * (non-Javadoc) Method declared on IStatusLineManager. Progress is not reported.
   */
  public IProgressMonitor getProgressMonitor() {
    return new NullProgressMonitor();
  }

  public boolean isCancelEnabled() {
    return fCancelEnabled;
  }

  public void setCancelEnabled(boolean enabled) {
    fCancelEnabled = enabled;
  }

  /**
   * (non-Javadoc) Method declared on IStatusLineManager. There is no status line to show
   * messages in; the same holds for the other set...Message methods.
   */
  public void setErrorMessage(String message) {
  }

  public void setErrorMessage(Image image, String message) {
  }

  public void setMessage(String message) {
  }

  public void setMessage(Image image, String message) {
  }

  /**
   * (non-Javadoc) Method declared on IContributionManager. With no control there is nothing to
   * update.
   */
  public void update(boolean force) {
  }
}
