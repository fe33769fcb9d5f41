package com.dranero.dtr.client.eclipse.util;

import org.eclipse.swt.graphics.Image;

/**
 * Interface that must be implemented by all legend elements.
 * 
 */
public interface ILegend {

    /**
     * Returns the image  of the legend
     * 
     * @return image of a legend elemnt
     */
    public Image getFigureImage();

    /**
     * Returns the label for the legend
     * 
     * @return label for a legend
     */
    public String getDescription();

}
