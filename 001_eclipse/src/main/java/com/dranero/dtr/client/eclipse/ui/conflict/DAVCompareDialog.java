/*
 * Shows a compare editor input inside a resizable dialog whose commit button follows the input's
 * "Accept enabled" configuration property. open first runs the input under a progress dialog so
 * that createDialogArea can build contents from the computed result. The dialog listens to the
 * input for property changes to keep the commit button in step. Commit, cancel, the shell close
 * box and Escape in the merge viewer all lead through saveChanges when accepted edits are unsaved.
 * close stores the shell's location and size in the preference store so that getInitialLocation
 * and getInitialSize can restore them.
 */
package com.dranero.dtr.client.eclipse.ui.conflict;

import com.dranero.dtr.client.lib.protocol.util.LogUtil;
import com.sap.tc.logging.Location;
import com.dranero.dtr.client.eclipse.ui.util.LayoutHelper;
import com.dranero.dtr.client.eclipse.ui.util.ResizableTitleDialog;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.compare.CompareEditorInput;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.core.runtime.Assert;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Decorations;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.actions.WorkspaceModifyOperation;

/**
 * Resizable Control dialog that is used to host a CompareEditorInput object.
 */
public class DAVCompareDialog extends ResizableTitleDialog implements IPropertyChangeListener {
	
	/**
	 * Preference keys under which persistShellGeometry stores strings from
	 * LayoutHelper.serializeCoords.
	 */
	private static final String DIFF_DIALOG_LOCATION =
		"com.dranero.dtr.client.eclipse_diffDialogLocation";
	private static final String DIFF_DIALOG_SIZE =
		"com.dranero.dtr.client.eclipse_diffDialogSize";
	private static final Location LOCATION = Location.getLocation(DAVCompareDialog.class);

	/**
	 * The dialog registers as listener on this input in the constructor and unregisters only after
	 * a successful close.
	 */
	CompareEditorInput fCompareEditorInput;
	/**
	 * Stays null until createButtonsForButtonBar runs, which is why propertyChange checks it
	 * first.
	 */
	private Button fCommitButton;

	public DAVCompareDialog(Shell shell, CompareEditorInput input) {
		super(shell, "", null); //$NON-NLS-1$
		Assert.isNotNull(input);
		fCompareEditorInput = input;
		fCompareEditorInput.addPropertyChangeListener(this);
	}

	/**
	 * Geometry is read before super.close while the shell still exists; if closing is vetoed, the
	 * listener stays registered.
	 */
	public boolean close() {

		persistShellGeometry();

		if (super.close()) {

			if (fCompareEditorInput != null) {
				fCompareEditorInput.removePropertyChangeListener(this);
			}

			return true;
		}

		return false;
	}
	
	/**
	 * The return code defaults to CANCEL. The user is asked only when accept is enabled and the
	 * input needs saving: Yes (index 0) saves and sets OK, No (1) keeps CANCEL, and Cancel (2)
	 * returns without closing, so the dialog stays open.
	 */
	protected void handleShellCloseEvent() {

		setReturnCode(CANCEL);
		Object acceptEnabled = fCompareEditorInput.getCompareConfiguration().getProperty("Accept enabled");
		if (acceptEnabled != null && acceptEnabled instanceof Boolean) {
			if (((Boolean)acceptEnabled).booleanValue() && fCompareEditorInput.isSaveNeeded()) {
				MessageDialog dialog = new MessageDialog(getShell(), "Save Resource",
						null,
						"The content in your local file has been changed.\n\nDo you want to save the changes ?",
						MessageDialog.WARNING,
						new String[] { IDialogConstants.YES_LABEL, IDialogConstants.NO_LABEL, IDialogConstants.CANCEL_LABEL}, 0);
				int returnCode = dialog.open();
				switch (returnCode) {
					case 0:	saveChanges(); setReturnCode(OK); break; // YES
		            case 1: setReturnCode(CANCEL); break; //NO	
		            case 2: return; //CANCEL 
				}
			} 
			close();
		} else {
			close();
		}
	}

	protected void createButtonsForButtonBar(Composite parent) {
		// The button is enabled only when the property is a Boolean true; a missing or non-Boolean
		// value disables it.
		fCommitButton= createButton(parent, IDialogConstants.OK_ID, Messages.getString("DAVCompareDialog.commitAction.label"), true); //$NON-NLS-1$
		Object acceptProperty = fCompareEditorInput.getCompareConfiguration().getProperty("Accept enabled");
		if (acceptProperty != null && acceptProperty instanceof Boolean) {
			fCommitButton.setEnabled(((Boolean)acceptProperty).booleanValue());
		}
		else {
			fCommitButton.setEnabled(false);							
		}
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
	}

	/**
	 * Objects in editor dialog is only interested in accept enabled
	 * event.
	 */
	public void propertyChange(PropertyChangeEvent event) {
		// Events that arrive before the buttons exist are ignored. Any change re-reads "Accept
		// enabled" from the configuration instead of inspecting the event's own property.
		if (fCommitButton == null || fCompareEditorInput == null) {
			return;
		}

		Object acceptButtonEnabled = fCompareEditorInput.getCompareConfiguration().getProperty("Accept enabled");
		if (acceptButtonEnabled instanceof Boolean) {
			fCommitButton.setEnabled(((Boolean) acceptButtonEnabled).booleanValue());
		} else {
			return;
		}
	}

	/**
	 * @see Dialog#createDialogArea(Composite)
	 */
	protected Control createDialogArea(Composite parent) {

		// Contents come from the input that open has already run; the shell title and image are
		// then taken from the input.
		Control c = fCompareEditorInput.createContents(parent);
		c.setLayoutData(new GridData(GridData.FILL_BOTH));
		Shell shell = c.getShell();
		shell.setText(fCompareEditorInput.getTitle());
		shell.setImage(fCompareEditorInput.getTitleImage());
		if (fCompareEditorInput instanceof DiffEditorInput) {
			DiffEditorInput input = (DiffEditorInput) fCompareEditorInput;
			Viewer v = input.getCurrentContentViewer();
			if (v instanceof DAVTextMergeViewer) {
				DAVTextMergeViewer viewer = (DAVTextMergeViewer)v;
				viewer.setFocus();
				// Escape in the merge viewer takes the same path as closing the shell, including
				// the save prompt.
				viewer.addEscKeyListener(new IEscListener() {
				    public void escKeyPressed() {
				    	handleShellCloseEvent();
				    }
				});
			}
		}

		return c;
	}

	/**
	 * Saving runs as a WorkspaceModifyOperation under a progress dialog on the parent shell.
	 * Interruption, cancellation and invocation failures are logged and shown to the user, and the
	 * progress dialog is closed in every case.
	 */
	protected void saveChanges() {

		if (fCompareEditorInput.isSaveNeeded()) {

			WorkspaceModifyOperation operation = new WorkspaceModifyOperation() {
				public void execute(IProgressMonitor pm) throws CoreException {
					fCompareEditorInput.saveChanges(pm);
				}
			};

			Shell shell = getParentShell();
			ProgressMonitorDialog pmd= new ProgressMonitorDialog(shell);
			pmd.create();
			try {
				operation.run(pmd.getProgressMonitor());
			} catch (InterruptedException x) {
				LogUtil.logException(LOCATION, x);
				showErrorSavingMessage(x);
			} catch (OperationCanceledException x) {
				LogUtil.logException(LOCATION, x);
				showErrorSavingMessage(x);
			} catch (InvocationTargetException x) {
				LogUtil.logException(LOCATION, x);
				showErrorSavingMessage(x);
			} finally {
				pmd.close();
			}
		}
	}

	/**
	 * Changes are saved before super.okPressed, so they are written before the dialog closes with
	 * OK.
	 */
	protected void okPressed() {

		saveChanges();

		super.okPressed();
	}
	
	private void showErrorSavingMessage(Throwable exception) {

		String title = Messages.getString("DAVCompareDialog.saveErrorTitle"); //$NON-NLS-1$
		String msg = Messages.getString("DAVCompareDialog.saveErrorMessage"); //$NON-NLS-1$
		MessageDialog.openError(getParentShell(), title, msg + exception.getMessage());
	}

	protected void cancelPressed() {
		Object acceptEnabled = fCompareEditorInput.getCompareConfiguration().getProperty("Accept enabled");
		if (acceptEnabled != null && acceptEnabled instanceof Boolean) {
			if (((Boolean)acceptEnabled).booleanValue() && fCompareEditorInput.isSaveNeeded()) {
				// The default button is No (index 1). MessageDialog.OK equals 0, the index of Yes,
				// so only Yes saves; the dialog is cancelled in every branch.
				MessageDialog dialog = new MessageDialog(getShell(),
						"Confim Cancel", null, "There are unsaved changes.\n\nDo you want to save the changes?", MessageDialog.WARNING,
						new String[] { IDialogConstants.YES_LABEL, IDialogConstants.NO_LABEL}, 1);
				if (dialog.open() == MessageDialog.OK) {
					saveChanges();
				}
			}
			super.cancelPressed();
		} else {
			super.cancelPressed();
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.jface.dialogs.Dialog#open()
	 */
	public int open() {
		
        // The input runs before the dialog is built so that its result is ready for
        // createDialogArea; failures are only logged and the dialog still opens.
        ProgressMonitorDialog pmDialog = new ProgressMonitorDialog(getShell());
        try {
        	pmDialog.open();        	
			fCompareEditorInput.run(pmDialog.getProgressMonitor());
		} catch (InvocationTargetException e) {
			LogUtil.logException(LOCATION, e);
		} catch (InterruptedException ex) {
			LogUtil.logException(LOCATION, ex);
		} finally {
			pmDialog.close();
		}
        
		int rc = super.open();

		return rc;
	}
	
	/**
	 * An unset preference reads as an empty string; that, or a string that does not parse, falls
	 * back to the superclass placement. getInitialSize follows the same rule for size.
	 */
	protected Point getInitialLocation(Point initialSize) {

		String locationString =
			getPreferenceStore().getString(DIFF_DIALOG_LOCATION);
		if (locationString.length() > 0) {
			Point locationPoint = LayoutHelper.parseCoordinates(locationString);
			if (locationPoint != null) {
				return locationPoint;
			}
		}
		return super.getInitialLocation(initialSize);

	}

	protected Point getInitialSize() {

		String sizeString =
			getPreferenceStore().getString(DIFF_DIALOG_SIZE);
		if (sizeString.length() > 0) {
			Point sizePoint = LayoutHelper.parseCoordinates(sizeString);
			if (sizePoint != null) {
				return sizePoint;
			}
		}
		return super.getInitialSize();

	}

	private void persistShellGeometry() {

		Point shellLocation = getShell().getLocation();
		Point shellSize = getShell().getSize();

		String locationString =
			LayoutHelper.serializeCoords(shellLocation);

		String sizeString = LayoutHelper.serializeCoords(shellSize);

		getPreferenceStore().setValue(
			DIFF_DIALOG_LOCATION,
			locationString);
		getPreferenceStore().setValue(
			DIFF_DIALOG_SIZE,
			sizeString);

	}
}
