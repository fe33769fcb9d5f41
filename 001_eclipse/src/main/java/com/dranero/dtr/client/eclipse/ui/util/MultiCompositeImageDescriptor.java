/*
 * Stacks an optional background image and a list of overlay descriptors into one icon, all drawn
 * at the top left corner. Image data is gathered once and cached, and it feeds both the drawing
 * and the size, which is the largest width and height found.
 */
package com.dranero.dtr.client.eclipse.ui.util;

import java.util.ArrayList;

import org.eclipse.jface.resource.CompositeImageDescriptor;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.Point;

public class MultiCompositeImageDescriptor extends CompositeImageDescriptor
{
    private Image _backgroundImage;
    private ImageDescriptor[] _imageDescriptors;
    private ImageData[] _imageDatas;
    Point _size;

    public MultiCompositeImageDescriptor( Image backgroundImage, ImageDescriptor[] imageDescriptors )
    {
        _backgroundImage = backgroundImage;
        // Cloning keeps later changes to the caller's array from altering this descriptor; a null
        // array fails here.
        _imageDescriptors = imageDescriptors.clone();
    }

    /**
     * The background comes first, then the descriptors in array order, with null descriptors and
     * descriptors without data skipped; the result is built once and reused.
     */
    ImageData[] getImageDatas()
    {
        if ( _imageDatas == null )
        {
            // One extra slot of capacity for the background image.
            ArrayList imageDatas = new ArrayList( _imageDescriptors.length + 1 );
            if ( _backgroundImage != null )
            {
                imageDatas.add( _backgroundImage.getImageData() );
            }

            for ( int i = 0; i < _imageDescriptors.length; ++i )
            {
                ImageDescriptor imageDescriptor = _imageDescriptors[i];
                if ( imageDescriptor == null )
                    continue;
                ImageData data = imageDescriptor.getImageData();
                if ( data == null )
                    continue;
                imageDatas.add( data );
            }

            _imageDatas = (ImageData[]) imageDatas.toArray( new ImageData[imageDatas.size()] );
        }
        return _imageDatas;
    }

    protected void drawCompositeImage( int width, int height )
    {
        ImageData imageDatas[] = getImageDatas();
        for ( int i = 0; i < imageDatas.length; ++i )
        {
            ImageData imageData = imageDatas[i];
            // Every layer starts at 0,0, so later entries paint over earlier ones.
            drawImage( imageData, 0, 0 );
        }
    }

    protected Point getSize()
    {
        if ( _size == null )
        {
            // Starting at 1 keeps the size at least 1 by 1 when no image data exists; layers of 16
            // by 16 and 8 by 20 give 16 by 20.
            int maxWidth = 1;
            int maxHeight = 1;
            ImageData imageDatas[] = getImageDatas();
            for ( int i = 0; i < imageDatas.length; ++i )
            {
                ImageData imageData = imageDatas[i];
                if ( imageData.width > maxWidth )
                {
                    maxWidth = imageData.width;
                }

                if ( imageData.height > maxHeight )
                {
                    maxHeight = imageData.height;
                }
            }
            _size = new Point( maxWidth, maxHeight );
        }

        return _size;
    }

}
