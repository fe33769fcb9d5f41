package com.dranero.dtr.client.eclipse.ui.treeBrowser;

import com.dranero.dtr.client.eclipse.util.ILegend;

/**
 * Interface for classes managing legend information of the repository view.
 */
public interface IRepositoryViewLegendManager {

  /**
   * Returns the view ID.
   * @return The unique view ID.
   */
  public String getViewId();

  /**
   * Returns the view name, important for a nice
   * representation in ui components as for example a menu entry.
   * @return the name of the view
   */
  public String getViewName();

  /**
   * Returns an array of ILegends holding all information needed
   * to display a legend for the TreeViewer. If the viewer
   * does not know which legend information to use, an empty
   * array, but not null is to be returned.
   * @return An array of ILegends representing the legend information
   * for the viewer.
   */
  public ILegend[] getViewLegend();


}
