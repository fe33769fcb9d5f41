/*
 * Supplies the icon and the text for each row of a table of excluded-resource entries, and only
 * ExcludedElement rows produce anything. Column 0 gets an image, and columns 1 to 3 get the
 * resource's file system location, its type and its depth. The base image comes from the
 * resource's workbench adapter. It is cached per descriptor in imageTable and then decorated with
 * the folder item from the resource's team provider. When the resource has no workbench adapter,
 * the image is built from the versioned file system of the active client instead. Cached images
 * stay alive until dispose frees them.
 */
package com.dranero.dtr.client.eclipse.preference.ui;

import com.dranero.dtr.client.lib.protocol.util.LogUtil;
import com.sap.tc.logging.Location;
import com.dranero.dtr.client.eclipse.BluebirdPlugin;
import com.dranero.dtr.client.eclipse.DAVTeamProvider;
import com.dranero.dtr.client.eclipse.ui.DAVDecorator;
import com.dranero.dtr.client.eclipse.vfs.VfsManagerProvider;
import com.dranero.dtr.client.lib.vfs.IVersionedFileSystemManager;
import com.dranero.dtr.client.lib.vfs.IVfsContext;
import com.dranero.dtr.client.lib.vfs.IVfsFolderItem;
import com.dranero.dtr.client.lib.vfs.VfsException;
import com.dranero.dtr.client.lib.vfs.config.Configuration;

import java.io.File;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.model.IWorkbenchAdapter;

public class ExcludedResourcesLabelProvider implements ITableLabelProvider
{
    /**
     * Created lazily by getColumnImage; maps each ImageDescriptor to the single Image made from
     * it, so a descriptor is turned into an image at most once between disposals.
     */
    private Map imageTable;
    private static final Location LOCATION = Location.getLocation(ExcludedResourcesLabelProvider.class);
  
    public void addListener(ILabelProviderListener listener)
    {
    }
    
    /**
     * Disposes every cached base image and drops the map, so a later getColumnImage starts a fresh
     * cache; decorated images returned to callers are never put in this map.
     */
    public void dispose()
    {
        if (imageTable != null)
        {
            for (Iterator it = imageTable.values().iterator(); it.hasNext();)
            {
                ((Image) it.next()).dispose();
            }
            imageTable = null;
        }
    }
    
    public boolean isLabelProperty(Object element, String property)
    {
    	// Returning false means no property change ever forces a row to be relabelled.
    	return false;
    }

    public void removeListener(ILabelProviderListener listener)
    {
    }
  
    /**
     * Yields null for objects that are not IAdaptable, and otherwise whatever the object's own
     * adapter lookup returns, which may itself be null.
     */
    protected final IWorkbenchAdapter getAdapter(Object o)
    {
        
        if (!(o instanceof IAdaptable))
            return null;
        
        return ((IAdaptable) o).getAdapter(IWorkbenchAdapter.class);
    }

    /**
     * Resolves the file by absolute path in the versioned file system of the active client's
     * context; returns null when there is no manager or no folder item, otherwise the decorator's
     * image built without a base image.
     */
    private Image getDTRResourceImage(File resource) throws VfsException
    {

        IVfsContext context = Configuration.getConfiguration().getActiveClient()
                .getContext();
        IVersionedFileSystemManager vmanager = VfsManagerProvider.getInstance().getVersionedFileSystemManager(context);

        if (vmanager == null)
        {
            return null;
        }

        IVfsFolderItem resourceItem = vmanager.getFolderItem(resource
                .getAbsolutePath());

        if (resourceItem == null)
        {
            return null;
        }

        return DAVDecorator.decorateFolderItem(null, resourceItem);
    }

    private Image decorateImage(Image image, File res)
    {
        // Maps the file back to a workspace resource to find its team provider; with no provider
        // the folder item stays null.
        IResource resource = BluebirdPlugin.getResource(res);
        DAVTeamProvider provider = BluebirdPlugin.getDAVTeamProvider(resource);

        IVfsFolderItem fItem = null;
        if (provider != null)
        {
            fItem = provider.getFolderItem(resource);
        }
        // A missing provider or folder item is passed on as a null item rather than skipping
        // decoration.
        return DAVDecorator.decorateFolderItem(image, fItem == null
                ? null
                : fItem.asActivityRecordedFolderItem());
    }

    /*
     * (non-Javadoc) Method declared on ITableLabelProvider.
     */
    public Image getColumnImage(Object element, int columnIndex)
    {
        // Only the first column carries an image; every other index falls through to the final
        // null.
        if (columnIndex == 0)
        {         	
            IWorkbenchAdapter target = null;
            IResource resource = null;

            if (element instanceof ExcludedElement)
            {
            	ExcludedElement entry = (ExcludedElement) element;
            
            	resource = entry.fResource;            	
	            target = getAdapter(resource);
	            // No workbench adapter: fall back to the repository image for the resource's
	            // location, and a failing file system lookup is logged and shows no image.
	            if (target == null)
	            { 
	            	try
					{						
						return getDTRResourceImage(resource.getLocation().toFile());
					} catch (VfsException e)
					{
						LOCATION.errorT("Catched: " + e.getMessage());
						LogUtil.logCaughtException(LOCATION, e);
						return null;
					}
				}
            }
        	else
        	{       
        		return null;
        	}

            ImageDescriptor descriptor = target.getImageDescriptor(resource);
            // A resource whose adapter offers no descriptor shows no icon and adds nothing to the
            // cache.
            if (descriptor == null)
            {
                return null;
            }

            if (imageTable == null)
            {
                // Initial capacity 40 only sizes the table; it does not limit how many images are
                // cached.
                imageTable = new Hashtable(40);
            }

            Image image = (Image) imageTable.get(descriptor);

            if (image == null)
            {
            	image = descriptor.createImage();
	            imageTable.put(descriptor, image);            
            }
			
            // The cached base image is decorated again on every call, so decoration reflects the
            // current state of the folder item.
            return decorateImage(image, resource.getLocation().toFile());     
        }

        return null;
    }

    /*
     * (non-Javadoc) Method declared on ITableLabelProvider.
     */
    public String getColumnText(Object element, int columnIndex)
    {
        // Non-ExcludedElement rows and any column index outside 0 to 3 yield null.
        if (element instanceof ExcludedElement)
        {
	        ExcludedElement entry = (ExcludedElement) element;	
	                
	        switch (columnIndex)
	        {
		        case 0 :
		        	// Column 0 shows only the image from getColumnImage, so its text is empty.
		        	return "";
		                                
		        case 1 :
					return entry.fResource.getLocation().toOSString();
		
		        case 2 :
					return entry.fType.toString();
					
		        case 3 :
					return entry.fDepth;
	        }
        }

        return null;
    }
}
