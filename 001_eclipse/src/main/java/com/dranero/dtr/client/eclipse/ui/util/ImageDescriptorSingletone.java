/*
 * Creates one image descriptor for a plugin-relative path through the plugin on first request and
 * returns that same instance afterwards.
 */
package com.dranero.dtr.client.eclipse.ui.util;

import com.dranero.dtr.client.eclipse.BluebirdPlugin;

import org.eclipse.jface.resource.ImageDescriptor;

public class ImageDescriptorSingletone {
    private String myImagePath;
    private ImageDescriptor myImageDescriptor = null;

    public ImageDescriptorSingletone(String imagePath) {
        myImagePath = imagePath;
    }

    public ImageDescriptor getImageDescriptor() {
        if (myImageDescriptor == null)
            myImageDescriptor =
                BluebirdPlugin.getDefault().createImageDescriptor( myImagePath );
        return myImageDescriptor;
    }       
}
