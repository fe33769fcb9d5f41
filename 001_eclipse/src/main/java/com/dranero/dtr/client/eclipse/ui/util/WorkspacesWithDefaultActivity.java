package com.dranero.dtr.client.eclipse.ui.util;

import com.dranero.dtr.client.lib.protocol.util.LogUtil;
import com.sap.tc.logging.Location;
import com.dranero.dtr.client.eclipse.ui.treeBrowser.RepositoryView;
import com.dranero.dtr.client.eclipse.util.ConfigurationUtil;
import com.dranero.dtr.client.lib.util.Logbook;
import com.dranero.dtr.client.lib.vfs.IVfsWorkspace;
import com.dranero.dtr.client.lib.vfs.VfsException;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Iterator;
import java.util.TreeSet;

import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IViewReference;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

/**
 * This class holds the workspaces for which the default activity should be used.
 * 
 */
public final class WorkspacesWithDefaultActivity
{
    private final static Location LOCATION = Location.getLocation(WorkspacesWithDefaultActivity.class);
    
    /**
     * Entries read "clientName:browsePath", one per line in the file.
     */
    private static TreeSet workspaces;
    private static File workspacesFile;
    
	static {
	  workspaces = new TreeSet();
	  workspacesFile = ConfigurationUtil.getConfigFile("useDefault.workspaces");
	  depersist();
	}

	// ---- public methods	
	    
    /**
     * Test whether default activity mode is activated for the given workspace.
     * @param workspace the vfs workspace to test
     * @return true if default activity mode is activated for <code>workspace</code>, otherwise false
     */
    public static boolean usingDefaultActivity(IVfsWorkspace workspace)
    {  
		try { 
			// For example client C1 and path /ws/a give "C1:/ws/a". If the name cannot be read,
			// the result is false.
			String ws = workspace.getContext().getClientName() + ":" + workspace.getBrowsePath(); //$NON-NLS-1$
			if (workspaces.contains(ws))
				return true;
		} catch (VfsException x) {
		  LogUtil.logCaughtException(LOCATION, x);
		}
		return false;
    }

    /**
     * Mark <code>workspace</code> for default activity. Same as activating default activity mode for such workspace.
     * @param workspace the workspace to user default activity
     */
    public static void addWorkspace(IVfsWorkspace workspace)
    {
		// The entry is added and the file written only if it is absent; the open views are
		// refreshed in either case.
		if(!usingDefaultActivity(workspace))
		{									
			try {
			   String ws = workspace.getContext().getClientName() + ":" + workspace.getBrowsePath(); //$NON-NLS-1$
				workspaces.add(ws);
				persist();
				
				Logbook.getInfoChapter().println("Switched to default activity mode for workspace \"" + workspace.getDisplayName() + "\".");				
			} catch (VfsException x) {
			  LogUtil.logCaughtException(LOCATION, x);
			}
		}         
		updateOpenActivityTreeViewer(workspace);
    }

    /**
     * Unmark <code>workspace</code> for default activity. Same as deactivating default activity mode for such workspace.
     * @param workspace the workspace to no longer user default activity
     */
    public static void removeWorkspace(IVfsWorkspace workspace)
    {
        try {
			String ws = workspace.getContext().getClientName() + ":" + workspace.getBrowsePath(); //$NON-NLS-1$
          	// The file is rewritten even if the workspace was not marked.
          	workspaces.remove(ws);
			persist();
			
			Logbook.getInfoChapter().println("Switched off default activity mode for workspace \"" + workspace.getDisplayName() + "\".");
			// Unlike addWorkspace, the views are refreshed only when the key could be built.
			updateOpenActivityTreeViewer(workspace);
		} catch (VfsException x) {
		  LogUtil.logCaughtException(LOCATION, x);
		}	}

        
    private static void depersist()
    {
		// A missing or unreadable file is logged and leaves the set empty.
		workspaces.clear();

		try {
			FileReader fr = new FileReader(workspacesFile);
			BufferedReader br = new BufferedReader(fr);

			try {
				String line;
				while((line = br.readLine()) != null) {
					workspaces.add(line);
				}
			} finally {
				try {
					br.close();
				} finally {
					fr.close();
				}
			}
		} catch (IOException x) {
			LogUtil.logException(LOCATION, x);
		}
	}

	private static void persist()
	{
		try {
			FileWriter fw = new FileWriter(workspacesFile);
			BufferedWriter bw = new BufferedWriter(fw);

			try {
				Iterator iter = workspaces.iterator();
				while(iter.hasNext()) {
					String entry = (String)iter.next();
					bw.write(entry);
					bw.newLine();
				}
			} finally {
				try {
					bw.close();
				} finally {
					fw.close();
				}
			}
		} catch (IOException x) {
			LogUtil.logException(LOCATION, x);
		}
	}
	
    
    /**
     * Refresh <code>workspace</code> in all open activity views.
     */
	private static void updateOpenActivityTreeViewer(final IVfsWorkspace workspace)
	{		      
		// With no active window, nothing is refreshed.
		final IWorkbenchWindow iwb = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		if(iwb != null)
		{
			final IWorkbenchPage pages[] = iwb.getPages();
			if(pages == null)
				return;

			BusyIndicator.showWhile(Display.getDefault(), new Runnable(){
			public void run(){
			for(int i = 0; i < pages.length; i++)
			{
				IViewReference refs[] = pages[i].getViewReferences();
				if(refs == null)
					continue;
				for(int j = 0; j < refs.length; j++)
				{
					// With false, views that were never created are not restored; only
					// instantiated views are refreshed.
					IViewPart part = refs[j].getView(false);
					// Of all repository views, only the open activity view is refreshed.
					if(part instanceof RepositoryView && ((RepositoryView)part).getViewID().equals("com.dranero.dtr.client.eclipse.ui.treeBrowser.OpenActivityView"))
					{
						TreeViewer treeViewer =  ((RepositoryView)part).getRepositoryTreeViewer().getTreeViewer();
						if(treeViewer != null)
						  treeViewer.refresh(workspace, true);
					}
				}
			}
			}
			});   
		}
	}
  
}
