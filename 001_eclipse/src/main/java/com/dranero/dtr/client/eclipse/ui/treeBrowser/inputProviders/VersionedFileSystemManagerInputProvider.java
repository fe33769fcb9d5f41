package com.dranero.dtr.client.eclipse.ui.treeBrowser.inputProviders;

import com.dranero.dtr.client.lib.protocol.util.LogUtil;
import com.sap.tc.logging.Location;
import com.dranero.dtr.client.eclipse.ui.treeBrowser.TreeInputProvider;
import com.dranero.dtr.client.eclipse.vfs.VfsManagerProvider;
import com.dranero.dtr.client.lib.util.Logbook;
import com.dranero.dtr.client.lib.vfs.IVersionedFileSystemManager;
import com.dranero.dtr.client.lib.vfs.IVfsContext;
import com.dranero.dtr.client.lib.vfs.VfsException;
import com.dranero.dtr.client.lib.vfs.config.Configuration;
import com.dranero.dtr.client.lib.vfs.config.ConfigurationException;
import com.dranero.dtr.client.lib.vfs.config.IClient;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PlatformUI;

/**
 * This class is used to connect {@link IVersionedFileSystemManager} to the tree.
 * <p>
 * Input provider is the link between the tree and some data model, which
 * is shown on the root level of the tree. In fact it should provide objects that
 * will be passed to the content provider and form the root level of the tree
 * elements.
 * </p>
 * <p>
 * This class provides tree with a model {@link IVfsContext context} of which is
 * defined by a DTR {@link IClient client}.
 * </p>
 */
public class VersionedFileSystemManagerInputProvider implements
		TreeInputProvider {
	/**
	 * Location object for tracing and logging.
	 */
	private static final Location LOCATION = Location.getLocation(VersionedFileSystemManagerInputProvider.class);

	/**
	 * a constructor
	 */
	public VersionedFileSystemManagerInputProvider() {
		super();
	}

	/**
	 * @see com.dranero.dtr.client.eclipse.ui.treeBrowser.TreeInputProvider#getNumberOfObjects()
	 */
	public int getNumberOfObjects() {
		// Counts the clients in the configuration at the moment of the call.
		return getClients().length;
	}

	/**
	 * @see com.dranero.dtr.client.eclipse.ui.treeBrowser.TreeInputProvider#getDisplayName(int)
	 */
	@SuppressWarnings("synthetic-access")
	public String getDisplayName(final int index) {
		checkIndex(index);

		// Builds the client name in quotes followed by its absolute local root in parentheses. For
		// example, name ws1 with root /tmp/ws1 gives "ws1" (/tmp/ws1).
		final StringBuffer toReturn = new StringBuffer();
		final IClient current = this.getClients()[index];
		toReturn.append("\"").append(current.getName()).append("\" (").append(current.getAbsoluteLocalRoot()).append(
				")");
		return toReturn.toString();
	}

	/**
	 * @see com.dranero.dtr.client.eclipse.ui.treeBrowser.TreeInputProvider#getInputObject(int)
	 */
	@SuppressWarnings("synthetic-access")
	public Object getInputObject(final int index) {
		checkIndex(index);

		final IClient current = this.getClients()[index];
		final IVfsContext context = current.getContext();

		IVersionedFileSystemManager toReturn = null;
		try {
			// On VfsException this stays null, so the tree receives null as the input object.
			toReturn = VfsManagerProvider.getInstance().getVersionedFileSystemManager(
					context);
		} catch (final VfsException unableToGetVFSManager) {
			final IWorkbenchPart activePart = PlatformUI.getWorkbench().getActiveWorkbenchWindow()
					.getPartService().getActivePart();
			// The error goes to the status line only when the active part is a view. Otherwise it
			// goes to the error logbook. In both cases it is also logged below.
			if (activePart instanceof IViewPart) {
				final IViewPart view = (IViewPart) activePart;
				view.getViewSite().getActionBars().getStatusLineManager().setErrorMessage(
						Dialog
								.getImage(Dialog.DLG_IMG_MESSAGE_ERROR),
						unableToGetVFSManager.getMessage());
			} else {
				Logbook.getErrorChapter().println(unableToGetVFSManager.getMessage());
			}
			LogUtil.logCaughtException(LOCATION, unableToGetVFSManager);
		}

		return toReturn;
	}

	/**
	 * @see com.dranero.dtr.client.eclipse.ui.treeBrowser.TreeInputProvider#getIndexOfDefaultInputObject()
	 */
	@SuppressWarnings("synthetic-access")
	public int getIndexOfDefaultInputObject() throws ConfigurationException {
		final IClient[] clients = this.getClients();
		// The active client is read before the empty check, so it is fetched even when the method
		// then throws.
		final IClient activeClient = Configuration.getConfiguration().getActiveClient();

		// With no clients there is no valid index to return, so this is reported as a
		// configuration error.
		if (clients.length == 0) {
			throw new ConfigurationException("No DTR clients configured.");
		}

		for (int i = 0; i < clients.length; i++) {
			// When the active client is not among the listed clients, the loop finds nothing and
			// index 0 is used.
			if (clients[i].equals(activeClient)) {
				return i;
			}
		}

		return 0;
	}

	/**
	 * @see com.dranero.dtr.client.eclipse.ui.treeBrowser.TreeInputProvider#refreshInput(java.lang.Object)
	 */
	public void refreshInput(final Object currentInput) {
		// Only a versioned file system manager is acted on. Any other input, including null, is
		// ignored.
		if (currentInput instanceof IVersionedFileSystemManager) {
			((IVersionedFileSystemManager) currentInput).getRootFolder();
		}
	}

	/**
	 * Checks if passed index is valid.
	 * 
	 * @param index
	 *            an index to check
	 * @throws IndexOutOfBoundsException
	 *             if index is not a value in [0..{@link #getNumberOfObjects()})
	 */
	@SuppressWarnings("synthetic-access")
	private void checkIndex(final int index) {
		// Checked against a freshly rebuilt client list. The valid range is [0, number of
		// clients).
		if (index < 0 || index >= this.getClients().length) {
			throw new IndexOutOfBoundsException(
					"Only 1 element present in this input provider. Unable to get element with index: "
							+ index);
		}
	}

	/**
	 * Rebuilt from the configuration on every call. A count taken earlier and a later index lookup
	 * can therefore see different lists if the configuration changes in between.
	 */
	private IClient[] getClients() {
		final Iterator i = Configuration.getConfiguration().clients();
		final List out = new ArrayList();

		while (i.hasNext()) {
			out.add(i.next());
		}

		return (IClient[]) out.toArray(new IClient[out.size()]);
	}
}
