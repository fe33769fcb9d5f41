/*
 * Pairs one activity-recorded folder item with an activity, both fixed at construction and
 * returned unchanged by the two getters; either may be null, since the constructor stores whatever
 * it receives.
 */
package com.dranero.dtr.client.lib.vfs.impl;

import com.dranero.dtr.client.lib.vfs.IVfsActivity;
import com.dranero.dtr.client.lib.vfs.IVfsActivityRecordedFolderItem;
import com.dranero.dtr.client.lib.vfs.IVfsCreateAndCheckoutRelatedObjects;

public class VfsActionOnFolderItemRelatedObjects
  implements IVfsCreateAndCheckoutRelatedObjects
{
  private IVfsActivityRecordedFolderItem m_folderItem;
  private IVfsActivity m_activity;

  VfsActionOnFolderItemRelatedObjects(IVfsActivityRecordedFolderItem folderItem, IVfsActivity activity)
  {
    this.m_folderItem = folderItem;
    this.m_activity = activity;
  }

  public IVfsActivityRecordedFolderItem getFolderItem()
  {
    return this.m_folderItem;
  }

  public IVfsActivity getActivity()
  {
    return this.m_activity;
  }
}
