/*
 * Builds SWT images from icon names or existing images and caches them in a JFace ImageRegistry,
 * keyed by strings derived from their inputs. The static methods use the default plugin's
 * registry. They join a category, location state and activity state into a key. On a cache miss,
 * putImage registers a composite descriptor that pairs the category image with a nested
 * location-plus-activity descriptor. The instance methods build multi-composite images from an
 * ObjectOffsets list, keyed by each part's descriptor key and x offset. Icons load from
 * browserIcons/ or config/ as .gif files, and a missing icon is replaced by the blank descriptor.
 */
package com.dranero.dtr.client.eclipse.ui.util;

import com.dranero.dtr.client.eclipse.BluebirdPlugin;
import com.dranero.dtr.client.lib.vfs.VfsFolderItemCategory;
import com.dranero.dtr.client.lib.vfs.VfsFolderItemLocationState;

import java.util.Iterator;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.swt.graphics.Image;

/**
 * This class manages the plugin's image registry.
 * 
 */

public final class PluginImageRegistry
{
    private static final String NULL_KEY = "BLANK";
    private static final String ICON_PREFIX = "browserIcons/";
    private static final String ICON_PREFIX_CONFIG = "config/";
    private static final String ICON_SUFFIX = ".gif";
    private static final String CAT_FOLDER = "FOLDER";
    /**
     * Descriptor created for the BLANK browser icon; it stands in for any empty part of a
     * composite and for any icon whose descriptor could not be created.
     */
    private static ImageDescriptor NULL_IMAGE_DESCRIPTOR = getBrowserImageDescriptor(NULL_KEY);
    
    
    
    /**
     * Static methods always go through the default plugin, while the instance methods below use
     * the plugin given to the constructor.
     */
    private static ImageRegistry getImageRegistry()
    {
        return BluebirdPlugin.getDefault().getImageRegistry();
    }
        
       // methods for composite images   
      
    public static Image getCompositeImage(Object category, Object locationState, Object activityState) 
    {
        // Null parts become "" so the key can be built without calling toString on null, and
        // putImage maps "" to the blank icon.
        if (category == null)
            category = "";
        if (locationState == null)
            locationState = "";
        if (activityState == null)
            activityState = "";
        // For example, category "FOLDER" with null location and activity states gives the key
        // "FOLDER++".
        String key = category.toString() + "+" + locationState.toString() + "+" + activityState.toString();

        // The descriptor is registered only on a miss, because JFace ImageRegistry.put rejects a
        // key that is already present.
        if (getImageRegistry().get(key) == null)
            putImage(key, category, locationState, activityState);

        // The registry creates the Image from the stored descriptor on the first get and returns
        // the cached one afterwards.
        return getImageRegistry().get(key);  
        
    }
    
    
    public static Image getCompositeImage(Image image, Object locationState, Object activityState)
    {
        // A null base image returns null without touching the registry.
        if (image == null)
            return null;
        if (locationState == null)
            locationState = "";
        if (activityState == null)
            activityState = "";
        // The base part of the key comes from image.toString(), so only images whose strings match
        // share a cache entry.
        String key = image.toString() + "+" + locationState.toString() + "+" + activityState.toString();

        // The Image is passed as the category, so putImage takes its Image branch and draws this
        // image as the base.
        if (getImageRegistry().get(key) == null)
            putImage(key, image, locationState, activityState);

        return getImageRegistry().get(key);  
    }         

    
    
    public static Image getAtomicImage(String key)
    {
        // A single key at offset 0 routes through the instance getImage of the default plugin's
        // registry, without stretching.
        ObjectOffsets o = new ObjectOffsets();
        o.add( key, 0 );
        return BluebirdPlugin.getDefault().getPluginImageRegistry().getImage( o, false );
    }


    public static Image getAtomicConfigImage(String key)
    {
      // A null key is treated as "", and "" is cached with the blank descriptor instead of a
      // config icon lookup.
      if (key == null)
           key = "";
      if (getImageRegistry().get(key) == null)
      {
      	if (key.equals(""))
           getImageRegistry().put(key, NULL_IMAGE_DESCRIPTOR);  
        else
		   getImageRegistry().put(key, getConfigImageDescriptor(key));
      } 
      return getImageRegistry().get(key);  
    }
    
    
    // private helpers
    private static void putImage(String key, Object category, Object locationState, Object activityState)
    {  
    	ImageDescriptor imageDescriptor_loc;
        // An empty or null location state gives the blank descriptor for the location layer.
        if (locationState != null  && !locationState.equals(""))
	    {
		// Folder-like categories (FOLDER, WORKSPACE, WORKSPACE_FOLDER, ROOT) that are synced to
		// latest show the MOUNTED icon rather than the synced icon; the category is compared by
		// its toString value.
		if (locationState.equals(VfsFolderItemLocationState.SYNCED_TO_LATEST) && 
    		  (category.toString().equals(CAT_FOLDER) ||
			   category.toString().equals(VfsFolderItemCategory.WORKSPACE.toString()) ||
			   category.toString().equals(VfsFolderItemCategory.WORKSPACE_FOLDER.toString()) ||
			   category.toString().equals(VfsFolderItemCategory.ROOT.toString())))
			   imageDescriptor_loc = getBrowserImageDescriptor( VfsFolderItemLocationState.MOUNTED.toString());
    	else
           imageDescriptor_loc = getBrowserImageDescriptor(locationState.toString()); 
        }
        else 
          imageDescriptor_loc = NULL_IMAGE_DESCRIPTOR;
        
        ImageDescriptor imageDescriptor_act;
        // The activity layer follows the same rule: empty gives blank, otherwise the icon named by
        // the state's string.
        if (activityState != null && !activityState.equals(""))
          imageDescriptor_act = getBrowserImageDescriptor(activityState.toString()); 
        else 
          imageDescriptor_act = NULL_IMAGE_DESCRIPTOR;
                
        ImageDescriptor descriptor;
        // An Image or ImageDescriptor category is used directly as the base layer; any other
        // category is looked up as a browser icon by its string.
        if (category instanceof Image) 
              descriptor = new ConcreteCompositeImageDescriptor((Image) category,
            		                  new ConcreteCompositeImageDescriptor(imageDescriptor_loc, imageDescriptor_act));
              else if (category instanceof ImageDescriptor) 
                descriptor = new ConcreteCompositeImageDescriptor((ImageDescriptor) category,
                			      new ConcreteCompositeImageDescriptor(imageDescriptor_loc, imageDescriptor_act));
              else 
              {
              	ImageDescriptor imageDescriptor_cat;
                if (category.equals(""))
                  imageDescriptor_cat = NULL_IMAGE_DESCRIPTOR;
                else 
                  imageDescriptor_cat = getBrowserImageDescriptor(category.toString());
                descriptor = new ConcreteCompositeImageDescriptor(imageDescriptor_cat,
                                  new ConcreteCompositeImageDescriptor(imageDescriptor_loc, imageDescriptor_act));            
              }

        // Only the descriptor is stored here; the Image itself is created when the caller next
        // calls get with this key.
        getImageRegistry().put(key, descriptor);

    }

    
   
    // get the image descriptor from the plugin's browser icons
    private static ImageDescriptor getBrowserImageDescriptor(String fileName)
    {
        // For example, "FOLDER" resolves to the path "browserIcons/FOLDER.gif".
        ImageDescriptor imageDesc = BluebirdPlugin.getDefault().createImageDescriptor(ICON_PREFIX + fileName + ICON_SUFFIX);
        if (imageDesc != null)
            return imageDesc;
        // A null result from createImageDescriptor falls back to the blank descriptor, so callers
        // never receive null.
        return NULL_IMAGE_DESCRIPTOR;
    }
    
    // get the image descriptor from the plugin's config icons
    private static ImageDescriptor getConfigImageDescriptor(String fileName)
    {
        ImageDescriptor imageDesc = BluebirdPlugin.getDefault().createImageDescriptor(ICON_PREFIX_CONFIG + fileName + ICON_SUFFIX);
        if (imageDesc != null)
            return imageDesc;
        return NULL_IMAGE_DESCRIPTOR;
    }

    
    // members for multi composite images
    
    private BluebirdPlugin _bluebirdPlugin = BluebirdPlugin.getDefault();

    /**
     * Create a new plugin image registry belonging to the given {@link BluebirdPlugin} instance.
     */
    public PluginImageRegistry(BluebirdPlugin bluebirdPlugin)
    {
        // This replaces the field's default-plugin initializer, so the registry used below is the
        // given plugin's.
        _bluebirdPlugin = bluebirdPlugin;
    }
    

    /**
     * Get a multi composite image consisting of several subimages. The subimages are determined by
     * the given property keys. Created images are cached in the plugin's image registry.
     */
    public Image getImage(Object[] propertyKeys)
    {
        return getImage(null, propertyKeys);
    }
    
    
    /**
     * Get a multi composite image drawn over an optional background image. The subimages are determined by
     * the given property keys. Created images are cached in the plugin's image registry.
     */
    public Image getImage(Image backgroundImage, Object[] propertyKeys)
    {
        ObjectOffsets o = new ObjectOffsets();
        // The background image is added first, at offset 0, so it becomes the first subimage.
        if (backgroundImage != null)
            o.add(backgroundImage, 0);
        for (int i = 0; i < propertyKeys.length; i++)
        {
            Object propertyKey = propertyKeys[i];
            o.add(propertyKey, 0);
        }
        
        return getImage(o, false);
    }
    
    
    /**
     * Get a multi composite image from the given objects and their x offsets. If <code>stretch</code>
     * is set, the subimages are drawn at their offsets. Created images are cached in the plugin's
     * image registry.
     */
    public Image getImage(ObjectOffsets objectOffsets, boolean stretch)
    {
        // Both arrays are indexed in the same iteration order, so descriptor i is drawn at
        // xOffsets[i].
        ObjectImageDescriptor[] objectImageDescriptors = new ObjectImageDescriptor[objectOffsets.size()];
        int[] xOffsets = new int[objectOffsets.size()];
        StringBuffer keyBuffer = new StringBuffer();
        
        int i = 0;
        for (Iterator iterator = objectOffsets.iterator(); iterator.hasNext();)
        {
            ObjectOffsets.ObjectOffset objectOffset = (ObjectOffsets.ObjectOffset) iterator.next();
            
            Object propertyKey = objectOffset.getObject();
            ObjectImageDescriptor descriptor = ObjectImageDescriptor.getDescriptor(propertyKey);

            objectImageDescriptors[i] = descriptor;
            xOffsets[i] = objectOffset.getOffset();
            
            // Each part adds its descriptor key and offset, each followed by a NUL separator. For
            // example, keys A and B at offsets 0 and 10 give "A\0" + "0\0" + "B\0" + "10\0". The
            // same objects at different offsets therefore get separate cache entries.
            keyBuffer.append(descriptor.getKey());
            keyBuffer.append('\0');
            keyBuffer.append(objectOffset.getOffset());
            keyBuffer.append('\0');
            i++;
        }

        String key = keyBuffer.toString();
        Image image = _bluebirdPlugin.getImageRegistry().get(key);
                
        if (image == null)
        {
            ImageDescriptor descriptor;
            // Only the stretched descriptor receives the offsets; the plain multi-composite
            // descriptor gets just the subimage descriptors.
            if (stretch)
                descriptor = new StretchedMultiCompositeImageDescriptor(objectImageDescriptors, xOffsets);
            else
                descriptor = new MultiCompositeImageDescriptor(null, objectImageDescriptors);
            _bluebirdPlugin.getImageRegistry().put(key, descriptor);
            // Reading the entry back makes the registry create the Image from the descriptor it
            // just stored.
            image = _bluebirdPlugin.getImageRegistry().get(key);
        }
        
        return image;
        
    }

}
