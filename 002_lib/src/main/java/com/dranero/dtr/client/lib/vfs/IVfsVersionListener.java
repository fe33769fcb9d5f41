package com.dranero.dtr.client.lib.vfs;

/**
 *          listens to version changes of folder items.
 */
public interface IVfsVersionListener
{

  /**
   * this method gets called when the version of a single folder item changed
   * 
   * @param folderItem changed folder item
   * @param activeVersion active version
   */
  void versionOnFolderItemChanged( IVfsActivityRecordedFolderItem folderItem, IVfsVersion activeVersion );

}
