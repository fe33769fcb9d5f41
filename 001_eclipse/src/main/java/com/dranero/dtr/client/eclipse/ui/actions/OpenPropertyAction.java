/*
 * Opens a property dialog for one selected repository object that supports immutable properties.
 * execute runs on the calling thread under a busy cursor and passes the first selected element to
 * openPropertyDialog, which builds a dialog titled with the resource URL and opens it.
 */
package com.dranero.dtr.client.eclipse.ui.actions;

import com.dranero.dtr.client.lib.protocol.util.LogUtil;
import com.sap.tc.logging.Location;
import com.dranero.dtr.client.eclipse.ui.PropertyDialog;
import com.dranero.dtr.client.lib.vfs.IVfsImmutablePropertySupport;
import com.dranero.dtr.client.lib.vfs.VfsException;
import com.dranero.dtr.client.lib.vfs.actions.IVfsProgressMonitor;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.custom.BusyIndicator;

public class OpenPropertyAction 
extends VfsObjectSelectionAction 
{
	private static final Location LOCATION = Location.getLocation(OpenPropertyAction.class);
	
	protected boolean allowedMultipleSelection()
    {
        return false;
    }
        

    protected boolean isEnabled(IStructuredSelection selection)
    {
        // A null element or any other type disables the action, so the cast in execute holds.
        return (selection.getFirstElement() instanceof IVfsImmutablePropertySupport);
    }
	
	protected boolean runWithinWorkerThread() {
		return false;
	}

    protected void execute(final IStructuredSelection selection, IAction action, IVfsProgressMonitor workerThreadMonitor)
	{
       // BusyIndicator shows a busy cursor while run executes; showWhile returns only after run
       // has finished.
       BusyIndicator.showWhile(getShell().getDisplay(), new Runnable() {
          public void run()
          {
              IVfsImmutablePropertySupport resource = (IVfsImmutablePropertySupport) selection.getFirstElement();
              openPropertyDialog(resource);
          }
      });
    }

  private void openPropertyDialog(IVfsImmutablePropertySupport resource)
  {
      PropertyDialog dialog = null;
      try {
          dialog =  new PropertyDialog(
              getShell(), 
              "Properties for resource: " + resource.getUrl(), 
              null, 
              resource);
      } catch (VfsException vfs) {
          // If building the dialog throws a VfsException, it is only logged; the user sees no
          // dialog and no message.
          LogUtil.logException(LOCATION, vfs);
          return;
      }
      dialog.open();
      return;
   }
}
