package com.dranero.dtr.client.lib.vfs;

public class VfsActionRecorder
{
  /**
   * Returns the recorder used to record the client actions of the VFS.
   */
  public static IVfsActionRecorder getRecorder()
  {
    // Fully qualified because the implementation class has the same simple name as this class.
    return com.dranero.dtr.client.lib.vfs.impl.VfsActionRecorder.getInstance();
  }

}
