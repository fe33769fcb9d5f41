/*
 * Keeps the activity passed to the package-private constructor and returns it from getActivity;
 * there is no setter, so it never changes.
 */
package com.dranero.dtr.client.lib.vfs.impl;

import com.dranero.dtr.client.lib.vfs.IVfsActivity;
import com.dranero.dtr.client.lib.vfs.IVfsCheckinRelatedObjects;

public class VfsActionOnActivityRelatedObjects
  implements IVfsCheckinRelatedObjects
{
  private IVfsActivity m_activity;

  VfsActionOnActivityRelatedObjects(IVfsActivity activity)
  {
    this.m_activity = activity;
  }

  public IVfsActivity getActivity()
  {
    return this.m_activity;
  }
}
