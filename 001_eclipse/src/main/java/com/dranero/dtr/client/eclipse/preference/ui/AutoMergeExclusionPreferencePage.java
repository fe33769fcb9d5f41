/*
 * Edits a list of file extensions that is stored as two preference strings. One is a
 * newline-separated list of extensions; the other is a parallel string of '1'/'0' characters that
 * marks which extensions are checked. createContents builds a description label above a two-column
 * area holding a checkbox table and an Add/Remove button bar. setTableDisplay then loads the two
 * strings through the inherited fManager into an ArrayList of FileExtension objects, which becomes
 * the input of a CheckboxTableViewer. Check marks live in the viewer and are copied into the
 * FileExtension objects only by updateExclusionList. performOk and performApply write the list
 * back, while performDefaults rebuilds it from the default strings without saving.
 */
package com.dranero.dtr.client.eclipse.preference.ui;

import com.dranero.dtr.client.eclipse.preference.DtrPreferenceManager;

import java.util.ArrayList;
import java.util.StringTokenizer;

import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableLayout;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.ui.IWorkbench;

/**
 * Preference page for the list of file extensions excluded from auto merge.
 *
 */
public class AutoMergeExclusionPreferencePage extends DtrPreferencePage {

	/**
	 * Parent composite, set in createContents and used by handleAddAction for the dialog's shell,
	 * so Add only works after the contents have been created.
	 */
	private Composite part = null;
	/**
	 * This and the following keys are looked up through Messages.getString to get the label,
	 * tooltip and dialog texts.
	 */
	private final String labelTextKey ="AutoMergeExclusionPage.Description.label";
	private final String addActionLabelKey = "AutoMergeExclusionPage.Action.Add.label";
	private final String removeActionLabelKey = "AutoMergeExclusionPage.Action.Remove.label";
	private final String addActionToolTipKey = "AutoMergeExclusionPage.Action.Add.tooltip";
	private final String removeActionToolTipKey = "AutoMergeExclusionPage.Action.Remove.tooltip";
	private final String addInputDialogTitleKey = "AutoMergeExclusionPage.Action.Add.InputDialog.title";
	private final String addInputDialogDescKey = "AutoMergeExclusionPage.Action.Add.InputDialog.description";

	private CheckboxTableViewer viewer = null;
	/**
	 * Backing list of FileExtension objects and the viewer's input; handleRestoreDefaults replaces
	 * it with a new list, so code should read the field each time rather than keep a reference.
	 */
	private ArrayList elementList = null;

	/**
	 * Width hint, in pixels, applied to both buttons.
	 */
	private final int buttonWidth = 90;
	private Button buttonAdd = null;
	private Button buttonRemove = null;
	private Button buttonRestoreDefaults  = null;

	/**
	 * Defaults in the same two-string format as the stored values: the list is split on \n, and
	 * the flag string gives one character per extension.
	 */
	private String defaultExtensionExclsuionList = DtrPreferenceManager.DEFAULT_EXTENSION_EXCLSUIONLIST;
	private String defaultExtensionExclusionFlag = DtrPreferenceManager.DEFAULT_EXTENSION_EXCLUSIONFLAG;


	/**
	 * Simple constructor.
	 */
	public AutoMergeExclusionPreferencePage() {
		super();
	}

	/**
	 * Invoked by the parent to create the contents of this UI.
	 *
	 * @param parent
	 *            the parent composite
	 * @return the UI to place in the main panel.
	 */
	protected Control createContents(Composite parent) {
		this.part = parent;

		Composite supercomposite = new Composite(parent, SWT.NONE);
		setSuperCompositeLayout(supercomposite);

		//Description Label
		Label lblAutoMergeExclDesc = new Label(supercomposite, SWT.NONE);
		lblAutoMergeExclDesc.setText(Messages.getString(labelTextKey));

		Composite comp = new Composite(supercomposite, SWT.NONE);
		// Two-column grid; GridLayout places children in creation order, so tableBar, created
		// first, takes the left column and buttonBar the right.
		this.setCompositeParentLayout(comp);

		//2 Columns, Left->To Display List of file extensions, Right->Buttons to control UI
		Composite tableBar = new Composite(comp, SWT.NONE);
		Composite buttonBar = new Composite(comp, SWT.NONE);

		setButtonbarLayout(buttonBar);
		setTablebarLayout(tableBar);

		this.setControlButtons(buttonBar);
		this.setTableDisplay(tableBar);

		return supercomposite;
	}

	private void setSuperCompositeLayout(Composite comp){
		GridLayout layout = new GridLayout(1, false);
		comp.setLayout(layout);
		GridData griddata = new GridData(GridData.FILL_BOTH);
		griddata.grabExcessHorizontalSpace = true;
		griddata.grabExcessVerticalSpace = true;
		comp.setLayoutData(griddata);
	}

	private void setCompositeParentLayout(Composite comp){
		GridLayout layout = new GridLayout(2, false);
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		layout.horizontalSpacing = 1;
		layout.verticalSpacing = 1;
		comp.setLayout(layout);
		GridData griddata = new GridData(GridData.FILL_BOTH);
		griddata.grabExcessHorizontalSpace = true;
		griddata.grabExcessVerticalSpace = true;
		comp.setLayoutData(griddata);
	}

	private void setButtonbarLayout(Composite buttonBar){
		GridData data= new GridData(GridData.FILL_VERTICAL);
		buttonBar.setLayoutData(data);
		buttonBar.setLayout(new GridLayout(1, false));
	}

	private void setTablebarLayout(Composite tableBar){
		GridData data= new GridData(GridData.FILL_BOTH | GridData.VERTICAL_ALIGN_BEGINNING);
		data.grabExcessVerticalSpace = true;
		tableBar.setLayoutData(data);
		tableBar.setLayout(new GridLayout());
	}

	private void setControlButtons(Composite buttonBar){

		ButtonSelectionListener buttonSelectionListener = new ButtonSelectionListener(this);

		buttonAdd = new Button(buttonBar,SWT.PUSH);
		buttonRemove = new Button(buttonBar,SWT.PUSH);
		buttonAdd.setText(Messages.getString(addActionLabelKey));
		// The Integer data is the id ButtonSelectionListener switches on: 1 runs Add, 2 runs
		// Remove.
		buttonAdd.setData(new Integer(1));
		buttonAdd.addSelectionListener(buttonSelectionListener);

		buttonAdd.setToolTipText(Messages.getString(addActionToolTipKey));

		buttonRemove.setText(Messages.getString(removeActionLabelKey));
		buttonRemove.setData(new Integer(2));
		buttonRemove.addSelectionListener(buttonSelectionListener);

		buttonRemove.setToolTipText(Messages.getString(removeActionToolTipKey));

		// Only Add gets VERTICAL_ALIGN_BEGINNING, which keeps the buttons at the top of the bar.
		GridData data =new GridData(GridData.VERTICAL_ALIGN_BEGINNING|
				GridData.FILL_HORIZONTAL);
		data.widthHint = buttonWidth;
		data.grabExcessVerticalSpace = false;
		buttonAdd.setLayoutData(data);

		data =new GridData(GridData.FILL_HORIZONTAL);
		data.widthHint = buttonWidth;
		data.grabExcessVerticalSpace = false;
		buttonRemove.setLayoutData(data);
	}

	private void setTableDisplay(Composite tableBar) {
		// SWT.CHECK gives each row the checkbox that stands for its flag; SWT.MULTI lets Remove
		// delete several highlighted rows at once.
		Table table = new Table(tableBar,SWT.CHECK| SWT.FULL_SELECTION | SWT.MULTI | SWT.BORDER );

		table.setHeaderVisible(true);
		table.setLinesVisible(false);

		// Add columns
		new TableColumn(table, SWT.NONE);

		// Set up the correct layout for the columns
		TableLayout layout = new TableLayout();
		// A single column with the full weight, so it fills the table width.
		layout.addColumnData(new ColumnWeightData(100));

		GridData data= new GridData(GridData.FILL_BOTH | GridData.HORIZONTAL_ALIGN_BEGINNING | GridData.VERTICAL_ALIGN_BEGINNING);
		data.grabExcessVerticalSpace = true;
		table.setLayout(layout);
		table.setLayoutData(data);

		viewer = new CheckboxTableViewer(table){
			protected void preservingSelection(Runnable updateCode) {
				super.preservingSelection(updateCode);
			}
		};

		// Set up the providers
		viewer.setContentProvider(new CheckboxTableContentProvider());
		viewer.setLabelProvider(new CheckboxTableLabelProvider(this));

		elementList = getDataFromPreferenceStore();

		viewer.setInput(elementList);

		// Setting the input does not set check states, so each row's state is applied from its
		// object afterwards; FileExtension has no equals, so the viewer matches items by identity.
		for (int i=0; i<elementList.size(); i++) {
			FileExtension ext = (FileExtension) elementList.get(i);
			viewer.setChecked(ext, ext.isSelected());
		}
	}

	/**
	 * Seeds the store with the defaults if none are set, then pairs the i-th list token with the
	 * i-th flag character. For example, "java\nxml\n" with "10" gives java checked and xml
	 * unchecked. StringTokenizer skips empty tokens, so the trailing \n written by
	 * persistDataToPreferenceStore adds no blank entry.
	 */
	private ArrayList getDataFromPreferenceStore(){
		ArrayList list = new ArrayList();
		if(!fManager.isDefaultAutoMergeExclusionListSet()){
			fManager.setAutoMergeExclusions(defaultExtensionExclsuionList,
					defaultExtensionExclusionFlag);
		}
		String elemList = fManager.getAutoMergeExclusionList(); //Returns concatenated string delimited by \n
		String elemFlag = fManager.getAutoMergeExclusionFlag(); //Returns concatenated string without any \n

		StringTokenizer tokenizer = new StringTokenizer(elemList, "\n");
		int i=0;

		while (tokenizer.hasMoreTokens()) {
			 String extension = tokenizer.nextToken();
			 boolean selected;
			 // Any flag character other than '1' counts as unchecked.
			 if (elemFlag.charAt(i++) == '1') {
				 selected = true;
			 } else {
				 selected = false;
			 }
			 FileExtension ext = new FileExtension(extension, selected);
			 list.add(ext);
		 }
		return list;
	}

	/**
	 * Copies the viewer's check marks into the objects, then rebuilds both strings in list order.
	 * For example, [java checked, xml unchecked] becomes "java\nxml\n" and "10"; an empty list
	 * writes two empty strings.
	 */
	private void persistDataToPreferenceStore(ArrayList elementList){
		String elemList="";
		String elemFlag="";

		// Without this step, checkbox toggles made since the last add or remove would not reach
		// the saved flags.
		updateExclusionList();

		for (int i=0; i<elementList.size(); i++) {
			FileExtension ext = (FileExtension) elementList.get(i);
			elemList += ext.getExtension()+'\n';
			if (ext.isSelected()) {
				elemFlag += '1';
			} else {
				elemFlag += '0';
			}
		}
		fManager.setAutoMergeExclusions(elemList, elemFlag);
	}

	static class ButtonSelectionListener extends SelectionAdapter {
		private final AutoMergeExclusionPreferencePage page;

		ButtonSelectionListener(AutoMergeExclusionPreferencePage page) {
			this.page = page;
		}

		public void widgetSelected(SelectionEvent e) {
			// Reads back the Integer id set in setControlButtons; any other id is ignored.
			int id = ((Integer) e.widget.getData()).intValue();
			switch (id) {
			case 1:
				page.handleAddAction();
				break;
			case 2:
				page.handleRemoveAction();
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Opens a text dialog whose validator keeps OK disabled until the input is acceptable. The
	 * accepted value is trimmed, lowercased and appended as a checked extension.
	 */
	private void handleAddAction(){
		InputDialog dialog = new InputDialog(part.getShell(),
				Messages.getString(addInputDialogTitleKey),
				Messages.getString(addInputDialogDescKey),
				"",
				new IInputValidator(){
					public String isValid(String input){
						// An InputDialog validator returns null for valid input, or otherwise a
						// message that is shown in the dialog.
						if(input == null || (input.trim()).length() == 0){
							return "Please do not enter empty String as input";
						}else{
							input = input.trim();
							// Input containing any one of these characters is rejected.
							String invalidChars = "./\\*?|<>:\"";
							char invalidCharAry[] = invalidChars.toCharArray();
							for(int index=0; index<invalidCharAry.length; index++){
								 if(input.indexOf(invalidCharAry[index]) != -1){
									 return "Special characters like .,*,?,/,\\,|,<,>,\" not supported as a part of extension";
								 }
							}
							// The duplicate check ignores case, so "XML" is refused when "xml" is
							// already listed.
							for (int i=0; i<elementList.size(); i++) {
								FileExtension ext = (FileExtension) elementList.get(i);
								if(ext.getExtension().equalsIgnoreCase(input)){
									return "Similiar extension already exists in the ExclusionList";
								}
							}
						}
						return null;
					}
				}
		);
		int returnCode = dialog.open();
		if(returnCode == InputDialog.OK){
			String extension = dialog.getValue();
			if(extension != null){//OK hit
				extension = extension.trim();
				extension = extension.toLowerCase();
				// Syncs the check marks first, because refreshDisplay re-applies states from the
				// objects and would otherwise undo unsaved toggles.
				updateExclusionList();
				elementList.add(new FileExtension(extension, true));
				refreshDisplay();
			}
		}
	}

	private void handleRemoveAction(){
		// Removes the highlighted rows, not the checked ones.
		ISelection selection = viewer.getSelection();
		if ( selection instanceof StructuredSelection) {
			Object[] objects = ((StructuredSelection)selection).toArray();
			updateExclusionList();
            for (int i = 0; i < objects.length; i++) {
                  // remove uses equals, which for FileExtension is identity, so exactly the
                  // selected objects are dropped.
                  elementList.remove(objects[i]);
            }
            refreshDisplay();
		}
	}

	/**
	 * Parses the default strings the same way getDataFromPreferenceStore parses stored ones, but
	 * leaves the store untouched; the result is saved only by a later OK or Apply.
	 */
	private void handleRestoreDefaults(){
		ArrayList list = new ArrayList();
		String elemList = defaultExtensionExclsuionList;
		String elemFlag = defaultExtensionExclusionFlag;

		StringTokenizer tokenizer = new StringTokenizer(elemList, "\n");
		int i=0;

		while (tokenizer.hasMoreTokens()) {
			 String extension = tokenizer.nextToken();
			 boolean selected;
			 if (elemFlag.charAt(i++) == '1') {
				 selected = true;
			 } else {
				 selected = false;
			 }
			 FileExtension ext = new FileExtension(extension, selected);
			 list.add(ext);
		 }
		// Replacing the field means later adds, removes and saves act on the default list.
		elementList = list;
		viewer.setInput(elementList);
		for (i=0; i<elementList.size(); i++) {
			FileExtension ext = (FileExtension) elementList.get(i);
			viewer.setChecked(ext, ext.isSelected());
		}
	}

	/**
	 * CheckboxTableContentProvider
	 *
	 */
	class CheckboxTableContentProvider implements IStructuredContentProvider {
		public Object[] getElements(Object inputElement) {
			Object[] displayList=null;
			if (inputElement instanceof ArrayList) {
				// An ArrayList input becomes a FileExtension array for the table; any other input
				// yields no rows.
				displayList = ((ArrayList)inputElement).toArray(new FileExtension[((ArrayList)inputElement).size()]);
			} else {
				displayList = new FileExtension[0];
			}
			return displayList;
		}

		public void dispose() {
		}

		public void inputChanged(Viewer viewer, Object oldInput,
				Object newInput) {
		}
	}

	/**
	 * CheckboxTableLabelProvider
	 */
	static class CheckboxTableLabelProvider extends LabelProvider implements
			ITableLabelProvider {
		private final AutoMergeExclusionPreferencePage page;

		CheckboxTableLabelProvider(AutoMergeExclusionPreferencePage page) {
			this.page = page;
		}

		public Image getColumnImage(Object element, int columnIndex) {
			return null;
		}

		public String getColumnText(Object element, int columnIndex) {
			String result = "";
			if (element instanceof FileExtension) {
				FileExtension ext = (FileExtension) element;
				switch (columnIndex) {
				case 0:
					// Shows an extension as a file pattern, e.g. "xml" appears as "*.xml".
					result = "*."+ext.getExtension();
					break;
				default:
					break;
				}
			}
			return result;
		}
	}

	/**
	 * Resets the input and re-applies check states from the objects; callers sync with
	 * updateExclusionList first so that user toggles survive.
	 */
	private void refreshDisplay(){
		viewer.setInput(elementList);
		for (int i=0; i<elementList.size(); i++) {
			FileExtension ext = (FileExtension) elementList.get(i);
			viewer.setChecked(ext, ext.isSelected());
		}
		}


	/**
	 * Copies each row's check mark from the viewer into its FileExtension, the only place where
	 * toggles reach the objects.
	 */
	private void updateExclusionList(){
		boolean selected;
		for (int i=0; i<elementList.size(); i++) {
			FileExtension ext = (FileExtension) elementList.get(i);
			selected = viewer.getChecked(ext);
			ext.setSelected(selected);
		}
	}


	/**
	 * Row model pairing an extension, without the dot, with its checked flag; equality is object
	 * identity.
	 */
	private class FileExtension{
		private String extension = null;
		private boolean selected = false;

		public FileExtension(String extension, boolean selected){
			this.extension = extension;
			this.selected = selected;
		}

		public String getExtension(){
			return this.extension;
		}

		public boolean isSelected(){
			return this.selected;
		}

		public void setSelected(boolean selected){
			this.selected = selected;
		}
	}


	public void init(IWorkbench workbench) {
		// do nothing
	}

	/**
	 * Saves the list and returns true, which lets the preference dialog close.
	 */
	public boolean performOk() {
		persistDataToPreferenceStore(elementList);
		return true;
	}

	public void performDefaults(){
		handleRestoreDefaults();
	}

	/**
	 * Saves the list without leaving the page.
	 */
	public void performApply() {
		persistDataToPreferenceStore(elementList);
	}


}
