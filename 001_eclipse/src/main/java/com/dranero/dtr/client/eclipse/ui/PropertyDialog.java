package com.dranero.dtr.client.eclipse.ui;

import com.sap.tc.logging.Location;
import com.dranero.dtr.client.eclipse.ui.util.LayoutHelper;
import com.dranero.dtr.client.eclipse.ui.util.ResizableTitleDialog;
import com.dranero.dtr.client.lib.vfs.IVfsImmutablePropertySupport;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * Dialog to present the properties of an <code>IVfsImmutablePropertySupport</code> 
 * (for example, a Folder Item) to the user.
 * 
 */
public class PropertyDialog extends ResizableTitleDialog
{
	/**
	 * {@link IVfsImmutablePropertySupport} whose properties shall be displayed by the dialog
	 */
	private IVfsImmutablePropertySupport fResource;

	/** IPreferenceStore key for saving the last position of this dialog */
	private static final String PROPERTY_DIALOG_LOCATION = "com.dranero.dtr.client.eclipse_PropertyDialogLocation";
	/** IPreferenceStore key for saving the last size of this dialog */
	private static final String PROPERTY_DIALOG_SIZE = "com.dranero.dtr.client.eclipse_PropertyDialogSize";

	private static Location LOCATION = Location.getLocation(PropertyDialog.class);

	/**
	 * Constructs a properties dialog for the given resource.
	 *
	 * @param parentShell the parent of this dialog.
	 * @param title the title to set.
	 * @param titleImage the image to be used as title image. 
	 * @param resource the resource whose properties shall be displayed.
	 */
	public PropertyDialog(Shell parentShell, String title, Image titleImage, IVfsImmutablePropertySupport resource)
	{
		super(parentShell, title, titleImage);
		fResource = resource;
	}

	/**
	 * @see ResizableTitleDialog#getInitialSize()
	 */
	protected Point getInitialSize()
	{
		// try to use the size as specified in the preferences, else use default
		Point size = null;
		// If nothing is stored under this key, or the stored text cannot be parsed, the superclass
		// default size is used.
		String sizeString = getPreferenceStore().getString(PROPERTY_DIALOG_SIZE);
		if (sizeString.length() > 0)
		{
			size = LayoutHelper.parseCoordinates(sizeString);
			if (size != null)
			{
				return size;
			}
		}
		return super.getInitialSize();
	}

	/**
	 * @see ResizableTitleDialog#getInitialLocation()
	 */
	protected Point getInitialLocation(Point initialSize)
	{
		// try to use the location as specified in the preferences, else use default
		Point location = null;
		// A stored location is used as it is, with no check that it still lies on the current
		// display; an empty or unparsable value falls back to the superclass placement.
		String locationString = getPreferenceStore().getString(PROPERTY_DIALOG_LOCATION);
		if (locationString.length() > 0)
		{
			location = LayoutHelper.parseCoordinates(locationString);
			if (location != null)
			{
				return location;
			}
		}
		return super.getInitialLocation(initialSize);
	}

	/**
	 * Saves this dialog's current position and size in a 
	 * preference store.
	 */
	private void persistShellGeometry()
	{
		// Writes the same serialized form that getInitialLocation and getInitialSize parse back.
		Point location = getShell().getLocation();
		Point size = getShell().getSize();
		String locationString = LayoutHelper.serializeCoords(location);
		String sizeString = LayoutHelper.serializeCoords(size);
		getPreferenceStore().setValue(PROPERTY_DIALOG_LOCATION, locationString);
		getPreferenceStore().setValue(PROPERTY_DIALOG_SIZE, sizeString);
	}

	/**
	 * @see org.eclipse.jface.window.Window#close()
	 */
	public boolean close()
	{
		if (getShell() != null && !getShell().isDisposed())
		{
			persistShellGeometry();
		}
		return super.close();
	}

	/* (non-Javadoc)
	 * Method declared on Dialog.
	 */
	protected void createButtonsForButtonBar(Composite parent)
	{
		// The dialog only displays properties, so it has a single OK button, made the default so
		// Enter closes it.
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
	}

	/**
	 * @see org.eclipse.jface.dialogs.Dialog#createDialogArea(org.eclipse.swt.widgets.Composite)
	 */
	protected Control createDialogArea(Composite parent)
	{
		Composite area = (Composite) super.createDialogArea(parent);
		PropertyViewer viewer = new PropertyViewer();
		viewer.setInput(fResource);
		viewer.createControl(area);
		return area;
	}

}
