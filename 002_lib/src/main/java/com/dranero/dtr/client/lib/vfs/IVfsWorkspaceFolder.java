package com.dranero.dtr.client.lib.vfs;

import java.util.Date;

/**
 *          manages container objects for workspace management.
 */
public interface IVfsWorkspaceFolder extends IVfsGenericFolder, IVfsUnversionedImmutablePropertySupport
{

  /**
   * creates a new subfolder object with the given name.
   * 
   * @param name name desired subfolder object
   * @return subfolder object
   * @throws VfsException error on server
   */
  IVfsWorkspaceFolder createSubfolder( String name ) throws VfsException;

  /**
   * creates a new workspace object with the given name.
   * 
   * @param name name desired workspace object
   * @return workspace object
   * @throws VfsException error on server
   */
  IVfsWorkspace createWorkspace( String name ) throws VfsException;

  /**
   * returns the creation date of this workspace folder.
   * 
   * @return workspace creation date
   * @throws VfsException error on server
   */
  Date getCreationDate() throws VfsException;

  /**
   * returns the name of the user that created the workspace folder.
   * 
   * @return workspace creator
   * @throws VfsException error on server
   */
  public String getCreatorName() throws VfsException;

}
