package com.dranero.dtr.client.eclipse.ui.share;

import com.dranero.dtr.client.lib.protocol.util.LogUtil;
import com.sap.tc.logging.Location;
import com.dranero.dtr.client.eclipse.BluebirdPlugin;
import com.dranero.dtr.client.eclipse.DAVTeamProvider;
import com.dranero.dtr.client.eclipse.ui.util.ImageDescriptorSingletone;
import com.dranero.dtr.client.eclipse.ui.util.WorkspacesWithDefaultActivity;
import com.dranero.dtr.client.lib.util.Logbook;
import com.dranero.dtr.client.lib.vfs.IVersionedFileSystemManager;
import com.dranero.dtr.client.lib.vfs.IVfsActivity;
import com.dranero.dtr.client.lib.vfs.IVfsActivityRecordedFolderItem;
import com.dranero.dtr.client.lib.vfs.IVfsFolderItem;
import com.dranero.dtr.client.lib.vfs.IVfsWorkspace;
import com.dranero.dtr.client.lib.vfs.VfsException;
import com.dranero.dtr.client.lib.vfs.VfsFolderItemLocationState;
import com.dranero.dtr.client.lib.vfs.actions.AddAction;
import com.dranero.dtr.client.lib.vfs.actions.VfsActionManager;
import com.dranero.dtr.client.lib.vfs.config.Configuration;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExecutableExtension;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.team.ui.IConfigurationWizard;
import org.eclipse.ui.IWorkbench;

/**
 * Expert for initializing a connection of a project to a VersionedFileSystem.
 */
public class DAVConnectionExpert extends Wizard implements
		IConfigurationWizard, IExecutableExtension {

	// BEGIN Constants

	public static final String PERFORM_CHECKIN = "do.checkin"; //$NON-NLS-1$

	/**
	 * Used as the wizard window title; it is not looked up through Messages.
	 */
	private static final String EXPERT_TITLE = "Share Project"; //$NON-NLS-1$

	private static final String BROWSER_CONFIGURATION_ELEMENT = "repositoryBrowser"; //$NON-NLS-1$

	private static final String VIEW_ID_ATTRIBUTE = "viewId"; //$NON-NLS-1$

	/*
	 * logger for this class
	 */
	private static final Location LOCATION = Location
			.getLocation(DAVConnectionExpert.class);

	/**
	 * Protected and static so SelectActivityPage can show the same title image.
	 */
	protected static final ImageDescriptorSingletone TITLE_IMAGE_CONNECTION_WIZARD = new ImageDescriptorSingletone(
			"connectionWizard/DTRClient.gif"); //$NON-NLS-1$

	// END Constants

	// BEGIN Fields

	private IWorkbench m_workbench;

	private IProject m_project;

	private SelectProjectLocationPage m_locationPage;

	private SelectResourcesPage m_resourcesPage;

	private SelectActivityPage m_activityPage;

	/**
	 * Stays empty when setInitializationData finds no single browser element, and is handed to
	 * SelectProjectLocationPage as is.
	 */
	private String myViewId = ""; //$NON-NLS-1$

	// END Fields

	// BEGIN Methods

	public DAVConnectionExpert() {
		setWindowTitle(EXPERT_TITLE);
		setNeedsProgressMonitor(true);
	}

	// @see IExecutableExtension#setInitializationData(IConfigurationElement,
	// String, Object)
	public void setInitializationData(IConfigurationElement cfig,
			String propertyName, Object data) {

		IConfigurationElement[] browserConfiguration = cfig
				.getChildren(BROWSER_CONFIGURATION_ELEMENT);

		// With zero or several elements the error is only logged and myViewId keeps its current
		// value.
		if (browserConfiguration.length != 1) {
			// Exactly one configuration element for the browser view
			// must be specified.
			Logbook
					.getErrorChapter()
					.println(
							"Incorrect number of configuration elements (" + BROWSER_CONFIGURATION_ELEMENT + ") specified for the ConnectionExpert: " + browserConfiguration.length + ", should be 1."); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			return;
		}

		// IConfigurationElement.getAttribute returns null when viewId is absent, so myViewId can
		// become null here.
		myViewId = browserConfiguration[0].getAttribute(VIEW_ID_ATTRIBUTE);
	}// setInitializationData

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.jface.wizard.Wizard#performFinish()
	 */
	public boolean performFinish() {
		// get the new location to proceed
		final File newProjectLocation = m_locationPage.getNewProjectLocation();
		// wizard completion is not possible without a new project location
		if (newProjectLocation == null) {
			String errorMsg = "Unable to associate project " + m_project.getName() + " with DTR - incorrect new project location (null) was specified."; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			if (!setMessageOnWizard(errorMsg, IMessageProvider.ERROR)) {
				Logbook.getErrorChapter().println(errorMsg);
			}
			return false;
		}// if
		// wizard completion is not possible without a client name
		String clientName = Configuration.getConfiguration().getActiveClient()
				.getName();
		if (clientName == null) {
			String errorMsg = "Unable to associate project " + m_project.getName() + " with DTR - corresponding client is null."; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			if (!setMessageOnWizard(errorMsg, IMessageProvider.ERROR)) {
				Logbook.getErrorChapter().println(errorMsg);
			}
			return false;
		}// if

		// move the project
		// the new location of the project is actually directly read from the
		// project, and therefore the project information must be changed
		if (!newProjectLocation.equals(m_project.getLocation().toFile())) {
			// A one-element array lets the anonymous Runnable report failure back.
			// BusyIndicator.showWhile runs it synchronously, so moved[0] is final when read below.
			final Boolean[] moved = { Boolean.TRUE };
			BusyIndicator.showWhile(getShell().getDisplay(), new Runnable() {
				public void run() {
					try {
						moveProjectTo(newProjectLocation);
					}// try
					catch (CoreException unableToMoveProject) {
						String errorMsg = "Project association with DTR failed - unable to move project to new location.\n(" + unableToMoveProject.getMessage() + ")"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
						if (!setMessageOnWizard(errorMsg,
								IMessageProvider.ERROR)) {
							Logbook.getErrorChapter().println(errorMsg);
						}
						LogUtil.logException(LOCATION, unableToMoveProject);
						moved[0] = Boolean.FALSE;
					}// catch
				}// run
			});
			// A failed move aborts before association, so the project is never shared at its old
			// location.
			if (!moved[0]) {
				return false;
			}// if
		}// if

		// no errors occurred, associate the provider
		boolean shared = BluebirdPlugin.getDefault().associateProjectWithDTR(
				m_project, clientName);

		// Items are added only after a successful association, and only when the location page
		// asked for it: the wizard dialog creates the controls of every page, so the resources
		// page lists the project's resources even when it was never shown. getFolderItemsForAdding
		// needs a DAVTeamProvider for the project and yields nothing without one.
		if (shared && m_locationPage.getAddIntoActivity()) {
			BusyIndicator.showWhile(getShell().getDisplay(), new Runnable() {
				public void run() {
					addIntoActivity(m_project);
				}// run
			});
		}

		// Reflects only the association. Failures while adding into the activity are reported on
		// the page or logged, but do not keep the wizard open.
		return shared;
	}// performFinish

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.jface.wizard.Wizard#canFinish()
	 */
	public boolean canFinish() {
		IWizardPage page = getContainer().getCurrentPage();

		if (page == m_locationPage) {
			return page.isPageComplete();
		}// if

		// With an empty selection, or a workspace using the default activity, getNextPage returns
		// null and this page becomes the last one.
		if (page == m_resourcesPage) {
			/*
			 * The resources page may terminate the wizard when it has no
			 * following page.
			 */
			return !page.canFlipToNextPage();
		}// if

		// The activity page is always last, so finishing there requires a chosen activity.
		if (page == m_activityPage) {
			return m_activityPage.getSelectedActivity() != null;
		}

		return super.canFinish();
	}// canFinish

	/**
	 * @param prj
	 */
	private void addIntoActivity(IProject prj) {
		// Reads the pages' state, so it must run before the wizard disposes them.
		IResource[] resources = m_resourcesPage.getSelectedResources();
		IVfsActivityRecordedFolderItem[] folderItems = getFolderItemsForAdding(resources);
		IVfsWorkspace workspace = getWorkspace();
		// With a default-activity workspace the activity page was skipped, and null is passed
		// instead of its stale selection.
		IVfsActivity activity = WorkspacesWithDefaultActivity
				.usingDefaultActivity(workspace) ? null : m_activityPage.getSelectedActivity();
		if (folderItems == null || folderItems.length == 0) {
			return;
		}
		VfsActionManager.getInstance().doSynchronously(
				new AddAction(folderItems, activity, 0));
	}

	/**
	 * Returns null for no resources, provider or manager, and an empty array when none qualify.
	 * The provider of the first resource's project is used for all resources.
	 */
	private IVfsActivityRecordedFolderItem[] getFolderItemsForAdding(
			IResource[] resources) {
		if (resources == null || resources.length == 0)
			return null;
		DAVTeamProvider provider = BluebirdPlugin
				.getDAVTeamProvider(resources[0].getProject());
		if (provider == null) {
			return null;
		}
		IVersionedFileSystemManager manager = provider.getVFSManager();
		if (manager == null) {
			return null;
		}
		List vfsResources = new ArrayList();
		for (int i = 0; i < resources.length; i++) {
			// Also skips null entries, because instanceof is false for null.
			if (resources[i] instanceof IResource) {
				try {
					IVfsFolderItem item = manager
							.getFolderItem(resources[i].getLocation()
									.toOSString());
					// Only items that exist locally and not yet in the repository are added.
					if (item != null
							&& item.getLocationState() == VfsFolderItemLocationState.LOCAL_ONLY) {
						vfsResources.add(item);
					}// if
				}// try
				catch (VfsException e) {
					// A failing resource is reported and skipped, and the loop goes on with the
					// rest.
					if (!setMessageOnWizard(e.getMessage(),
							IMessageProvider.ERROR)) {
						Logbook.getErrorChapter().println(e.getMessage());
					}
					LogUtil.logCaughtException(LOCATION, e);
				}// catch
			}// if
		}// for
		// Each collected item must implement IVfsActivityRecordedFolderItem, otherwise toArray
		// throws ArrayStoreException.
		return (IVfsActivityRecordedFolderItem[]) vfsResources
				.toArray(new IVfsActivityRecordedFolderItem[vfsResources.size()]);
	}// getFolderItemsForAdding

	/**
	 * Must run before addPages, which passes m_project to the pages.
	 */
	public void init(IWorkbench workbench, IProject project) {
		m_project = project;
		m_workbench = workbench;
	}// init

	public void addPages() {
		m_locationPage = new SelectProjectLocationPage(m_project, myViewId);
		m_resourcesPage = new SelectResourcesPage(m_project);
		// Created without a workspace; getNextPage supplies it through setWorkspace once the
		// location page has chosen one.
		m_activityPage = new SelectActivityPage(null);
		addPage(m_locationPage);
		addPage(m_resourcesPage);
		addPage(m_activityPage);
	}// addPages

	protected IVfsWorkspace getWorkspace() {
		return m_locationPage.getDestinationWorkspace();
	}// getWorkspace

	public IWizardPage getNextPage(IWizardPage page) {
		// If adding into an activity is not requested, the location page has no successor and ends
		// the wizard.
		if (page == m_locationPage && m_locationPage.getAddIntoActivity()) {
			return m_resourcesPage;
		}

		if (page == m_resourcesPage) {
			Object[] elements = m_resourcesPage.getSelectedResources();
			if (elements == null) {
				return null;
			}
			if (elements.length > 0) {
				IVfsWorkspace workspace = getWorkspace();
				if (workspace == null) {
					String msg = "Retrieving workspace failed: workspace is <null>."; //$NON-NLS-1$
					if (!setMessageOnWizard(msg, IMessageProvider.ERROR)) {
						Logbook.getErrorChapter().println(msg);
					}
					// Returning null keeps the user on the resources page with the error message
					// shown.
					return null;
				}// if
				if (WorkspacesWithDefaultActivity
						.usingDefaultActivity(workspace)) {
					return null;
				}
				m_activityPage.setWorkspace(workspace);
				return m_activityPage;
			}// if
		}// if
		return null;
	}// getNextPage

	/**
	 * Shows the message on the current page. Returns false when that page is not a WizardPage, and
	 * callers then fall back to the error log.
	 */
	private boolean setMessageOnWizard(String message, int messageType) {
		IWizardPage wizardPage = getContainer().getCurrentPage();
		if (wizardPage instanceof WizardPage) {
			((WizardPage) wizardPage).setMessage(message, messageType);
			return true;
		}
		return false;
	}// setMessageOnWizard

	private void moveProjectTo(File destination) throws CoreException {
		// try to move the project to the supplied destination
		IProjectDescription projectDescription = m_project.getDescription();
		// An absolute path, so a relative File is resolved against the process working directory,
		// not the workspace.
		IPath path = new Path(destination.getAbsolutePath());
		projectDescription.setLocation(path);
		// IResource.move with force and keepHistory both true, without progress reporting.
		m_project.move(projectDescription, true, true,
				new NullProgressMonitor());
	}// moveProjectTo

	// END Methods
}// DAVConnectionExpert
