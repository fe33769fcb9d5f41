package com.dranero.dtr.client.eclipse.ui.vtree.revisionHistory;

import com.dranero.dtr.client.eclipse.ui.util.LayoutHelper;
import com.dranero.dtr.client.eclipse.ui.util.ResizableTitleDialog;
import com.dranero.dtr.client.lib.vfs.IVfsRevision;
import com.dranero.dtr.client.lib.vfs.IVfsVersion;
import com.dranero.dtr.client.lib.vfs.IVfsWorkspace;

import java.util.ArrayList;

import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableLayout;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbenchPartSite;
import org.eclipse.ui.PlatformUI;

/**
 * This class renders the list of revisions that a file has been through from its inception till the
 * current point of time. It also displays the display name and description for the activity that
 * created the revision.
 * 
 */
public class RevisionHistoryDialog extends ResizableTitleDialog implements IMenuListener
{
	/**
	 * Both keys hold strings written by LayoutHelper.serializeCoords in persistShellGeometry and
	 * read back by LayoutHelper.parseCoordinates.
	 */
	private static final String REVISION_HISTORY_DIALOG_LOCATION = "com.dranero.dtr.client.eclipse_RevisionHistoryDialogLocation";

	private static final String REVISION_HISTORY_DIALOG_SIZE = "com.dranero.dtr.client.eclipse_RevisionHistoryDialogSize";

	// Captions for activity details which cannot be retrieved
	private final String UNABLE_TO_RETRIEVE_ACTIVITY_DESCRIPTION = "<< Unable to retrieve description >>";

	private final String UNABLE_TO_RETRIEVE_ACTIVITY_NAME = "<< Unable to retrieve display name >>";

	private final String NULL_ACTIVITY_DESCRIPTION = "";

	// This variable contains a list of all the revisions of the
	// file/folder in the current workspace.
	private ArrayList m_revisionsInWorkspace;

	// The workspace object containing the revisions in the history
	// table of the dialog.
	private IVfsWorkspace m_workspace;

	// This member stores reference to the version of a file/folder that
	// was synchronized during the last sync.
	private IVfsVersion m_versionSyncdOnClientWorkspace;

	// The table viewer displays a list of revisions of a file
	// of given a workspace.
	RevisionHistoryTableViewer m_historyTableViewer;

	// Controls for displaying an activity's name and description.
	Text m_activityName;

	Text m_activityDescription;

	private IWorkbenchPartSite m_site;

	private ISelectionProvider m_lastSelectionProvider;

	public RevisionHistoryDialog(Shell parent, String title, Image titleImage)
	{
		// Let the parent ResizableTitleDialog do the rest of the job.
		super(parent, title, titleImage);
	}

	/**
	 * Uses the stored size only when it is present and parses; an empty or unparseable string
	 * falls back to the default dialog size.
	 */
	protected Point getInitialSize()
	{
		String sizeString = (getPreferenceStore().getString(REVISION_HISTORY_DIALOG_SIZE));

		if (sizeString.length() > 0)
		{
			Point sizePoint = LayoutHelper.parseCoordinates(sizeString);

			if (sizePoint != null)
			{
				return sizePoint;
			}
		}
		return super.getInitialSize();
	}

	/**
	 * Same fallback rule as getInitialSize: a missing or unparseable stored location leaves
	 * placement to the parent dialog.
	 */
	protected Point getInitialLocation(Point initialSize)
	{
		String locationString = (getPreferenceStore()
				.getString(REVISION_HISTORY_DIALOG_LOCATION));

		if (locationString.length() > 0)
		{
			Point locationPoint = LayoutHelper.parseCoordinates(locationString);

			if (locationPoint != null)
			{
				return locationPoint;
			}
		}
		return super.getInitialLocation(initialSize);
	}

	/**
	 * Must run while the shell still exists, which is why close calls it before super.close
	 * disposes the shell.
	 */
	private void persistShellGeometry()
	{
		Point shellLocation = getShell().getLocation();
		Point shellSize = getShell().getSize();

		String locationString = LayoutHelper.serializeCoords(shellLocation);
		String sizeString = LayoutHelper.serializeCoords(shellSize);

		getPreferenceStore().setValue(REVISION_HISTORY_DIALOG_LOCATION, locationString);
		getPreferenceStore().setValue(REVISION_HISTORY_DIALOG_SIZE, sizeString);
	}

	/**
	 * @see org.eclipse.jface.dialogs.Dialog#createButtonsForButtonBar(org.eclipse.swt.widgets.Composite)
	 */
	protected void createButtonsForButtonBar(Composite parent)
	{
		// The only button reuses OK_ID with a "Close" caption, so pressing it takes the normal OK
		// path and ends in close().
		createButton(parent, IDialogConstants.OK_ID, "Close", true);
	}

	/**
	 * This function creates the window's contents - Table with a header for Revision History and
	 * a group to show Activity Details - Name and Description for the activity
	 */
	protected Control createDialogArea(Composite parent)
	{

		// Get the dialog area composite from parent dialog
		// Create header composite and layout information
		// for the composite.
		Composite out = (Composite) super.createDialogArea(parent);

		Composite messageParent = new Composite(out, SWT.NONE);

		GridLayout gLayout = new GridLayout();
		gLayout.numColumns = 2;

		messageParent.setLayout(gLayout);
		messageParent.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING
				| GridData.VERTICAL_ALIGN_BEGINNING));

		Label revHistoryHeader = new Label(messageParent, SWT.NONE);
		revHistoryHeader.setText("Revision history of resource:  ");

		// setInput must have been called with a non-empty list before the dialog area is built; an
		// empty list makes iterator().next() throw NoSuchElementException.
		Text txResource = new Text(messageParent, SWT.READ_ONLY);

		// Display the version of the first revision on the header
		txResource
				.setText(((IVfsRevision) (m_revisionsInWorkspace.iterator().next())).getVersion()
						.toString());

		Label revHistoryWorkspaceHeader = new Label(messageParent, SWT.NONE);
		revHistoryWorkspaceHeader.setText("Workspace:  ");

		Text txWorkspace = new Text(messageParent, SWT.READ_ONLY);
		txWorkspace.setText(m_workspace.getAbsoluteRemotePath());

		// Create table containing the list of revisions
		final Table table = new Table(out, SWT.MULTI | SWT.V_SCROLL | SWT.FULL_SELECTION | SWT.BORDER);
		table.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent e)
			{
				// we have to check the item (e.item) because we might get
				// events that are not selections of an item.
				if (e.item != null)
				{
					// display a wait cursor while we are setting the
					// activity name and description for the selected
					// revision.
					BusyIndicator.showWhile(getShell().getDisplay(), new Runnable()
					{
						public void run()
						{
							// The viewer selection is read instead of e.item so that
							// multi-selection is counted; with an empty selection neither branch
							// runs and the previous details stay shown.
							ISelection selection = m_historyTableViewer.getSelection();

							// In case of multiselection of items, there is
							// no need to display activity details.
							if (selection instanceof IStructuredSelection
									&& ((IStructuredSelection) selection).size() > 1)
							{
								m_activityName.setText("");
								m_activityDescription.setText("");
							}
							else if (selection instanceof IStructuredSelection
									&& ((IStructuredSelection) selection).size() == 1)
							{
								setActivityDetails((IVfsRevision) (((IStructuredSelection) selection)
										.getFirstElement()));
							}
						}
					});

					// Forwarded only after the activity fields have been updated, so viewer
					// listeners see the same selection the fields describe.
					m_historyTableViewer.fireSelectionChangedEvent(e);
				}
			}

			// A null activity name shows the "unable to retrieve" caption, but a null description
			// shows the empty NULL_ACTIVITY_DESCRIPTION text.
			final void setActivityDetails(IVfsRevision revision)
			{
				String name = (RevisionHistoryDialog.this).UNABLE_TO_RETRIEVE_ACTIVITY_NAME;
				String description = (RevisionHistoryDialog.this).UNABLE_TO_RETRIEVE_ACTIVITY_DESCRIPTION;

				// Get the name and description of the activity that
				// created the revision
				name = revision.getCreatingActivityName();

				if (name == null)
				{
					name = (RevisionHistoryDialog.this).UNABLE_TO_RETRIEVE_ACTIVITY_NAME;
				}

				description = revision.getCreatingActivityDescription();

				if (description == null)
				{
					description = (RevisionHistoryDialog.this).NULL_ACTIVITY_DESCRIPTION;
				}

				m_activityName.setText(name);
				m_activityDescription.setText(description);
			}

			public void widgetDefaultSelected(SelectionEvent e)
			{
			}
		});
		table.setHeaderVisible(true);
		table.setLinesVisible(true);

		// Columns are created in the order of the index constants in
		// RevisionHistoryTableLabelProvider (0 to 6); reordering here without changing those
		// constants puts text under the wrong headers.
		TableLayout layout = new TableLayout();
		TableColumn column = new TableColumn(table, SWT.NONE);
		column.setText("Rev No.");
		// Weights are relative: they add up to 1770, so "Rev No." gets about 100/1770, roughly 6%
		// of the width. The boolean says whether the user may resize the column.
		layout.addColumnData(new ColumnWeightData(100, false));

		column = new TableColumn(table, SWT.NONE);
		column.setText("File");

		layout.addColumnData(new ColumnWeightData(300, true));
		column = new TableColumn(table, SWT.NONE);
		column.setText("Date");
		layout.addColumnData(new ColumnWeightData(350, false));
		column = new TableColumn(table, SWT.NONE);
		column.setText("User");
		layout.addColumnData(new ColumnWeightData(170, false));
		column = new TableColumn(table, SWT.NONE);
		column.setText("Action");

		layout.addColumnData(new ColumnWeightData(350, true));

		column = new TableColumn(table, SWT.NONE);
		column.setText("Location in Graph (Branch Sequence No.)");
		layout.addColumnData(new ColumnWeightData(400, true));

		// Add a column to show Integration number
		column = new TableColumn(table, SWT.NONE);
		column.setText("ISN");
		layout.addColumnData(new ColumnWeightData(100, false));

		table.setLayout(layout);

		// The table occupies most of the windowss height
		GridData layoutData = new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING
				| GridData.HORIZONTAL_ALIGN_FILL | GridData.GRAB_HORIZONTAL
				| GridData.VERTICAL_ALIGN_FILL | GridData.GRAB_VERTICAL);
		// heightHint only sets the preferred height; GRAB_VERTICAL still lets the table take up
		// the extra space when the dialog is enlarged.
		layoutData.heightHint = 100;
		table.setLayoutData(layoutData);

		// Create table viewer, content provider and specify the label provider
		m_historyTableViewer = new RevisionHistoryTableViewer(table);

		// Set the table's content provider
		RevisionHistoryTableContentProvider contentProvider = new RevisionHistoryTableContentProvider();
		m_historyTableViewer.setContentProvider(contentProvider);

		// The label provider gets the revision count so it can number rows from the newest down to
		// 1.
		RevisionHistoryTableLabelProvider labelProvider = new RevisionHistoryTableLabelProvider(
				m_workspace, table, m_revisionsInWorkspace.size(), m_versionSyncdOnClientWorkspace);
		m_historyTableViewer.setLabelProvider(labelProvider);

		// Give the viewer an input data - an array of revisions
		m_historyTableViewer.setInput(m_revisionsInWorkspace);
		m_historyTableViewer.addSelectionChangedListener(new ISelectionChangedListener()
		{
			public void selectionChanged(SelectionChangedEvent event)
			{
			}
		});

		// Add a group to display the activity name and descriptions
		Group groupActivityInfo = new Group(out, SWT.NONE);
		groupActivityInfo.setText("Activity Details");
		groupActivityInfo.setLayout(new GridLayout(2, false));
		groupActivityInfo.setLayoutData(new GridData(GridData.BEGINNING | GridData.HORIZONTAL_ALIGN_FILL
				| GridData.VERTICAL_ALIGN_FILL | GridData.GRAB_HORIZONTAL | GridData.GRAB_VERTICAL));

		// Create a label for the name
		Label label = new Label(groupActivityInfo, SWT.NONE);
		label.setText("Display name:");
		label.setLayoutData(new GridData());

		// Create a text box for name
		m_activityName = new Text(groupActivityInfo, SWT.READ_ONLY | SWT.BORDER | SWT.SINGLE);
		GridData nameData = new GridData(GridData.FILL_HORIZONTAL);
		m_activityName.setLayoutData(nameData);

		// Create a label for the description
		label = new Label(groupActivityInfo, SWT.NONE);
		label.setText("Description:");
		label.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_BEGINNING));

		// Create a text box for description
		m_activityDescription = new Text(groupActivityInfo, SWT.BORDER | SWT.READ_ONLY
				| SWT.WRAP | SWT.V_SCROLL);
		GridData descData = new GridData(GridData.FILL_BOTH);
		m_activityDescription.setLayoutData(descData);

		// Register the context menus on this view. Selection provider for the
		// view is the m_historyTableViewer
		m_site = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage()
				.getActivePart().getSite();
		// Registering against the part's site lets contributions to that site's context menus
		// appear on the revision table.
		m_site.registerContextMenu(m_historyTableViewer.getMenuManager(), m_historyTableViewer);

		// Remember the last selection provider.
		m_lastSelectionProvider = m_site.getSelectionProvider();
		// Set the selection provider for the site to be
		// this view, so that the menus based on selection can work.
		m_site.setSelectionProvider(new com.dranero.dtr.client.eclipse.ui.treeBrowser.VFSAdaptableSelectionProvider(
				m_historyTableViewer));

		// Give focus to the table viewer.
		m_historyTableViewer.getTable().setFocus();

		return out;
	}

	/**
	 * This function sets the input for the revision history dialog
	 * 
	 * @param revisions -
	 *            This parameter contains list of vRevsions for the file in the given workspace.
	 * @param workspace -
	 *            This is the workspace object of the file for which the history has been to be
	 *            displayed.
	 */
	public void setInput(ArrayList revisions, IVfsWorkspace workspace,
			IVfsVersion versionSyncdOnClientWorkspace)
	{
		// These are read in createDialogArea, so this must be called before open(). The list is
		// kept by reference and passed on as the viewer input.
		m_revisionsInWorkspace = revisions;
		m_workspace = workspace;
		m_versionSyncdOnClientWorkspace = versionSyncdOnClientWorkspace;
	}

	/**
	 * @see org.eclipse.jface.window.Window#close()
	 */
	public boolean close()
	{
		// Save the location and the size for the dialog.
		persistShellGeometry();

		// restore last selection provider.
		m_site.setSelectionProvider(m_lastSelectionProvider);

		// The site's selection provider was replaced in createDialogArea and has to be restored
		// here, or the part would keep pointing at this disposed table.
		return super.close();
	}

	/**
	 * Fills the context menus.
	 */
	public void menuAboutToShow(IMenuManager manager)
	{
	}

	protected void buttonPressed(int buttonId)
	{
		super.buttonPressed(buttonId);
	}

	public IVfsWorkspace getWorkspace()
	{
		return m_workspace;
	}
}
