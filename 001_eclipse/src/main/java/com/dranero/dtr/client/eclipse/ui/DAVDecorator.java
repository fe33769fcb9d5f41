/*
 * Supplies overlay images and label suffixes for workbench resources that are backed by versioned
 * file system folder items. For each label request, the element is adapted to an IResource and
 * mapped to a folder item through its team provider. The item's category or application icon,
 * location state, activity state and checkout state then become descriptors, which the plugin
 * image registry builds into one image. The decorator also subscribes itself to the activity,
 * folder-item and version events of each versioned file system manager it finds, and keeps those
 * managers in a list so each one is subscribed only once. Those events, along with login and
 * logout, trigger label refreshes; the constructor registers these listeners and dispose removes
 * them.
 */
package com.dranero.dtr.client.eclipse.ui;

import com.dranero.dtr.client.lib.protocol.util.LogUtil;
import com.sap.tc.logging.Location;
import com.dranero.dtr.client.eclipse.BluebirdPlugin;
import com.dranero.dtr.client.eclipse.DAVTeamProvider;
import com.dranero.dtr.client.eclipse.internal.IIDELoginListener;
import com.dranero.dtr.client.eclipse.ui.util.ObjectImageDescriptor;
import com.dranero.dtr.client.eclipse.ui.util.ObjectOffsets;
import com.dranero.dtr.client.eclipse.vfs.VfsManagerProvider;
import com.dranero.dtr.client.lib.vfs.IVersionedFileSystemManager;
import com.dranero.dtr.client.lib.vfs.IVfsActivity;
import com.dranero.dtr.client.lib.vfs.IVfsActivityListener;
import com.dranero.dtr.client.lib.vfs.IVfsActivityRecordedFolderItem;
import com.dranero.dtr.client.lib.vfs.IVfsContext;
import com.dranero.dtr.client.lib.vfs.IVfsFolderItem;
import com.dranero.dtr.client.lib.vfs.IVfsFolderItemListener;
import com.dranero.dtr.client.lib.vfs.IVfsGenericFolder;
import com.dranero.dtr.client.lib.vfs.IVfsVersion;
import com.dranero.dtr.client.lib.vfs.IVfsVersionListener;
import com.dranero.dtr.client.lib.vfs.VfsActivityState;
import com.dranero.dtr.client.lib.vfs.VfsException;
import com.dranero.dtr.client.lib.vfs.VfsFolderItemActivityState;
import com.dranero.dtr.client.lib.vfs.VfsFolderItemLocationState;
import com.dranero.dtr.client.lib.vfs.config.IClient;
import com.dranero.dtr.client.lib.vfs.config.IConfiguration;
import com.dranero.dtr.client.lib.vfs.config.IConfigurationListener;

import java.io.File;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.ILabelDecorator;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.LabelProviderChangedEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Display;
import org.eclipse.team.core.Team;
import org.eclipse.ui.PlatformUI;

public class DAVDecorator extends LabelProvider
	implements ILabelDecorator, IVfsFolderItemListener, IVfsVersionListener, IVfsActivityListener, IConfigurationListener
{



	/**
	 * Logging location used by both static and instance methods for caught exceptions and
	 * warnings.
	 */
	private static final Location LOCATION = Location.getLocation(DAVDecorator.class);

	/**
	 * Id handed to the workbench decorator manager on login or logout, so every label produced
	 * under this decorator id is recomputed.
	 */
	private static final String DTR_DECORATOR_ID = "com.dranero.dtr.client.eclipse.ui.decorator";

	/**
	 * Static cache from file extension (with its leading dot, or the empty string) to image
	 * descriptor, shared by all decorator instances and filled lazily by
	 * getApplicationImageDescriptor; entries are never removed.
	 */
	private static HashMap g_descriptorsByFileExtension = new HashMap();

	/**
	 * Created lazily by getLoginListener, so that the constructor and dispose work with the same
	 * instance.
	 */
	private IIDELoginListener m_loginListener;

	/**
	 * Managers this decorator has subscribed to; a contains check runs before each subscription,
	 * so a manager shared by several projects is subscribed only once.
	 */
	private List myManagers = new ArrayList(1);

	public DAVDecorator()
	{
		super();

		// Covers only projects that already exist; managers found later are subscribed by
		// updateListeners when a project label is requested.
		registerVFSListeners();
		VfsManagerProvider.getInstance().addIDELoginListener(getLoginListener());
	}

	public void dispose()
	{
		unregisterVFSListeners();
        VfsManagerProvider.getInstance().removeIDELoginListener(getLoginListener());
		super.dispose();
	}
    
    /**
     * Returning the one cached instance matters, because removeIDELoginListener in dispose must
     * receive the same object that the constructor added.
     */
    private IIDELoginListener getLoginListener() {
        if (m_loginListener == null) {
            m_loginListener = new IIDELoginListener() {
                public void onUserLoggedIn(String[] userData, KeyStore[] certificates) {
                    updateDecorator();
                }
                public void onUserLoggedOut() {
                    updateDecorator();
                }
                // Login and logout both ask the decorator manager to recompute all labels of this
                // decorator id, not just selected resources.
                private void updateDecorator() {
                    PlatformUI.getWorkbench().getDecoratorManager().update(DTR_DECORATOR_ID);
                }
            };
        }
        return m_loginListener;
    }

	/**
	 * Decorates the base image with additional overlays which depend on the state of the IVfsFolderItem.
	 * @param baseImage If this image is provided it overrides any descriptors from the folder.
	 * @param folderItem The folder item for which to compute the applicable descriptors
	 * @return The decorated image.
	 */
	public static final Image decorateFolderItem(Image baseImage, IVfsFolderItem folderItem)
	{
		// Delegates with reportMissingDescriptors set to false, so every offset later passed to
		// the image registry is zero.
		return decorateFolderItem(baseImage, folderItem, false);
	}


	/**
	 * Gathers one descriptor for each overlay slot and hands them to the general overload; a null
	 * item returns baseImage unchanged, and the project-folder slot is always null here.
	 */
	public static final Image decorateFolderItem(Image baseImage, IVfsFolderItem folderItem, boolean reportMissingDescriptors)
	{
		if (folderItem == null) return baseImage;

		// Image itself
		Object baseDescriptor = null;
		if(baseImage == null)
		{
			// When no base image is given, plain files use the OS application icon if that
			// preference is on; folders, and files with the preference off, use the item's
			// category object.
			if(!(folderItem instanceof IVfsGenericFolder) &&
			    BluebirdPlugin.getDefault().getPreferenceManager().isUseApplicationFileIconsDecorator())
			{
				baseDescriptor = getApplicationImageDescriptor(folderItem);
			}
			else
			{
				// The category object is converted to a descriptor later by
				// ObjectImageDescriptor.getDescriptor in the general overload.
				baseDescriptor = folderItem.getCategory();
			}
		}

		// Location State
		Object locationDescriptor = getLocationState(folderItem);

		// Activity State
		Object activityStateDescriptor = getActivityState(folderItem);

		//ForeignCheckout State
		Object foreignCheckoutDescriptor = getForeignCheckoutState(folderItem);

		// Project-Folder State
		Object projectFolderDescriptor = null;

		// Generate Result Image
		return decorateFolderItem(baseImage, reportMissingDescriptors, baseDescriptor, locationDescriptor, activityStateDescriptor, foreignCheckoutDescriptor, projectFolderDescriptor);
	}


	/**
	 * General static method for decorating an image.
	 * @param baseImage If this image is provided it overrides any descriptor specified in this method.
	 */
	public static final Image decorateFolderItem(Object baseImage, boolean reportMissingDescriptors,
												 Object categoryImage, Object location,
												 Object topLeftImage, Object topRightImage, Object projectFolder)
	{
		// Descriptors are added to ObjectOffsets in a fixed order (base, location, top-left,
		// top-right, project folder), each with an integer; the plugin image registry builds the
		// final image from that collection.
		ObjectOffsets objectOffsets = new ObjectOffsets();

		Object baseDescriptor;
		if(baseImage != null)
		{
			baseDescriptor = baseImage;
		}
		else
		{
			// A non-null baseImage is added as it is, while a category goes through
			// ObjectImageDescriptor first.
			baseDescriptor = ObjectImageDescriptor.getDescriptor(categoryImage);
		}

		// If there is neither a base image nor a category descriptor, no base entry is added and
		// only overlays reach the registry.
		if (baseDescriptor != null)
		{
			// With reportMissingDescriptors true, the base gets 5, location and project folder get
			// 10 and both top overlays get 0; with it false, all offsets are 0.
			objectOffsets.add(baseDescriptor, (reportMissingDescriptors ? 5 : 0));
		}

		if(location != null)
		{
			objectOffsets.add(location, reportMissingDescriptors ? 10 : 0);
		}

		if(topLeftImage != null)
		{
			objectOffsets.add(topLeftImage, reportMissingDescriptors ? 0 : 0);

		}

		if(topRightImage != null)
		{
			objectOffsets.add(topRightImage, reportMissingDescriptors ? 0 : 0);
		}

		if(projectFolder != null)
		{
			objectOffsets.add(projectFolder, reportMissingDescriptors ? 10 : 0);
		}

		return BluebirdPlugin.getDefault().getPluginImageRegistry().getImage(objectOffsets, reportMissingDescriptors);
	}

	/**
	 * Picks a string key for the checkout overlay in priority order: exclusive checkout by others,
	 * then any checkout by others, then isExclusiveCheckedOut; only the first match counts. Items
	 * without an activity record get null, and a VfsException is logged and also yields null,
	 * because no key has been set before any check throws.
	 */
	private static Object getForeignCheckoutState(IVfsFolderItem folderItem)
	{
		Object foreignDescriptor = null;
		if(folderItem.asActivityRecordedFolderItem() != null)
		{
			try
			{
				if(folderItem.asActivityRecordedFolderItem().isExclusiveCheckedOutByOthers())
				{
					foreignDescriptor = "FOREIGN_CO_EX";
				}
				else if(folderItem.asActivityRecordedFolderItem().isCheckedOutByOthers())
				{
					foreignDescriptor = "FOREIGN_CO";
				}
				else if(folderItem.asActivityRecordedFolderItem().isExclusiveCheckedOut())
				{
					foreignDescriptor = "CHECKOUT_LOCK";
				}
			}
			catch (VfsException vfsEx)
			{
				LogUtil.logCaughtException(LOCATION, vfsEx);
			}
		}
		return foreignDescriptor;
	}

	/**
	 * Applies the three preference-driven suppression rules, each of which can only set the state
	 * to null. For example, with the remote-icon preference off and activity
	 * CHECKED_OUT_FOR_DELETE, any location state is dropped, including a collision or mountpoint
	 * key.
	 */
	public static Object getLocationStateFilteredByPreferences(Object locationState, Object activityState)
	{
		if(!BluebirdPlugin.getDefault().getPreferenceManager().isShowUpToDateIconDecorator()) {
			// These are identity comparisons with enum constants, so the string keys set in
			// getLocationState never match them and pass through.
			if(locationState == VfsFolderItemLocationState.SYNCED_TO_LATEST) {
				locationState = null;   // suppress
			}
		}

		if(!BluebirdPlugin.getDefault().getPreferenceManager().isShowLocalIconIfCheckedOutForCreateDecorator()) {
			if(locationState == VfsFolderItemLocationState.LOCAL_ONLY &&
			   activityState == VfsFolderItemActivityState.CHECKED_OUT_FOR_CREATE) {
				locationState = null;   // suppress
			}
		}

		if(!BluebirdPlugin.getDefault().getPreferenceManager().isShowRemoteIconIfCheckedOutForDeleteDecorator()) {
			if(activityState == VfsFolderItemActivityState.CHECKED_OUT_FOR_DELETE) {
				locationState = null;   // suppress
			}
		}

		return locationState;
	}

	/**
	 * Builds the state in layers: the item's own location state, replaced by the collision key on
	 * a checkin collision, then overridden by the mountpoint relation, then filtered by
	 * preferences.
	 */
	private static Object getLocationState(IVfsFolderItem folderItem)
	{
		Object locationState = folderItem.getLocationState();
		if(folderItem.asActivityRecordedFolderItem() != null &&
		   folderItem.asActivityRecordedFolderItem().hasCheckinCollision()) {
			locationState = "COLLISION";
		}

		// Uses the same activity state as the top-left overlay, so NOT_CHECKED_OUT arrives as null
		// and triggers no filter rule.
		Object activityState = getActivityState(folderItem);
		IVfsContext.MountpointRelation mountpointRelation = folderItem.getContext().getMountpointRelation(folderItem.getAbsoluteRemotePath());
		// Above a mountpoint, the mountpoint key replaces even a collision key. The MOUNTED test
		// below re-reads the item's state rather than the local variable, so a mounted folder
		// below a mountpoint loses its icon even when it has a collision.
		if(mountpointRelation == IVfsContext.MountpointRelation.ABOVE_MOUNTPOINT) {
			locationState = "MOUNTPOINT_BELOW";
		}
		else if(folderItem instanceof IVfsGenericFolder &&
		        folderItem.getLocationState() == VfsFolderItemLocationState.MOUNTED &&
			mountpointRelation == IVfsContext.MountpointRelation.BELOW_MOUNTPOINT) {
				locationState = null;   // mounted folders below a mountpoint get no location icon
		}

		locationState = getLocationStateFilteredByPreferences(locationState, activityState);

		return locationState;
	}

	/**
	 * Returns null both for items that are not activity-recorded and for NOT_CHECKED_OUT, so an
	 * unchecked-out item draws no activity overlay.
	 */
	private static VfsFolderItemActivityState getActivityState(IVfsFolderItem folderItem)
	{
		VfsFolderItemActivityState activityState = null;
		if (folderItem instanceof IVfsActivityRecordedFolderItem) {
			IVfsActivityRecordedFolderItem actfolderItem = (IVfsActivityRecordedFolderItem) folderItem;
			activityState = actfolderItem.getActivityState();
			if(activityState == VfsFolderItemActivityState.NOT_CHECKED_OUT) {
				activityState = null;   // suppress
			}
		}
		return activityState;
	}

	/**
	 * Returns the ImageDescriptor actually representing a folder item, that means the image for the application registered as
	 * default by the OS for the file type.
	 * The method buffers the results so that only a single call to the Operating System is triggered for a file type.
	 * In some cases the OS does not return an ImageDescriptor which means that it can not associate the file type with
	 * an application. In such a case we fall back to the editor registry.
	 * @param folderItem The folder item for which the ImageDescriptor should be returned.
	 * @return The ImageDescriptor for the folder item.
	 */
	private static ObjectImageDescriptor getApplicationImageDescriptor(IVfsFolderItem folderItem)
	{
		// The local path is used when a local file exists, otherwise the item name; a dot counts
		// only if it comes after the last separator. For example, "dir.v1/readme" has its dot at 3
		// and slash at 6, so pos becomes -1 and the extension is ""; "a/b.txt" gives ".txt".
		String path = folderItem.getLocalFile() != null ? folderItem.getLocalPath() : folderItem.getName();

		int pos = path.lastIndexOf('.');
		// Both '/' and the platform separator are checked, because the string may be a local OS
		// path or an item name.
		if(pos < Math.max(path.lastIndexOf('/'), path.lastIndexOf(File.separatorChar)))
		{
			pos = -1;
		}
		String fileExtension = pos >= 0 ? path.substring(pos) : "";

		// A cache hit skips the OS program lookup entirely, so each extension is resolved at most
		// once when the lookup succeeds.
		ImageDescriptor imageDescriptor = (ImageDescriptor) g_descriptorsByFileExtension.get(fileExtension);
		if(imageDescriptor == null)
		{
			final Program program = Program.findProgram(fileExtension);
			if(program != null && program.getImageData() != null)
			{
				// The anonymous descriptor asks the program for its image data each time the data
				// is requested.
				imageDescriptor = new ImageDescriptor() {
					public ImageData getImageData()
					{
						return program.getImageData();
					}
				};
			}
			else
			{
				// Falls back to the workbench editor registry, looked up by the full path rather
				// than by the extension.
				imageDescriptor = PlatformUI.getWorkbench().getEditorRegistry().getImageDescriptor(path);
			}
			// Null results are not cached, so an unresolved extension is looked up again, and the
			// warning logged again, on every later call.
			if(imageDescriptor != null)
			{
				g_descriptorsByFileExtension.put(fileExtension, imageDescriptor);
			}
			else
			{
				LOCATION.warningT("Unexpected location reached.");
			}
		}
		// Passes the descriptor, possibly null, together with the extension to
		// ObjectImageDescriptor.getDescriptor.
		return ObjectImageDescriptor.getDescriptor(imageDescriptor, fileExtension);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see org.eclipse.jface.viewers.ILabelDecorator#decorateImage(org.eclipse.swt.graphics.Image,
	 *      java.lang.Object)
	 */
	public Image decorateImage(Image image, Object element)
	{
		// Elements that do not map to a folder item get the incoming image back unchanged.
		IVfsFolderItem folderItem = getVfsFolderItem(element);
		if(folderItem != null)
		{
			return decorateFolderItem(image, folderItem);
		}

		return image;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see org.eclipse.jface.viewers.ILabelDecorator#decorateText(java.lang.String,
	 *      java.lang.Object)
	 */
	public String decorateText(String text, Object element)
	{
		// Appends at most one suffix: a local/remote name clash takes precedence over the
		// inconsistent marker.
		IVfsFolderItem folderItem = getVfsFolderItem(element);
		if(folderItem != null)
		{
			IVfsActivityRecordedFolderItem aItem = folderItem.asActivityRecordedFolderItem();
			if(aItem != null)
			{
				if(aItem.hasLocalRemoteNameClash()) {
					text += "   < NAME CLASH >";
				}
				else if(aItem.isInconsistent()) {
					text += "   < INCONSISTENT >";
				}
		    }
		}

		return text;
	}

	/**
	 * Apart from the lookup, this has a side effect: requesting a project's label subscribes that
	 * project's manager through updateListeners. Any exception from getFolderItem yields null,
	 * which means the element gets no decoration.
	 */
	private IVfsFolderItem getVfsFolderItem(Object element)
	{
		IResource resource = null;
		if(element instanceof IResource)
		{
			resource = (IResource)element;
		}
		else if(element instanceof IAdaptable)
		{
			resource = ((IAdaptable)element).getAdapter(IResource.class);
		}

		if(resource == null)
		{
			return null;
		}

		if(resource instanceof IProject)
		{
			updateListeners((IProject)resource);
		}

		DAVTeamProvider teamProvider = BluebirdPlugin.getDAVTeamProvider(resource);
		if(teamProvider == null)
		{
			// no VFS nature
			return null;
		}

		IVfsFolderItem retval = null;
		try
		{
			retval = teamProvider.getFolderItem(resource);
		}
		catch (Exception e)
		{
			// the resource cannot be mapped to a folder item
		}

		return retval;
	}


	/**
	 * Uses the same adaptation rules as the start of getVfsFolderItem and returns null when the
	 * element neither is nor adapts to an IResource.
	 */
	protected IResource getResource(Object element)
	{
		if (element instanceof IResource)
		{
			return (IResource) element;
		} else if (element instanceof IAdaptable)
		{
			return ((IAdaptable) element).getAdapter(IResource.class);
		}
		return null;
	}

	/**
	 * asyncExec queues the event on the display thread and returns at once; the event names only
	 * this resource, so viewers update just its label.
	 */
	protected void notifyLabelChanged(final IResource resource)
	{
		Display.getDefault().asyncExec(new Runnable()
		{
			public void run()
			{
				DAVDecorator.super.fireLabelProviderChanged(new LabelProviderChangedEvent(DAVDecorator.this, resource));
			}
		});
	}
	/**
	 * The item-level event handlers all route through notifyChanges, which maps the item back to a
	 * workspace resource.
	 */
	public void activityStateChanged(IVfsActivityRecordedFolderItem folderItem,
			VfsFolderItemActivityState oldState)
	{
		notifyChanges(folderItem);
	}

	/**
	 * Refreshes every child after the folder's membership changes; if listing the children fails,
	 * the VfsException is logged and no labels are updated.
	 */
	public void itemsAddedOrRemoved(IVfsGenericFolder folder)
	{
		IVfsFolderItem[] folderItems;
		try
		{
			folderItems = folder.getFolderItems();
			for (int i = 0; i < folderItems.length; i++)
			{
				notifyChanges(folderItems[i]);
			}
		}
		catch (VfsException e)
		{
			LogUtil.logCaughtException(LOCATION, e);
		}
	}

	public void locationStateChanged(IVfsFolderItem folderItem,
			VfsFolderItemLocationState oldState)
	{
		notifyChanges(folderItem);
	}

	public void versionOnFolderItemChanged(IVfsActivityRecordedFolderItem folderItem,
			IVfsVersion oldVersion)
	{
		notifyChanges(folderItem);
	}

	/**
	 * Several activity events, including this one, have empty handlers and cause no label refresh.
	 */
	public void beforeCheckin(IVfsActivity activity)
	{

	}

	public void created(IVfsActivity activity)
	{

	}

	public void deleted(IVfsActivity activity, VfsActivityState oldState)
	{

	}

	/**
	 * Only open activities refresh their recorded items; events for activities that are not open
	 * are ignored.
	 */
	public void itemsAddedOrRemoved(IVfsActivity activity)
	{
		try
		{
			if(activity.isOpen())
			{
				IVfsActivityRecordedFolderItem[] items = activity.getElementsFromOpenActivity();
				for (int i = 0; i < items.length; i++)
				{
					notifyChanges(items[i]);
				}
			}
		}
		catch (VfsException e)
		{
			LogUtil.logCaughtException(LOCATION, e);
		}

	}

	public void stateChanged(IVfsActivity activity, VfsActivityState oldState)
	{

	}

	public void nameOrDescriptionChanged(IVfsActivity activity)
	{

	}

	public void onActiveClientChanged(IClient newClient, IClient oldClient) {
	}

	/**
	 * Calling registerVFSListeners again is harmless for managers already subscribed, because of
	 * the contains check in it.
	 */
	public void onConfigurationChanged(IConfiguration newConfig) {
		// re-register the listeners for the changed configuration
		registerVFSListeners();
	}

    /**
     * Finds each project's team provider through a file handle built from the project's location;
     * an exception for one project is logged, and the loop goes on to the next.
     */
    private void registerVFSListeners()
	{
		// register listeners for the current projects
		IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
		IProject[] projects = root.getProjects();

		for(int i = 0; i < projects.length; i++)
		{
			try
			{
				IContainer folder = projects[i];
				IPath path = projects[i].getLocation();
				IFile file = folder.getFile(path);
				DAVTeamProvider teamProvider = BluebirdPlugin.getDAVTeamProvider(file);
				IVersionedFileSystemManager manager = teamProvider != null ? teamProvider.getVFSManager() : null;
				if(manager != null && !myManagers.contains(manager))
				{
					manager.addActivityListener(this);
					manager.addFolderItemListener(this);
					manager.addVersionListener(this);
					myManagers.add(manager);
				}
			}
			catch(Exception e)
			{
				LogUtil.logException(LOCATION, e);
			}
		}
	}

    /**
     * Performs the same three-way subscription as registerVFSListeners, but for a single project
     * that is met while decorating.
     */
    private void updateListeners(IProject project){
   		DAVTeamProvider teamProvider = BluebirdPlugin.getDAVTeamProvider(project);
		if(teamProvider == null)
		{
			// no VFS nature
			return;
		}

  		try {
  				//retrieving the DAV_manager to register listeners
	  			IVersionedFileSystemManager vfsman = teamProvider.getVFSManager();

	  			if (vfsman != null){
	  				if(!myManagers.contains(vfsman)){
		  				vfsman.addActivityListener(this);
						vfsman.addFolderItemListener(this);
						vfsman.addVersionListener(this);
						myManagers.add(vfsman);
	  				}
	  			}
	  		} catch (Exception e) {
				LogUtil.logException(LOCATION, e);
	  		}
    }

    /**
     * Detaches this decorator from all three event sources of every recorded manager.
     */
    private void unregisterVFSListeners()
	{
		Iterator iter = myManagers.iterator();
		while (iter.hasNext())
		{
			IVersionedFileSystemManager element = (IVersionedFileSystemManager) iter.next();
			element.removeActivityListener(this);
			element.removeFolderItemListener(this);
			element.removeVersionListener(this);
		}
	}



    //this method notify Changes
    private void notifyChanges(IVfsFolderItem folderItem){
    	// Items without a local file have no workspace resource, so they get no refresh; the same
    	// holds when the plugin finds no resource for the path.
    	if(folderItem.getLocalFile() != null){
    		IResource resource = BluebirdPlugin.getResource(new File(folderItem.getLocalFile().getAbsolutePath()));
    		if(resource == null){
    			return;
    		}
    		// Files flagged by Team.isIgnoredHint are skipped, while non-file resources such as
    		// folders and projects are always refreshed.
    		if (resource instanceof IFile) {
    			if (!Team.isIgnoredHint(resource)) {
    				notifyLabelChanged(resource);
				}
			} else {
				notifyLabelChanged(resource);
			}
    	}
    }

}
