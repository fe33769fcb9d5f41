/*
 * Lets LoggerView's ShowInBrowser run the inherited repository-browser action on one item: doIt
 * wraps the item in a one-element StructuredSelection and calls execute with null for the other
 * two arguments.
 */
package com.dranero.dtr.client.eclipse.ui;

import com.dranero.dtr.client.eclipse.ui.actions.ShowInRepositoryBrowserAction;
import com.dranero.dtr.client.lib.vfs.IVfsFolderItem;

import org.eclipse.jface.viewers.StructuredSelection;

class MyShowInRepositoryBrowserAction extends ShowInRepositoryBrowserAction {
  private final LoggerView.ShowInBrowser owner;

  MyShowInRepositoryBrowserAction(LoggerView.ShowInBrowser owner) {
    this.owner = owner;
  }

  public void doIt(IVfsFolderItem dc) {
    execute(new StructuredSelection(dc), null, null);
  }

}
