/*
 * Draws each subimage at its own x offset along the top edge, y 0, on a canvas that defaults to 26
 * by 16 pixels.
 */
package com.dranero.dtr.client.eclipse.ui.util;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.Point;

public class StretchedMultiCompositeImageDescriptor extends MultiCompositeImageDescriptor
{
    private int[] _xOffsets;

    public StretchedMultiCompositeImageDescriptor(ImageDescriptor[] descriptors, int[] xOffsets)
    {
        super(null, descriptors);
        // The offsets are copied only when there is exactly one per descriptor; otherwise every
        // subimage is drawn at x 0.
        if (xOffsets != null && xOffsets.length == descriptors.length)
            _xOffsets = xOffsets.clone();
        else
            _xOffsets = new int[descriptors.length];
    }

    protected void drawCompositeImage(int width, int height)
    {
        ImageData[] imageDatas = getImageDatas();
        for (int i = 0; i < imageDatas.length; i++)
        {
            ImageData imageData = imageDatas[i];
            drawImage(imageData, _xOffsets[i], 0);
        }
    }

    protected Point getSize()
    {
        // The inherited size field is filled lazily, so a size already set on it is kept.
        if (_size == null)
            _size = new Point(26, 16);
        return _size;
    }
}
