/*
 * Two modes whose names are taken from the complete property names of the matching VfsXcmProperty
 * constants, so toString yields that property name rather than a literal fixed here.
 */
package com.dranero.dtr.client.lib.vfs;

import com.dranero.dtr.client.lib.vfs.impl.VfsXcmProperty;

/** The integration mode for activity integration. */
public class VfsIntegrationMode {

  private final String m_name;
  
  private VfsIntegrationMode(String name) { m_name = name; }
  
  public String toString() { return m_name; }

  // following flags are defined in VfsXcmProperty
  
  public final static VfsIntegrationMode FORCE_INTEGRATE_VERSION = 
      new VfsIntegrationMode(VfsXcmProperty.FORCE_INTEGRATE_VERSION.getCompletePropertyName());
  
  public final static VfsIntegrationMode KEEP_WORKSPACE_VERSION = 
      new VfsIntegrationMode(VfsXcmProperty.KEEP_WORKSPACE_VERSION.getCompletePropertyName());
}
