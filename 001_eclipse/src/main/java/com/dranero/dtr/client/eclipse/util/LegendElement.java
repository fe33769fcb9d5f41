package com.dranero.dtr.client.eclipse.util;

import com.dranero.dtr.client.eclipse.ui.DAVDecorator;

import org.eclipse.swt.graphics.Image;

/**
 * Element of a legend in the properties view.
 *  
 */
public class LegendElement implements ILegend {

    // inner image 
    private Image m_image;

    // label of the image
    private String m_description;

    /**
     * Constructor
     * 
     * @param description -
     *            fix information of the legend element
     * @param category -
     *            category of the element
     * @param locationState -
     *            location status of an VFS element
     * @param activityState -
     *            activity status of an VFS element
     * @param foreignCheckout -
     *            foreign checkout state of the element
     * @param projectFolder -
     *            project folder state of the element
     */
    public LegendElement(String description, Object category, Object locationState,
            Object activityState, Object foreignCheckout, Object projectFolder) {

        m_description = description;
        // The image is built by DAVDecorator.decorateFolderItem from the given states, with null
        // and true as its first two arguments.
        m_image = DAVDecorator.decorateFolderItem(null, true, category, locationState,
                activityState, foreignCheckout, projectFolder);
    }

    /**
     * Constructor
     * 
     * @param image -
     *            image of legend element
     * @param description -
     *            descriptor of legend element
     */
    public LegendElement(Image image, String description) {
        // The image is kept as given. This class never disposes it.
        m_image = image;
        m_description = description;
    }

    /**
     * Constructor
     * 
     * @param header -
     *            header text for table
     */
    public LegendElement(String header) {
        // A header element has no image, so getFigureImage returns null for it and callers must
        // allow for that.
        m_description = header;
    }

    /*
     * @see com.dranero.dtr.client.eclipse.util.ILegend#getFigureImage()
     */
    public Image getFigureImage() {
        return m_image;
    }

    /*
     * @see com.dranero.dtr.client.eclipse.util.ILegend#getDescription()
     */
    public String getDescription() {
        return m_description;
    }

}
