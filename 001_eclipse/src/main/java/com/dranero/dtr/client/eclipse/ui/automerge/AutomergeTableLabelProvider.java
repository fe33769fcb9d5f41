/*
 * Supplies the text and icons for the automerge table, where each row is a Collision. Columns 1 to
 * 5 show the merge file's label and four difference counts, and column 0 is left blank. Column 6
 * shows an icon for the collision state. Column 1 shows the workspace icon of the merge file with
 * the DAVDecorator overlay; when the file has no workbench adapter, it shows the decorated
 * repository item instead. Base icons built from image descriptors are cached in imageTable until
 * dispose releases them.
 */
package com.dranero.dtr.client.eclipse.ui.automerge;

import com.dranero.dtr.client.lib.protocol.util.LogUtil;
import com.sap.tc.logging.Location;
import com.dranero.dtr.client.eclipse.BluebirdPlugin;
import com.dranero.dtr.client.eclipse.DAVTeamProvider;
import com.dranero.dtr.client.eclipse.automerge.Collision;
import com.dranero.dtr.client.eclipse.automerge.CollisionState;
import com.dranero.dtr.client.eclipse.ui.DAVDecorator;
import com.dranero.dtr.client.eclipse.ui.util.ImageSingletone;
import com.dranero.dtr.client.eclipse.vfs.VfsManagerProvider;
import com.dranero.dtr.client.lib.vfs.IVersionedFileSystemManager;
import com.dranero.dtr.client.lib.vfs.IVfsContext;
import com.dranero.dtr.client.lib.vfs.IVfsFile;
import com.dranero.dtr.client.lib.vfs.IVfsFolderItem;
import com.dranero.dtr.client.lib.vfs.VfsException;
import com.dranero.dtr.client.lib.vfs.config.Configuration;

import java.io.File;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.model.IWorkbenchAdapter;

class AutomergeTableLabelProvider implements ITableLabelProvider {
    private Map imageTable;
    private ImageSingletone fPseudo = new ImageSingletone("automerge/pseudo.gif");
    private ImageSingletone fIntersect = new ImageSingletone("automerge/intersecting.gif");;
    private ImageSingletone fNonIntersect = new ImageSingletone("automerge/nonintersecting.gif");;

    private static final ImageSingletone fResolvedImage = new ImageSingletone("automerge/resolved.gif");
    private static final ImageSingletone fInfoImage = new ImageSingletone("info.gif");
    private static final ImageSingletone fWarningImage = new ImageSingletone("warning.gif");
    private static final ImageSingletone fErrorImage = new ImageSingletone("error.gif");

	private Location LOCATION = Location.getLocation(
     AutomergeTableLabelProvider.class
);
	
    /**
     * Returns the workbench adapter of an adaptable object, or null for anything else; null input
     * also gives null, because instanceof is false for null.
     */
    protected final IWorkbenchAdapter getAdapter(Object o) {
 	    if (!(o instanceof IAdaptable))
      	  return null;      
 	      return ((IAdaptable)o).getAdapter(
	      IWorkbenchAdapter.class);
	}
	
	/**
	 * Goes from the local file to its workspace resource, then to its DAV team provider, then to
	 * the repository file, so that DAVDecorator can overlay the base image with that file's
	 * repository state.
	 */
	private Image decorateImage(Image image, File file) {
		org.eclipse.core.resources.IResource eclipseResource = BluebirdPlugin.getResource(file);
		DAVTeamProvider teamProvider = BluebirdPlugin.getDAVTeamProvider(eclipseResource);
		IVfsFile repositoryFile = teamProvider.getFolderItem(eclipseResource).asFile();
		return DAVDecorator.decorateFolderItem(image, repositoryFile);
	}

    public Image getColumnImage(Object object, int column) {
        // status column
        if(column == 6 && object instanceof Collision) {
            Collision collision = (Collision)object;
            // RESOLVED gets the resolved icon and PARTIALLY_RESOLVED gets the warning icon; every
            // other state falls through to the info icon.
            if(collision.getCollisionState() == CollisionState.RESOLVED)
                return fResolvedImage.getImage();
            else if(collision.getCollisionState() == CollisionState.PARTIALLY_RESOLVED)
                return fWarningImage.getImage();
            else
                return fInfoImage.getImage();
        }

        // file column
        if(column != 1)
            return null;

        IWorkbenchAdapter adapter = null;
        org.eclipse.core.resources.IResource workbenchElement = null;
        if(object instanceof Collision)
        {
            Collision col = (Collision) object;
            workbenchElement = BluebirdPlugin.getResource(col.getMergeFile());
            adapter = getAdapter(workbenchElement);
            // Without a workbench adapter, the icon comes from the repository item instead. A
            // VfsException is logged, and the cell then has no image.
            if(adapter == null) {
                try {
					return getDTRResourceImage(col.getMergeFile());
				} catch (VfsException e) {
					LOCATION.errorT("Catched: "+e.getMessage());
					LogUtil.logCaughtException(LOCATION, e);
				}
				return null;
            }
        
            ImageDescriptor descriptor = null;
            descriptor = adapter.getImageDescriptor(workbenchElement);
            // A missing descriptor leaves the cell without an icon rather than failing.
            if(descriptor == null)
                return null;
            // The cache is created lazily, with an initial capacity of 40. It is keyed by
            // descriptor, so rows that share a descriptor reuse one Image instead of each
            // allocating their own.
            if(imageTable == null)
                imageTable = new Hashtable(40);
            Image image = (Image)imageTable.get(descriptor);
            if(image == null)
            {
                image = descriptor.createImage();
                imageTable.put(descriptor, image);
            }
        
            // The cached base image is passed on and the decorated result is returned, so the
            // overlay reflects each file's own repository state.
            return decorateImage(image, ((Collision) object).getMergeFile());
        }
        return null;
    }

    /**
     * Looks up the file's absolute path through the versioned file system manager of the active
     * client's context. It returns null when there is no manager or no folder item, and otherwise
     * decorates with a null base image.
     */
    private Image getDTRResourceImage(File file) throws VfsException {
        IVfsContext defaultContext = Configuration.getConfiguration().getActiveClient().getContext();
        IVersionedFileSystemManager fsManager = VfsManagerProvider.getInstance().getVersionedFileSystemManager(defaultContext);
        if(fsManager == null)
        	return null;
        IVfsFolderItem folderItem = fsManager.getFolderItem(file.getAbsolutePath());
        if(folderItem == null)
        	return null;
        
        return DAVDecorator.decorateFolderItem(null, folderItem);
    }

    /**
     * Without an adapter, the label is the name plus the absolute path: /ws/p/A.java gives "A.java
     * - ( /ws/p/A.java )", and a null file gives "". With an adapter, the label is the adapter's
     * label, and " - ( full workspace path )" is appended only when the resource is an IFile.
     */
    private String getFileName(File file) {
        String text = "";
        org.eclipse.core.resources.IResource eclipseFile = BluebirdPlugin.getResource(file);
        IWorkbenchAdapter adapter = getAdapter(eclipseFile);
        if(adapter == null){
        	if(file != null){
        		text = file.getName()+" - ( "+file.getAbsolutePath()+" )";  
        	}
        }
        if(adapter == null)
            return text;
        text = adapter.getLabel(eclipseFile);
        if(eclipseFile instanceof IFile)
            text = text+" - ( "+((IFile)eclipseFile).getFullPath().toOSString()+" )";
        
        return text;
    }

    /**
     * Column 6 and any other column fall through to "", because the status column shows only an
     * image; non-Collision rows are blank everywhere.
     */
    public String getColumnText(Object object, int column) {
        if(object instanceof Collision)
        {
            Collision proxy = (Collision)object;
            switch(column)
            {
            case 0: 
                return "";

            case 1:
                return getFileName(proxy.getMergeFile());

            case 2:
                return String.valueOf(proxy.getActiveVersionDifferences());

            case 3:
                return String.valueOf(proxy.getMergeVersionDifferences());

            case 4:
                return String.valueOf(proxy.getIntersectingDifferences());

            case 5:
               return String.valueOf(proxy.getPseudoDifferences());
            }
        }
        return "";
    }

    /**
     * Listeners are not stored, so no label change events are ever fired.
     */
    public void addListener(ILabelProviderListener listener) {
    }

    /**
     * Disposes every cached image and drops the table, so the next getColumnImage call starts a
     * fresh cache.
     */
    public void dispose() {
    	if(imageTable != null)
        {
            // The loop has no body; the update clause disposes each image as the iterator hands it
            // out.
            for(Iterator i = imageTable.values().iterator(); i.hasNext(); ((Image)i.next()).dispose());
            imageTable = null;
        }
    }

    public boolean isLabelProperty(Object element, String property) {
        // Returning false means a property change never makes the viewer refresh labels.
        return false;
    }

    public void removeListener(ILabelProviderListener listener) {
    }
}
