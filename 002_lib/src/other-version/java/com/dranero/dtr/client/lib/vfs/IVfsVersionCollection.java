package com.dranero.dtr.client.lib.vfs;

/**
 * Property extension which should be used by all elements collecting versions
 *
 */
public interface IVfsVersionCollection {

  /**
   * Retrieve Version Set (only for correct versions)
   * @return <code>IVfsVersionSet</code>
   */
  public IVfsVersionSet getAsVersionSet();

  /**
   * Retrieve workspace (only for path versions)
   * @return <code>IVfsWorkspace</code>
   */
  public IVfsWorkspace getAsWorkspace();

  /**
   * Retrieve propagation list (only for correct propagation list)
   * @return <code>IVfsPropagationList</code>
   */
  public IVfsPropagationList getAsPropagationList();
  
  /**
   * Version alternatives can be created from Path Versions 
   * which can be based later on Workspaces which are not available anymore.
   * Those versions are marked for the case the operations are executed on them. 
   * 
   * @return workspace when a collision occurs otherwise null
   */
  public String getPathOfInvisibleWorkspace();
  
}
