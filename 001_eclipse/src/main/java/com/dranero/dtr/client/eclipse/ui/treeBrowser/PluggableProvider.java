package com.dranero.dtr.client.eclipse.ui.treeBrowser;

import org.eclipse.jface.resource.ImageDescriptor;

/**
 * All adapter providers of the Bluebird Dev plugin should implement
 * this interface.
 * It allows plugging and unplugging the provider.
 * Further more image information can be accessed.
 *
 */
public interface PluggableProvider {
  
  /**
   * Interface fields are implicitly public static final, so these are constants shared by every
   * implementor.
   */
  public String TOOLTIP_ATTRIBUTE 		= "tooltip";
  public String IMAGE_ATTRIBUTE 		= "image";

  /**
   * Plugs or unplugs this provider.
   * @param plugged Indicates if the provider is to be plugged or unplugged.
   */
  public void plugProvider(boolean plugged);

  /**
   * Returns the image descriptor for the adapter, null if there exists no ID.
   * @return the image descriptor for the adapter, null if there exists no ID.
   */
  public ImageDescriptor getImageDescriptor();

  /**
   * Returns the ToolTip to this adapter.
   * @return the ToolTip to this adapter.
   */
  public String getToolTip();
          
}
