package com.dranero.dtr.client.eclipse.ui;

import com.dranero.dtr.client.lib.protocol.util.LogUtil;
import com.sap.tc.logging.Location;
import com.dranero.dtr.client.eclipse.ui.util.LayoutHelper;
import com.dranero.dtr.client.eclipse.vfs.VfsManagerProvider;
import com.dranero.dtr.client.lib.vfs.IVersionedFileSystemManager;
import com.dranero.dtr.client.lib.vfs.IVfsContext;
import com.dranero.dtr.client.lib.vfs.IVfsFolderItem;
import com.dranero.dtr.client.lib.vfs.VfsException;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Dialog to search for a {@link IVfsFolderItem} by means of a given paths to display and select the folderItem in a given viewer.
 */
public class SearchFolderItemInViewerDialog extends Dialog
{

	/**
	 * Trace location.
	 */
	private final static Location LOCATION =
		Location.getLocation(SearchFolderItemInViewerDialog.class);

	/**
	 * Viewer where to select the returned {@link IVfsFolderItem}.
	 */
	private StructuredViewer m_viewer;
	/**
	 * Current VfsContext.
	 */
	private IVfsContext m_vfsContext;

	/**
	 * Image part of message bar, above buttons.
	 */
	private Label m_image;
	/**
	 * Message part when displaying errors on message bar, above buttons.
	 */
	private Label m_message;

	/**
	 * Text field to enter a local absolute path of the resource.
	 */
	Text m_txLocalPath;
	/**
	 * Text field to enter a browse path.
	 */
	Text m_txBrowsePath;

	/**
	 * Constructor to open dialog.
	 * 
	 * @param aParentShell The parent shell for the new dialog.
	 * @param aViewer The {@link StructuredViewer} where to select the found {@link IVfsFolderItem}.
	 * @param aVfsContext The current {@link IVfsContext}.
	 */
	public SearchFolderItemInViewerDialog(Shell aParentShell, StructuredViewer aViewer, IVfsContext aVfsContext)
	{
		super(aParentShell);
		// Adds resizing to the default dialog shell style.
		setShellStyle(getShellStyle() | SWT.RESIZE);
		m_viewer = aViewer;
		m_vfsContext = aVfsContext;
	}

	/**
	 * @see org.eclipse.jface.window.Window#configureShell(org.eclipse.swt.widgets.Shell)
	 */
	protected void configureShell(Shell aNewShell)
	{
		super.configureShell(aNewShell);
		aNewShell.setText("Navigate to Resource by Path");
	}

	/**
	 * @see org.eclipse.jface.dialogs.Dialog#createButtonsForButtonBar(org.eclipse.swt.widgets.Composite)
	 */
	protected void createButtonsForButtonBar(Composite aParent)
	{
		super.createButtonsForButtonBar(aParent);
		// OK starts disabled; only the modify listeners enable it, once the edited field holds
		// non-blank text.
		getButton(IDialogConstants.OK_ID).setEnabled(false);
		return;
	}

	/**
	 * @see org.eclipse.jface.dialogs.Dialog#createDialogArea(org.eclipse.swt.widgets.Composite)
	 */
	protected Control createDialogArea(Composite aParent)
	{
		Composite composite = (Composite) super.createDialogArea(aParent);
		Composite composite2 = new Composite(composite, SWT.NONE);

		composite2.setLayout(new GridLayout(2, false));
		composite2.setLayoutData(new GridData(GridData.FILL_BOTH));

		m_image = new Label(composite2, SWT.NONE);
		m_image.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_BEGINNING | GridData.HORIZONTAL_ALIGN_CENTER));
		m_image.setImage(LayoutHelper.EMPTY_IMAGE.getImage());

		m_message = new Label(composite2, SWT.WRAP);
		GridData gridData = new GridData(GridData.FILL_HORIZONTAL);
		// Multiplied before dividing so integer division loses less; if 300 DLUs come to 450
		// pixels, the hint is 600.
		gridData.widthHint = getMinimumMessageWidth() * 4 / 3;
		m_message.setLayoutData(gridData);

		Button bn = new Button(composite2, SWT.RADIO);
		bn.setText("Absolute local path (e.g. C:\\folder1\\folder2\\...)");
		gridData = new GridData();
		gridData.horizontalSpan = 2;
		bn.setLayoutData(gridData);

		// Empty filler in the first grid column so each text field lines up under the message
		// column.
		new Label(composite2, SWT.NONE);
		// Neither field can be edited until its radio button is chosen, so no path can be typed
		// before a mode is picked.
		m_txLocalPath = new Text(composite2, SWT.BORDER | SWT.SINGLE | SWT.NO_FOCUS);
		m_txLocalPath.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		m_txLocalPath.setEditable(false);

		Button bn2 = new Button(composite2, SWT.RADIO);
		bn2.setText("Browse path (e.g. /workspacefolder/workspace/folder/...)");
		gridData = new GridData();
		gridData.horizontalSpan = 2;
		bn2.setLayoutData(gridData);

		new Label(composite2, SWT.NONE);
		m_txBrowsePath = new Text(composite2, SWT.BORDER | SWT.SINGLE | SWT.NO_FOCUS);
		m_txBrowsePath.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		m_txBrowsePath.setEditable(false);

		// The radio buttons keep exactly one field editable. okPressed and handleErrorOccured read
		// m_txLocalPath's editable state to tell which mode is active.
		bn.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent e)
			{
				m_txLocalPath.setEditable(true);
				m_txBrowsePath.setEditable(false);

				m_txLocalPath.setFocus();
			}
		});
		bn2.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent e)
			{
				m_txLocalPath.setEditable(false);
				m_txBrowsePath.setEditable(true);

				m_txBrowsePath.setFocus();
			}
		});

		m_txLocalPath.addFocusListener(new FocusListener()
		{
			public void focusGained(FocusEvent e)
			{
			}

			public void focusLost(FocusEvent e)
			{
				clearMessageBar();
			}
		});
		m_txLocalPath.addModifyListener(new ModifyListener()
		{
			public void modifyText(ModifyEvent arg0)
			{
				clearMessageBar();

				// enable ok-button only if text entered
				getButton(IDialogConstants.OK_ID).setEnabled(m_txLocalPath.getText().trim().length() > 0);
			}
		});

		m_txBrowsePath.addFocusListener(new FocusListener()
		{
			public void focusGained(FocusEvent e)
			{
			}

			public void focusLost(FocusEvent e)
			{
				clearMessageBar();
			}
		});
		m_txBrowsePath.addModifyListener(new ModifyListener()
		{
			public void modifyText(ModifyEvent e)
			{
				clearMessageBar();

				// enable ok-button only if text entered
				getButton(IDialogConstants.OK_ID).setEnabled(m_txBrowsePath.getText().trim().length() > 0);
			}
		});

		return composite;
	}

	/**
	 * @return Minimum width of the message bar in pixels.
	 */
	private int getMinimumMessageWidth()
	{
		return convertHorizontalDLUsToPixels(300);
	}

	/**
	 * @see org.eclipse.jface.dialogs.Dialog#okPressed()
	 */
	protected void okPressed()
	{
		try
		{
			IVersionedFileSystemManager vfsMgr = VfsManagerProvider.getInstance().getVersionedFileSystemManager(m_vfsContext);
			// retrieve item from given path:
			if (null != vfsMgr)
			{
				final IVfsFolderItem folderItem;
				// The editable field marks the chosen mode; otherwise the browse path is used.
				if (true == m_txLocalPath.getEditable())
				{
					String path = m_txLocalPath.getText().trim();
					// A local path must contain ":\" and no "/". "C:\folder1" passes, while
					// "C:/folder1" and "folder1\x" are rejected.
					if ((path.length() < 1) || (path.indexOf("\\") == -1) || (path.indexOf(":\\") == -1) || (path.indexOf("/") != -1))
					{
						setErrorMessage("Incorrect format for local path!");
						handleErrorOccured();

						return;
					}

					folderItem = vfsMgr.getFolderItem(path);
				}
				else
				{
					String path = m_txBrowsePath.getText().trim();
					// A browse path must start with "/" and contain no backslash.
					if ((path.length() < 1) || !path.startsWith("/") || (path.indexOf("\\") != -1))
					{
						setErrorMessage("Incorrect format for browse path!");
						handleErrorOccured();

						return;
					}

					folderItem = vfsMgr.getFolderItemByBrowsePath(path);
				}

				if (null != folderItem)
				{
					//select the folder item in the viewer 
					BusyIndicator.showWhile(getShell().getDisplay(), new Runnable()
					{
						public void run()
						{
							m_viewer.setSelection(new StructuredSelection(folderItem), true);
						}
					});

					// Setting the selection does not prove the item is shown. The dialog closes
					// only if the viewer holds a widget for it; otherwise it stays open with an
					// error.
					if (null != m_viewer.testFindItem(folderItem))
					{
						super.okPressed();
					}
					else
					{
						setErrorMessage("Could not find the resource in current viewer!");
						handleErrorOccured();
					}
				}
				else
				{
					setErrorMessage("No resource for given path!");
					handleErrorOccured();
				}
			}
			else
			{
				setErrorMessage("Getting folder item failed: VersionedFileSystemManager is <null>!");
				handleErrorOccured();
			}
		}
		catch (VfsException x)
		{
			setErrorMessage("Getting folder item failed: " + x.getMessage());
			handleErrorOccured();

			LogUtil.logCaughtException(LOCATION, x);
		}
	}

	/**
	 * Display an error message on the message bar.
	 *  
	 * @param aMessage The error message text.
	 */
	private void setErrorMessage(String aMessage)
	{
		// Errors show the error icon and red text in the message bar above the buttons.
		m_image.setImage(getImage(Dialog.DLG_IMG_MESSAGE_ERROR));
		m_message.setText(aMessage);
		m_message.setForeground(getShell().getDisplay().getSystemColor(SWT.COLOR_RED));
	}

	/**
	 * Clear message bar.
	 */
	private void clearMessageBar()
	{
		// Runs on every edit and focus loss, so it does nothing when there is no message.
		if (!m_message.getText().equals(""))
		{
			m_image.setText("");
			m_message.setText("");
		}
	}

	/**
	 * Handle an error closing the dialog:
	 * <br>* disable ok-button
	 * <br>* select appropriate text field
	 */
	private void handleErrorOccured()
	{
		// OK stays disabled until the field is edited again. The text is selected so typing
		// replaces the rejected path.
		getButton(IDialogConstants.OK_ID).setEnabled(false);

		if (true == m_txLocalPath.getEditable())
		{
			m_txLocalPath.selectAll();
			m_txLocalPath.setFocus();
		}
		else
		{
			m_txBrowsePath.selectAll();
			m_txBrowsePath.setFocus();
		}
	}

}
