/*
 * Adds a repository folder chosen in the repository view to the Eclipse workspace as a project
 * located at the folder's local path. execute first refuses if any workspace project already sits
 * at that location. It then looks among the folder's items for a ".project" file: if one is found,
 * the user only names the project (createExisingProject); otherwise the workbench New Project
 * wizard runs, a resource listener captures the project it adds, and that project is moved onto
 * the local path (createNewProject). Both paths end in syncAndCreateProject, which syncs, creates
 * or opens the project and associates it with DTR inside a progress dialog.
 */
package com.dranero.dtr.client.eclipse.ui.actions;

import com.dranero.dtr.client.lib.protocol.util.LogUtil;
import com.sap.tc.logging.Location;
import com.dranero.dtr.client.eclipse.BluebirdPlugin;
import com.dranero.dtr.client.eclipse.ui.treeBrowser.RepositoryView;
import com.dranero.dtr.client.eclipse.ui.treeBrowser.dnd.DNDUtility;
import com.dranero.dtr.client.eclipse.ui.util.DetailMessageDialog;
import com.dranero.dtr.client.lib.vfs.IVersionedFileSystemManager;
import com.dranero.dtr.client.lib.vfs.IVfsFolder;
import com.dranero.dtr.client.lib.vfs.IVfsFolderItem;
import com.dranero.dtr.client.lib.vfs.VfsException;
import com.dranero.dtr.client.lib.vfs.actions.IVfsProgressMonitor;
import com.dranero.dtr.client.lib.vfs.actions.SyncAction;
import com.dranero.dtr.client.lib.vfs.actions.VfsActionManager;

import java.lang.reflect.InvocationTargetException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Display;
import org.eclipse.team.core.RepositoryProvider;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.NewProjectAction;

public class AddToWorkspaceAction extends VfsObjectSelectionAction {
	/**
	 * Set by setActivePart and null whenever the active part is not a RepositoryView;
	 * syncAndCreateProject throws a RuntimeException when it is still null.
	 */
	private RepositoryView myRepositoryView = null;
	
	private final static Location LOCATION = Location.getLocation(AddToWorkspaceAction.class);
	// no multiple selection

	protected boolean allowedMultipleSelection() {
		// Only the first selected element is ever read by isEnabled and execute, so a single
		// selection is required.
		return false;
	}

	public void setActivePart(IAction action, IWorkbenchPart targetPart) {
		super.setActivePart(action,targetPart);
		// Cached here because syncAndCreateProject later reads the view's tree input to find the
		// client name for the DTR association.
		if (targetPart instanceof RepositoryView)
			myRepositoryView = (RepositoryView)targetPart;
		else
			myRepositoryView = null;
	}

	private RepositoryView getRepositoryView() {
		return myRepositoryView;
	}
	
	/**
	 * Specifies allowed input types.
	 * Activation depends on selection object and their location type.
	 * Only folders with attribute 'localPath' set are allowed.
	 * The current part has to be repository view.
	 * 
	 * @param selection contains list of selected objects
	 * @return true, if it is allowed enabling this action within context of given selection.
	 */
	protected boolean isEnabled(IStructuredSelection selection) {
		// act only on repo view
		if (super.m_targetPart instanceof RepositoryView
			&& ((RepositoryView)super.m_targetPart).getViewID().equals("com.dranero.dtr.client.eclipse.ui.treeBrowser.RepositoryView")) 
		{
			// Enabling needs both the exact view ID and a first element that is an IVfsFolder with
			// a non-null local path; execute builds a Path from that local path without checking
			// it again.
			Object selectedItem = selection.getFirstElement();
			if (selectedItem instanceof IVfsFolder)
				if (((IVfsFolder)selectedItem).getLocalPath() != null)
					return(true);
		}
		
		return(false);
	}

	protected boolean runWithinWorkerThread() {
		return(true);
	}

	/**
	 * Executes the common action steps.
	 * 
	 * Adds the selected folder to the local default workspace.
	 * User will be asked for creating the workspace IProject instance
	 * by a simple input dialog, asking for the wanted workspace name.
	 * After the IProject is created in the local IWorkspace, the 
	 * selected folder will be synched with the repository.
	 */
	protected void execute(IStructuredSelection selection,
			IAction action,
			IVfsProgressMonitor monitor) 
	{
		// The cast relies on isEnabled having accepted only an IVfsFolder as the first element.
		IVfsFolder selectedFolder = (IVfsFolder)selection.getFirstElement();

		// check if the selected folder's location equals
		// the location of another workspace project
		IProject[] wsProjects = ResourcesPlugin.getWorkspace().getRoot().getProjects();
		for (int i=0; i<wsProjects.length; i++)
		{
			IResource resource = wsProjects[i];
			// Locations are compared as Paths, so a project at /ws/foo blocks a folder whose local
			// path is /ws/foo, and the action stops before any sync or project creation.
			if (resource.getLocation().equals(new Path( selectedFolder.getLocalPath() )))
			{
				MessageDialog.openError(getShell(),
						"Create Project",
						"Destination location already contains project named: " + resource.getName() 
						+ "\n" + "Move or delete this project and try again.");
				return;
			}
		}
		
		try {	
			boolean selectedFolderHasSubprojects=false;
			// getFolderItems may throw VfsException, which is reported by the catch below instead
			// of creating anything.
			IVfsFolderItem[] childrenArray = selectedFolder.getFolderItems();
			for (int i=0; i<childrenArray.length; i++) {
				// processing of children items
				if (childrenArray[i].asFile()!=null && (childrenArray[i].asFile().getName().equals(".project")) ) {
					selectedFolderHasSubprojects=true;
					break;
				} 
			}
			if (selectedFolderHasSubprojects){
				createExisingProject(selectedFolder,monitor);
			} else {
				createNewProject(selectedFolder,monitor);
			}
		} catch (VfsException e) {
			LogUtil.logCaughtException(LOCATION, e);
			showErrorMessage("Reading folder content failed: " + e.getMessage());
		}
	}
	
	protected void createNewProject(IVfsFolder selectedFolder, IVfsProgressMonitor monitor){
		// Null means the wizard was cancelled, no added project was seen, the user declined the
		// merge warning, or a CoreException occurred; in all of these nothing more happens.
		IProject alreadyCreatedEclipseProject = getNewProject(selectedFolder.getName());
		if (alreadyCreatedEclipseProject != null) {
			// The wizard created the project at its own location, so it is opened and moved with
			// force true and keepHistory false onto the folder's local path before syncing.
			if (alreadyCreatedEclipseProject.exists()) {
				try {
					alreadyCreatedEclipseProject.open(new NullProgressMonitor());
					IProjectDescription description = alreadyCreatedEclipseProject.getDescription();
					description.setLocation(new Path( selectedFolder.getLocalPath() ));
					alreadyCreatedEclipseProject.move(description, true, false, new NullProgressMonitor());
				} catch (CoreException e1) {
					LogUtil.logCaughtException(LOCATION, e1);
					MessageDialog.openError(getShell(),
							"Create Project",
							"Unable to create project: " + e1.getMessage());
					return;
				}
			}
			// If the project no longer exists, syncAndCreateProject creates it at the local path
			// itself.
			syncAndCreateProject(selectedFolder, alreadyCreatedEclipseProject, monitor);
		}
	}
	
	protected void createExisingProject(IVfsFolder selectedFolder, IVfsProgressMonitor monitor){
		String containerWSName = getProjectName(selectedFolder.getName());
		// Null means the name dialog was cancelled, which ends the action silently.
		if (containerWSName == null)
			return;
		// A name of only whitespace, such as "  ", is rejected here as empty.
		if (containerWSName.trim().equals("")) {
			MessageDialog.openError(
					getShell(),
					"Create Project",
					"Name of Eclipse Project must not be empty!");
			return;
		}
		
		final IWorkspaceRoot ws = ResourcesPlugin.getWorkspace().getRoot();
		// getProject returns a handle whether or not the project exists, so exists() is what
		// detects a name clash.
		IProject alreadyCreatedEclipseProject = ws.getProject(containerWSName);
		if (alreadyCreatedEclipseProject.exists()) {
			MessageDialog.openError(
					getShell(),
					"Create Project",
					"Unable to add project to workspace - another project with the same name already exists.");
			return;
		}
		// The project does not exist at this point, so syncAndCreateProject creates it over the
		// folder's existing content.
		syncAndCreateProject(selectedFolder, alreadyCreatedEclipseProject, monitor);
	}
	
	private void syncAndCreateProject(final IVfsFolder selectedFolder, final IProject alreadyCreatedEclipseProject, final IVfsProgressMonitor monitor)
	{
		// The operation reports 4 units of work: start, sync done, project created and opened,
		// project shared.
		IRunnableWithProgress operation = new IRunnableWithProgress() {
			public void run(IProgressMonitor progressMonitor) throws InvocationTargetException, InterruptedException {
				try {
					if (selectedFolder != null)
					{
						progressMonitor.beginTask("Synchronizing project with repository ...", 4);
						progressMonitor.worked(1);
						
						openCommandOutputView();
						
						// doSynchronously returns only after the sync action ends, so the project
						// is created after the repository content has been written to the local
						// path.
						VfsActionManager.getInstance().doSynchronously(
								new SyncAction(selectedFolder, monitor));
						
						progressMonitor.worked(1);
					}
					
					progressMonitor.setTaskName("Creating project in proper location ...");
					IProgressMonitor progressMonitorNull = new NullProgressMonitor();
					
					// An existing project is the one createNewProject already moved; only a
					// missing one gets a new description pointing at the local path.
					if (!alreadyCreatedEclipseProject.exists()) {
						IProjectDescription description = ResourcesPlugin.getWorkspace().newProjectDescription(alreadyCreatedEclipseProject.getName());
						description.setLocation(new Path( selectedFolder.getLocalPath() ));
						alreadyCreatedEclipseProject.create(description, new NullProgressMonitor());
					}
					// The project must be open before RepositoryProvider.getProvider and the DTR
					// association can work on it.
					alreadyCreatedEclipseProject.open(progressMonitorNull);
					
					progressMonitor.worked(1);
					progressMonitor.setTaskName("Sharing project with repository...");
					
					RepositoryProvider provider = null;
					provider = RepositoryProvider.getProvider(alreadyCreatedEclipseProject);
					if ( provider != null ) {
						// These RuntimeExceptions are not caught inside run; ProgressMonitorDialog
						// rethrows them wrapped in an InvocationTargetException, which is only
						// logged below.
						throw new RuntimeException("Created project is already associated with some RepositoryProvider..");
					}
					RepositoryView repoView = getRepositoryView();
					if (repoView == null)
						throw new RuntimeException("AddToWorkspaceAction was not called from the RepositoryView.");
					if (!(repoView.getRepositoryTreeViewer().getTreeViewer().getInput() instanceof IVersionedFileSystemManager))
						throw new RuntimeException("Respository view has current input object different from the IVersionedFileSystemManager.");
					// The tree viewer's input supplies the current context, whose client name is
					// handed to associateProjectWithDTR.
					IVersionedFileSystemManager repoContainer = (IVersionedFileSystemManager)repoView.getRepositoryTreeViewer().getTreeViewer().getInput();
					String defName = repoContainer.getCurrentContext().getClientName();
					BluebirdPlugin.getDefault().associateProjectWithDTR(alreadyCreatedEclipseProject, defName);
					
					// Reloads the folder's items so the repository view reflects the state after
					// the sync.
					selectedFolder.refreshFolderItems();
					
					progressMonitor.worked(1);
				} catch (CoreException e) {
					showErrorMessage("Creating project failed: " + e.getMessage());
					LogUtil.logException(LOCATION, e);
				} catch (VfsException e) {
					LogUtil.logCaughtException(LOCATION, e);
					// This runs forked, off the UI thread, so the status line is set on the UI thread.
					final String message = "Synchronizing project with repository failed: " + e.getMessage();
					// syncExec blocks the forked thread until the message has been shown on the UI
					// thread.
					Display.getDefault().syncExec(new Runnable() {
						public void run() {
							showErrorMessage(message);
						}
					});
				}
			}
		};
		try {
			// fork true runs the operation in a separate thread while the dialog shows progress;
			// cancelable true enables the cancel button.
			new ProgressMonitorDialog(getShell()).run(true, true, operation);
		} catch (InvocationTargetException e){
			// Failures that escape run are only logged; the user sees no message for them.
			LogUtil.logCaughtException(LOCATION, e);
		} catch (InterruptedException e){
			LogUtil.logCaughtException(LOCATION, e);
		}
	}

	private String getProjectName(String nameProposal) {
		String containerWSName;
		InputDialog inpDlg = new InputDialog(
				getShell(),
				"Create Project",
				"Create a new Eclipse Project with following name:",
				nameProposal,
				null);
		
		// Returns the entered text on OK, even an empty one, which createExisingProject rejects;
		// any other outcome returns null.
		if ((inpDlg.open() == Window.OK) && (inpDlg.getValue() != null))
			containerWSName = inpDlg.getValue();
		else
			return null;
		return containerWSName;
	}
	
	/**
	 * Get the new project.
	 * @param suggestedName The name of the suggested project.
	 * @return IProject The project that was created or <code>null</code>.
	 */
	protected IProject getNewProject(String suggestedName) {
		
		// A listener that will set the new project
		NewProjectListener listener = new NewProjectListener();
		
		// Get the new project
		IWorkspace workspace= ResourcesPlugin.getWorkspace();
		// The listener is registered only around the wizard run, so only projects added while the
		// wizard is open are captured.
		workspace.addResourceChangeListener(listener, IResourceChangeEvent.POST_CHANGE);
		NewProjectAction plugin = new NewProjectAction(
	                PlatformUI.getWorkbench().getActiveWorkbenchWindow());
		plugin.run();
		workspace.removeResourceChangeListener(listener);

		// If we successfully added a project set it
		IProject project = listener.getNewProject();
		if (project == null) {
			return null;
		}
		
		// Ensure that the new project is empty; otherwise issue a warning.
		try {
			IResource[] members = project.members();
			if (members.length != 0) {
				// A project counts as empty when it has no members or only ".project"; members
				// [.project, src] trigger the warning listing src.
				if ((members.length != 1) || (!members[0].getName().equals(".project"))) {
					String msg = "Project named: ''{0}'' isn''t empty. Project content will be merged with repository content.\n\nDo you want to continue?";
					// In MessageFormat the doubled quotes print as single quotes and {0} becomes
					// the project name.
					msg = MessageFormat.format(msg, new String[] { project.getName() });
					String importantMsg = "Following project files may collide with repository files:{0}";
	
					// These non-".project" members are only listed in the details text; nothing in
					// this list is deleted on its own.
					List filesToDelete = new ArrayList();
					for (int i = 0; i < members.length; ++i) {
						if (!members[i].getName().equals(".project")) {
							filesToDelete.add(members[i]);
						}
					}
					
					String details = MessageFormat.format(importantMsg, new String[] { DNDUtility.getAsText(filesToDelete) });
					DetailMessageDialog dlg = new DetailMessageDialog(
							getShell(),
							"Create Project",
							null,
							msg,
							details,	// initially hidden
							MessageDialog.WARNING,
							new String[] { 
								IDialogConstants.YES_LABEL, IDialogConstants.NO_LABEL, IDialogConstants.SHOW_DETAILS_LABEL },
								0);
					// Button index 2, "Show Details", is passed to the dialog as its detail
					// button.
					dlg.setDetailButton(2);
					
					int result = dlg.open();
					// Result 1 is "No" and -1 is a close without any button; both delete the
					// project with deleteContent true, removing its files, and return null. Only 0
					// ("Yes") keeps the project.
					if ((result == 1) || (result == -1)) {
						if (project.exists()) {
							project.delete(true, true, new NullProgressMonitor());
						}
						return null;
					}
				}
			}
		}
		catch (CoreException ex) {
			LogUtil.logCaughtException(LOCATION, ex);
			return null;
		}
		
		return project;
	}
	
	/** 
	 * Listens to events for creation of projects.
	 */
	class NewProjectListener implements IResourceChangeListener {
		
		/** The new project. */
		private IProject newProject= null;
		
		// Implements IResourceChangeListener
		public void resourceChanged(IResourceChangeEvent event) {
	
			// Children of the workspace root delta are projects, which is why the added resource
			// is cast to IProject.
			IResourceDelta root = event.getDelta();
			IResourceDelta[] projectDeltas = root.getAffectedChildren();
			for (int i = 0; i < projectDeltas.length; ++i) {
				IResourceDelta delta = projectDeltas[i];
				IResource resource = delta.getResource();
				if (delta.getKind() == IResourceDelta.ADDED) {
					// Every ADDED child overwrites the field, so if several projects are added the
					// last one seen is returned.
					newProject = (IProject)resource;
				}
			}
		}
		
		/**
		 * Return the new project.
		 * @return IProject The new project.
		 */
		public IProject getNewProject() {
			return newProject;
		}
	}	

}
