/*
 * Keeps the graph's scroll pane matched to the body area: on each resize it stretches the pane to
 * the area's full size, has the control recompute its sash weights, then ties vertical paging to
 * the new pane height.
 */
package com.dranero.dtr.client.eclipse.ui.vtree;

import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;

// body area resized...now scale the scroll pane to the new size
class BodyAreaResizeListener extends ControlAdapter {
                   private final VersionTreeControl control;

                   BodyAreaResizeListener(VersionTreeControl control) {
                      this.control = control;
                  }

                   public void controlResized(ControlEvent ce)
                  {
                        // Resize events can arrive before the control has built both widgets, so
                        // nothing is done until both exist.
                        if ((this.control.m_bodyArea == null) || (this.control.m_scrollPane == null))
                            return;
                        this.control.m_scrollPane.setBounds(new Rectangle(0, 0, this.control.m_bodyArea.getSize().x, this.control.m_bodyArea.getSize().y));

                        this.control.setSashFormWeights();

                        // reset the page increment of the vertical scroll bar
                  int pageIncrement = this.control.m_scrollPane.getBounds().height;
                  // One page equals the visible height, so a 400-pixel-high pane pages by 400
                  // pixels.
                  this.control.m_scrollPane.getVerticalScrollBar().setPageIncrement(pageIncrement);
}
}
