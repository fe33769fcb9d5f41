package com.dranero.dtr.client.lib.vfs;

/**
 * The workspaces known in the context of a VFS manager, looked up by their URL (as stored, for
 * example, in a workspace filter).
 */
public interface IVfsWorkspaceContext {

  /**
   * gets the workspace with the given URL
   * @param workspaceUrl url of the searched workspace
   * @return workspace with <code>workspaceUrl</code> or <code>null</code> if there is no such workspace
   * @throws VfsException when the workspaces can't be read
   */
  IVfsWorkspace getItemByUrl( String workspaceUrl ) throws VfsException;
}
