/*
 * Two-page wizard for deleting a resource: an options page choosing whether to delete from the
 * server, then an activity page for the repository workspace of the selected resource. When server
 * deletion is off, the activity page is skipped and Finish is enabled on the first page. Finishing
 * does no work itself; the chosen activity is read afterwards through getActivity.
 */
package com.dranero.dtr.client.eclipse.workspaceMonitor;

import com.dranero.dtr.client.lib.protocol.util.LogUtil;
import com.sap.tc.logging.Location;
import com.dranero.dtr.client.eclipse.BluebirdPlugin;
import com.dranero.dtr.client.eclipse.DAVTeamProvider;
import com.dranero.dtr.client.eclipse.ui.share.SelectActivityPage;
import com.dranero.dtr.client.lib.vfs.IVersionedFileSystemManager;
import com.dranero.dtr.client.lib.vfs.IVfsActivity;
import com.dranero.dtr.client.lib.vfs.IVfsFolderItem;
import com.dranero.dtr.client.lib.vfs.VfsException;

import org.eclipse.core.resources.IResource;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.Wizard;

class DeleteResourceWizard extends Wizard {

  private static final Location LOCATION =
    Location.getLocation(DeleteResourceWizard.class);

  private DeleteOptionsPage fDeletePage;
  private SelectActivityPage fActivityPage;
  /**
   * Passed on to the options page as its delete-locally flag.
   */
  private boolean fDeleteContents;
  private IResource fSelectedResource;

  /**
   * @param deleteContents
   * @param selectedResource
   */
  public DeleteResourceWizard(
    boolean deleteContents,
    IResource selectedResource) {

    fDeleteContents = deleteContents;
    fSelectedResource = selectedResource;
  }

  /* (non-Javadoc)
   * @see org.eclipse.jface.wizard.Wizard#performFinish()
   */
  public boolean performFinish() {
    return true;
  }

  /* (non-Javadoc)
   * @see org.eclipse.jface.wizard.Wizard#addPages()
   */
  public void addPages() {

    fDeletePage =
      new DeleteOptionsPage("Actions which should be performed", // $NON-NLS-1$
    fDeleteContents);
    addPage(fDeletePage);

    // The activity page needs the repository workspace, so the selected resource is resolved to
    // its folder item first; getRepositoryResource returns null when there is no provider or
    // manager, or the lookup fails.
    IVfsFolderItem item = getRepositoryResource(fSelectedResource);
    fActivityPage =
      new SelectActivityPage(item.asActivityRecordedFolderItem().getWorkspace());
    fActivityPage.setMessage(
      "Selected activity will be used to delete resources from the repository."); // $NON-NLS-1$
    addPage(fActivityPage);
  }

  /**
   * Maps an Eclipse resource to its folder item through that resource's own team provider, logging
   * any VfsException.
   */
  private IVfsFolderItem getRepositoryResource(IResource resource) {
    IVfsFolderItem item = null;
    DAVTeamProvider provider =
      BluebirdPlugin.getDAVTeamProvider(resource);
    if (provider != null) {

      IVersionedFileSystemManager manager =
        provider.getVFSManager();
      if (manager != null) {
        try {
          item =
            manager.getFolderItem(
              resource.getLocation().toOSString());
        } catch (VfsException e) {
          LogUtil.logCaughtException(LOCATION, e);
        }
      }
    }

    return item;
  }

  /* (non-Javadoc)
   * @see org.eclipse.jface.wizard.Wizard#canFinish()
   */
  public boolean canFinish() {
    // Without server deletion no activity is needed, so finishing is allowed at once; otherwise
    // every page, including the activity page, must be complete.
    if (!fDeletePage.getDeleteFromServer()) {
      return true;
    }
    return super.canFinish();
  }

  /* (non-Javadoc)
    * @see org.eclipse.jface.wizard.IWizard#getNextPage(org.eclipse.jface.wizard.IWizardPage)
     */
  public IWizardPage getNextPage(IWizardPage page) {
    // Returning null ends the page sequence after the options page when nothing is deleted on the
    // server.
    if (page == fDeletePage && !fDeletePage.getDeleteFromServer()) {
      return null;
    }
    return super.getNextPage(page);
  }

  /**
   * @return the activity selected on the activity page
   */
  public IVfsActivity getActivity() {
    // Null before addPages has run; afterwards it is whatever the activity page reports as
    // selected.
    if (fActivityPage != null) {
      return fActivityPage.getSelectedActivity();
    }
    return null;
  }

}
