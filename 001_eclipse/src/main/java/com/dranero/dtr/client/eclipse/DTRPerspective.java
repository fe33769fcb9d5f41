/*
 * Builds the initial layout of an Eclipse perspective: the editor area is hidden, and folders of
 * repository, activity, collision and logger views are arranged around it, with placeholders where
 * other views land when they are opened. The Eclipse workbench calls createInitialLayout when the
 * perspective is first shown or reset.
 */
package com.dranero.dtr.client.eclipse;

import org.eclipse.ui.IFolderLayout;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;
import org.eclipse.ui.IPlaceholderFolderLayout;

public class DTRPerspective implements IPerspectiveFactory {

	private static final String BROWSER_FOLDER = "DTRPerspective_BrowserFolder";
	private static final String ACTIVITY_FOLDER = "DTRPerspective_ActivityFolder";
	private static final String PROPERTY_FOLDER = "DTRPerspective_PropertyFolder";
	private static final String MESSAGE_FOLDER = "DTRPerspective_MessageFolder";

	private static final String VIEW_ID_PACKAGE_EXPLORER = "org.eclipse.jdt.ui.PackageExplorer";
	
	public void createInitialLayout(IPageLayout layout) {
		// The editor area stays in the layout while hidden, so it still serves as the reference
		// part that the first three folders are placed against.
		layout.setEditorAreaVisible(false);
		String editorArea = layout.getEditorArea();

		IFolderLayout messageFolder = layout.createFolder(
				MESSAGE_FOLDER, IPageLayout.BOTTOM, 0.7f, editorArea);
		messageFolder.addView("com.dranero.dtr.client.eclipse.ui.loggerview");
		messageFolder.addView("com.dranero.dtr.client.eclipse.ui.treeBrowser.OpenCollisionView");
		messageFolder.addPlaceholder(IPageLayout.ID_BOOKMARKS);
		messageFolder.addPlaceholder(IPageLayout.ID_OUTLINE);
		messageFolder.addPlaceholder(IPageLayout.ID_TASK_LIST);
		
		// Each folder splits the space the editor area has left after the previous splits, so
		// reordering these calls changes the final arrangement.
		IFolderLayout activityFolder = layout.createFolder(ACTIVITY_FOLDER, IPageLayout.RIGHT, 0.6f, editorArea);
		activityFolder.addView("com.dranero.dtr.client.eclipse.ui.treeBrowser.OpenActivityView");
		activityFolder.addView("com.dranero.dtr.client.eclipse.ui.treeBrowser.ClosedActivityView");
		activityFolder.addPlaceholder("com.dranero.dtr.client.eclipse.ui.vtree.VersionTreeView");
		
		IFolderLayout browserFolder = layout.createFolder(BROWSER_FOLDER, IPageLayout.LEFT, 0.4f, editorArea);
		browserFolder.addView("com.dranero.dtr.client.eclipse.ui.treeBrowser.RepositoryView");
		browserFolder.addPlaceholder(IPageLayout.ID_PROJECT_EXPLORER);
		browserFolder.addPlaceholder(VIEW_ID_PACKAGE_EXPLORER);

		// This folder is placed against the message folder, so it must come after that folder
		// exists. As a placeholder folder, it appears only once a property sheet is opened.
		IPlaceholderFolderLayout propertyFolder = layout.createPlaceholderFolder(
				PROPERTY_FOLDER, IPageLayout.LEFT, 0.35f, MESSAGE_FOLDER);
		propertyFolder.addPlaceholder(IPageLayout.ID_PROP_SHEET);
		
	    // These shortcuts only add entries to the Show View menu in this perspective and open
	    // nothing.
	    layout.addShowViewShortcut("com.dranero.dtr.client.eclipse.ui.treeBrowser.RepositoryView");
	    layout.addShowViewShortcut("com.dranero.dtr.client.eclipse.ui.treeBrowser.OpenActivityView");
	    layout.addShowViewShortcut("com.dranero.dtr.client.eclipse.ui.treeBrowser.ClosedActivityView");
	    layout.addShowViewShortcut("com.dranero.dtr.client.eclipse.ui.treeBrowser.OpenCollisionView");
	    layout.addShowViewShortcut("com.dranero.dtr.client.eclipse.ui.vtree.VersionTreeView");
	    layout.addShowViewShortcut("com.dranero.dtr.client.eclipse.ui.loggerview");
	    layout.addShowViewShortcut("com.dranero.dtr.client.eclipse.admin.ui.PermissionView");
	    layout.addShowViewShortcut(IPageLayout.ID_PROP_SHEET);
	}

}
