package com.dranero.dtr.client.lib.vfs;

/**
 * Interface which will be used by local paths to update the checkState for the VfsEntryFile or the VfsEntryDirectory.
 */
public interface ICheckStateListner {

  /**
   * This function has to be called, to update the checkstate for elements where it is used.
   */
  void checkState();
}
