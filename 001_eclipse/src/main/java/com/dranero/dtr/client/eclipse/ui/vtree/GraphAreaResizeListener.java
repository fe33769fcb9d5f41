/*
 * Reapplies the version tree control's sash form weights when the graph area is resized; the body
 * and header resize listeners call setSashFormWeights as well.
 */
package com.dranero.dtr.client.eclipse.ui.vtree;

import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;

class GraphAreaResizeListener extends ControlAdapter {
                   private final VersionTreeControl control;

                   GraphAreaResizeListener(VersionTreeControl control) {
                      this.control = control;
                  }

                   public void controlResized(ControlEvent ce)
                  {
                        // Sash weights are recomputed only once the graph area exists and has a
                        // positive height.
                        if ((this.control.m_graphArea == null) || (this.control.m_graphArea.getSize().y <= 0))
                            return;

                        // Unlike the header listener, no pane is resized here; only the weights
                        // change.
                        this.control.setSashFormWeights();
        }
}
