/*
 * Builds the legend for the plugin's repository tree views and opens a dialog that shows it. The
 * legend is an array of entries describing the icons and overlays each view uses. The workbench
 * hands in the view's extension configuration through setInitializationData. getViewId reads the
 * view id from that configuration, and getViewLegend uses the id to pick one of four fixed entry
 * lists; getViewName looks the same id up among the registered views to find its display name. Id
 * and name are cached on first use, so setInitializationData must run before either getter is
 * first called.
 */
package com.dranero.dtr.client.eclipse.internal;

import com.dranero.dtr.client.eclipse.BluebirdPlugin;
import com.dranero.dtr.client.eclipse.ui.DAVDecorator;
import com.dranero.dtr.client.eclipse.ui.LegendDialog;
import com.dranero.dtr.client.eclipse.ui.treeBrowser.IRepositoryViewLegendManager;
import com.dranero.dtr.client.eclipse.util.ILegend;
import com.dranero.dtr.client.eclipse.util.LegendElement;
import com.dranero.dtr.client.lib.vfs.VfsFolderItemActivityState;
import com.dranero.dtr.client.lib.vfs.VfsFolderItemCategory;
import com.dranero.dtr.client.lib.vfs.VfsFolderItemLocationState;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExecutableExtension;
import org.eclipse.core.runtime.Platform;
import org.eclipse.ui.PlatformUI;

/**
 * Created by the workbench as an executable extension; each instance serves the one view whose
 * configuration element it receives, and its state is that element plus two lazily filled caches.
 */
public class RepositoryViewLegendManager implements IRepositoryViewLegendManager, IExecutableExtension {

	/**
	 * Configuration element received in setInitializationData; while it is null, getViewId falls
	 * back to the empty string.
	 */
	private IConfigurationElement m_config;

	/**
	 * Cached view id; null means not yet read, and the empty string means no id was found, which
	 * getViewLegend matches against no view.
	 */
	private String m_viewId;

	/**
	 * Cached display name, with the same null and empty-string convention as m_viewId.
	 */
	private String m_viewName;

	/**
	 * Builds a fresh list on each call. Each of the four known ids adds a fixed sequence, and any
	 * other id, including the empty one, adds nothing and yields an empty array. The order of
	 * addition is the order of the returned array, so each title entry comes before the entries of
	 * its group; for the repository view that gives 24 elements, 3 titles and 21 entries.
	 */
	public ILegend[] getViewLegend() {
		List legendList = new ArrayList();
		// Branches compare exact, case-sensitive id strings; getViewId caches after its first
		// call, so calling it again per branch does no further configuration lookup.
		if (getViewId().equals("com.dranero.dtr.client.eclipse.ui.treeBrowser.RepositoryView")) {
			// Repository view
			legendList.add(new LegendElement("Object Types:"));
			// Entries built from one string carry only a title such as "Object Types:". The
			// six-argument entries take a label, a category value or string key, a location state,
			// an activity state, a further string key, and a last argument that is null throughout
			// this method.
			legendList.add(new LegendElement("Offline", "jiServerOffline", null, null, null, null));
			legendList.add(new LegendElement("Client", VfsFolderItemCategory.ROOT, null, null, null, null));
			legendList.add(new LegendElement("Workspace Folder", VfsFolderItemCategory.WORKSPACE_FOLDER, null, null,
					null, null));
			legendList.add(new LegendElement("Workspace", VfsFolderItemCategory.WORKSPACE, null, null, null, null));
			legendList.add(new LegendElement("Folder", VfsFolderItemCategory.FOLDER, null, null, null, null));
			legendList.add(new LegendElement("File", VfsFolderItemCategory.FILE, null, null, null, null));
			legendList.add(new LegendElement("Location States:"));
			// Location states are passed through
			// DAVDecorator.getLocationStateFilteredByPreferences rather than raw, so these entries
			// get whatever that method returns when the legend is built; its second argument is
			// null where no activity state applies.
			legendList.add(new LegendElement("Mounted, e.g. a mountpoint is located directly on this workspace folder",
					VfsFolderItemCategory.WORKSPACE_FOLDER, DAVDecorator
							.getLocationStateFilteredByPreferences(VfsFolderItemLocationState.MOUNTED, null), null,
					null, null));
			// This workspace entry passes null for both states, unlike the entry above, which
			// passes a filtered MOUNTED state for a workspace folder.
			legendList
					.add(new LegendElement("Mounted, e.g. a mountpoint exists somwehere above this workspace",
							VfsFolderItemCategory.WORKSPACE, null, null, null, null));
			// "NOT_MOUNTED" and "MOUNTPOINT_BELOW" go into the same filter method as string
			// literals rather than VfsFolderItemLocationState constants.
			legendList.add(new LegendElement("Not mounted, e.g. for folder", VfsFolderItemCategory.FOLDER, DAVDecorator
					.getLocationStateFilteredByPreferences("NOT_MOUNTED", null), null, null, null));
			legendList.add(new LegendElement(
					"Not mounted, e.g. a mountpoint is somewhere below this folder",
					VfsFolderItemCategory.FOLDER, DAVDecorator.getLocationStateFilteredByPreferences("MOUNTPOINT_BELOW",
							null), null, null, null));
			// The four file entries from here each pass NOT_CHECKED_OUT twice: once to the filter
			// method and once as the entry's own activity state. They differ only in label and
			// location state.
			legendList.add(new LegendElement("Local, e.g. for file", VfsFolderItemCategory.FILE, DAVDecorator
					.getLocationStateFilteredByPreferences(VfsFolderItemLocationState.LOCAL_ONLY, VfsFolderItemActivityState.NOT_CHECKED_OUT), VfsFolderItemActivityState.NOT_CHECKED_OUT, null, null));
			legendList.add(new LegendElement("Remote, e.g. for file", VfsFolderItemCategory.FILE, DAVDecorator
					.getLocationStateFilteredByPreferences(VfsFolderItemLocationState.SERVER_ONLY, VfsFolderItemActivityState.NOT_CHECKED_OUT), VfsFolderItemActivityState.NOT_CHECKED_OUT, null, null));
			legendList.add(new LegendElement("Up-to-date, for file", VfsFolderItemCategory.FILE, DAVDecorator
					.getLocationStateFilteredByPreferences(VfsFolderItemLocationState.SYNCED_TO_LATEST, VfsFolderItemActivityState.NOT_CHECKED_OUT), VfsFolderItemActivityState.NOT_CHECKED_OUT, null, null));
			legendList.add(new LegendElement("Outdated, for file", VfsFolderItemCategory.FILE, DAVDecorator
					.getLocationStateFilteredByPreferences(VfsFolderItemLocationState.SYNCED_TO_FORMER, VfsFolderItemActivityState.NOT_CHECKED_OUT), VfsFolderItemActivityState.NOT_CHECKED_OUT, null, null));
			legendList.add(new LegendElement("Activity States:"));
			legendList.add(new LegendElement("Checked-out for create, e.g. for folder", VfsFolderItemCategory.FOLDER,
					DAVDecorator.getLocationStateFilteredByPreferences(VfsFolderItemLocationState.LOCAL_ONLY,
							VfsFolderItemActivityState.CHECKED_OUT_FOR_CREATE), VfsFolderItemActivityState.CHECKED_OUT_FOR_CREATE, null, null));
			// Here the location state is null and only the activity state is set; the next entry
			// is identical except for the extra "CHECKOUT_LOCK" key, which alone marks the
			// exclusive case.
			legendList.add(new LegendElement("Checked-out for edit, e.g. for file", VfsFolderItemCategory.FILE, null,
					VfsFolderItemActivityState.CHECKED_OUT_FOR_EDIT, null, null));
			legendList
					.add(new LegendElement(
							"Exclusive checked-out for edit, e.g. for file",
							VfsFolderItemCategory.FILE, null, VfsFolderItemActivityState.CHECKED_OUT_FOR_EDIT, "CHECKOUT_LOCK", null));
			legendList.add(new LegendElement("Checked-out for delete, e.g. for file", VfsFolderItemCategory.FILE, null,
					VfsFolderItemActivityState.CHECKED_OUT_FOR_DELETE, null, null));
			// Entries for another user's checkouts set neither state and rely on the fifth
			// argument alone, "FOREIGN_CO" or "FOREIGN_CO_EX".
			legendList.add(new LegendElement("Checked-out by other user, e.g. for file", VfsFolderItemCategory.FILE, null, null,
					"FOREIGN_CO", null));
			legendList
					.add(new LegendElement("Exclusive checked-out for edit by other user, e.g. for file",
							VfsFolderItemCategory.FILE, null, null, "FOREIGN_CO_EX", null));
			// The conflict entry passes "COLLISION" directly as its location state, without the
			// filter method, paired with CHECKED_OUT_FOR_CREATE.
			legendList.add(new LegendElement("Checkin-conflict, e.g. for file, checked-out for create",
					VfsFolderItemCategory.FILE, "COLLISION", VfsFolderItemActivityState.CHECKED_OUT_FOR_CREATE, null, null));
		} else if (getViewId().equals("com.dranero.dtr.client.eclipse.ui.treeBrowser.OpenActivityView")) {
			// Open activity view
			legendList.add(new LegendElement("Object Types:"));
			// The open activity list differs from the repository list in four ways. It has no
			// Workspace Folder type, and it adds "ACTIVITY_OPEN" and versioned-file types. Its
			// first mounted entry uses WORKSPACE, and it has no entry for exclusive checkout by
			// another user. It has 24 elements in all.
			legendList.add(new LegendElement("Offline", "jiServerOffline", null, null, null, null));
			legendList.add(new LegendElement("Client", VfsFolderItemCategory.ROOT, null, null, null, null));
			legendList.add(new LegendElement("Workspace", VfsFolderItemCategory.WORKSPACE, null, null, null, null));
			legendList.add(new LegendElement("Activity, open", "ACTIVITY_OPEN", null, null, null, null));
			legendList.add(new LegendElement("Folder", VfsFolderItemCategory.FOLDER, null, null, null, null));
			legendList.add(new LegendElement("File", VfsFolderItemCategory.FILE, null, null, null, null));
			legendList
					.add(new LegendElement(
							"Version, discard target (winning) version after resolving of integration conflict",
							VfsFolderItemCategory.FILE, "VERSIONED", null, null, null));
			legendList.add(new LegendElement("Location States:"));
			legendList.add(new LegendElement("Mounted, e.g. a mountpoint is located directly on this workspace",
					VfsFolderItemCategory.WORKSPACE, DAVDecorator.getLocationStateFilteredByPreferences(
							VfsFolderItemLocationState.MOUNTED, null), null, null, null));
			legendList.add(new LegendElement("Mounted, e.g. a mountpoint exists somwehere above this workspace",
					VfsFolderItemCategory.WORKSPACE, null, null, null, null));
			legendList.add(new LegendElement("Not mounted, e.g. for folder", VfsFolderItemCategory.FOLDER, DAVDecorator
					.getLocationStateFilteredByPreferences("NOT_MOUNTED", null), null, null, null));
			legendList.add(new LegendElement(
					"Not mounted, e.g. a mountpoint is somewhere below this folder",
					VfsFolderItemCategory.FOLDER, DAVDecorator.getLocationStateFilteredByPreferences("MOUNTPOINT_BELOW",
							null), null, null, null));
			legendList.add(new LegendElement("Local, e.g. for file", VfsFolderItemCategory.FILE, DAVDecorator
					.getLocationStateFilteredByPreferences(VfsFolderItemLocationState.LOCAL_ONLY, VfsFolderItemActivityState.NOT_CHECKED_OUT), VfsFolderItemActivityState.NOT_CHECKED_OUT, null, null));
			legendList.add(new LegendElement("Remote, e.g. for file", VfsFolderItemCategory.FILE, DAVDecorator
					.getLocationStateFilteredByPreferences(VfsFolderItemLocationState.SERVER_ONLY, VfsFolderItemActivityState.NOT_CHECKED_OUT), VfsFolderItemActivityState.NOT_CHECKED_OUT, null, null));
			legendList.add(new LegendElement("Up-to-date, for file", VfsFolderItemCategory.FILE, DAVDecorator
					.getLocationStateFilteredByPreferences(VfsFolderItemLocationState.SYNCED_TO_LATEST, VfsFolderItemActivityState.NOT_CHECKED_OUT), VfsFolderItemActivityState.NOT_CHECKED_OUT, null, null));
			legendList.add(new LegendElement("Outdated, for file", VfsFolderItemCategory.FILE, DAVDecorator
					.getLocationStateFilteredByPreferences(VfsFolderItemLocationState.SYNCED_TO_FORMER, VfsFolderItemActivityState.NOT_CHECKED_OUT), VfsFolderItemActivityState.NOT_CHECKED_OUT, null, null));
			legendList.add(new LegendElement("Activity States:"));
			legendList.add(new LegendElement("Checked-out for create, e.g. for folder", VfsFolderItemCategory.FOLDER,
					DAVDecorator.getLocationStateFilteredByPreferences(VfsFolderItemLocationState.LOCAL_ONLY,
							VfsFolderItemActivityState.CHECKED_OUT_FOR_CREATE), VfsFolderItemActivityState.CHECKED_OUT_FOR_CREATE, null, null));
			legendList.add(new LegendElement("Checked-out for edit, e.g. for file", VfsFolderItemCategory.FILE, null,
					VfsFolderItemActivityState.CHECKED_OUT_FOR_EDIT, null, null));
			legendList
					.add(new LegendElement(
							"Exclusive checked-out for edit, e.g. for file",
							VfsFolderItemCategory.FILE, null, VfsFolderItemActivityState.CHECKED_OUT_FOR_EDIT, "CHECKOUT_LOCK", null));
			legendList.add(new LegendElement("Checked-out for delete, e.g. for file", VfsFolderItemCategory.FILE, null,
					VfsFolderItemActivityState.CHECKED_OUT_FOR_DELETE, null, null));
			legendList.add(new LegendElement("Checked-out by other user, e.g. for file", VfsFolderItemCategory.FILE, null, null,
							"FOREIGN_CO", null));
			legendList.add(new LegendElement("Checkin-conflict, e.g. for file, checked-out for create",
					VfsFolderItemCategory.FILE, "COLLISION", VfsFolderItemActivityState.CHECKED_OUT_FOR_CREATE, null, null));

		} else if (getViewId().equals("com.dranero.dtr.client.eclipse.ui.treeBrowser.ClosedActivityView")) {
			// Closed activity view
			legendList.add(new LegendElement("Object Types:"));
			// The closed activity list puts location and activity rows under one "Object States:"
			// title and describes workspaces rather than folders and files; 17 elements.
			legendList.add(new LegendElement("Offline", "jiServerOffline", null, null, null, null));
			legendList.add(new LegendElement("Client", VfsFolderItemCategory.ROOT, null, null, null, null));
			legendList.add(new LegendElement("Workspace", VfsFolderItemCategory.WORKSPACE, null, null, null, null));
			legendList.add(new LegendElement("Activity, closed", "ACTIVITY_CLOSED", null, null, null, null));
			legendList.add(new LegendElement("Version, folder", VfsFolderItemCategory.FOLDER, "VERSIONED", null, null, null));
			legendList.add(new LegendElement("Version, file", VfsFolderItemCategory.FILE, "VERSIONED", null, null, null));
			legendList.add(new LegendElement("Object States:"));
			legendList.add(new LegendElement("Mounted, a mountpoint is located directly on this workspace",
					VfsFolderItemCategory.WORKSPACE, DAVDecorator.getLocationStateFilteredByPreferences(
							VfsFolderItemLocationState.MOUNTED, null), null, null, null));
			legendList.add(new LegendElement("Mounted, a mountpoint exists somwehere above this workspace",
					VfsFolderItemCategory.WORKSPACE, null, null, null, null));
			legendList.add(new LegendElement("Not mounted, for workspace", VfsFolderItemCategory.WORKSPACE, DAVDecorator
					.getLocationStateFilteredByPreferences("NOT_MOUNTED", null), null, null, null));
			legendList.add(new LegendElement("Not mounted, a mountpoint is somewhere below this workspace",
					VfsFolderItemCategory.WORKSPACE, DAVDecorator.getLocationStateFilteredByPreferences("MOUNTPOINT_BELOW",
							null), null, null, null));
			legendList.add(new LegendElement("Remote, for workspace", VfsFolderItemCategory.WORKSPACE, DAVDecorator
					.getLocationStateFilteredByPreferences(VfsFolderItemLocationState.SERVER_ONLY, VfsFolderItemActivityState.NOT_CHECKED_OUT), VfsFolderItemActivityState.NOT_CHECKED_OUT, null, null));
			// Closed-activity rows use "ACTIVITY_CLOSED" as their key, with "INTEGRATED" as
			// location state or "FOREIGN_CO" as fifth argument; the version rows below put
			// "CREATION" or "DELETED" in the activity-state position.
			legendList.add(new LegendElement("Closed activity, integrated from another workspace",
					"ACTIVITY_CLOSED", "INTEGRATED", null, null, null));
			legendList.add(new LegendElement("Closed activity from other user", "ACTIVITY_CLOSED", null, null, "FOREIGN_CO", null));
			legendList.add(new LegendElement(
					"Version with BSN (branch sequence number) \"1\", e.g. for file", VfsFolderItemCategory.FILE,
					"VERSIONED", "CREATION", null, null));
			legendList.add(new LegendElement("Deleted version, e.g. for file", VfsFolderItemCategory.FILE, "VERSIONED", "DELETED", null, null));

		} else if (getViewId().equals("com.dranero.dtr.client.eclipse.ui.treeBrowser.OpenCollisionView")) {
			// Collision view
			legendList.add(new LegendElement("Object Types:"));
			// The collision list keeps the common object types, adds "COLLISION_OPEN" and a
			// versioned file, and repeats the workspace state rows of the closed activity list; 12
			// elements.
			legendList.add(new LegendElement("Offline", "jiServerOffline", null, null, null, null));
			legendList.add(new LegendElement("Client", VfsFolderItemCategory.ROOT, null, null, null, null));
			legendList.add(new LegendElement("Workspace", VfsFolderItemCategory.WORKSPACE, null, null, null, null));
			legendList.add(new LegendElement("Integration Conflict", "COLLISION_OPEN", null, null, null, null));
			legendList.add(new LegendElement("Version, with name conflict", VfsFolderItemCategory.FILE, "VERSIONED", null, null, null));
			legendList.add(new LegendElement("Object States:"));
			legendList.add(new LegendElement("Mounted, a mountpoint is located directly on this workspace",
					VfsFolderItemCategory.WORKSPACE, DAVDecorator.getLocationStateFilteredByPreferences(VfsFolderItemLocationState.MOUNTED, null), null, null, null));
			legendList.add(new LegendElement("Mounted, a mountpoint exists somwehere above this workspace",
					VfsFolderItemCategory.WORKSPACE, null, null, null, null));
			legendList.add(new LegendElement("Not mounted, for workspace", VfsFolderItemCategory.WORKSPACE, DAVDecorator
					.getLocationStateFilteredByPreferences("NOT_MOUNTED", null), null, null, null));
			legendList.add(new LegendElement("Not mounted, a mountpoint is somewhere below this workspace",
					VfsFolderItemCategory.WORKSPACE, DAVDecorator.getLocationStateFilteredByPreferences("MOUNTPOINT_BELOW",
							null), null, null, null));
			legendList.add(new LegendElement("Remote, for workspace", VfsFolderItemCategory.WORKSPACE, DAVDecorator
					.getLocationStateFilteredByPreferences(VfsFolderItemLocationState.SERVER_ONLY, VfsFolderItemActivityState.NOT_CHECKED_OUT), VfsFolderItemActivityState.NOT_CHECKED_OUT, null, null));

		}

		// The raw List needs the cast; sizing the target array to the list size lets toArray fill
		// it in place rather than allocate another.
		return (ILegend[]) legendList.toArray(new ILegend[legendList.size()]);
	}

	/**
	 * Reads the "id" attribute once and caches it. A missing configuration or attribute caches the
	 * empty string, so if this runs before setInitializationData the id stays empty for this
	 * instance.
	 */
	public String getViewId() {
		if (m_viewId == null) {
			if (m_config != null) {
				m_viewId = m_config.getAttribute("id");
			}
			if (m_viewId == null) {
				m_viewId = "";
			}
		}
		return m_viewId;
	}

	/**
	 * Scans every configuration element of the org.eclipse.ui.views extension point for one whose
	 * "id" equals this view id and takes its "name"; the first match wins.
	 */
	public String getViewName() {
		if (m_viewName == null) {
			IConfigurationElement[] elements = Platform.getExtensionRegistry().getConfigurationElementsFor(
					"org.eclipse.ui.views");
			// An empty view id skips the scan, since no registered view can match it; the null
			// check guards the array returned by the registry.
			if ((elements != null) && (!getViewId().equals(""))) {
				for (int i = 0; i < elements.length; i++) {
					if (getViewId().equals(elements[i].getAttribute("id"))) {
						m_viewName = elements[i].getAttribute("name");
						break;
					}
				}
			}
			// No match, or a match without a name attribute, caches the empty string, so a failed
			// lookup is not retried on later calls.
			if (m_viewName == null) {
				m_viewName = "";
			}
		}
		return m_viewName;
	}

	/**
	 * Opens the legend dialog of this view with the current legend (as ShowLegendAction does).
	 * The dialog is modal, so each call shows the legend built anew.
	 */
	public void showOrRefreshLegend() {
		// Passes this manager to the dialog. createImage(true) returns the JFace default missing
		// image instead of null if "showlegend.gif" cannot be loaded. The shell comes from the
		// active workbench window, so this needs one, which in practice means running on the UI
		// thread.
		LegendDialog legendDialog = new LegendDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), this,
				BluebirdPlugin.getDefault().createImageDescriptor("showlegend.gif").createImage(true));
		legendDialog.open();
	}

	/**
	 * Called by the platform when it creates this extension; only the configuration element is
	 * kept, and propertyName and data are ignored.
	 */
	public void setInitializationData(IConfigurationElement config, String propertyName, Object data)
			throws CoreException {
		m_config = config;
	}

}
