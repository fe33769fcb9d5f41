/*
 * Records one action on the VFS: its type, status, free-text details and creation time, plus the
 * object it involved. The object is held only through a WeakReference. For that reason the type
 * code, file length and description are worked out once in the constructor and kept as plain
 * values. They stay readable after getInvolvedObject starts returning null because the object was
 * collected.
 */
package com.dranero.dtr.client.lib.vfs.impl;

import com.dranero.dtr.client.lib.protocol.util.LogUtil;
import com.sap.tc.logging.Location;
import com.dranero.dtr.client.lib.vfs.IVfsActionRecorder;
import com.dranero.dtr.client.lib.vfs.IVfsActivity;
import com.dranero.dtr.client.lib.vfs.IVfsFile;
import com.dranero.dtr.client.lib.vfs.IVfsFolderItem;
import com.dranero.dtr.client.lib.vfs.IVfsGenericFolder;
import com.dranero.dtr.client.lib.vfs.VfsActionStatus;
import com.dranero.dtr.client.lib.vfs.VfsActionType;
import com.dranero.dtr.client.lib.vfs.VfsException;
import com.dranero.dtr.client.lib.vfs.fileservice.IVirtualFile;

import java.lang.ref.WeakReference;

class VfsActionEntry
  implements IVfsActionRecorder.ActionEntry
{
  private VfsActionType m_type;
  private VfsActionStatus m_status;
  /**
   * Held weakly so the entry does not keep the object reachable; get() returns null once it has
   * been collected.
   */
  private WeakReference m_involvedObject;
  private String m_details;
  /**
   * Milliseconds since the epoch, taken once when the entry is built.
   */
  private long m_timestamp;

  private int m_involvedType;
  /**
   * Stays 0 unless the type code is 1.
   */
  private long m_involvedFileLength;
  private String m_involvedDescription;
  private static Location LOCATION = Location.getLocation(VfsActionEntry.class);

  // involvedObjectType -1 means the type is detected from the involved object
  VfsActionEntry(VfsActionType type, VfsActionStatus status, Object involvedObject, String details, int involvedObjectType)
  {
    if (involvedObjectType == -1) {
      this.m_involvedType = detectInvolvedType(involvedObject);
    } else {
      this.m_involvedType = involvedObjectType;
    }
    this.m_type = type;
    this.m_status = status;
    this.m_involvedObject = new WeakReference(involvedObject);
    this.m_details = details;
    this.m_timestamp = System.currentTimeMillis();
    // Only file entries measure a length; an explicit type 1 on an object that is not a file gives
    // 0 from getFileLength.
    if (this.m_involvedType == 1) {
      this.m_involvedFileLength = getFileLength(involvedObject);
    }
    this.m_involvedDescription = detectInvolvedDescription(involvedObject);
  }

  VfsActionEntry(VfsActionType type, VfsActionStatus status, Object involvedObject, String details)
  {
    this(type, status, involvedObject, details, -1);
  }

  // 1 = file, 2 = folder, 3 = activity, 0 = other
  private int detectInvolvedType(Object involvedObject)
  {
    // Checks run in this order: IVfsFile, then IVirtualFile split by isDirectory, then
    // IVfsGenericFolder, then IVfsActivity; a null object matches none and gives 0.
    if ((involvedObject instanceof IVfsFile))
      return 1;
    if (((involvedObject instanceof IVirtualFile)) && 
      (!((IVirtualFile)involvedObject).isDirectory()))
    {
      return 1;
    }if (((involvedObject instanceof IVirtualFile)) && 
      (((IVirtualFile)involvedObject).isDirectory()))
    {
      return 2;
    }if ((involvedObject instanceof IVfsGenericFolder))
      return 2;
    if ((involvedObject instanceof IVfsActivity)) {
      return 3;
    }return 0;
  }

  private String detectInvolvedDescription(Object involvedObject)
  {
    // Builds quick, three spaces, then detail in parentheses: a folder item named a.txt with local
    // path /w/a.txt gives "a.txt   (/w/a.txt)"; other object types give String.valueOf text, and
    // null gives null.
    if (involvedObject == null) {
      return null;
    }StringBuffer msg = new StringBuffer();

    String quick = "";
    String detail = "";

    if ((involvedObject instanceof IVfsFolderItem)) {
      IVfsFolderItem folderItem = (IVfsFolderItem)involvedObject;

      quick = folderItem.getName();
      detail = folderItem.getLocalPath();

      // Without a local path the browse path is used; if that throws, the exception is only logged
      // and the placeholder text is used instead.
      if (detail == null)
        try {
          detail = folderItem.getBrowsePath();
        }
        catch (VfsException e) {
          LogUtil.logCaughtException(LOCATION, e);
          detail = "unknown browse path (make sure the file is mounted)";
        }
    }
    else if ((involvedObject instanceof IVirtualFile)) {
      IVirtualFile file = (IVirtualFile)involvedObject;

      quick = file.getName();
      detail = file.getAbsolutePath();
    }
    else if ((involvedObject instanceof IVfsActivity)) {
      IVfsActivity activity = (IVfsActivity)involvedObject;

      try
      {
        quick = activity.getDisplayName();
      }
      catch (VfsException e) {
        LogUtil.logCaughtException(LOCATION, e);
        // A failing display name becomes ? so the description can still be built.
        quick = "?";
      }

      detail = activity.getName();
    } else {
      return String.valueOf(involvedObject);
    }

    msg.append(quick);
    msg.append("   (");
    msg.append(detail);
    msg.append(")");

    return msg.toString();
  }

  public String getInvolvedDescription() {
    return this.m_involvedDescription;
  }

  public int getInvolvedType() {
    return this.m_involvedType;
  }

  public long getInvolvedFileSize() {
    return this.m_involvedFileLength;
  }

  public Object getInvolvedObject() {
    return this.m_involvedObject.get();
  }

  public VfsActionStatus getStatus()
  {
    return this.m_status;
  }

  public VfsActionType getType() {
    return this.m_type;
  }

  public String getDetails() {
    return this.m_details;
  }

  public long getTimestamp() {
    return this.m_timestamp;
  }

  private static long getFileLength(Object involvedFile) {
    // An IVfsFile that cannot report its length counts as 0; a virtual file counts only when
    // isFile is true, so directories give 0.
    if ((involvedFile instanceof IVfsFile)) {
      try {
        return ((IVfsFile)involvedFile).getLength();
      }
      catch (VfsException e) {
        LogUtil.logCaughtException(LOCATION, e);
        return 0L;
      }
    }if (((involvedFile instanceof IVirtualFile)) && 
      (((IVirtualFile)involvedFile).isFile()))
    {
      return ((IVirtualFile)involvedFile).length();
    }
    return 0L;
  }
}
