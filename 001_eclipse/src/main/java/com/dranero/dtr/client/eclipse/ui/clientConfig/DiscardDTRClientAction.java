/*
 * Deletes a DTR client after the user confirms. The target is the client that owns a selected VFS
 * root folder, or the active client when anything else is selected. With a root folder, the
 * client's local files are first removed through a RemoveAction. Then, queued on the display
 * thread, the client's configuration is force-deleted, the first remaining client is made active
 * if it passes the filter check (or none when no clients remain), and the configuration is saved.
 * Failures to find the client, or to save, are shown in an error dialog; a failed save is also
 * logged.
 */
package com.dranero.dtr.client.eclipse.ui.clientConfig;

import com.dranero.dtr.client.lib.protocol.util.LogUtil;
import com.sap.tc.logging.Location;
import com.dranero.dtr.client.eclipse.ui.actions.VfsObjectSelectionAction;
import com.dranero.dtr.client.eclipse.vfs.VfsManagerProvider;
import com.dranero.dtr.client.lib.vfs.IVersionedFileSystemManager;
import com.dranero.dtr.client.lib.vfs.IVfsRootFolder;
import com.dranero.dtr.client.lib.vfs.actions.IVfsProgressMonitor;
import com.dranero.dtr.client.lib.vfs.actions.RemoveAction;
import com.dranero.dtr.client.lib.vfs.config.Configuration;
import com.dranero.dtr.client.lib.vfs.config.IClient;
import com.dranero.dtr.client.lib.vfs.config.IConfiguration;

import java.io.IOException;
import java.util.Iterator;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.ui.IViewActionDelegate;
import org.eclipse.ui.IViewPart;

public class DiscardDTRClientAction extends VfsObjectSelectionAction implements IViewActionDelegate
{
  private static final Location LOCATION = Location.getLocation(DiscardDTRClientAction.class);
  
  /* (non-Javadoc)
   * @see com.dranero.dtr.client.eclipse.ui.actions.VfsObjectSelectionAction#allowedMultipleSelection()
   */
  protected boolean allowedMultipleSelection()
  {
    return false;
  }

  /* (non-Javadoc)
   * @see com.dranero.dtr.client.eclipse.ui.actions.VfsObjectSelectionAction#isEnabled(org.eclipse.jface.viewers.IStructuredSelection)
   */
  protected boolean isEnabled(IStructuredSelection selection)
  {
    return true;
  }

  /* (non-Javadoc)
   * @see com.dranero.dtr.client.eclipse.ui.actions.VfsObjectSelectionAction#runWithinWorkerThread()
   */
  protected boolean runWithinWorkerThread()
  {
    return false;
  }

  /* 
   * (non-Javadoc)
   * @see com.dranero.dtr.client.eclipse.ui.actions.VfsObjectSelectionAction#execute(org.eclipse.jface.viewers.IStructuredSelection, org.eclipse.jface.action.IAction, com.dranero.dtr.client.lib.vfs.actions.IVfsProgressMonitor)
   */
  protected void execute(IStructuredSelection selection, final IAction action, final IVfsProgressMonitor workerThreadMonitor)
  {//Note: workerThreadMonitor is not used here.
    
    // Multiple selection is disallowed, so only the first element matters.
    Object selected = selection.getFirstElement();
    
    final IConfiguration config = Configuration.getConfiguration();
    
    final IVfsRootFolder rootFolder;//Client's root folder.
    final IClient client;
    if (selected instanceof IVfsRootFolder) {
      rootFolder = (IVfsRootFolder)selected;
      // Get the selected element's VFS manager
      IVersionedFileSystemManager vfsManager = rootFolder.getVersionedFileSystemManager();
      
      if (vfsManager == null) {//Error handling.
        showErrorMessage("Deleting client failed: <null> VFS manager.");
        return;
      }

      // The root folder's manager supplies the client name, which is looked up in the
      // configuration; null means no such client is configured.
      String clientName = vfsManager.getClientName();
      
      client = config.getClient(clientName);
      if (client == null) {//Error handling.
        showErrorMessage("Deleting client \""+clientName+"\" failed: <null> client object.");
        return;
      }
    }
    else {
      // Without a root folder no local files are removed, and the warning below says the client is
      // offline.
      rootFolder = null;
      client = config.getActiveClient();
      
      if (client == null) {//Error handling.
        showErrorMessage("Deleting client failed: <null> client object.");
        return;
      }
    }
    
    performDeletingClient(config, client, rootFolder);
  }
  
  private void performDeletingClient(final IConfiguration config, final IClient client, final IVfsRootFolder rootFolder)
  {
    final String clientName = client.getName();
    
    // The warning text depends on whether a root folder was found.
    String warningMessage = (rootFolder != null) 
        ? "This Action will remove all files synced under this client. However you must revert or check-in all open activities under this client."
        : "The client is currently offline. Deletion of this client will result in the loss of all files in currently open activities under this client.";
    warningMessage  += "\n\nAre you sure you want to delete the DTR client "
                     + "\""+clientName+"\"?";
    MessageDialog warningDialog = 
        new MessageDialog(getShell(), "Delete Client", null, warningMessage,
                          MessageDialog.WARNING,
                          new String[]{IDialogConstants.OK_LABEL, IDialogConstants.CANCEL_LABEL}, 1);
    // The default button is index 1, Cancel, so pressing Enter cancels; any result other than OK,
    // including closing the dialog, aborts the deletion.
    if (warningDialog.open() != MessageDialog.OK) {
      return;
    }
    
    // Shows a busy cursor on the shell's display while the runnable runs.
    BusyIndicator.showWhile(getShell().getDisplay(), new Runnable() {
      public void run()
      {
        //--- Delete client's directory.
        if (rootFolder != null) {//If found local its root folder.
          // super is qualified because the call comes from inside the anonymous Runnable and must
          // reach the inherited method.
          DiscardDTRClientAction.super.executeFinalVfsAction(new RemoveAction(rootFolder));
        }
        
        
        // The configuration changes are queued to run later on the display thread, after this
        // runnable has issued the file removal.
        DiscardDTRClientAction.super.getShell().getDisplay().asyncExec(new Runnable() {
          public void run()
          {
            // Delete client's configuration.
            config.deleteClientForcedWithNoMercy(clientName);
            // Takes whichever client the iterator yields first; if the filter check fails, this
            // code does not set an active client.
            Iterator clients = config.clients();
            if (clients.hasNext()) {
              IClient client = (IClient)clients.next();
              if (VfsManagerProvider.getInstance().performClientFilterCheck(client.getContext())) {
                config.setActiveClient(client);
              }
            } else {
              config.setActiveClient(null);
            }
      
            try {
              // Saving is the last step, so the deletion and the new active client are written
              // together; an IOException is shown and logged, not rethrown.
              config.saveAll();
            } catch (IOException x) {
              DiscardDTRClientAction.super.showErrorMessage("Saving client configuration failed: " + x.getMessage());
              LogUtil.logException(LOCATION, x);
            }
          }
        });//Runnable end of asyncExec(...)
      }
    });//Runnable end for showWhile(...)
  }

  public void init(IViewPart view)
  {
    // Stores the view in the inherited target-part field.
    m_targetPart = view;
  }
}
