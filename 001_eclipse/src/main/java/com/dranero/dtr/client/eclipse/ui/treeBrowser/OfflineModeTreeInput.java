/*
 * Marker input for the repository tree in offline mode: the constructor looks up one image from
 * the plugin's image registry, and the object carries that image with a fixed text.
 */
package com.dranero.dtr.client.eclipse.ui.treeBrowser;

import com.dranero.dtr.client.eclipse.BluebirdPlugin;
import com.dranero.dtr.client.eclipse.ui.util.ObjectOffsets;

import org.eclipse.swt.graphics.Image;

public final class OfflineModeTreeInput {

  // ----------------------------------------------------------
  // Class construction
  // ----------------------------------------------------------

  /**
   * Constructor
   */
  public OfflineModeTreeInput() {
    boolean iconStretched = true;
    ObjectOffsets objectOffsets = new ObjectOffsets();
    // Because iconStretched is fixed at true, the ternary yields offset 5 for the jiServerOffline
    // key, and the same flag goes to the registry lookup.
    objectOffsets.add("jiServerOffline", iconStretched ? 5 : 0);
    this.image = BluebirdPlugin.getDefault().getPluginImageRegistry().getImage(objectOffsets, iconStretched);
  }

  // ----------------------------------------------------------
  // Fields
  // ----------------------------------------------------------

  /**
   * The text of this object
   */
  protected final String text = "OFFLINE";

  /**
   * The image of this object
   */
  protected final Image image;

}
