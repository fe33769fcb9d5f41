package com.dranero.dtr.client.eclipse.preference.ui;

import com.dranero.dtr.client.eclipse.workspaceMonitor.MonitorType;

import org.eclipse.core.resources.IResource;

/**
 * Helper class to put a resource-type-depth tuple into a table.
 * 
 */
public class ExcludedElement {

  public IResource fResource;
  public MonitorType fType;
  public String fDepth;

  /**
   * One table row. The depth is already display text: the stored number, or the infinite label for
   * -1.
   */
  public ExcludedElement(IResource resource, MonitorType type, String depth) {
    this.fResource = resource;
    this.fType = type;
    this.fDepth = depth;
  }

}
