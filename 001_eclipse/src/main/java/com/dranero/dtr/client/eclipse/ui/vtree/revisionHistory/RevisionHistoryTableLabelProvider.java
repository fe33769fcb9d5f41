package com.dranero.dtr.client.eclipse.ui.vtree.revisionHistory;

import com.dranero.dtr.client.lib.protocol.util.LogUtil;
import com.sap.tc.logging.Location;
import com.dranero.dtr.client.eclipse.BluebirdPlugin;
import com.dranero.dtr.client.eclipse.ui.util.ObjectOffsets;
import com.dranero.dtr.client.eclipse.util.Util;
import com.dranero.dtr.client.lib.util.PathUtilities;
import com.dranero.dtr.client.lib.vfs.IVfsFile;
import com.dranero.dtr.client.lib.vfs.IVfsRevision;
import com.dranero.dtr.client.lib.vfs.IVfsVersion;
import com.dranero.dtr.client.lib.vfs.IVfsWorkspace;
import com.dranero.dtr.client.lib.vfs.VfsException;
import com.dranero.dtr.client.lib.vfs.VfsFolderItemActivityState;
import com.dranero.dtr.client.lib.vfs.VfsFolderItemCategory;
import com.dranero.dtr.client.lib.vfs.VfsFolderItemLocationState;
import com.dranero.dtr.client.lib.vfs.VfsRevisionAction;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Table;
import org.eclipse.ui.model.IWorkbenchAdapter;

/**
 * Supplies text and images for the revision table. The column constants must match the creation
 * order of the columns in RevisionHistoryDialog.
 */
class RevisionHistoryTableLabelProvider implements ITableLabelProvider
{
	// /////////////////////////////////////////////////////////////////////////////////////////////
	// == Members
	// /////////////////////////////////////////////////////////////////////////////////////////////
	// Trace and log location.
	private Location LOCATION = Location
			.getLocation(RevisionHistoryTableLabelProvider.class);

	private final String NULL_ISN = "0";

	// Table column indices.
	final static int REVISION_NUMBER = 0;

	final static int FILE_PATH = 1;

	final static int DATE = 2;

	final static int USER = 3;

	final static int ACTION = 4;

	final static int LOCATION_IN_GRAPH = 5;

	final static int ISN = 6;

	private final String EDIT_ACTION = "Edit ";

	private final String DELETE_ACTION = "Delete ";
	
	/**
	 * Yields "<action> from workspace : <creator workspace name>" for integrate and
	 * force-integrate rows.
	 */
	private final String INTEGRATE_CAPTION = " from workspace : ";

	// Reference to the workspace whose revisions are displayed.
	private IVfsWorkspace m_workspace;
	
	private IVfsVersion m_versionSyncdOnClientWorkspace;

	private Table m_table;

	private int m_numberOfRevisions;

	// Revision number shown for each revision, kept from the first time its row was labelled.
	private Map m_revisionNumbers = new HashMap();
	/**
	 * Stays null unless the synced file is checked out for edit or delete; in that case it holds
	 * the version the checkout was based on.
	 */
	private IVfsVersion m_workingResourcePredecessorInSyncDB;

	/**
	 * The predecessor stays null when no synced version was given or no file in the workspace
	 * corresponds to it. A VfsException is only logged, and the table still renders.
	 */
	public RevisionHistoryTableLabelProvider(IVfsWorkspace workspace, Table table,
			int numberOfRevisions, IVfsVersion versionSyncdOnClientWorkspace)
	{
		m_workspace = workspace;
		m_table = table;
		m_numberOfRevisions = numberOfRevisions;
		m_versionSyncdOnClientWorkspace = versionSyncdOnClientWorkspace;
		m_workingResourcePredecessorInSyncDB = null;

		if (m_versionSyncdOnClientWorkspace == null)
		{
			return;
		}

		// If the resource is checked out, get the resource in the workspace repesenting this,
		// and get the version of the resource that was syncd to the client before the resource
		// was checked out.
		try
		{
			IVfsFile fileInWorkspace = m_versionSyncdOnClientWorkspace
					.getCorrespondingFile(m_workspace);
			if (fileInWorkspace == null)
			{
				return;
			}

			if (fileInWorkspace.getActivityState().equals(
					VfsFolderItemActivityState.CHECKED_OUT_FOR_EDIT)
					|| fileInWorkspace.getActivityState().equals(
							VfsFolderItemActivityState.CHECKED_OUT_FOR_DELETE))
			{
				m_workingResourcePredecessorInSyncDB = fileInWorkspace
						.refreshAndGetVersion();
			}

		}
		catch (VfsException e)
		{
			LogUtil.logCaughtException(LOCATION, e);
		}
	}

	/**
	 * Return the <code>IWorkbenchAdapter</code> for the given object. Returns null if the adapter
	 * is not defined or the object is not adaptable.
	 */
	protected final IWorkbenchAdapter getAdapter(Object o)
	{
		if (!(o instanceof IAdaptable))
		{
			return null;
		}
		return ((IAdaptable) o)
				.getAdapter(IWorkbenchAdapter.class);
	}

	/**
	 * @see ITableLabelProvider#getColumnImage(Object, int)
	 */
	public Image getColumnImage(Object element, int columnIndex)
	{
		// check if the element is a revision, if it is, then
		// check if its version corresponds to the version synced
		// to the client workspace, if it is, then paint a special image
		// for the synced version.
		if (element instanceof IVfsRevision && columnIndex == FILE_PATH)
		{

			IVfsVersion version = ((IVfsRevision) element).getVersion();

			// Only one row gets the synced image. If the file is checked out, that is the
			// checkout's predecessor version; otherwise it is the version synced on the client.
			if (m_workingResourcePredecessorInSyncDB == null)
			{
				if (version.equals(m_versionSyncdOnClientWorkspace))
				{
					return getSyncdVersionImage();
				}
				else
				{
					return getVersionImage(version);
				}
			}
			else
			{
//				If the version checked out is one of the revisions, show the synced version image on that.
				if (version.equals(m_workingResourcePredecessorInSyncDB))
				{
					return getSyncdVersionImage();
				}
				else
				{
					return getVersionImage(version);
				}
			}
		}
		return null;
	}

	/**
	 * This overlay set uses the state enums as keys, while getVersionImage uses plain string keys.
	 */
	private Image getSyncdVersionImage()
	{
		ObjectOffsets objectOffsets = new ObjectOffsets();

		// get the matching decorator icon and decorate the file's icon
		objectOffsets.add(VfsFolderItemCategory.FILE, 5);
		objectOffsets.add(VfsFolderItemLocationState.SYNCED_TO_LATEST, 10);
		objectOffsets.add(VfsFolderItemActivityState.NOT_CHECKED_OUT, 0);
		return BluebirdPlugin.getDefault().getPluginImageRegistry().getImage(objectOffsets, true);
	}

	private Image getVersionImage(IVfsVersion version)
	{

		ObjectOffsets objectOffsets = new ObjectOffsets();

		// get the matching decorator icon and decorate the file's icon
		objectOffsets.add("FILE", 5);
		objectOffsets.add("VERSIONED", 10);
		// The deletion overlay is added only for deleted versions.
		if(version.isDeleted()){
			objectOffsets.add("DELETION", 0);
		}
		return BluebirdPlugin.getDefault().getPluginImageRegistry().getImage(objectOffsets, true);
	}

	/**
	 * @see ITableLabelProvider#getColumnText(Object, int)
	 */
	public String getColumnText(Object element, int columnIndex)
	{
		if (element instanceof IVfsRevision)
		{
			IVfsRevision revision = (IVfsRevision) element;

			boolean createdHere = false;

			// Check if the revision was created from the worspace's path.
			if (PathUtilities.assureTrailingSeparator(m_workspace
					.getAbsoluteRemotePath(), PathUtilities.REMOTE_FILESERVICE)
					.equalsIgnoreCase(
							PathUtilities.assureTrailingSeparator(revision.getVersion()
									.getCreatorWorkspaceName(),
									PathUtilities.REMOTE_FILESERVICE)))
			{
				createdHere = true;
			}

			switch (columnIndex)
			{
				// The number depends on the table's item count the first time the row is
				// labelled, when rows are appended in order, and is kept for later relabelling.
				// With 5 revisions, the first row sees 1 item and shows 5; the fifth sees 5
				// and shows 1.
				case REVISION_NUMBER:
				{
					// returns the number of the revision (Revisions are
					// displayed in descending order, wherin the oldest
					// revision is displayed as rev no. 1 and the latest
					// revisions are numbered in descending order.
					String number = (String) m_revisionNumbers.get(element);
					if (number == null)
					{
						number = String.valueOf(m_numberOfRevisions - m_table.getItemCount() + 1);
						m_revisionNumbers.put(element, number);
					}
					return number;
				}
				case FILE_PATH:
				{
					// display the version

					return revision.getVersion().toString();

				}

				case DATE:
				{
					// Get the time of creation of the revision. It is based on
					// the
					// activity integration time.
					return Util.getGMTString(revision.getIntegrationDate());
				}

				case USER:
				{
					// Return the author of the revision's version.
					return revision.getVersion().getAuthor();
				}

				case ACTION:
				{
					StringBuffer actionType = new StringBuffer();

					// the string representation of the action name
					actionType.append(revision.getAction().toString());
					
					// Only integrate and force-integrate actions name the workspace the version
					// came from.
					if(revision.getAction().equals(VfsRevisionAction.INTEGRATE) || 
							revision.getAction().equals(VfsRevisionAction.FORCE_INTEGRATE)){
						actionType.append(INTEGRATE_CAPTION + revision.getVersion().getCreatorWorkspaceName());
					}

					return actionType.toString();
				}
				case LOCATION_IN_GRAPH:
				{
					return revision.getVersion().getLocationInGraph();
				}
				case ISN:
				{
					return String.valueOf(revision.getISN());
				}

			}
		}
		// Elements that are not revisions, and unknown column indices, get an empty label.
		return "";

	}

	public void addListener(ILabelProviderListener listener)
	{
	}

	public void dispose()
	{
	}

	public boolean isLabelProperty(Object element, String property)
	{
		return false;
	}

	public void removeListener(ILabelProviderListener listener)
	{
	}
}
