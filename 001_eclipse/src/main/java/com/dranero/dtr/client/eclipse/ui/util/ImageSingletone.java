/*
 * Creates one image from a path-backed descriptor on first request and returns the same image on
 * later calls.
 */
package com.dranero.dtr.client.eclipse.ui.util;

import org.eclipse.swt.graphics.Image;

public class ImageSingletone {
    private ImageDescriptorSingletone myImageDescriptor;
    private Image myImage = null;
    
    public ImageSingletone(String imagePath){
        myImageDescriptor = new ImageDescriptorSingletone(imagePath);
    }
    
    public Image getImage(){
        if(myImage == null){
            // The image is created here but not disposed anywhere in this class.
            myImage = myImageDescriptor.getImageDescriptor().createImage();
        }
        return myImage;
    }
}
