/*
 * Wraps an object as an image descriptor that carries a string key. Existing instances pass
 * through unchanged, images and descriptors are wrapped directly, and any other object's key is
 * looked up in the plugin properties to find an image file. A missing entry gives the
 * missing-image descriptor.
 */
package com.dranero.dtr.client.eclipse.ui.util;

import com.dranero.dtr.client.eclipse.BluebirdPlugin;

import java.net.URL;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;

/**
 * Image descriptor keyed by a given object.
 * 
 *
 */
public class ObjectImageDescriptor extends ImageDescriptor
{
    private String _key;
    private ImageDescriptor _descriptor;

    public static ObjectImageDescriptor getDescriptor( Object o )
    {
        // The key is the object's string form, so a null object gets the key "null".
        String key = String.valueOf( o );
        return getDescriptor(o, key);
    }
    
    public static ObjectImageDescriptor getDescriptor( Object o, String key)
    {
        // An existing instance is returned as is, and the given key is ignored.
        if ( o instanceof ObjectImageDescriptor )
        {
            return (ObjectImageDescriptor) o;
        }
        else
        {
            ImageDescriptor descriptor;

            if (o == null)
            {
                descriptor = ImageDescriptor.getMissingImageDescriptor();          
            }
            
            if ( o instanceof Image )
            {
                // Reads the image's data each time data is requested rather than copying it once.
                descriptor = new ImageDescriptor()
                {
                    public ImageData getImageData()
                    {
                        return ((Image) o).getImageData();
                    }
                };
            }
            else if ( o instanceof ImageDescriptor )
            {
                descriptor = (ImageDescriptor) o;
            }
            else
            {
                // The key, not the object, selects the properties entry, which names a file
                // relative to the plugin.
                String pluginRelativeFilename =
                    BluebirdPlugin.getDefault().getValueFromPluginDotProperties(key);
                if  (pluginRelativeFilename == null )
                {
                    descriptor = ImageDescriptor.getMissingImageDescriptor();
                }
                else
                {
                    URL url = BluebirdPlugin.getDefault().getUrl( pluginRelativeFilename );
                    descriptor = ImageDescriptor.createFromURL( url );
                }
            }
            
            return new ObjectImageDescriptor(key, descriptor);
        }
    }

    private ObjectImageDescriptor( Object key, ImageDescriptor descriptor )
    {
        // The key is stored in its string form.
        _key = String.valueOf( key );
        _descriptor = descriptor;
    }

    /**
     * @see org.eclipse.jface.resource.ImageDescriptor#getImageData()
     */
    public ImageData getImageData()
    {
        return _descriptor.getImageData();
    }

    /**
     * Returns the key of this descriptor.
     */
    public String getKey()
    {
        return _key;
    }
}
