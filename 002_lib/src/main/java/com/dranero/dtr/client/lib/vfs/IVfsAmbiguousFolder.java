package com.dranero.dtr.client.lib.vfs;

/**
 * A folder path shared by several workspaces; the per-workspace folder is reached by passing a
 * workspace to these methods.
 */
public interface IVfsAmbiguousFolder extends IVfsGenericFolder {

  /**
   * the workspaces in this folder
   *
   * @return the workspaces in this folder
   */
  IVfsWorkspace[] getWorkspaces();

  /**
   *
   * @param workspace workspace in this folder
   * @return the folder for the <code>workspace</code>
   */
  IVfsFolder getFolderForWorkspace(IVfsWorkspace workspace);

  /**
   *
   * @param name the name of the new folder
   * @param workspace the workspace in this folder
   * @return the newly created folder in the specified workspace at the folder path of this folder
   */
  IVfsFolder createSubfolderForWorkspace(String name, IVfsWorkspace workspace);

  /**
   * @return all children that can be used unambiguously
   */
  IVfsGenericFolder[] getUnambiguousFolders();
}
