package com.dranero.dtr.client.eclipse.ui.vtree;

import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;

// header area and graph area...now scale them to new sizes
class HeaderAreaResizeListener extends ControlAdapter {
                   private final VersionTreeControl control;

                   HeaderAreaResizeListener(VersionTreeControl control) {
                      this.control = control;
                  }

                   public void controlResized(ControlEvent ce)
                  {
                        // The header pane is fitted to the header area only once both areas exist
                        // and the graph area has a positive height, for example not while a sash
                        // collapses it.
                        if ((this.control.m_graphArea == null) || (this.control.m_headerArea == null))
                            return;
                        else if(this.control.m_graphArea.getSize().y <= 0 )
                               // do nothing for 0 sizes of graph area
                                       return;

                        this.control.m_headerScrollPane.setBounds(new Rectangle(0, 0, this.control.m_headerArea.getSize().x, this.control.m_headerArea.getSize().y));

                         // Sash weights are reapplied first. The header's horizontal scroll value
                         // is then copied from the graph pane, so header columns stay aligned with
                         // the graph below.
                         this.control.setSashFormWeights();
                            // keep the header scrolled in sync with the graph
                             this.control.m_headerScrollPane.getHorizontalScrollBar().setValue(this.control.m_scrollPane.getHorizontalScrollBar().getValue());
        }
}
