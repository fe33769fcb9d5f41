/*
 * Compares two selected versions, or the versions behind two selected revisions, when configured
 * with the ActionName DiffVersions. execute stores the worker monitor and gathers the two versions
 * under a busy cursor. It then calls diffMultipleVersions, which picks the left version v1 and
 * gets a local file for it through getOpenVersionFile. That method then either starts an external
 * diff on a new thread or opens a DiffEditorInput in the compare editor. The left side is editable
 * only when v1 is open by the current user, and the right side never is.
 */
package com.dranero.dtr.client.eclipse.ui.actions;

import com.dranero.dtr.client.eclipse.BluebirdPlugin;
import com.dranero.dtr.client.eclipse.ui.conflict.DiffEditorInput;
import com.dranero.dtr.client.eclipse.ui.conflict.ExternalAction;
import com.dranero.dtr.client.lib.vfs.IVfsFile;
import com.dranero.dtr.client.lib.vfs.IVfsRevision;
import com.dranero.dtr.client.lib.vfs.IVfsVersion;
import com.dranero.dtr.client.lib.vfs.IVfsWorkspace;
import com.dranero.dtr.client.lib.vfs.VfsException;
import com.dranero.dtr.client.lib.vfs.actions.IVfsProgressMonitor;

import java.io.File;
import java.util.Iterator;

import org.eclipse.compare.CompareEditorInput;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.custom.BusyIndicator;

public class DiffMergeMultipleSelectionAction extends AbstractDiffMergeAction 
{

	/*
	 * (non-Javadoc)
	 * @see com.dranero.dtr.client.eclipse.ui.actions.VfsObjectSelectionAction#allowedMultipleSelection()
	 */
    protected boolean allowedMultipleSelection() {
        // Multiple selection is allowed, but isEnabled narrows it to exactly two items.
        return true;
    }
    
    /*
     * (non-Javadoc)
     * @see com.dranero.dtr.client.eclipse.ui.actions.VfsObjectSelectionAction#isEnabled(org.eclipse.jface.viewers.IStructuredSelection)
     */
    protected boolean isEnabled(IStructuredSelection selection) 
    {  
        // If ActionName is missing or anything other than DiffVersions (case ignored), the action
        // is never enabled, and execute does nothing either.
        String actionName = getConfigProperty("ActionName", null); 
        
        if(selection.size()==2 && actionName != null && actionName.equalsIgnoreCase("DiffVersions"))
            return  true;  
        else
            return false;
    }
    
    /**
     * Expects exactly two versions. v1 becomes the left side, backed by openFile, and v2 the right
     * side.
     */
    private void diffMultipleVersions(final IVfsVersion[] versions)
    {
        File openFile = null;
        
        final IVfsVersion v1, v2;
        // When both versions are open or both are closed, selection order decides: the first
        // version becomes v1.
        if(versions[0].isOpen() && versions[1].isOpen())
        {
            // both open: treat the first version as the open one
            openFile = getOpenVersionFile(versions[0]);
            v1 = versions[0];
            v2 = versions[1];
        }
        else if(!versions[0].isOpen() && !versions[1].isOpen() )
        {
            // both closed: take the file of the first version's folder item,
            // which may still be present locally
            openFile = getOpenVersionFile(versions[0]);
            v1 = versions[0];
            v2 = versions[1];            
        }
        else if(versions[0].isOpen())
        {
            openFile = getOpenVersionFile(versions[0]);
            v1 = versions[0];
            v2 = versions[1];
        }
        else if(versions[1].isOpen())
        {
            openFile = getOpenVersionFile(versions[1]);
            v1 = versions[1];
            v2 = versions[0];        
        }
        else
        {
            openFile = ExternalAction.createTmpFile(
                  versions[0],"Version_"+versions[0].getBranchSequenceNumber()+"_"); 
            v1 = versions[0];
            v2 = versions[1];
        }
       
        // The plugin preference chooses between an external diff tool and the built-in compare
        // editor.
        boolean  external = BluebirdPlugin.getDefault().getPreferenceManager().isUseExternalDiff();       
        if(external)
        { 
            // The right side always comes from a temporary file created from v2, prefixed with its
            // branch sequence number.
            final  File f2 = ExternalAction.createTmpFile(v2,"Version_"+v2.getBranchSequenceNumber()+"_"); 
            final File f1 = openFile;
            final IVfsProgressMonitor monitor = getProgressMonitor();
            // The external diff runs on its own thread, bracketed by onStart and onFinish on the
            // monitor stored by execute. It receives the v2 file first and the v1 file second.
            Thread diffActionThread = new Thread()
            {
            	
                public void run()
                {
                    monitor.onStart();
                    runExternalDiff(f2,f1,true);
                    monitor.onFinish(null);
                }  
            };
            diffActionThread.start();  
         }
        else
        { 
             String v1LabelLeft = "version " + v1.getBranchSequenceNumber() + " in Workspace : "+ v1.getCreatorWorkspaceName();
             String v2LabelRight = "version " + v2.getBranchSequenceNumber() + " in Workspace : " + v2.getCreatorWorkspaceName();            
             // v1's file is the content base and v2 is the only version passed; the labels,
             // editability and title set next describe the two sides.
             CompareEditorInput diffInput = new DiffEditorInput(openFile, new IVfsVersion[] {v2} ,null,false);
             ((DiffEditorInput) diffInput).getCompareConfiguration().setLeftLabel(v1LabelLeft);
             ((DiffEditorInput) diffInput).getCompareConfiguration().setLeftEditable(isVersionOpenByCurrentUser(v1));
             ((DiffEditorInput) diffInput).getCompareConfiguration().setRightLabel(v2LabelRight);
             ((DiffEditorInput) diffInput).getCompareConfiguration().setRightEditable(false);
             // The "Accept enabled" property is set under the same condition that makes the left
             // side editable.
             if(isVersionOpenByCurrentUser(v1))
                ((DiffEditorInput) diffInput).getCompareConfiguration().setProperty("Accept enabled",Boolean.TRUE);
             ((DiffEditorInput) diffInput).setTitle("/"+v1.getWorkspaceRelativePath()+" - " +
                     "( "+"Changes between: '"+
                     "Version "+v2.getBranchSequenceNumber()+" in Workspace: "+v2.getCreatorWorkspaceName()+"'"+
                     " & "+ "'"+"Version "+v1.getBranchSequenceNumber()+" in Workspace: "+v1.getCreatorWorkspaceName()+"'"+" )" );
                             
                                      
          runInternalDiff((DiffEditorInput) diffInput);
        }
    }

    /**
     * Returns the local file of the item that represents the version in its creator workspace.
     * With no creator workspace, no representing file, or a VfsException, it uses a temporary file
     * instead. For branch sequence number 4, its name prefix is "Version_4_".
     */
    File getOpenVersionFile(IVfsVersion openVersion)
    {
        File openFile= null;
       try { 
           IVfsWorkspace creatorWorkspace = openVersion.getCreatorWorkspace();
           if(creatorWorkspace!=null)
           {
               IVfsFile file = openVersion.getRepresentingFile(creatorWorkspace);
               if(file!=null)
                   openFile  = new File(openVersion.getRepresentingFile(creatorWorkspace).getLocalFile().getAbsolutePath());    
               if(openFile == null)
               {
                    openFile = ExternalAction.createTmpFile(
                             openVersion,"Version_"+String.valueOf(openVersion.getBranchSequenceNumber())+"_"); 
               }                  
           }
           else
           {
               openFile = ExternalAction.createTmpFile(
                        openVersion,"Version_"+String.valueOf(openVersion.getBranchSequenceNumber())+"_");               
           } 
         }
         catch(VfsException e)
         {
             openFile = ExternalAction.createTmpFile(
                openVersion,"Version_"+String.valueOf(openVersion.getBranchSequenceNumber())+"_");
         }   
         return  openFile;
    }
   
    
	protected void execute(final IStructuredSelection selection, IAction action, final IVfsProgressMonitor workerThreadMonitor)
	{      
	    // Stored so diffMultipleVersions can hand the monitor to the external-diff thread through
	    // getProgressMonitor.
	    setProgressMonitor(workerThreadMonitor);
	    
		// Read before the runnable and captured by it; execute does nothing unless the value is
		// DiffVersions.
		String actionName = getConfigProperty("ActionName", null); 
		
        BusyIndicator.showWhile(getShell().getDisplay(), new Runnable()
		{
			public void run()
			{
				
				if(actionName!=null && actionName.equalsIgnoreCase("DiffVersions")) // Actionname: DiffVersions
				{
					IVfsVersion[] versions = new IVfsVersion[2];
				    // The first element's type decides how every element is read: as a version, or
				    // as a revision mapped to its version.
				    if(selection.getFirstElement() instanceof IVfsVersion)
				    {
				        int i = 0;
				        for (Iterator iterator = selection.iterator(); iterator.hasNext(); ) 
				        
				        {
				            // Fills a fixed two-slot array, relying on isEnabled having required
				            // exactly two selected items.
				            versions[i++] = (IVfsVersion) iterator.next();
				        }
				    }
				    else 
				    {
				        IVfsRevision[] revisionArray = new IVfsRevision[2]; 
				        int j = 0;
				        for (Iterator iterator = selection.iterator(); iterator.hasNext(); ) 
				        {
				            revisionArray[j] = (IVfsRevision) iterator.next();
				            versions[j] = revisionArray[j].getVersion();
				            j++;
				        }            
				    } 
				    
					diffMultipleVersions(versions);	
				}			
		  }
		});
	}   
        

}
